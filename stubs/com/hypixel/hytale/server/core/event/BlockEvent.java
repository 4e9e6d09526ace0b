package com.hypixel.hytale.server.core.event;

import org.joml.Vector3i;

/** Stand-in for the game server API (stubs/, not the real server): an event about one target block. */
public abstract class BlockEvent {
    private final Vector3i targetBlock;

    protected BlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
