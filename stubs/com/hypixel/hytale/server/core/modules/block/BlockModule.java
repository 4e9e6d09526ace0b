package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Stand-in for the game server API (stubs/, not the real server): the components of single blocks. */
public final class BlockModule {
    private BlockModule() {
    }

    /** the component of that type on the block at x/y/z, or null */
    public static <C> C getComponent(ComponentType<C> type, World world, int x, int y, int z) {
        ChunkStore chunks = world.getChunkStore();
        Ref<ChunkStore> section = chunks.getChunkSectionReference(ChunkUtil.chunkCoordinate(x),
                ChunkUtil.chunkCoordinate(y), ChunkUtil.chunkCoordinate(z));
        if (section == null) {
            return null;
        }
        return chunks.getStore().getComponent(section, BlockSection.getComponentType())
                .getComponent(ChunkUtil.indexBlock(x, y, z), type);
    }
}
