/*
 * Passes each block-use event on to the plug-in's onBlockTouched, together with the world it came
 * from and the x and z of the used block.
 */
package de.fenmenex.irrigation;

import com.hypixel.hytale.server.core.event.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityEventSystem;

import javax.annotation.Nonnull;

/** Using a block (dirt tilled beside water, for one) rechecks the farmland around it. */
public class IrrigationUseBlockSystem extends EntityEventSystem<UseBlockEvent> {

    private final FenmenexIrrigation plugin;

    public IrrigationUseBlockSystem(@Nonnull FenmenexIrrigation plugin) {
        super(UseBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(@Nonnull World world, @Nonnull UseBlockEvent event) {
        // Only the column goes on, so a recheck asked for here does not depend on which height was
        // used.
        plugin.onBlockTouched(world, event.getTargetBlock().x, event.getTargetBlock().z);
    }
}
