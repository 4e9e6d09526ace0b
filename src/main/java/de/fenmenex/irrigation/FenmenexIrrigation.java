package de.fenmenex.irrigation;

import com.hypixel.hytale.builtin.adventure.farming.states.TilledSoilBlock;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Fenmenex Irrigation — water sources irrigate farmland automatically.
 *
 * <p>Every tilled soil block that has water within a horizontal square of radius
 * {@code irrigationRadius} (config.json, 1-8, default 4) at its own level or one below
 * is marked as externally watered, its watered/decay deadlines are pushed far into the
 * future and it gets the wet visual state ("Watered"/"Fertilized_Watered"). Soil that
 * was watered this way and has no water in range any more is dried again.</p>
 *
 * <p>The work runs every 2 s per world within a time budget: known farmland chunks are
 * maintained first (water rescans only while within 4 ms, 8 ms overall), the remaining
 * time discovers farmland in the loaded chunks. The water around a farmland chunk is
 * rescanned at most every 10 s; block place/break/use events trigger a delayed local
 * recheck of the surrounding chunks.</p>
 */
public class FenmenexIrrigation extends JavaPlugin {

    private static final String TILLED_SOIL_ID = "Soil_Dirt_Tilled";

    // ── Per-world state ─────────────────────────────────────────────────────────

    private static final class ChunkFarm {
        /**
         * Packed block positions (packPosition) of the tilled soil found in this chunk.
         */
        Set<Long> farmland = new HashSet<>();
        /** null = not fully scanned yet; the maintenance loop needs a complete scan */
        Set<Long> wet;
        /**
         * A System.nanoTime deadline for the next radius scan; 0 means due at once.
         */
        long nextWaterNanos;
    }

    private static final class WorldState {
        /**
         * Keyed by chunkKey. The key set holds only chunks with at least one farmland block.
         */
        final HashMap<Long, ChunkFarm> farms = new HashMap<>();
        /** per chunk the change counters of sections 0-9 at the last scan */
        final HashMap<Long, int[]> sectionCtr = new HashMap<>();
        /**
         * Both cursors are positions in per-pass snapshots, wrapped modulo the snapshot size.
         */
        int discCursor = 0;
        int maintCursor = 0;
        /** true after the first complete wrap of the discovery cursor (initial phase done) */
        boolean firstWrapDone = false;

        // debug counters
        long dbgLastLogNanos = 0L;
        long dbgPasses;
        long dbgMaxMicros;
        long dbgSumMicros;
        long dbgDiscChanged;
        long dbgWaterScans;
        long dbgLoadedChunks;
    }

    /**
     * Keyed by world name. It is concurrent because each world's thread inserts its own entry.
     */
    private final ConcurrentHashMap<String, WorldState> worlds = new ConcurrentHashMap<>();

    /** fluid ids counting as water (resolved once the asset map is up) */
    private final IntOpenHashSet waterFluidIds = new IntOpenHashSet();
    /** block ids of tilled soil in all its states */
    private final IntOpenHashSet tilledSoilBlockIds = new IntOpenHashSet();
    /** tilled soil block ids that already show a watered state */
    private final Set<Integer> wateredSoilBlockIds = new HashSet<>();

    // ── Balance constants ───────────────────────────────────────────────────────

    private static final int DEFAULT_IRRIGATION_RADIUS = 4;
    private static final int MIN_IRRIGATION_RADIUS = 1;
    private static final int MAX_IRRIGATION_RADIUS = 8;
    /** effective X/Z radius around a water block, loaded from config.json at start */
    private volatile int irrigationRadius = DEFAULT_IRRIGATION_RADIUS;
    private static final int SCAN_Y_MIN = 0;
    private static final int SCAN_Y_MAX = 319;
    /**
     * Sections are 32 blocks high, so the scanned band spans sections 0 to 9.
     */
    private static final int SECTION_MIN = SCAN_Y_MIN >> 5;
    private static final int SECTION_MAX = SCAN_Y_MAX >> 5;

