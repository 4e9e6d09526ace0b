package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server API (stubs/, not the real server): the assets of one type by key, each
 * with the id it was handed when it was added. Ids start at 1; 0 stands for nothing (no block, no fluid).
 */
public class AssetMap<T> {
    private final Map<String, Integer> indexes = new HashMap<>();
    private final List<T> assets = new ArrayList<>();

    /** adds the asset under its key and returns its id */
    public synchronized int add(String key, T asset) {
        assets.add(asset);
        indexes.put(key, assets.size());
        return assets.size();
    }

    /** the id of the key, Integer.MIN_VALUE when absent */
    public synchronized int getIndex(String key) {
        return indexes.getOrDefault(key, Integer.MIN_VALUE);
    }

    /** the asset with that id, or null */
    public synchronized T getAsset(int index) {
        return index >= 1 && index <= assets.size() ? assets.get(index - 1) : null;
    }
}
