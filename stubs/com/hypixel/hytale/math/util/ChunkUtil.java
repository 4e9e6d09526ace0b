package com.hypixel.hytale.math.util;

/**
 * Stand-in for the game server API (stubs/, not the real server): chunk and block coordinates.
 * Chunks are 32 blocks wide; a chunk's sections are 32 blocks high, 32,768 blocks each.
 */
public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }

    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static int minBlock(int chunk) {
        return chunk << 5;
    }

    public static long indexChunkFromBlock(int x, int z) {
        return indexChunk(chunkCoordinate(x), chunkCoordinate(z));
    }

    /** the block's index within its section */
    public static int indexBlock(int x, int y, int z) {
        return (y & 31) << 10 | (z & 31) << 5 | (x & 31);
    }

    public static int xFromIndex(int index) {
        return index & 31;
    }

    public static int yFromIndex(int index) {
        return index >> 10 & 31;
    }

    public static int zFromIndex(int index) {
        return index >> 5 & 31;
    }
}