    private static final int PASS_INTERVAL_SECONDS = 2;
    /** discovery + radius scan budget per pass (nanoseconds) */
    private static final long PASS_BUDGET_NANOS = 8_000_000L;
    /** time within a pass in which water rescans are still allowed */
    private static final long MAINT_BUDGET_NANOS = 4_000_000L;
    /** radius rescan interval per chunk */
    private static final long WATER_RESCAN_NANOS = 10_000_000_000L;
    /** targeted event recheck: delay after place/break/use */
    private static final long EVENT_RECHECK_DELAY_MS = 200L;

    // watered state / wetness (mirrors the native water gimmick)
    private static final long DECAY_PROTECTION_GAME_SECONDS = 60L * 60L * 24L * 120L;
    private static final long NATIVE_DECAY_GAME_SECONDS = 103_680L;
    /**
     * This is twice the native decay time.
     */
    private static final long REFRESH_THRESHOLD_GAME_SECONDS = 207_360L;

    // ── Debug / logging ─────────────────────────────────────────────────────────

    /** true = debug telemetry, rate limited */
    private static final boolean DEBUG = false;
    private static final long DEBUG_LOG_INTERVAL_NANOS = 60_000_000_000L;

    private ScheduledFuture<?> passTask;
    private volatile boolean shuttingDown = false;

    public FenmenexIrrigation(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        getEntityStoreRegistry().registerSystem(new IrrigationPlaceBlockSystem(this));
        getEntityStoreRegistry().registerSystem(new IrrigationBreakBlockSystem(this));
        getEntityStoreRegistry().registerSystem(new IrrigationUseBlockSystem(this));
    }

