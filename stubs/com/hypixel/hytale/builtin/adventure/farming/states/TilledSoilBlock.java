package com.hypixel.hytale.builtin.adventure.farming.states;

import com.hypixel.hytale.component.ComponentType;

import java.time.Instant;

/** Stand-in for the game server API (stubs/, not the real server): the farming state of a tilled soil block. */
public class TilledSoilBlock {
    private static final ComponentType<TilledSoilBlock> TYPE = new ComponentType<>();

    private final boolean fertilized;
    private boolean externalWater;
    private Instant wateredUntil;
    private Instant decayTime;

    public TilledSoilBlock(boolean fertilized) {
        this.fertilized = fertilized;
    }

    public static ComponentType<TilledSoilBlock> getComponentType() {
        return TYPE;
    }

    public boolean isFertilized() {
        return fertilized;
    }

    public boolean hasExternalWater() {
        return externalWater;
    }

    public void setExternalWater(boolean externalWater) {
        this.externalWater = externalWater;
    }

    public Instant getWateredUntil() {
        return wateredUntil;
    }

    public void setWateredUntil(Instant wateredUntil) {
        this.wateredUntil = wateredUntil;
    }

    public Instant getDecayTime() {
        return decayTime;
    }

    public void setDecayTime(Instant decayTime) {
        this.decayTime = decayTime;
    }
}
