package com.hypixel.hytale.server.core.event;

import org.joml.Vector3i;

/** Stand-in for the game server API (stubs/, not the real server): a player places the target block. */
public class PlaceBlockEvent extends BlockEvent {
    public PlaceBlockEvent(Vector3i targetBlock) {
        super(targetBlock);
    }
}
