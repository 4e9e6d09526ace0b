package de.fenmenex.irrigation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Block reads and writes through a world's chunk store: chunk refs, their sections and the block ids
 * held there.
 */
final class WorldBlockAccess {

    /** block type keys of a state: "*" + base key + this + state name */
    private static final String STATE_DEFINITIONS = "_State_Definitions_";

    private WorldBlockAccess() {
    }

    /** block id at the position, 0 (no block) where its chunk or section is missing */
    static int getBlock(@Nonnull World world, int x, int y, int z) {
        BlockSection section = sectionAtBlock(world, x, y, z);
        return section == null ? 0 : section.get(ChunkUtil.indexBlock(x, y, z));
    }

    @Nullable
    static BlockType getBlockType(@Nonnull World world, @Nonnull Vector3i pos) {
        return BlockType.getAssetMap().getAsset(getBlock(world, pos.x, pos.y, pos.z));
    }

    /**
     * Switches the block to that state of its type, "default" being the plain type. Only the block id
     * changes, so the block keeps its components; a state the type lacks changes nothing.
     */
    static void setBlockInteractionState(@Nonnull World world, @Nonnull Vector3i pos, @Nonnull BlockType blockType,
                                         @Nonnull String state) {
        String key = blockType.getId();
        int cut = key.indexOf(STATE_DEFINITIONS);
        String base = key.startsWith("*") && cut > 0 ? key.substring(1, cut) : key;
        int id = BlockType.getAssetMap().getIndex("default".equals(state) ? base : "*" + base + STATE_DEFINITIONS + state);
        BlockSection section = sectionAtBlock(world, pos.x, pos.y, pos.z);
        if (id != Integer.MIN_VALUE && section != null) {
            section.set(ChunkUtil.indexBlock(pos.x, pos.y, pos.z), id);
        }
    }

    @Nullable
    static WorldChunk getChunkIfLoaded(@Nonnull World world, long chunkIndex) {
        Ref<ChunkStore> chunk = world.getChunkStore().getChunkReference(chunkIndex);
        return chunk == null ? null : world.getChunkStore().getStore().getComponent(chunk, WorldChunk.getComponentType());
    }

    @Nullable
    static BlockSection sectionAtIndex(@Nonnull World world, @Nonnull Ref<ChunkStore> chunk, int section) {
        ChunkStore store = world.getChunkStore();
        WorldChunk worldChunk = store.getStore().getComponent(chunk, WorldChunk.getComponentType());
        Ref<ChunkStore> ref = worldChunk == null ? null
                : store.getChunkSectionReference(worldChunk.getX(), section, worldChunk.getZ());
        return ref == null ? null : store.getStore().getComponent(ref, BlockSection.getComponentType());
    }

    @Nullable
    static BlockSection sectionAtBlockY(@Nonnull World world, @Nonnull Ref<ChunkStore> chunk, int y) {
        return sectionAtIndex(world, chunk, ChunkUtil.chunkCoordinate(y));
    }

    /** a ticking block has its scheduled ticks run by the server */
    static void setBlockTicking(@Nonnull World world, int x, int y, int z, boolean ticking) {
        BlockSection section = sectionAtBlock(world, x, y, z);
        if (section != null) {
            section.setTicking(ChunkUtil.indexBlock(x, y, z), ticking);
        }
    }

    @Nullable
    private static BlockSection sectionAtBlock(@Nonnull World world, int x, int y, int z) {
        Ref<ChunkStore> chunk = world.getChunkStore().getChunkReference(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : sectionAtBlockY(world, chunk, y);
    }
}
