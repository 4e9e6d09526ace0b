/*
 * Each test lays out water and tilled soil around y 64 by hand, loads the plug-in from an empty
 * temporary data directory, and then polls the soil from the world's thread until the expected
 * change shows or a deadline passes. Because the layout comes first, the plug-in's first passes
 * see it complete, and later changes go through onWorld, on the thread where the plug-in itself
 * changes blocks. Block and fluid assets are added once per JVM. The world is registered anew
 * before each test, and a loaded plug-in is stopped after each one.
 */
package de.fenmenex.irrigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.adventure.farming.states.TilledSoilBlock;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.event.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.UseBlockEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The plug-in as the server drives it (manifest, setup, start, events, shutdown) on a world of the stand-in. */
class FenmenexIrrigationTest {

    /**
     * This is the world's starting game time, and every expected Instant below is this plus a
     * fixed number of seconds.
     */
    static final Instant START = Instant.parse("2026-03-01T06:00:00Z");
    static final int Y = 64;
    static final String TILLED = "Soil_Dirt_Tilled";
    /**
     * These keys share the base Soil_Dirt_Tilled in the "*" + base + "_State_Definitions_" + state
     * form, and the tests expect TILLED to become WATERED and FERTILIZED to become
     * FERTILIZED_WATERED.
     */
    static final String WATERED = "*Soil_Dirt_Tilled_State_Definitions_Watered";
    static final String FERTILIZED = "*Soil_Dirt_Tilled_State_Definitions_Fertilized";
    static final String FERTILIZED_WATERED = "*Soil_Dirt_Tilled_State_Definitions_Fertilized_Watered";

    /**
     * The directory is new and empty for each test, so config.json exists only where a test writes
     * it before loading; otherwise the first load writes its template there.
     */
    @TempDir
    Path dataDirectory;
    /**
     * JUnit makes a new instance per test, so each test starts with a new world that stays empty
     * until the test fills it.
     */
    final World world = new World("default", START);
    JavaPlugin plugin;

    /**
     * This is static and adds no fluids, so InactiveWithoutWaterIdsTest can register the soil keys
     * alone.
     */
    static void addBlockTypes() {
        for (String key : new String[]{"Soil_Dirt", TILLED, WATERED, FERTILIZED, FERTILIZED_WATERED}) {
            BlockType.getAssetMap().add(key, new BlockType(key));
        }
    }

    @BeforeAll
    static void addAssets() {
        // The asset maps are static, so registering the keys once covers every test in the JVM.
        addBlockTypes();
        Fluid.getAssetMap().add("Water_Source", new Fluid());
        Fluid.getAssetMap().add("Water", new Fluid());
    }

    @BeforeEach
    void addWorld() {
        // Clearing first leaves the plug-in only this test's world under the name "default".
        Universe.get().getWorlds().clear();
        Universe.get().getWorlds().put(world.getName(), world);
    }

    @AfterEach
    void stopPlugin() {
        // plugin stays null in a test that fails before loading; a loaded plug-in is stopped here
        // so it is not left running into the next test.
        if (plugin != null) {
            PluginManager.stop(plugin);
        }
    }

    @Test
    void firstStartWritesTheConfigTemplateAndWatersFarmland() throws Exception {
        TilledSoilBlock soil = soil(world, 12, Y, 10, TILLED);
        water(world, 10, Y, 10, true);
        plugin = PluginManager.load(dataDirectory);

        JsonObject config = JsonParser.parseString(Files.readString(dataDirectory.resolve("config.json"))).getAsJsonObject();
        assertTrue(config.has("_note"));
        // The template's radius of 4 is the same value the plug-in falls back to for unusable
        // files.
        assertEquals(4, config.get("irrigationRadius").getAsInt());
        // The soil is two blocks east of the water, inside that radius.
        await(15_000, soil::hasExternalWater);
    }

