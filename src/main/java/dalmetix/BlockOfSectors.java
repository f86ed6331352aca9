package dalmetix;

import java.util.ArrayList;

/*Immutable structure describing a group of consequent sectors on a disk*/
public final class BlockOfSectors
{
    /**
     * LBA and LBCount must both be zero or more. A count of 0 is allowed and gives a block whose
     * LastLBA is LBA - 1.
     */
    private final long __LBA /*unsigned int64*/;
    private final int __LBCount /*unsigned int*/;
    private final long __AccessTime;

    public BlockOfSectors(long LBA, int LBCount, long accessTime)
    {
        if (LBCount < 0)
        {
            throw new IllegalArgumentException("LBCount");
        }
        if (LBA < 0)
        {
            throw new IllegalArgumentException("LBA");
        }

        __LBA = LBA;
        __LBCount = LBCount;
        __AccessTime = accessTime;
    }

    public BlockOfSectors(long LBA, int LBCount)
    {
        this(LBA, LBCount, 0);
    }

    public final boolean Includes(BlockOfSectors readBlock)
    {
        if (readBlock == null)
        {
            throw new IllegalArgumentException("readBlock");
        }
        // Containment is checked on half-open ranges, so block (10,5) includes (12,3) but not
        // (12,4).
        boolean result = (__LBA <= readBlock.LBA() && (readBlock.LBA() + readBlock.LBCount()) <= (__LBA + __LBCount));
        return result;
    }

