package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Stand-in for the game server API (stubs/, not the real server): loads the plug-in that the
 * manifest.json on the class path names as "Main", and stops it.
 */
public final class PluginManager {
    private PluginManager() {
    }

    /** constructs the plug-in with its data directory, then calls setup() and start() */
    public static JavaPlugin load(Path dataDirectory) throws Exception {
        try (Reader manifest = new InputStreamReader(PluginManager.class.getResourceAsStream("/manifest.json"),
                StandardCharsets.UTF_8)) {
            String main = JsonParser.parseReader(manifest).getAsJsonObject().get("Main").getAsString();
            JavaPlugin plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(dataDirectory));
            plugin.setup();
            plugin.start();
            return plugin;
        }
    }

    public static void stop(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
