package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server API (stubs/, not the real server): the server's worlds by name. */
public final class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }
}
