package talvodor.Common;

import dalmetix.BlockOfSectors;

/**
 * Result of comparing two copy buffers: the blocks of sectors (absolute LBAs) whose data differ.
 */
public final class BlockComparisonResult
{
	private final BlockOfSectors[] __UnmatchedBlocks;

	public BlockComparisonResult(BlockOfSectors[] unmatchedBlocks)
	{
		// Null is refused. An empty array means every sector matched. The array is kept as given.
		if (unmatchedBlocks == null)
		{
			throw new IllegalArgumentException("unmatchedBlocks");
		}

		__UnmatchedBlocks = unmatchedBlocks;
	}

	public BlockOfSectors[] UnmatchedBlocks()
	{
		return __UnmatchedBlocks;
	}
}
