package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game server API (stubs/, not the real server): a world with its chunk store, its
 * entity store (holding the game time) and its own thread.
 */
public class World {
    private final String name;
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final EntityStore entityStore = new EntityStore(this);
    private final ExecutorService thread;

    public World(String name, Instant gameTime) {
        this.name = name;
        entityStore.getStore().putResource(WorldTimeResource.getResourceType(), new WorldTimeResource(gameTime));
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread worldThread = new Thread(task, "world-" + name);
            worldThread.setDaemon(true);
            return worldThread;
        });
    }

    /** runs the task on the world's own thread */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public String getName() {
        return name;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }
}
