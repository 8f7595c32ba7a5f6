/*
 * Turns an animal pen into a compact record, advances that record by simulated time, then changes
 * the live world to match it. snapshot reads the pen's animals into a tag of adult count, baby
 * ages, settings and dominant species. step works on sim.area.state: it ages babies, adds births,
 * removes slaughtered adults and yields products, limited by the farmers' work. step copies the
 * resulting counts into sim.area.pending. apply later reads pending and removes, matures or spawns
 * entities. apply spawns at most a fixed number of entities per call and reports whether it must
 * be called again.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.AnimalPenArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Simulates animal pens: growth, breeding, slaughter and animal products.
 * Activity = farmer work-ticks on this pen; each action below is a fixed number of ticks.
 */
public class PenSimulator implements AreaSimulator {

    private static final long BREED_TICKS = 6000; // ≈5min per baby per pair of adults
    private static final int BABY_AGE = -24000;
    private static final double ACTION_TICKS = 60; // breed / slaughter / milk / shear
    private static final double EGG_TICKS = 9_000;
    private static final double MILK_TICKS = 6_000;
    private static final double WOOL_TICKS = 2_400;
    private static final double WOOL_PER_SHEAR = 2;
    /** Max spawns per apply() call; the remainder is spawned on a later call. */
    private static final int SPAWN_PER_CALL = 16;

    @Override
    public String id() {
        return "pen";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        return area instanceof AnimalPenArea;
    }

    @Nullable
    @Override
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        AnimalPenArea pen = (AnimalPenArea) area;
        // Only animals inside the pen box that pass pen.isCorrectAnimal are counted, so other
        // animals in the box are ignored.
        List<Animal> animals = level.m_6443_(Animal.class, pen.getArea(), pen::isCorrectAnimal);
        Map<EntityType<?>, Integer> types = new HashMap<>();
        int adults = 0;
        List<Integer> babies = new ArrayList<>();
        Map<String, Integer> colors = new HashMap<>();
        for (Animal animal : animals) {
            types.merge(animal.m_6095_(), 1, Integer::sum);
            if (animal.m_6162_()) {
                // Stored baby ages are clamped to at most -1, so every recorded baby has at least
                // one tick of growth left and step's ">= 0 means adult" test stays consistent.
                babies.add(Math.min(-1, animal.m_146764_()));
            } else {
                adults++;
            }
            if (animal instanceof Sheep sheep) colors.merge(sheep.m_29874_().m_41065_(), 1, Integer::sum);
        }
        // The species that appears most often becomes the one the simulation respawns; a tie goes
        // to whichever type the HashMap yields first.
        EntityType<?> type = types.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        if (type == null) return null; // empty pens have nothing to simulate
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Entity", BuiltInRegistries.f_256780_.m_7981_(type).toString());
        tag.m_128359_("Kind", pen.getAnimalType().name());
        tag.m_128405_("Adults", adults);
        tag.m_128385_("Babies", babies.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128405_("Max", pen.getMaxAnimals());
        tag.m_128379_("Breed", pen.getBreed());
        tag.m_128379_("Slaughter", pen.getSlaughter());
        tag.m_128379_("Special", pen.getSpecial());
        tag.m_128359_("BreedItem", SimulationStep.id(pen.getAnimalType().getBreedItem()));
        // Color is written only when sheep were present; special treats a missing key as white.
        colors.entrySet().stream().max(Map.Entry.comparingByValue()).ifPresent(c -> tag.m_128359_("Color", c.getKey()));
        return tag;
    }

