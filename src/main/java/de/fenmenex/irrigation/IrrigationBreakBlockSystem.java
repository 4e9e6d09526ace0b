/*
 * Passes each block-break event on to the plug-in's onBlockTouched, together with the world it
 * came from and the x and z of the broken block.
 */
package de.fenmenex.irrigation;

import com.hypixel.hytale.server.core.event.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityEventSystem;

import javax.annotation.Nonnull;

/** Breaking a block (water taken away beside farmland, for one) rechecks the farmland around it. */
public class IrrigationBreakBlockSystem extends EntityEventSystem<BreakBlockEvent> {

    private final FenmenexIrrigation plugin;

    public IrrigationBreakBlockSystem(@Nonnull FenmenexIrrigation plugin) {
        super(BreakBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(@Nonnull World world, @Nonnull BreakBlockEvent event) {
        // Only x and z are passed on, so the recheck is asked for a column whatever height the
        // broken block was at.
        plugin.onBlockTouched(world, event.getTargetBlock().x, event.getTargetBlock().z);
    }
}