    /**
     * Each row is file content | expected radius: 12 is cut to 8, 2.6 is rounded to 3, and a
     * string or unreadable JSON gives 4. With 3, the water is at x 10, soil at x 13 gets watered
     * and soil at x 14 does not.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"irrigationRadius\": 12}|8",
            "{\"irrigationRadius\": 2.6}|3",
            "{\"irrigationRadius\": \"wide\", \"keep\": true}|4",
            "{|4"})
    void configuredRadiusIsRoundedClampedOrDefaulted(String config, int radius) throws Exception {
        // The file is written before loading, so the first load reads it instead of writing the
        // template.
        Files.writeString(dataDirectory.resolve("config.json"), config);
        water(world, 10, Y, 10, true);
        TilledSoilBlock inRange = soil(world, 10 + radius, Y, 10, TILLED);
        TilledSoilBlock beyond = soil(world, 11 + radius, Y, 10, TILLED);
        plugin = PluginManager.load(dataDirectory);

        await(15_000, inRange::hasExternalWater);
        // This is checked only after inRange is watered, so the plug-in has already been at work
        // around this water.
        assertFalse(onWorld(beyond::hasExternalWater));
        // An unusable radius is rewritten as 4, while other keys in the file are kept.
        if (config.contains("keep")) {
            JsonObject written = JsonParser.parseString(Files.readString(dataDirectory.resolve("config.json"))).getAsJsonObject();
            assertEquals(4, written.get("irrigationRadius").getAsInt());
            assertTrue(written.get("keep").getAsBoolean());
        }
    }

    @Test
    void farmlandAtOrOneAboveWaterLevelIsWateredAndNothingElse() throws Exception {
        // level is two blocks from the water at y 64 and far is five, past radius 4. above sits
        // one block over the y 63 water's level, and twoAbove sits two blocks over it.
        water(world, 10, Y, 10, true);
        water(world, 10, Y - 1, 20, true);
        TilledSoilBlock level = soil(world, 12, Y, 10, TILLED);
        TilledSoilBlock above = soil(world, 12, Y, 20, FERTILIZED);
        TilledSoilBlock far = soil(world, 15, Y, 10, TILLED);
        TilledSoilBlock twoAbove = soil(world, 12, Y + 1, 20, TILLED);
        plugin = PluginManager.load(dataDirectory);

        await(15_000, () -> level.hasExternalWater() && above.hasExternalWater());
        assertEquals(WATERED, onWorld(() -> key(12, Y, 10)));
        assertEquals(FERTILIZED_WATERED, onWorld(() -> key(12, Y, 20)));
        // This is 120 days of 86,400 s, that is 10,368,000 s after START, and watering sets both
        // wateredUntil and the decay time to it.
        Instant protectedUntil = START.plusSeconds(60L * 60 * 24 * 120);
        for (TilledSoilBlock soil : List.of(level, above)) {
            assertEquals(protectedUntil, soil.getWateredUntil());
            assertEquals(protectedUntil, soil.getDecayTime());
        }
        for (TilledSoilBlock soil : List.of(far, twoAbove)) {
            assertFalse(soil.hasExternalWater());
            assertNull(soil.getWateredUntil());
        }
        assertEquals(TILLED, onWorld(() -> key(15, Y, 10)));
        assertEquals(TILLED, onWorld(() -> key(12, Y + 1, 20)));
    }

    @Test
    void farmlandWhoseWaterIsGoneIsDriedButSoilWateredOtherwiseIsLeftAlone() throws Exception {
        water(world, 10, Y, 10, true);
        TilledSoilBlock plain = soil(world, 12, Y, 10, TILLED);
        TilledSoilBlock fertilized = soil(world, 8, Y, 10, FERTILIZED);
        // This soil is watered with its own wateredUntil but has no external water, ten blocks
        // from the water and so out of range.
        TilledSoilBlock byHand = soil(world, 20, Y, 10, WATERED);
        byHand.setWateredUntil(START.plusSeconds(3600));
        plugin = PluginManager.load(dataDirectory);
        await(15_000, () -> plain.hasExternalWater() && fertilized.hasExternalWater());

        // The water is removed on the world's thread, where the plug-in reads blocks.
        onWorld(() -> water(world, 10, Y, 10, false));
        await(15_000, () -> !plain.hasExternalWater() && !fertilized.hasExternalWater());
        assertEquals(TILLED, onWorld(() -> key(12, Y, 10)));
        assertEquals(FERTILIZED, onWorld(() -> key(8, Y, 10)));
        // 103,680 s is 28.8 hours (1.2 days) after START; it is the dried soil's decay time and
        // also its scheduled tick.
        Instant decay = START.plusSeconds(103_680);
        for (int x : new int[]{12, 8}) {
            BlockSection blocks = section(world, x, Y, 10, BlockSection.getComponentType());
            assertEquals(decay, onWorld(() -> blocks.getScheduledTick(ChunkUtil.indexBlock(x, Y, 10))));
            assertTrue(onWorld(() -> blocks.isTicking(ChunkUtil.indexBlock(x, Y, 10))));
        }
        for (TilledSoilBlock soil : List.of(plain, fertilized)) {
            assertNull(soil.getWateredUntil());
            assertEquals(decay, soil.getDecayTime());
        }
        // Soil never marked as externally watered is not dried: its state and time stay as the
        // test set them.
        assertEquals(WATERED, onWorld(() -> key(20, Y, 10)));
        assertEquals(START.plusSeconds(3600), byHand.getWateredUntil());
    }

    @Test
    void placeUseAndBreakEventsBringTheirChangeWithinASecond() throws Exception {
        // dry has no water yet. firstWatered, two blocks from the water at x 102, only signals
        // that the passes have run. The dirt at x 104 gets tilled below, also two blocks from that
        // water.
        TilledSoilBlock dry = soil(world, 10, Y, 10, TILLED);
        TilledSoilBlock firstWatered = soil(world, 100, Y, 10, TILLED);
        water(world, 102, Y, 10, true);
        block(world, 104, Y, 10, "Soil_Dirt");
        plugin = PluginManager.load(dataDirectory);
        // Right after the second pass; without the events the next passes would take 4 s or more.
        await(15_000, firstWatered::hasExternalWater);

        // The use event is fired before the soil exists, so the 1.5 s wait below can only pass if
        // its recheck reads the blocks after this task has put the soil.
        TilledSoilBlock tilled = onWorld(() -> {
            // The new water at x 12 is two blocks from dry, inside radius 4.
            water(world, 12, Y, 10, true);
            world.getEntityStore().invoke(new PlaceBlockEvent(new Vector3i(12, Y, 10)));
            world.getEntityStore().invoke(new UseBlockEvent(new Vector3i(104, Y, 10)));
            return soil(world, 104, Y, 10, TILLED);
        });
        await(1500, () -> dry.hasExternalWater() && tilled.hasExternalWater());
        onWorld(() -> {
            water(world, 12, Y, 10, false);
            // The water is gone before the event fires, so the recheck finds none and has to dry
            // the soil.
            world.getEntityStore().invoke(new BreakBlockEvent(new Vector3i(12, Y, 10)));
            return null;
        });
        await(1500, () -> !dry.hasExternalWater());
    }

    @Test
    void afterShutdownNeitherPassesNorQueuedRechecksChangeAnything() throws Exception {
        water(world, 10, Y, 10, true);
        TilledSoilBlock watered = soil(world, 12, Y, 10, TILLED);
        TilledSoilBlock dry = soil(world, 12, Y, 20, TILLED);
        plugin = PluginManager.load(dataDirectory);
        await(15_000, watered::hasExternalWater);

        // Both changes would show in watered and dry on the next recheck or pass if the plug-in
        // were still running.
        onWorld(() -> {
            water(world, 10, Y, 10, false);
            water(world, 10, Y, 20, true);
            world.getEntityStore().invoke(new PlaceBlockEvent(new Vector3i(10, Y, 20)));
            return null;
        });
        // The plug-in is stopped right after the place event, so the recheck that event asked for
        // meets a stopped plug-in.
        PluginManager.stop(plugin);
        // 4.5 s is long enough for two more of the 2 s passes.
        Thread.sleep(4500);
        assertTrue(onWorld(watered::hasExternalWater));
        assertFalse(onWorld(dry::hasExternalWater));
    }

    static void block(World world, int x, int y, int z, String key) {
        // This sets only the block id and adds no tilled soil component.
        section(world, x, y, z, BlockSection.getComponentType())
                .set(ChunkUtil.indexBlock(x, y, z), BlockType.getAssetMap().getIndex(key));
    }

    /** puts a block of that type with a tilled soil component, as the server does on tilling */
    static TilledSoilBlock soil(World world, int x, int y, int z, String key) {
        // Fertilized follows the key, so both FERTILIZED keys give fertilized soil.
        TilledSoilBlock soil = new TilledSoilBlock(key.contains("Fertilized"));
        block(world, x, y, z, key);
        // The component is put under the same section index as the block id, where the plug-in
        // looks it up.
        section(world, x, y, z, BlockSection.getComponentType())
                .putComponent(ChunkUtil.indexBlock(x, y, z), TilledSoilBlock.getComponentType(), soil);
        return soil;
    }