    @Override
    public void step(SimulationStep sim) {
        List<SimulationData.WorkerEntry> farmers = sim.workers("animalfarmer");
        if (farmers.isEmpty()) return;
        CompoundTag state = sim.area.state;
        SimulationData.WorkerEntry farmer = farmers.get(0);
        long ticks = sim.ticks;
        double actions = 0;
        // Each farmer adds one action per 60 work ticks, scaled by efficiency; for example, 600
        // work ticks at efficiency 0.5 give 5 actions. Breeding, slaughter, milking and shearing
        // all draw on this shared budget.
        for (SimulationData.WorkerEntry f : farmers) actions += sim.workTicks(f) / ACTION_TICKS;
        actions *= sim.efficiency;

        int adults = state.m_128451_("Adults");
        sim.note("before", adults + " adults/" + state.m_128465_("Babies").length + " babies");
        List<Integer> babies = new ArrayList<>();
        // A baby matures when its negative age plus the elapsed ticks reaches zero; for example,
        // -24000 plus 30000 ticks gives 6000, so it becomes an adult.
        for (int age : state.m_128465_("Babies")) {
            long grown = age + ticks;
            if (grown >= 0) adults++;
            else babies.add((int) grown);
        }

        int max = state.m_128451_("Max");
        if (state.m_128471_("Breed") && adults >= 2) {
            // Adults are paired by integer division, so 5 adults form 2 pairs; at 12000 ticks and
            // efficiency 1, that is 2 * 12000 / 6000 = 4 births before rounding.
            int births = sim.round((adults / 2) * (double) ticks / BREED_TICKS * sim.efficiency);
            // Without slaughter, births only fill free space; with max 10, 5 adults and 3 babies,
            // at most 2 births happen.
            if (!state.m_128471_("Slaughter")) births = Math.min(births, Math.max(0, max - adults - babies.size()));
            births = (int) Math.min(births, actions);
            Item breedItem = SimulationStep.item(state.m_128461_("BreedItem"));
            // Each birth needs two breed items, and whatever take returns is halved; if only 3
            // items are taken, only 1 birth occurs.
            if (breedItem != null && births > 0) births = sim.take(farmer, breedItem, births * 2) / 2;
            actions -= births;
            sim.note("births", births);
            for (int i = 0; i < births; i++) {
                // Each newborn gets a random point within the period as its birth time, so over
                // periods longer than 24000 ticks some are already adults.
                long age = BABY_AGE + (long) (sim.random.m_188500_() * ticks);
                if (age >= 0) adults++;
                else babies.add((int) age);
            }
        }

        if (state.m_128471_("Slaughter") && adults + babies.size() > max && adults > 0) {
            // Kills are limited by the adult count, by the excess over max, and by the remaining
            // actions; for example, 8 adults, 4 babies, max 10 and 1.5 actions give 1 kill. Babies
            // are never killed.
            int kill = (int) Math.min(Math.min(adults, adults + babies.size() - max), Math.max(0, actions));
            sim.note("slaughtered", kill);
            if (kill > 0) {
                adults -= kill;
                actions -= kill;
                // Wear down the farmer's weapon and roll the animal's loot table once per kill.
                if (sim.tool(farmer, i -> i.m_41720_() instanceof SwordItem || i.m_41720_() instanceof AxeItem) != null)
                    sim.useTool(farmer, i -> i.m_41720_() instanceof SwordItem || i.m_41720_() instanceof AxeItem, kill);
                // A temporary animal of the recorded type, placed at the area position, supplies
                // the loot table and the loot context. No kill loot is stored when the type cannot
                // be created as an Animal.
                Entity dummy = createAnimal(sim.level, state.m_128461_("Entity"));
                if (dummy != null) {
                    dummy.m_20219_(Vec3.m_82512_(sim.area.pos));
                    LootTable loot = sim.server.m_278653_().m_278676_(((Animal) dummy).m_5743_());
                    sim.storeAll(farmer, sim.roll(kill, () -> loot.m_287195_(new LootParams.Builder(sim.level)
                            .m_287286_(LootContextParams.f_81455_, dummy)
                            .m_287286_(LootContextParams.f_81460_, dummy.m_20182_())
                            .m_287286_(LootContextParams.f_81457_, sim.level.m_269111_().m_269264_())
                            .m_287235_(LootContextParamSets.f_81415_))));
                }
            }
        }

        if (state.m_128471_("Special") && adults > 0 && actions > 0) {
            special(sim, farmer, state, adults, actions);
        }

        // Both state and pending receive the final counts: state feeds the next step, and pending
        // is what apply reproduces in the world.
        state.m_128405_("Adults", adults);
        state.m_128385_("Babies", babies.stream().mapToInt(Integer::intValue).toArray());
        sim.note("after", adults + " adults/" + babies.size() + " babies");
        CompoundTag pending = sim.area.pending;
        pending.m_128405_("Adults", adults);
        pending.m_128385_("Babies", babies.stream().mapToInt(Integer::intValue).toArray());
        pending.m_128359_("Entity", state.m_128461_("Entity"));
    }

