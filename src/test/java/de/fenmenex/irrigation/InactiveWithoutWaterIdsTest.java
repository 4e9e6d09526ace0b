package de.fenmenex.irrigation;

import static de.fenmenex.irrigation.FenmenexIrrigationTest.START;
import static de.fenmenex.irrigation.FenmenexIrrigationTest.WATERED;
import static de.fenmenex.irrigation.FenmenexIrrigationTest.Y;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.adventure.farming.states.TilledSoilBlock;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in a JVM of its own (pom.xml): its asset maps have the tilled soil but no water. */
class InactiveWithoutWaterIdsTest {

    @Test
    void withoutWaterIdsThePluginStaysInactive(@TempDir Path dataDirectory) throws Exception {
        FenmenexIrrigationTest.addBlockTypes();
        World world = new World("default", START);
        Universe.get().getWorlds().put(world.getName(), world);
        TilledSoilBlock soil = FenmenexIrrigationTest.soil(world, 12, Y, 10, WATERED);
        soil.setExternalWater(true);
        JavaPlugin plugin = PluginManager.load(dataDirectory);

        Thread.sleep(5000); // an active plug-in dries this soil, which has no water, in the first two passes
        assertTrue(FenmenexIrrigationTest.onWorld(world, soil::hasExternalWater));
        PluginManager.stop(plugin);
    }
}
