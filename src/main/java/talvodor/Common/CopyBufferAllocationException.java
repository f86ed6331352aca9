package talvodor.Common;

/**
 * Thrown when no copy buffer can be allocated.
 */
public class CopyBufferAllocationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of Allocate must handle running out of buffers.
	 */
	public CopyBufferAllocationException(String message)
	{
		super(message);
	}
}
