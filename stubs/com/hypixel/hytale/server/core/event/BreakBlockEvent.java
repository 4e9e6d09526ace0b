package com.hypixel.hytale.server.core.event;

import org.joml.Vector3i;

/** Stand-in for the game server API (stubs/, not the real server): a player breaks the target block. */
public class BreakBlockEvent extends BlockEvent {
    public BreakBlockEvent(Vector3i targetBlock) {
        super(targetBlock);
    }
}
