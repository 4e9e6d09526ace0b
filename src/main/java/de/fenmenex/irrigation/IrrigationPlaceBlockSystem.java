/*
 * Passes each block-place event on to the plug-in's onBlockTouched, together with the world it
 * came from and the x and z of the placed block.
 */
package de.fenmenex.irrigation;

import com.hypixel.hytale.server.core.event.PlaceBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityEventSystem;

import javax.annotation.Nonnull;

/** Placing a block (water put beside farmland, for one) rechecks the farmland around it. */
public class IrrigationPlaceBlockSystem extends EntityEventSystem<PlaceBlockEvent> {

    private final FenmenexIrrigation plugin;

    public IrrigationPlaceBlockSystem(@Nonnull FenmenexIrrigation plugin) {
        super(PlaceBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(@Nonnull World world, @Nonnull PlaceBlockEvent event) {
        // The target's y is dropped, so water put one block below the soil asks for the same
        // column as water at soil level.
        plugin.onBlockTouched(world, event.getTargetBlock().x, event.getTargetBlock().z);
    }
}
