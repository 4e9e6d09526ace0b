package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.universe.world.storage.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the game server API (stubs/, not the real server): where a plug-in adds its entity store systems. */
public class EntityStoreRegistry {
    public void registerSystem(EntityEventSystem<?> system) {
        EntityStore.SYSTEMS.add(system);
    }
}