    /**
     * This returns Void so a call can be used as a Supplier in onWorld; present false sets fluid
     * id 0, meaning no fluid.
     */
    static Void water(World world, int x, int y, int z, boolean present) {
        section(world, x, y, z, FluidSection.getComponentType()).setFluidId(ChunkUtil.indexBlock(x, y, z),
                present ? Fluid.getAssetMap().getIndex("Water_Source") : 0);
        return null;
    }

    static <C> C section(World world, int x, int y, int z, ComponentType<C> type) {
        ChunkStore chunks = world.getChunkStore();
        return chunks.getStore().getComponent(chunks.loadSection(x, y, z), type);
    }

    private String key(int x, int y, int z) {
        int id = section(world, x, y, z, BlockSection.getComponentType()).get(ChunkUtil.indexBlock(x, y, z));
        // This maps the block id back to its asset key and is meant to be called on the world's
        // thread through onWorld.
        return BlockType.getAssetMap().getAsset(id).getId();
    }

    /** runs on the world's thread, where the plug-in changes the blocks */
    static <T> T onWorld(World world, Supplier<T> task) throws Exception {
        // world::execute serves as the Executor, so the task runs on the world's thread, and get()
        // blocks until it has run, rethrowing a failure wrapped in ExecutionException.
        return CompletableFuture.supplyAsync(task, world::execute).get();
    }

    private <T> T onWorld(Supplier<T> task) throws Exception {
        return onWorld(world, task);
    }

    private void await(long millis, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // Each check runs on the world's thread. The deadline is tested only after a failed check,
        // so a condition true at once passes with no wait; checks repeat every 20 ms.
        while (!onWorld(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < deadline, "not within " + millis + " ms");
            Thread.sleep(20);
        }
    }
}
