package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Stand-in for the game server API (stubs/, not the real server): a fluid asset. */
public class Fluid {
    private static final AssetMap<Fluid> ASSET_MAP = new AssetMap<>();

    public static AssetMap<Fluid> getAssetMap() {
        return ASSET_MAP;
    }

    /** the fluid's id; an unknown key logs the message and gives Integer.MIN_VALUE */
    public static int getFluidIdOrUnknown(String key, String message, Object... args) {
        int id = ASSET_MAP.getIndex(key);
        if (id == Integer.MIN_VALUE) {
            System.out.println(String.format(message, args));
        }
        return id;
    }
}