    @Override
    protected void start() {
        loadConfig();
        resolveWaterFluidIds();
        resolveTilledSoilBlockIds();
        // without water or tilled soil ids the plugin stays inactive
        if (waterFluidIds.isEmpty() || tilledSoilBlockIds.isEmpty()) {
            return;
        }
        // The shared executor only dispatches the work. runPass runs on each world's own thread
        // via execute, so a WorldState is touched only by its own world's thread.
        passTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            if (shuttingDown) return;
            try {
                Universe.get().getWorlds().forEach((name, world) ->
                        world.execute(() -> {
                            try { runPass(world); } catch (Exception e) { }
                        }));
            } catch (Exception e) { }
        }, PASS_INTERVAL_SECONDS, PASS_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        shuttingDown = true;
        // Passing false lets a running dispatch finish. World tasks that are already queued exit
        // early on shuttingDown.
        if (passTask != null) passTask.cancel(false);
        worlds.clear();
    }

    // ── Maintenance pass ────────────────────────────────────────────────────────

    private void runPass(@Nonnull World world) {
        if (shuttingDown) {
            return;
        }
        if (tilledSoilBlockIds.isEmpty()) {
            return;
        }
        String worldName = world.getName();
        WorldState state = worlds.computeIfAbsent(worldName, k -> new WorldState());
        ChunkStore store = world.getChunkStore();
        Instant gameTime = getGameTime(world);
        long startNanos = System.nanoTime();
        long maintDeadline = startNanos + MAINT_BUDGET_NANOS;
        long discDeadline = startNanos + PASS_BUDGET_NANOS;
        int scans = 0;

        // phase 1: maintain known farmland chunks — budget uses its own cursor
        if (!state.farms.isEmpty()) {
            // The keys are copied because processFarmlandChunk may remove entries from state.farms
            // during the loop, which would break iteration over keySet directly. The cursor
            // indexes into this snapshot.
            ArrayList<Long> keys = new ArrayList<>(state.farms.keySet());
            int total = keys.size();
            if (state.maintCursor >= total) state.maintCursor = 0;
            int processed = 0;
            int maintCursor = state.maintCursor;
            while (processed < total) {
                long now = System.nanoTime();
                if (now > discDeadline) break;
                // Between 4 ms and 8 ms a chunk still has its cached wet set applied but cannot
                // start a radius scan. Past 8 ms the loop stops, and the cursor keeps its place
                // for the next pass.
                boolean withinBudget = now < maintDeadline;
                // evaluating wetness is cheap — only the radius scan needs budget and will wait for the next pass
                long key = keys.get((maintCursor + processed) % total);
                processed++;
                // Soil is dried only after the discovery cursor has wrapped once. Until then, soil
                // outside the wet set is left untouched.
                if (processFarmlandChunk(world, store, state, chunkX(key), chunkZ(key), gameTime, state.firstWrapDone, withinBudget, now)) {
                    scans++;
                }
            }
            // The cursor may pass total. It is wrapped on the next pass, when the snapshot size is
            // known.
            state.maintCursor = maintCursor + processed;
        }

        // phase 2: discovery — find newly placed farm plots, budget = remaining time
        long[] indexes = store.getChunkIndexes().toLongArray();
        int discovered = 0;
        if (indexes.length > 0) {
            if (state.discCursor >= indexes.length) state.discCursor = 0;
            int processed = 0;
            int discCursor = state.discCursor;
            while (processed < indexes.length && System.nanoTime() < discDeadline) {
                long index = indexes[(discCursor + processed) % indexes.length];
                processed++;
                int cx = ChunkUtil.xOfChunkIndex(index);
                int cz = ChunkUtil.zOfChunkIndex(index);
                if (discoverChunk(world, store, state, cx, cz, false)) discovered++;
            }
            state.discCursor = discCursor + processed;
            // firstWrapDone latches true and is never reset for the world.
            if (state.discCursor >= indexes.length) {
                state.discCursor %= indexes.length;
                if (!state.firstWrapDone) state.firstWrapDone = true;
            }
        }
    }

    /**
     * Re-scans a chunk for farmland and caches the locations in memory.
     * The section change counters let the iterator detect changes per chunk.
     * @param force immediate full rescan regardless of counter changes (event recheck)
     * @return true if occupancy was recalculated
     */
    private boolean discoverChunk(@Nonnull World world, @Nonnull ChunkStore store, @Nonnull WorldState state,
                                  int chunkX, int chunkZ, boolean force) {
        long cKey = chunkKey(chunkX, chunkZ);
        Ref<ChunkStore> chunkRef = store.getChunkReference(ChunkUtil.indexChunk(chunkX, chunkZ));
        // An unloaded chunk drops its counters too, so the chunk counts as changed and is fully
        // rediscovered once it is loaded again.
        if (chunkRef == null) { state.farms.remove(cKey); state.sectionCtr.remove(cKey); return false; }

        int sections = SECTION_MAX + 1; // only 0-319

        int[] stored = state.sectionCtr.get(cKey);
        int[] current = new int[sections];
        boolean changed = force || stored == null;
        for (int s = 0; s < sections; s++) {
            // A missing section is recorded as -1, which the masked 0-65535 counters can never
            // equal, so a section appearing or disappearing counts as a change.
            int ctr = -1;
            if (s >= SECTION_MIN && s <= SECTION_MAX) {
                BlockSection sect = WorldBlockAccess.sectionAtIndex(world, chunkRef, s);
                if (sect != null) ctr = sect.getGlobalChangeCounter() & 0xFFFF;
            }
            current[s] = ctr;
            // Any section whose counter differs from the stored value triggers a full rescan of
            // the chunk.
            if (!changed && (stored == null || stored.length <= s || stored[s] != ctr)) changed = true;
        }
        if (!changed) return false;

        Set<Long> tilled = new HashSet<>();
        int baseX = ChunkUtil.minBlock(chunkX);
        int baseZ = ChunkUtil.minBlock(chunkZ);
        for (int s = SECTION_MIN; s <= SECTION_MAX && s < sections; s++) {
            BlockSection sect = WorldBlockAccess.sectionAtIndex(world, chunkRef, s);
            if (sect == null || sect.isSolidAir()) continue;
            boolean hasTilled = false;
            for (int tid : tilledSoilBlockIds) {
                if (sect.contains(tid)) { hasTilled = true; break; }
            }
            if (!hasTilled) continue;
            int baseY = s << 5;
            for (int idx = 0; idx < 32768; idx++) {
                int id = sect.get(idx);
                if (!tilledSoilBlockIds.contains(id)) continue;
                int y = baseY + ChunkUtil.yFromIndex(idx);
                if (y < SCAN_Y_MIN || y > SCAN_Y_MAX) continue;
                tilled.add(packPosition(
                        baseX + ChunkUtil.xFromIndex(idx),
                        y,
                        baseZ + ChunkUtil.zFromIndex(idx)));
            }
        }
        // Counters are stored even when no farmland was found, so an unchanged chunk without
        // farmland is not rescanned block by block.
        state.sectionCtr.put(cKey, current);
        if (tilled.isEmpty()) {
            state.farms.remove(cKey);
        } else {
            ChunkFarm farm = state.farms.computeIfAbsent(cKey, k -> new ChunkFarm());
            farm.farmland = tilled;
            // The old wet set is kept, so new plots count as dry until the next rescan. Resetting
            // the deadline makes that rescan happen at the first pass that allows scanning.
            farm.nextWaterNanos = 0L; // force a fresh radius scan on the next allowed pass
        }
        return true;
    }

    /**
     * Wetness evaluation for a chunk with caching. Only the radius scan is
     * subject to the budget — it runs again at most every 10 s. The cached wet set is
     * applied EVERY time, so farmland that vanished is dropped immediately.
     */
    private boolean processFarmlandChunk(@Nonnull World world, @Nonnull ChunkStore store, @Nonnull WorldState state,
                                         int chunkX, int chunkZ, @Nullable Instant gameTime, boolean allowDrying, boolean allowScan, long now) {
        long cKey = chunkKey(chunkX, chunkZ);
        ChunkFarm farm = state.farms.get(cKey);
        if (farm == null || farm.farmland.isEmpty()) return false;

        boolean scanned = false;
        // wetness cache missing, or expired AND scan permission -> rescan radius
        if (farm.wet == null || (allowScan && now >= farm.nextWaterNanos)) {
            // A missing wet set forces a scan even when the budget is spent, because nothing can
            // be applied without one.
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (Long k : farm.farmland) {
                int y = unpackY(k);
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
            // The band starts one block below the lowest farmland, because isIrrigated also checks
            // y - 1. For example, farmland at y 64-70 gives sections 1..2, which covers water at y
            // 63.
            int loS = Math.max(SECTION_MIN, Math.max(0, minY - 1) >> 5);
            int hiS = Math.min(SECTION_MAX, maxY >> 5);
            Set<Long> water = scanWaterAround(store, chunkX, chunkZ, loS, hiS);
            Set<Long> wet = new HashSet<>();
            for (Long k : farm.farmland) {
                int x = unpackX(k);
                int y = unpackY(k);
                int z = unpackZ(k);
                if (isIrrigated(water, x, y, z)) {
                    wet.add(k);
                }
            }
            farm.wet = wet;
            farm.nextWaterNanos = now + WATER_RESCAN_NANOS;
            scanned = true;
        }
        // A wet set can still be missing here, but only when no scan ran.
        if (farm.wet == null) return false;

        // apply (idempotent: irrigateBlock/dehydrateBlock exit early if already correct)
        Iterator<Long> it = farm.farmland.iterator();
        while (it.hasNext()) {
            long key = it.next();
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            int cur = tilledSoilId(store, x, y, z);
            // block is gone or another type now -> remove from cache
            if (cur == Integer.MIN_VALUE) {
                it.remove();
                farm.wet.remove(key);
                continue;
            }
            if (farm.wet.contains(key)) {
                // When the block does not yet show a watered state, the deadline shortcut in
                // irrigateBlock is bypassed so the wet visual is reapplied.
                irrigateBlock(world, x, y, z, gameTime, !wateredSoilBlockIds.contains(cur));
            } else if (allowDrying) {
                // drying: only blocks marked with hasExternalWater
                try {
                    TilledSoilBlock tsb = BlockModule.getComponent(TilledSoilBlock.getComponentType(), world, x, y, z);
                    if (tsb != null && tsb.hasExternalWater()) {
                        dehydrateBlock(world, x, y, z, gameTime);
                    }
                } catch (Exception e) { }
            }
        }
        // The chunk entry is removed only after iteration, once its last farmland block is gone.
        if (farm.farmland.isEmpty()) state.farms.remove(cKey);
        return scanned;
    }

    /** scans all water cells in the horizontal 3x3 chunks of the radius and the given section band into a set */
    private Set<Long> scanWaterAround(@Nonnull ChunkStore store, int chunkX, int chunkZ, int loS, int hiS) {
        Store<ChunkStore> componentStore = store.getStore();
        Set<Long> water = new HashSet<>();
        int fx0 = ChunkUtil.minBlock(chunkX);
        int fz0 = ChunkUtil.minBlock(chunkZ);
        int r = irrigationRadius;
        int minX = fx0 - r, maxX = fx0 + 31 + r;
        int minZ = fz0 - r, maxZ = fz0 + 31 + r;
        // A 3x3 chunk ring is enough because the radius is clamped to 8, less than the 32-block
        // chunk width.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int tcx = chunkX + dx;
                int tcz = chunkZ + dz;
                int baseX = ChunkUtil.minBlock(tcx);
                int baseZ = ChunkUtil.minBlock(tcz);
                for (int s = loS; s <= hiS; s++) {
                    Ref<ChunkStore> ref = store.getChunkSectionReference(tcx, s, tcz);
                    if (ref == null) continue;
                    FluidSection fs = componentStore.getComponent(ref, FluidSection.getComponentType());
                    if (fs == null || fs.isEmpty()) continue;
                    int baseY = s << 5;
                    for (int idx = 0; idx < 32768; idx++) {
                        if (!waterFluidIds.contains(fs.getFluidId(idx))) continue;
                        int y = baseY + ChunkUtil.yFromIndex(idx);
                        if (y < SCAN_Y_MIN || y > SCAN_Y_MAX) continue;
                        int x = baseX + ChunkUtil.xFromIndex(idx);
                        int z = baseZ + ChunkUtil.zFromIndex(idx);
                        // Water is kept only inside the farm chunk widened by r. For example,
                        // chunk 0 with r = 4 keeps x -4..35.
                        if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                        water.add(packPosition(x, y, z));
                    }
                }
            }
        }
        return water;
    }

    /** square water zone around the block, checked at the farmland level and one below within the radius */
    private boolean isIrrigated(@Nonnull Set<Long> water, int x, int y, int z) {
        if (water.isEmpty()) return false;
        int r = irrigationRadius;
        // This is a square (Chebyshev) zone. With r = 4 it checks 81 columns at two heights, 162
        // lookups per farmland block.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (water.contains(packPosition(x + dx, y, z + dz))) return true;
                if (water.contains(packPosition(x + dx, y - 1, z + dz))) return true;
            }
        }
        return false;
    }

    // ── Targeted event recheck ──────────────────────────────────────────────────

    /**
     * Schedules a recheck of the chunks around the column x/z after
     * EVENT_RECHECK_DELAY_MS, executed on the world thread.
     */
    void onBlockTouched(@Nonnull World world, int x, int z) {
        if (shuttingDown) return;
        if (tilledSoilBlockIds.isEmpty()) return;
        // Only x/z are passed, so the recheck covers the whole column height.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                world.execute(() -> {
                    try { localRecheck(world, x, z); } catch (Exception e) { }
                }), EVENT_RECHECK_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** rediscovers farmland and re-evaluates wetness in the 3x3 chunks around the column */
    private void localRecheck(@Nonnull World world, int x, int z) {
        if (shuttingDown) {
            return;
        }
        if (tilledSoilBlockIds.isEmpty()) {
            return;
        }
        WorldState state = worlds.computeIfAbsent(world.getName(), k -> new WorldState());
        ChunkStore store = world.getChunkStore();
        Instant gameTime = getGameTime(world);
        long now = System.nanoTime();
        // This uses the same drying gate as the periodic pass.
        boolean allowDrying = state.firstWrapDone;
        int cx0 = ChunkUtil.chunkCoordinate(x);
        int cz0 = ChunkUtil.chunkCoordinate(z);
        // localRecheck always runs a fresh water scan, because forced discovery zeroes
        // nextWaterNanos and allowScan is true. No time budget applies.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = cx0 + dx;
                int cz = cz0 + dz;
                // 1) forced farmland rescan
                discoverChunk(world, store, state, cx, cz, true);
                // 2) wetness re-evaluation against a fresh water scan — no budget, it is just the small radius ring
                processFarmlandChunk(world, store, state, cx, cz, gameTime, allowDrying, true, now);
            }
        }
    }

    // ── Block mutation mirroring the native water gimmick ───────────────────────

    @Nullable
    private Instant getGameTime(@Nonnull World world) {
        try {
            return world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType()).getGameTime();
        } catch (Exception e) { return null; }
    }

    private void irrigateBlock(@Nonnull World world, int x, int y, int z, @Nullable Instant gameTime) {
        irrigateBlock(world, x, y, z, gameTime, false);
    }

    private void irrigateBlock(@Nonnull World world, int x, int y, int z, @Nullable Instant gameTime, boolean forceVisual) {
        try {
            TilledSoilBlock tsb = BlockModule.getComponent(TilledSoilBlock.getComponentType(), world, x, y, z);
            if (tsb == null) return;
            // Refreshing only when a deadline comes within 207,360 game seconds means most passes
            // return here without writing. Protection lasts 10,368,000 s (120 days), so a
            // refreshed block is skipped for about 10,160,640 s.
            if (!forceVisual && gameTime != null && tsb.hasExternalWater()) {
                Instant refreshBefore = gameTime.plusSeconds(REFRESH_THRESHOLD_GAME_SECONDS);
                Instant wateredUntil = tsb.getWateredUntil();
                Instant decayTime = tsb.getDecayTime();
                // both deadlines still lie beyond the refresh threshold: nothing to do
                if (wateredUntil != null && wateredUntil.isAfter(refreshBefore)
                        && decayTime != null && decayTime.isAfter(refreshBefore)) {
                    return;
                }
            }
            // hasExternalWater = plugin signature: the idempotency above keys on it
            tsb.setExternalWater(true);
            if (gameTime != null) {
                // Both deadlines are pushed out together. Without a game time only the flag and
                // the visual are set.
                tsb.setWateredUntil(gameTime.plusSeconds(DECAY_PROTECTION_GAME_SECONDS));
                tsb.setDecayTime(gameTime.plusSeconds(DECAY_PROTECTION_GAME_SECONDS));
            }
            // Wet visual via block state (as with the native bucket watering, interaction "Water"):
            BlockType blockType = WorldBlockAccess.getBlockType(world, new Vector3i(x, y, z));
            if (blockType == null) return;
            String wateredState = tsb.isFertilized() ? "Fertilized_Watered" : "Watered";
            WorldBlockAccess.setBlockInteractionState(world, new Vector3i(x, y, z), blockType, wateredState);
        } catch (Exception e) { }
    }

    /** dries the block: state default/Fertilized, decay no later than the native decay time, decay tick scheduled */
    private void dehydrateBlock(@Nonnull World world, int x, int y, int z, @Nullable Instant gameTime) {
        try {
            TilledSoilBlock tsb = BlockModule.getComponent(TilledSoilBlock.getComponentType(), world, x, y, z);
            if (tsb == null) return;
            // act if the external water flag is set OR the block still has a watered deadline
            if (!tsb.hasExternalWater() && tsb.getWateredUntil() == null) return;
            // The external flag is cleared, so this block no longer qualifies for drying on later
            // passes unless it is watered again.
            tsb.setExternalWater(false);
            tsb.setWateredUntil(null);
            if (gameTime != null) {
                Instant nativeDecayTime = gameTime.plusSeconds(NATIVE_DECAY_GAME_SECONDS);
                Instant decayTime = tsb.getDecayTime();
                // The decay time is only ever shortened to now + 103,680 s, never extended.
                if (decayTime == null || decayTime.isAfter(nativeDecayTime)) {
                    tsb.setDecayTime(nativeDecayTime);
                }

                BlockType blockType = WorldBlockAccess.getBlockType(world, new Vector3i(x, y, z));
                if (blockType != null) {
                    String dryState = tsb.isFertilized() ? "Fertilized" : "default";
                    WorldBlockAccess.setBlockInteractionState(world, new Vector3i(x, y, z), blockType, dryState);
                }

                WorldChunk wc = WorldBlockAccess.getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(x, z));
                if (wc != null && wc.getReference() != null) {
                    BlockSection sect = WorldBlockAccess.sectionAtBlockY(world, wc.getReference(), y);
                    // The decay tick is scheduled at the same instant as the decay time, and the
                    // block is marked ticking so that the tick is processed.
                    sect.scheduleTick(ChunkUtil.indexBlock(x, y, z), nativeDecayTime);
                    WorldBlockAccess.setBlockTicking(world, x, y, z, true);
                }
            }
        } catch (Exception e) { }
    }

    /** block id at the position if it is tilled soil, Integer.MIN_VALUE if not or if the chunk is not loaded */
    private int tilledSoilId(@Nonnull ChunkStore store, int x, int y, int z) {
        try {
            if (store.getChunkReference(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x),
                    ChunkUtil.chunkCoordinate(z))) == null) {
                return Integer.MIN_VALUE;
            }
            int id = WorldBlockAccess.getBlock(store.getWorld(), x, y, z);
            return tilledSoilBlockIds.contains(id) ? id : Integer.MIN_VALUE;
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    // ── Assets ──────────────────────────────────────────────────────────────────

    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_TEMPLATE = """
            {
              "_note": "irrigationRadius = horizontal distance in blocks that a water block waters farmland (square area, like the radius in our other plugins). Allowed 1-8, default 4. Server restart required after changes.",
              "irrigationRadius": 4
            }
            """;

    /**
     * Reads config.json from the data directory. Unknown keys are preserved; a missing
     * or non-numeric key is written back with the default value; a missing file is
     * generated from the template with _note. The value is clamped to the allowed
     * range 1-8.
     */
    private void loadConfig() {
        try {
            java.nio.file.Path dir = getDataDirectory();
            java.nio.file.Files.createDirectories(dir);
            java.nio.file.Path file = dir.resolve("config.json");
            if (!java.nio.file.Files.exists(file)) {
                // first start: generate the config with setting and documentation
                writeAtomic(file, CONFIG_TEMPLATE);
                irrigationRadius = DEFAULT_IRRIGATION_RADIUS;
                return;
            }
            Map<String, Object> cfg = GSON.fromJson(java.nio.file.Files.readString(file),
                    new com.google.gson.reflect.TypeToken<Map<String, Object>>() { }.getType());
            Object raw = cfg != null ? cfg.get("irrigationRadius") : null;
            if (raw instanceof Number n) {
                // Gson reads untyped JSON numbers as Double, hence the rounding. For example, 4.6
                // becomes 5, and 12 is clamped to 8 and logged.
                int value = (int) Math.round(n.doubleValue());
                irrigationRadius = Math.max(MIN_IRRIGATION_RADIUS, Math.min(MAX_IRRIGATION_RADIUS, value));
                if (value != irrigationRadius) {
                    System.out.println("[FenmenexIrrigation] config irrigationRadius=" + value + " out of range, clamped to " + irrigationRadius);
                }
            } else {
                // key missing or value not a number — ensure it exists for the next start (preserve other keys)
                Map<String, Object> merged = (cfg != null) ? new java.util.LinkedHashMap<>(cfg) : new java.util.LinkedHashMap<>();
                merged.put("irrigationRadius", DEFAULT_IRRIGATION_RADIUS);
                writeAtomic(file, GSON.toJson(merged));
                irrigationRadius = DEFAULT_IRRIGATION_RADIUS;
            }
        } catch (Exception e) {
            irrigationRadius = DEFAULT_IRRIGATION_RADIUS;
            System.out.println("[FenmenexIrrigation] config.json unreadable, using default radius " + DEFAULT_IRRIGATION_RADIUS + " (" + e + ")");
        }
    }

    private static void writeAtomic(java.nio.file.Path file, String content) throws Exception {
        java.nio.file.Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        java.nio.file.Files.writeString(tmp, content);
        // The temp file plus atomic move means a crash never leaves a half-written config. If
        // atomic moves are unsupported, loadConfig falls back to the default radius.
        java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private void resolveWaterFluidIds() {
        for (String name : new String[]{"Water_Source", "Water"}) {
            try {
                int fluid = Fluid.getFluidIdOrUnknown(name, "Unknown fluid: %s", name);
                // Only non-negative fluid ids are accepted as water.
                if (fluid >= 0) {
                    waterFluidIds.add(fluid);
                }
            } catch (Exception e) { }
        }

    }

    /**
     * Resolves the block ids of tilled soil in all its states; the watered states are
     * additionally collected in wateredSoilBlockIds.
     */
    private void resolveTilledSoilBlockIds() {
        try {
            int base = BlockType.getAssetMap().getIndex(TILLED_SOIL_ID);
            // Integer.MIN_VALUE marks a name absent from the asset map. Every missing state is
            // simply skipped.
            if (base != Integer.MIN_VALUE) tilledSoilBlockIds.add(base);
            for (String state : new String[]{"Watered", "Fertilized", "Fertilized_Watered"}) {
                int id = BlockType.getAssetMap().getIndex("*" + TILLED_SOIL_ID + "_State_Definitions_" + state);
                if (id != Integer.MIN_VALUE) {
                    tilledSoilBlockIds.add(id);
                    // This matches both "Watered" and "Fertilized_Watered".
                    if (state.endsWith("Watered")) wateredSoilBlockIds.add(id);
                }
            }
        } catch (Exception e) { }
    }

    // ── Position packing ────────────────────────────────────────────────────────

    private static long packPosition(int x, int y, int z) {
        // Packs x and z into 26 bits each and y into 12 bits (38 + 26 = 64). x and z round-trip
        // only within -33,554,432..33,554,431. y round-trips only for 0..4095, which the 0-319
        // scan band keeps to.
        return ((long) (x & 0x3FF_FFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FF_FFFF);
    }

    /**
     * The arithmetic shift sign-extends x, because x occupies the top 26 bits of the key.
     */
    private static int unpackX(long key) { return (int) (key >> 38); }

    /**
     * y is read back unsigned. A negative y, such as the y - 1 lookup below soil at 0, packs to
     * 4095, and no stored water cell has that value.
     */
    private static int unpackY(long key) { return (int) ((key >>> 26) & 0xFFF); }

    /**
     * Shifting left then arithmetically right by 6 sign-extends the 26-bit z field. For example, z
     * = -1 is stored as 0x3FFFFFF and read back as -1.
     */
    private static int unpackZ(long key) { return ((int) (key & 0x3FF_FFFF) << 6) >> 6; }

    private static long chunkKey(int chunkX, int chunkZ) {
        // chunkZ is masked to 32 bits so a negative z cannot overwrite chunkX in the high half;
        // chunkZ(key) recovers it with a plain int cast.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static int chunkX(long key) { return (int) (key >> 32); }

    private static int chunkZ(long key) { return (int) key; }
}