    /*Determines if block is a part of array
     */
    public static final boolean Includes(ArrayList<BlockOfSectors> arrayOfBlocks, BlockOfSectors block)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }
        for (BlockOfSectors blockFromArray : arrayOfBlocks)
        {
            if (blockFromArray.Includes(block))
            {
                return true;
            }
        }
        return false;
    }

    public final long LBA()
    {
        return __LBA;
    }

    public final int LBCount()
    {
        return __LBCount;
    }

    public final long AccessTime()
    {
        return __AccessTime;
    }

    private static final boolean CanBlocksBeMerged(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        // Blocks can merge when they overlap or touch, so (0,5) and (5,3) merge into (0,8).
        return (thisBlock.Intersects(otherBlock) || (thisBlock.LBA() == otherBlock.NextAfterLastLBA()) || (thisBlock.NextAfterLastLBA() == otherBlock.LBA()));
    }

    public final long NextAfterLastLBA()
    {
        return __LBA + __LBCount;
    }

    public final long LastLBA()
    {
        return __LBA + __LBCount - 1;
    }

    /*System class functions*/
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final BlockOfSectors other = (BlockOfSectors) obj;
        if (this.__LBA != other.__LBA)
        {
            return false;
        }
        if (this.__LBCount != other.__LBCount)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = (int) (47 * hash + this.__LBA);
        hash = 47 * hash + this.__LBCount;
        return hash;
    }

    /*Main functions*/
    public boolean Intersects(BlockOfSectors otherBlock)
    {
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }
        // A zero-length block has LastLBA below its LBA, so it intersects nothing that starts at
        // or after its LBA.
        boolean noIntersection = ((__LBA > otherBlock.LastLBA()) || (otherBlock.LBA() > LastLBA()));
        return !noIntersection;
    }

    public static BlockOfSectors Merge(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        if (thisBlock == null)
        {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }
        if (CanBlocksBeMerged(thisBlock, otherBlock))
        {
            long thisLBA = thisBlock.LBA();
            long otherLBA = otherBlock.LBA();
            long thisLastLBA = thisBlock.LastLBA();
            long otherLastLBA = otherBlock.LastLBA();
            long newLBA = (thisLBA < otherLBA) ? thisLBA : otherLBA;
            long newLastLBA = (thisLastLBA < otherLastLBA) ? otherLastLBA : thisLastLBA;
            // The merged block never carries an access time. The (int) cast limits a merged span
            // to the int range.
            BlockOfSectors result = new BlockOfSectors(newLBA, (int) (newLastLBA - newLBA + 1));
            return result;
        }
        else
        {
            return null;
        }
    }

    /*Adds a block to set of blocks as if we unite all blocks
     */
    public static void Merge(ArrayList<BlockOfSectors> arrayOfBlocks, BlockOfSectors block)
    {
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        // The merged block takes the place of the earlier entry and is merged again, until it
        // touches no other entry; callers merge each new block as soon as they add it.
        for (int i = 0; i < arrayOfBlocks.size(); ++i)
        {
            BlockOfSectors blockFromArray = arrayOfBlocks.get(i);

            // The block itself is skipped, so a block that was just added is not merged with
            // itself; an equal entry is merged with it.
            if (blockFromArray == block)
            {
                continue;
            }
            if (CanBlocksBeMerged(block, blockFromArray))
            {
                BlockOfSectors mergedBlock = BlockOfSectors.Merge(block, blockFromArray);
                // Removal is by equality. The first equal entry goes, whether or not it is the
                // instance that was added.
                arrayOfBlocks.remove(block);
                arrayOfBlocks.remove(blockFromArray);
                if (i > arrayOfBlocks.size())
                {
                    arrayOfBlocks.add(mergedBlock);
                }
                else
                {
                    arrayOfBlocks.add(i, mergedBlock);
                }
                Merge(arrayOfBlocks, mergedBlock);
                return;
            }      
        }
    }

    public static ArrayList<BlockOfSectors> CreateMergedCopy(ArrayList<BlockOfSectors> arrayOfBlocks)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        // The new list holds the same immutable block objects, so sharing them between lists is
        // harmless.
        Object[] contents = arrayOfBlocks.toArray();
        Object[] newArray = new Object[contents.length];
        System.arraycopy(contents, 0, newArray, 0, contents.length);

        //Prepare new array
        ArrayList<BlockOfSectors> result = new ArrayList<BlockOfSectors>(newArray.length);
        //Each added block is merged into the result at once
        //Which results in overall n^2
        for (Object newObj : newArray)
        {
            BlockOfSectors newBlock = (BlockOfSectors) newObj;
            result.add(newBlock);
            // Merging right after each add keeps the result without touching blocks as long as
            // each merge does not create a new touching pair.
            Merge(result, newBlock);
        }
        return result;
    }

    /*Creates a copy of array of blocks
     */
    public static ArrayList<BlockOfSectors> CreateDeepCopy(ArrayList<BlockOfSectors> arrayOfBlocks)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        Object[] contents = arrayOfBlocks.toArray();
        Object[] newArray = new Object[contents.length];
        System.arraycopy(contents, 0, newArray, 0, contents.length);
        ArrayList<BlockOfSectors> result = new ArrayList<BlockOfSectors>(newArray.length);
        for (Object newObj : newArray)
        {
            BlockOfSectors newBlock = (BlockOfSectors) newObj;
            result.add(newBlock);
        }
        return result;
    }

    public static BlockOfSectors Intersect(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        if (thisBlock == null)
        {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }
        if (thisBlock.Intersects(otherBlock))
        {
            long thisLBA = thisBlock.LBA();
            long otherLBA = otherBlock.LBA();
            long thisLastLBA = thisBlock.LastLBA();
            long otherLastLBA = otherBlock.LastLBA();
            long newLBA = thisLBA < otherLBA ? otherLBA : thisLBA;
            long newLastLBA = thisLastLBA < otherLastLBA ? thisLastLBA : otherLastLBA;
            BlockOfSectors result = new BlockOfSectors(newLBA, (int) (newLastLBA - newLBA + 1));
            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the parts of the union of the two blocks outside their overlap: a left part, a right
     * part, both, or none. Blocks that do not overlap give an empty list.
     */
    public static ArrayList<BlockOfSectors> NotIntersect(BlockOfSectors thisBlock, BlockOfSectors otherBlock)
    {
        if (thisBlock == null)
        {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null)
        {
            throw new IllegalArgumentException("otherBlock");
        }
        ArrayList<BlockOfSectors> result = new ArrayList<BlockOfSectors>();
        BlockOfSectors intersection = Intersect(thisBlock, otherBlock);
        if (intersection == null)
        {
            return result;
        }
        long firstLBA = Math.min(thisBlock.LBA(), otherBlock.LBA());
        long lastLBA = Math.max(thisBlock.LastLBA(), otherBlock.LastLBA());
        //Left part
        if (firstLBA < intersection.LBA())
        {
            // For (0,10) and (5,10) the overlap is (5,5), the left part is (0,5), and the right
            // part is (10,5).
            result.add(new BlockOfSectors(firstLBA, (int) (intersection.LBA() - firstLBA)));
        }
        //Right part
        if (lastLBA > intersection.LastLBA())
        {
            result.add(new BlockOfSectors(intersection.NextAfterLastLBA(), (int) (lastLBA - intersection.LastLBA())));
        }
        return result;
    }

    /*Intersects block with array of blocks
     By addition of intersections to array
     */
    public static BlockOfSectors IntersectAdd(ArrayList<BlockOfSectors> arrayOfBlocks, BlockOfSectors block)
    {
        if (arrayOfBlocks == null)
        {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        if (block == null)
        {
            throw new IllegalArgumentException("block");
        }
        // Only the first overlapping block in the list is used. It is replaced by the overlap with
        // the new block, and a block with no overlap is appended as it is.
        BlockOfSectors blockToIntersectWith = null;
        for (BlockOfSectors blockFromArray : arrayOfBlocks)
        {
            if (blockFromArray.Intersects(block))
            {
                blockToIntersectWith = blockFromArray;
                break;
            }
        }
        BlockOfSectors newBlock = block;
        if (blockToIntersectWith != null)
        {
            arrayOfBlocks.remove(blockToIntersectWith);
            newBlock = Intersect(blockToIntersectWith, block);
            if (newBlock.LBCount() == 0)
            {
                newBlock = Merge(blockToIntersectWith, block);
            }
        }
        arrayOfBlocks.add(newBlock);
        return newBlock;

    }

    public static void RemoveBlocksWithMoreThanOneSector(ArrayList<BlockOfSectors> array)
    {
        if (array == null)
        {
            throw new IllegalArgumentException("array");
        }
        // The loop runs backwards so that removing by index does not skip the entry after each
        // removed one.
        for (int i = array.size() - 1; i >= 0; --i)
        {
            if (array.get(i).LBCount() > 1)
            {
                array.remove(i);
            }
        }
    }

    /*Creates a copy of source array where all adjacent blocks are merged
     and long (longer than 1 sector) blocks are removed
     */
    public static ArrayList<BlockOfSectors> CreateMergedCopyWithoutLongBlocks(ArrayList<BlockOfSectors> arrayList)
    {
        if (arrayList == null)
        {
            throw new IllegalArgumentException("arrayList");
        }
        // Works on a copy, so the caller's list is never changed.
        ArrayList<BlockOfSectors> sourceCopy = CreateDeepCopy(arrayList);
        RemoveBlocksWithMoreThanOneSector(sourceCopy);
        ArrayList<BlockOfSectors> result = CreateMergedCopy(sourceCopy);
        return result;
    }
    
    public String toString()
    {
        String result = "Block (" + __LBA + ", " + __LBCount + ")";
        return result;
    }
}
