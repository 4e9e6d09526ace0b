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

import org.joml.Vector3i;

/**
 * Does the game server's part for the plug-in, on the stand-in in stubs/: builds the world "default"
 * from a top-view map around y 64, loads the plug-in through its manifest (setup, start), prints the
 * tilled soil after two passes; with a second view it makes the changes, firing the server's block
 * events, and prints again one second later; then shuts the plug-in down.
 *
 * <p>Usage: IrrigationExample MAP [DATA_DIR] (default run/). The map has a line per z from z 0 and a
 * character per x from x 0: '.' dirt, 'T' tilled soil, 'F' fertilized tilled soil, 'W' water at y 64,
 * 'w' water at y 63 with nothing above, ' ' nothing. A line "--" starts the second view.</p>
 */
public class IrrigationExample {

    private static final int Y = 64;
    private static final Instant GAME_START = Instant.parse("2026-03-01T06:00:00Z");
    private static final String[] BLOCK_KEYS = {"Soil_Dirt", "Soil_Dirt_Tilled",
            "*Soil_Dirt_Tilled_State_Definitions_Watered", "*Soil_Dirt_Tilled_State_Definitions_Fertilized",
            "*Soil_Dirt_Tilled_State_Definitions_Fertilized_Watered"};

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        int split = lines.indexOf("--");
        List<String> before = split < 0 ? lines : lines.subList(0, split);
        List<String> after = split < 0 ? before : lines.subList(split + 1, lines.size());

        for (String key : BLOCK_KEYS) {
            BlockType.getAssetMap().add(key, new BlockType(key));
        }
        Fluid.getAssetMap().add("Water_Source", new Fluid());
        Fluid.getAssetMap().add("Water", new Fluid());
        int depth = Math.max(before.size(), after.size());
        int width = lines.stream().mapToInt(String::length).max().orElse(0);
        World world = new World("default", GAME_START);
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                put(world, x, z, at(before, x, z));
            }
        }
        Universe.get().getWorlds().put(world.getName(), world);

        JavaPlugin plugin = PluginManager.load(Path.of(args.length > 1 ? args[1] : "run"));
        Thread.sleep(5000); // the passes run every 2 s
        print(world, width, depth);
        if (split >= 0) {
            onWorld(world, () -> {
                for (int z = 0; z < depth; z++) {
                    for (int x = 0; x < width; x++) {
                        change(world, x, z, at(before, x, z), at(after, x, z));
                    }
                }
            });
            Thread.sleep(1000);
            System.out.println("-- after the changes");
            print(world, width, depth);
        }
        PluginManager.stop(plugin);
    }

    /** makes one change as a player would, firing the server's block event */
    private static void change(World world, int x, int z, char was, char now) {
        if (was == now) {
            return;
        }
        if (was == '.' && (now == 'T' || now == 'F')) {
            world.getEntityStore().invoke(new UseBlockEvent(new Vector3i(x, Y, z)));
            put(world, x, z, now);
            return;
        }
        if (was != ' ') {
            world.getEntityStore().invoke(new BreakBlockEvent(new Vector3i(x, was == 'w' ? Y - 1 : Y, z)));
            put(world, x, z, ' ');
        }
        if (now != ' ') {
            world.getEntityStore().invoke(new PlaceBlockEvent(new Vector3i(x, now == 'w' ? Y - 1 : Y, z)));
            put(world, x, z, now);
        }
    }

    /** puts what the map character stands for at x/z; ' ' clears the place */
    private static void put(World world, int x, int z, char c) {
        int index = ChunkUtil.indexBlock(x, Y, z);
        BlockSection blocks = section(world, x, Y, z, BlockSection.getComponentType());
        String key = c == '.' ? "Soil_Dirt" : c == 'T' ? "Soil_Dirt_Tilled"
                : c == 'F' ? "*Soil_Dirt_Tilled_State_Definitions_Fertilized" : null;
        blocks.set(index, key == null ? 0 : BlockType.getAssetMap().getIndex(key));
        blocks.putComponent(index, TilledSoilBlock.getComponentType(),
                c == 'T' || c == 'F' ? new TilledSoilBlock(c == 'F') : null);
        int water = Fluid.getAssetMap().getIndex("Water_Source");
        section(world, x, Y, z, FluidSection.getComponentType()).setFluidId(index, c == 'W' ? water : 0);
        section(world, x, Y - 1, z, FluidSection.getComponentType())
                .setFluidId(ChunkUtil.indexBlock(x, Y - 1, z), c == 'w' ? water : 0);
    }

    /** prints every tilled soil block of the map's area */
    private static void print(World world, int width, int depth) throws Exception {
        onWorld(world, () -> {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    int index = ChunkUtil.indexBlock(x, Y, z);
                    BlockSection blocks = section(world, x, Y, z, BlockSection.getComponentType());
                    BlockType type = BlockType.getAssetMap().getAsset(blocks.get(index));
                    TilledSoilBlock soil = blocks.getComponent(index, TilledSoilBlock.getComponentType());
                    if (type != null && soil != null) {
                        System.out.printf("%d %d %d %s externalWater=%s wateredUntil=%s decayTime=%s ticking=%s tick=%s%n",
                                x, Y, z, type.getId(), soil.hasExternalWater(), soil.getWateredUntil(),
                                soil.getDecayTime(), blocks.isTicking(index), blocks.getScheduledTick(index));
                    }
                }
            }
        });
    }

    private static char at(List<String> view, int x, int z) {
        return z < view.size() && x < view.get(z).length() ? view.get(z).charAt(x) : ' ';
    }

    private static <C> C section(World world, int x, int y, int z, ComponentType<C> type) {
        ChunkStore chunks = world.getChunkStore();
        return chunks.getStore().getComponent(chunks.loadSection(x, y, z), type);
    }

    /** runs the task on the world's thread, where the server changes and reads blocks, and waits for it */
    private static void onWorld(World world, Runnable task) throws Exception {
        CompletableFuture.runAsync(task, world::execute).get();
    }
}
