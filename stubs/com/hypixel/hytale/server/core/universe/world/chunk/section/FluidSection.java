package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;

/**
 * Stand-in for the game server API (stubs/, not the real server): the fluid ids of a 32x32x32 section,
 * indexed as ChunkUtil.indexBlock; 0 is no fluid.
 */
public class FluidSection {
    private static final ComponentType<FluidSection> TYPE = new ComponentType<>();

    private final int[] fluids = new int[32768];
    private int filled;

    public static ComponentType<FluidSection> getComponentType() {
        return TYPE;
    }

    public boolean isEmpty() {
        return filled == 0;
    }

    public int getFluidId(int index) {
        return fluids[index];
    }

    public void setFluidId(int index, int id) {
        if ((fluids[index] == 0) != (id == 0)) {
            filled += id == 0 ? -1 : 1;
        }
        fluids[index] = id;
    }
}
