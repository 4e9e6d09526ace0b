package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** Stand-in for the game server API (stubs/, not the real server): what a plug-in is constructed with. */
public class JavaPluginInit {
    private final Path dataDirectory;

    public JavaPluginInit(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