    private static void special(SimulationStep sim, SimulationData.WorkerEntry farmer, CompoundTag state, int adults, double actions) {
        switch (state.m_128461_("Kind")) {
            case "CHICKEN" -> {
                // Eggs depend on adults and elapsed time only and use no actions; one stack holds
                // at most 1024.
                int eggs = sim.round(adults * (double) sim.ticks / EGG_TICKS * sim.efficiency);
                sim.store(farmer, new ItemStack(Items.f_42521_, Math.min(eggs, 1024)));
            }
            case "COW" -> {
                // Milk output is limited by actions and then by how many Items.f_42446_ the farmer
                // gives up, with one output stack per unit taken.
                int milk = (int) Math.min(sim.round(adults * (double) sim.ticks / MILK_TICKS * sim.efficiency), actions);
                milk = sim.take(farmer, Items.f_42446_, milk);
                for (int i = 0; i < milk; i++) sim.store(farmer, new ItemStack(Items.f_42455_));
            }
            case "SHEEP" -> {
                int shears = (int) Math.min(sim.round(adults * (double) sim.ticks / WOOL_TICKS * sim.efficiency), actions);
                // Without a matching shears item the farmer produces no wool this step.
                if (sim.tool(farmer, i -> i.m_41720_() instanceof ShearsItem) == null) return;
                shears = sim.useTool(farmer, i -> i.m_41720_() instanceof ShearsItem, shears);
                // The recorded sheep color becomes "<color>_wool"; an empty Color, which is what a
                // missing key reads as, falls back to white_wool.
                Item wool = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", state.m_128461_("Color").isEmpty() ? "white_wool" : state.m_128461_("Color") + "_wool"));
                // Each shearing gives 2 wool, rounded, and nothing is stored if the lookup
                // resolves to Items.f_41852_.
                if (wool != Items.f_41852_) sim.storeAll(farmer, Map.of(wool, sim.round(shears * WOOL_PER_SHEAR)));
            }
        }
    }

    @Nullable
    private static Entity createAnimal(ServerLevel level, String id) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(id));
        Entity entity = type.m_20615_(level);
        // Returns null when the type creates something that is not an Animal, so callers can skip
        // both loot and spawning.
        return entity instanceof Animal ? entity : null;
    }

    @Override
    public boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        AnimalPenArea pen = (AnimalPenArea) area;
        int removedLog = 0;
        net.minecraft.world.phys.AABB box = pen.getArea();
        List<Animal> animals = level.m_6443_(Animal.class, box, pen::isCorrectAnimal);
        List<Animal> adults = new ArrayList<>();
        List<Animal> babies = new ArrayList<>();
        for (Animal animal : animals) (animal.m_6162_() ? babies : adults).add(animal);
        int wantAdults = pending.m_128451_("Adults");
        int[] wantBabies = pending.m_128465_("Babies");
        int spawned = 0;
        // babies mirror exactly: mature the extras immediately, spawn missing ones at the target age
        for (int i = 0; i < babies.size(); i++) {
            if (i < wantBabies.length) babies.get(i).m_146762_(wantBabies[i]);
            else babies.get(i).m_146762_(0);
        }
        // For example, 4 live adults and 3 live babies against 1 pending baby give adultsNow = 4 +
        // 2 = 6.
        int adultsNow = adults.size() + Math.max(0, babies.size() - wantBabies.length);
        // remove surplus adults down to the simulated count
        for (int i = 0; i < adults.size() && adultsNow > wantAdults; i++, adultsNow--) {
            adults.get(i).m_146870_();
            removedLog++;
        }
        // Missing babies are spawned before missing adults, and both share the SPAWN_PER_CALL
        // budget, so with 20 missing babies only 16 are spawned now.
        for (int i = babies.size(); i < wantBabies.length && spawned < SPAWN_PER_CALL; i++, spawned++) spawn(level, box, pending.m_128461_("Entity"), wantBabies[i]);
        for (; adultsNow < wantAdults && spawned < SPAWN_PER_CALL; adultsNow++, spawned++) spawn(level, box, pending.m_128461_("Entity"), 0);
        SimulationLog.info("pen {}: had {} adults/{} babies, wanted {}/{}: removed {}, spawned {}",
                area.m_20148_(), adults.size(), babies.size(), wantAdults, wantBabies.length, removedLog, spawned);
        // true = the spawn cap was not reached during this call
        return spawned < SPAWN_PER_CALL;
    }

    private static void spawn(ServerLevel level, net.minecraft.world.phys.AABB box, String id, int age) {
        Entity entity = createAnimal(level, id);
        if (!(entity instanceof Animal animal)) return;
        // Spawn points keep one block away from each side of the box; Math.max stops boxes
        // narrower than two blocks from giving a negative range.
        double x = box.f_82288_ + 1 + level.m_213780_().m_188500_() * Math.max(0.0, box.m_82362_() - 2);
        double z = box.f_82290_ + 1 + level.m_213780_().m_188500_() * Math.max(0.0, box.m_82385_() - 2);
        BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(x, box.f_82289_, z));
        // The height comes from the surface at that column but is capped at the box top; the
        // animal is given a random heading and the target age before it is added to the level.
        animal.m_7678_(x, Math.min(ground.m_123342_(), box.f_82292_), z, level.m_213780_().m_188501_() * 360, 0);
        animal.m_146762_(age);
        level.m_7967_(animal);
    }
}
