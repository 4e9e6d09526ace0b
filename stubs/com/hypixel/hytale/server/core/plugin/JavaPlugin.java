package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/**
 * Stand-in for the game server API (stubs/, not the real server): the base of a plug-in, whose
 * setup(), start() and shutdown() the server calls ({@link PluginManager}).
 */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }
}
