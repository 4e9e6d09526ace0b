package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game server API (stubs/, not the real server): the block ids of a 32x32x32 section,
 * indexed as ChunkUtil.indexBlock; 0 is no block. It counts its changes and holds the block components,
 * the scheduled ticks and the ticking blocks.
 */
public class BlockSection {
    private static final ComponentType<BlockSection> TYPE = new ComponentType<>();

    private final int[] blocks = new int[32768];
    private final Map<ComponentType<?>, Map<Integer, Object>> components = new HashMap<>();
    private final Map<Integer, Instant> ticks = new HashMap<>();
    private final Set<Integer> ticking = new HashSet<>();
    private int filled;
    private int changes;

    public static ComponentType<BlockSection> getComponentType() {
        return TYPE;
    }

    public int get(int index) {
        return blocks[index];
    }

    /** sets the block id; every change moves the change counter */
    public void set(int index, int id) {
        if (blocks[index] == id) {
            return;
        }
        if (blocks[index] == 0) {
            filled++;
        } else if (id == 0) {
            filled--;
        }
        blocks[index] = id;
        changes++;
    }

    public int getGlobalChangeCounter() {
        return changes;
    }

    public boolean isSolidAir() {
        return filled == 0;
    }

    public boolean contains(int id) {
        for (int block : blocks) {
            if (block == id) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(int index, ComponentType<C> type) {
        Map<Integer, Object> held = components.get(type);
        return held == null ? null : (C) held.get(index);
    }

    /** puts (or with null removes) the block's component of that type */
    public <C> void putComponent(int index, ComponentType<C> type, C component) {
        components.computeIfAbsent(type, k -> new HashMap<>()).put(index, component);
    }

    public void scheduleTick(int index, Instant time) {
        ticks.put(index, time);
    }

    public Instant getScheduledTick(int index) {
        return ticks.get(index);
    }

    public void setTicking(int index, boolean on) {
        if (on) {
            ticking.add(index);
        } else {
            ticking.remove(index);
        }
    }

    public boolean isTicking(int index) {
        return ticking.contains(index);
    }
}
