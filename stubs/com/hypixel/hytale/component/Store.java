package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game server API (stubs/, not the real server): holds the resources of a store and
 * the components of its refs.
 */
public class Store<T> {
    private final Map<ResourceType<?>, Object> resources = new HashMap<>();
    private final Map<Ref<T>, Map<ComponentType<?>, Object>> components = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<R> type) {
        return (R) resources.get(type);
    }

    public <R> void putResource(ResourceType<R> type, R resource) {
        resources.put(type, resource);
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<C> type) {
        Map<ComponentType<?>, Object> held = components.get(ref);
        return held == null ? null : (C) held.get(type);
    }

    public <C> void putComponent(Ref<T> ref, ComponentType<C> type, C component) {
        components.computeIfAbsent(ref, k -> new HashMap<>()).put(type, component);
    }
}
