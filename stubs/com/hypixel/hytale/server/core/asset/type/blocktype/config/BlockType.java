package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Stand-in for the game server API (stubs/, not the real server): a block type asset, known by its key. */
public class BlockType {
    private static final AssetMap<BlockType> ASSET_MAP = new AssetMap<>();

    private final String id;

    public BlockType(String id) {
        this.id = id;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }
}
