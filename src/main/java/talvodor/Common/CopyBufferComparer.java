package talvodor.Common;

import dalmetix.BlockOfSectors;
import dalmetix.Constants;
import dalmetix.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Compares the data of two copy buffers sector by sector.
 */
public final class CopyBufferComparer
{
	/**
	 * Compares the block.LBCount() sectors at the start of both buffers. Each buffer is read from
	 * its ByteBuffer when it is in byte-buffer usage mode, otherwise from its byte array; the
	 * ByteBuffer positions are not moved. Differing sectors that touch are merged into one block,
	 * so sectors 10, 11 and 12 give the block (10, 3).
	 */
	public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, BlockOfSectors block)
	{
		if (source == null)
		{
			throw new IllegalArgumentException("source");
		}
		if (target == null)
		{
			throw new IllegalArgumentException("target");
		}
		if (block == null)
		{
			throw new IllegalArgumentException("block");
		}

		ByteBuffer sourceData = DataOf(source);
		ByteBuffer targetData = DataOf(target);
		int sectorSize = Constants.STANDARD_SECTOR_SIZE;
		ArrayList<BlockOfSectors> unmatchedBlocks = new ArrayList<BlockOfSectors>();

		// Both buffers must hold block.LBCount() sectors, or slice throws
		// IndexOutOfBoundsException. DataSize is not consulted. Sector i is LBA block.LBA() + i.
		for (int i = 0; i < block.LBCount(); i++)
		{
			int offset = i * sectorSize;
			// slice(index, length) is absolute: it leaves the buffer's position as it is.
			if (!sourceData.slice(offset, sectorSize).equals(targetData.slice(offset, sectorSize)))
			{
				// The one-sector block is added first, then Merge joins it with touching blocks
				// already in the list.
				BlockOfSectors unmatchedSector = new BlockOfSectors(block.LBA() + i, 1);
				unmatchedBlocks.add(unmatchedSector);
				BlockOfSectors.Merge(unmatchedBlocks, unmatchedSector);
			}
		}

		return new BlockComparisonResult(Helper.ConvertToArray(unmatchedBlocks, BlockOfSectors.class));
	}

	private static ByteBuffer DataOf(CopyBuffer buffer)
	{
		// A static buffer's data lives in its ByteBuffer. wrap shares the byte array without
		// copying it.
		return buffer.IsStaticByteBuffer() ? buffer.ByteBuffer() : ByteBuffer.wrap(buffer.ByteData());
	}
}
