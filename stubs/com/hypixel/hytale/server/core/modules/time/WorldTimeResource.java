package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;

import java.time.Instant;

/** Stand-in for the game server API (stubs/, not the real server): a world's game time. */
public class WorldTimeResource {
    private static final ResourceType<WorldTimeResource> TYPE = new ResourceType<>();

    private final Instant gameTime;

    public WorldTimeResource(Instant gameTime) {
        this.gameTime = gameTime;
    }

    public static ResourceType<WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return gameTime;
    }
}
