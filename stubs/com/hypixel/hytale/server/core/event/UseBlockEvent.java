package com.hypixel.hytale.server.core.event;

import org.joml.Vector3i;

/** Stand-in for the game server API (stubs/, not the real server): a player uses the target block (for one, tills dirt). */
public class UseBlockEvent extends BlockEvent {
    public UseBlockEvent(Vector3i targetBlock) {
        super(targetBlock);
    }
}
