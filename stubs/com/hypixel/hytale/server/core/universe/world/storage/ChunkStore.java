package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server API (stubs/, not the real server): a world's loaded chunks. A chunk's
 * ref carries its {@link WorldChunk}; each of its sections has a ref with a {@link BlockSection} and a
 * {@link FluidSection}.
 */
public class ChunkStore {
    /** sections per chunk: y 0 to 319 */
    public static final int SECTION_COUNT = 10;

    private final World world;
    private final Store<ChunkStore> store = new Store<>();
    private final LongSet chunkIndexes = new LongOpenHashSet();
    private final Map<Long, Ref<ChunkStore>> chunks = new HashMap<>();
    private final Map<Long, List<Ref<ChunkStore>>> sections = new HashMap<>();

    public ChunkStore(World world) {
        this.world = world;
    }

    public LongSet getChunkIndexes() {
        return chunkIndexes;
    }

    /** the chunk's ref, null when it is not loaded */
    public Ref<ChunkStore> getChunkReference(long index) {
        return chunks.get(index);
    }

    /** the ref of the chunk's section, null when the chunk is not loaded or has no such section */
    public Ref<ChunkStore> getChunkSectionReference(int chunkX, int section, int chunkZ) {
        List<Ref<ChunkStore>> refs = sections.get(ChunkUtil.indexChunk(chunkX, chunkZ));
        return refs == null || section < 0 || section >= refs.size() ? null : refs.get(section);
    }

    /** the ref of the section that holds x/y/z, loading its chunk, empty, first */
    public Ref<ChunkStore> loadSection(int x, int y, int z) {
        int chunkX = ChunkUtil.chunkCoordinate(x);
        int chunkZ = ChunkUtil.chunkCoordinate(z);
        long index = ChunkUtil.indexChunk(chunkX, chunkZ);
        if (!chunks.containsKey(index)) {
            Ref<ChunkStore> chunk = new Ref<>();
            store.putComponent(chunk, WorldChunk.getComponentType(), new WorldChunk(chunkX, chunkZ, chunk));
            List<Ref<ChunkStore>> refs = new ArrayList<>();
            for (int s = 0; s < SECTION_COUNT; s++) {
                Ref<ChunkStore> section = new Ref<>();
                store.putComponent(section, BlockSection.getComponentType(), new BlockSection());
                store.putComponent(section, FluidSection.getComponentType(), new FluidSection());
                refs.add(section);
            }
            chunks.put(index, chunk);
            sections.put(index, refs);
            chunkIndexes.add(index);
        }
        return getChunkSectionReference(chunkX, ChunkUtil.chunkCoordinate(y), chunkZ);
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public World getWorld() {
        return world;
    }
}
