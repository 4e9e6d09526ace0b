package com.hypixel.hytale.component;

/** Stand-in for the game server API (stubs/, not the real server): the key of one kind of component. */
public final class ComponentType<C> {
}
