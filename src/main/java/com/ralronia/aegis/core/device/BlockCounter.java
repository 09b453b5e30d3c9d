/*
 * Tallies positions 1 to totalPositions into blocks of 20 and returns each block's index with its
 * running count.
 */
package com.ralronia.aegis.core.device;

import android.util.Pair;

public class BlockCounter {
    private final int[] blockCounts;
    private final int totalPositions;

    public BlockCounter(int totalPositions) {
        this.totalPositions = totalPositions;
        // Rounds up, so 45 positions give 2 full blocks plus 1 partial block, which is 3 slots.
        blockCounts = new int[totalPositions/20+(totalPositions%20==0?0:1)];
    }

    public Pair<Integer, Integer> recordPosition(int position) {
        if (position<1 || position>totalPositions)
            throw new IllegalArgumentException("Invalid position: "+position);

        // Position 20 falls in block 0 and position 21 in block 1.
        int block = (position-1)/20;
        blockCounts[block]++;
        return Pair.create(block, blockCounts[block]);
    }

    public int[] getBlockCounts() {
        return blockCounts;
    }
}
