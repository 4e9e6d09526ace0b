package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

/** Stand-in for the game server API (stubs/, not the real server): a system that handles one type of event. */
public abstract class EntityEventSystem<E> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    /** called with the world the event happened in */
    public abstract void handle(World world, E event);

    void dispatch(World world, Object event) {
        if (eventType.isInstance(event)) {
            handle(world, eventType.cast(event));
        }
    }
}
