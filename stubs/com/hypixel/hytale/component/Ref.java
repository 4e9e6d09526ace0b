package com.hypixel.hytale.component;

/** Stand-in for the game server API (stubs/, not the real server): a handle to an entry of a {@link Store}. */
public final class Ref<T> {
}
