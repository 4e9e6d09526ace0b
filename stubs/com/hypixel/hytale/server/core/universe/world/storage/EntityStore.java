package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game server API (stubs/, not the real server): a world's entity store and its events. */
public class EntityStore {
    /** the systems that plug-ins registered: they see the events of every world */
    public static final List<EntityEventSystem<?>> SYSTEMS = new CopyOnWriteArrayList<>();

    private final World world;
    private final Store<EntityStore> store = new Store<>();

    public EntityStore(World world) {
        this.world = world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    /** hands the event to every registered system that takes its type */
    public void invoke(Object event) {
        for (EntityEventSystem<?> system : SYSTEMS) {
            system.dispatch(world, event);
        }
    }
}
