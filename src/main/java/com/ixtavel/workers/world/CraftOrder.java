/*
 * Models one worker production order: a 3x3 pattern grid (or a single smelting input in slot 0), a
 * target amount with stock or once semantics, and status fields written during evaluation.
 * resolveRecipe looks up a recipe from the grid through a throwaway crafting container and stores
 * its id and result. buildSlotMatchers reads that stored recipeId rather than the grid, so it
 * reflects the grid as of the last resolveRecipe or fromRecipe. Every field round-trips through
 * toNbt and fromNbt, which copy() and the list helpers reuse. Parsing falls back to defaults for
 * unknown enum names.
 */
package com.ixtavel.workers.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.IShapedRecipe;

/**
 * One crafting or smelting order: the recipe pattern, the target amount
 * and the runtime state, with NBT persistence.
 */
public class CraftOrder {

    /**
     * Slots of the 3x3 grid, row-major, so slot i sits at row i / 3 and column i % 3; for example,
     * slot 5 is row 1, column 2.
     */
    public static final int GRID_SIZE = 9;
    /**
     * Upper bound that clampValues applies to amount; the lower bound there is 1.
     */
    public static final int MAX_AMOUNT = 9999;

    public enum OrderType {
        CRAFTING,   // recipe grid = the 3x3 workbench pattern
        SMELTING;   // single input (slot 0) -> result (furnace family)

        /**
         * Unknown or null names fall back to CRAFTING instead of throwing, because valueOf's
         * exceptions are all caught, so a damaged tag still loads.
         */
        public static OrderType fromString(String s) {
            try { return OrderType.valueOf(s); } catch (Exception e) { return CRAFTING; }
        }
    }

    public enum Mode {
        STOCK,   // keep the inventory topped up to `amount` (minimum)
        ONCE;    // produce the total `amount` once

        /**
         * Falls back to STOCK for any unknown name; fromNbt relies on this to turn the old DAILY
         * value into STOCK.
         */
        public static Mode fromString(String s) {
            try { return Mode.valueOf(s); } catch (Exception e) { return STOCK; }
        }
    }

    public enum Source {
        PLAYER,     // set by the player
        GOVERNOR;   // managed by the governor

        /**
         * Unknown names become PLAYER, so a damaged source never marks an order as governor-owned.
         */
        public static Source fromString(String s) {
            try { return Source.valueOf(s); } catch (Exception e) { return PLAYER; }
        }
    }

    /** Runtime status of an order (from last evaluation). */
    public enum Status {
        OK,
        MISSING_ITEMS,  // raw materials short -> see `missing`
        STOCK_FULL,     // stock-mode target reached, nothing needed
        NO_SPACE,       // output cannot be stored
        DONE,           // once-mode target reached
        INVALID,        // recipe cannot be resolved
        DISABLED,       // paused
        FETCHING;       // materials being fetched -> waiting

        /**
         * Unknown names become OK, which is the only non-blocking status.
         */
        public static Status fromString(String s) {
            try { return Status.valueOf(s); } catch (Exception e) { return OK; }
        }

        /** Everything except OK blocks the order. */
        public boolean isBlocking() { return this != OK; }
    }

    /**
     * Identity kept across copy() and save/load; fromNbt only creates a new one when the tag has
     * none.
     */
    public UUID uuid;

    /** 9 single-item stacks or empty stacks, row-major. */
    public final ItemStack[] grid = new ItemStack[GRID_SIZE];
    /**
     * Selects whether lookups use the whole grid or only slot 0; clampValues also clears slots 1
     * to 8 for SMELTING.
     */
    public OrderType type;
    /** Resolved recipe; null if none is set. */
    @Nullable
    public ResourceLocation recipeId;
    /** Result item of the recipe. */
    public ItemStack result;
    /** Whether grid slots also accept other items matching the recipe ingredient. */
    public boolean allowVariants;
    /**
     * Minimum stock in STOCK mode, total target in ONCE mode; clampValues keeps it in
     * 1..MAX_AMOUNT, but the constructor and fromNbt store it unclamped.
     */
    public int amount;
    /** Items produced so far (once mode). */
    public int produced;
    public Mode mode;
    public boolean enabled;
    public Source source;
    /** Governor key for GOVERNOR orders, null for PLAYER orders. */
    @Nullable
    public String sourceKey;
    /**
     * Set by evaluation code and persisted; it starts as OK, and every other value counts as
     * blocking.
     */
    public Status status;
    /** Items currently in the inventories (stock mode). */
    public int stock;
    /** Missing raw materials (when status = MISSING_ITEMS), for the order info. */
    public final List<ItemStack> missing = new ArrayList<>();

    /**
     * Draws a random UUID; the private constructor lets fromNbt keep a stored one.
     */
    public CraftOrder() {
        this(UUID.randomUUID());
    }

    /**
     * Defaults: empty grid, crafting, no recipe, variants allowed, 64 in stock mode, enabled,
     * player source, status OK; stock stays 0.
     */
    private CraftOrder(UUID uuid) {
        this.uuid = uuid;
        Arrays.fill(grid, ItemStack.f_41583_);
        this.type = OrderType.CRAFTING;
        this.recipeId = null;
        this.result = ItemStack.f_41583_;
        this.allowVariants = true;
        this.amount = 64;
        this.produced = 0;
        this.mode = Mode.STOCK;
        this.enabled = true;
        this.source = Source.PLAYER;
        this.sourceKey = null;
        this.status = Status.OK;
    }

    /** Once-mode order whose total target has been produced. */
    public boolean isTargetReached() {
        // The amount > 0 check stops an unclamped zero amount from counting as reached with
        // nothing produced.
        return mode == Mode.ONCE && amount > 0 && produced >= amount;
    }

    /** Open need: for stock mode the missing part up to the target, for once mode everything not yet produced. */
    public int getRemaining() {
        if (mode == Mode.STOCK) {
            // Example: amount 64 and stock 50 give 14; stock 80 gives 0, not -16.
            return Math.max(0, amount - stock);
        }
        // Example: amount 100 and produced 30 give 70; overproduction gives 0.
        return Math.max(0, amount - produced);
    }

    /** Smelt input = grid[0] (furnace family). */
    public ItemStack getSmeltInput() {
        // Only slot 0 matters for SMELTING orders; for crafting orders this is just the top-left
        // slot.
        return grid[0];
    }

    public boolean isGovernorOrder() {
        return source == Source.GOVERNOR;
    }

    /** True if at least one grid slot holds an item. */
    public boolean hasGrid() {
        for (ItemStack s : grid) {
            if (!s.m_41619_()) return true;
        }
        return false;
    }

    /** Clamps amount and produced; null slots become empty, items become single stacks. */
    public void clampValues() {
        // Example: 0 becomes 1, 20000 becomes 9999; a negative produced becomes 0.
        amount = Math.max(1, Math.min(MAX_AMOUNT, amount));
        produced = Math.max(0, produced);
        for (int i = 0; i < GRID_SIZE; i++) {
            // Null slots become empty stacks, and filled slots with any count other than 1 are
            // replaced by one-item stacks, so the grid holds a pattern, not quantities.
            if (grid[i] == null) grid[i] = ItemStack.f_41583_;
            else if (!grid[i].m_41619_() && grid[i].m_41613_() != 1) {
                grid[i] = grid[i].m_255036_(1);
            }
        }
        // Smelting reads only slot 0, so leftover pattern items in the other slots are cleared.
        if (type == OrderType.SMELTING) {
            for (int i = 1; i < GRID_SIZE; i++) grid[i] = ItemStack.f_41583_;
        }
    }

    /** Deep copy (via NBT round trip). */
    public CraftOrder copy() {
        // Every field is rebuilt from the tag, including uuid and the runtime fields stock, status
        // and missing, so the copy keeps the same identity.
        return fromNbt(toNbt());
    }

    // --- recipe resolving ---

    private static final class DummyMenu extends AbstractContainerMenu {
        /**
         * A null menu type and id -1 only satisfy the superclass constructor; both overrides
         * return fixed values.
         */
        private DummyMenu() { super(null, -1); }

        @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
        @Override public boolean m_6875_(Player player) { return false; }
    }

    /** A CraftingContainer usable without a real menu. */
    public static CraftingContainer createCraftingContainer() {
        // Dimensions 3 by 3 match GRID_SIZE, so container slot i corresponds to grid[i].
        return new TransientCraftingContainer(new DummyMenu(), 3, 3);
    }

    /**
     * Null grid entries are written as empty stacks; the array must have at least GRID_SIZE
     * entries.
     */
    public static CraftingContainer createCraftingContainer(ItemStack[] grid) {
        CraftingContainer container = createCraftingContainer();
        for (int i = 0; i < GRID_SIZE; i++) {
            container.m_6836_(i, grid[i] == null ? ItemStack.f_41583_ : grid[i].m_41777_());
        }
        return container;
    }

    public static Optional<CraftingRecipe> findCraftingRecipe(Level level, ItemStack[] grid) {
        CraftingContainer container = createCraftingContainer(grid);
        if (container.m_7983_()) {
            return Optional.empty();
        }
        // Recipes for which m_5598_ returns true are dropped, as the inline note says, so such
        // grids resolve to no recipe.
        return level.m_7465_().m_44015_(RecipeType.f_44107_, container, level)
                .filter(r -> !r.m_5598_()); // special recipes are excluded
    }

    public static Optional<AbstractCookingRecipe> findSmeltingRecipe(Level level, ItemStack input) {
        if (input == null || input.m_41619_()) {
            return Optional.empty();
        }
        // The lookup container holds a one-item stack, so the pattern's stack count cannot affect
        // matching.
        SimpleContainer one = new SimpleContainer(input.m_255036_(1));
        // smelting recipes first, blasting recipes as fallback
        Optional<AbstractCookingRecipe> r = level.m_7465_()
                .m_44015_(RecipeType.f_44108_, one, level).map(x -> (AbstractCookingRecipe) x);
        // A smelting match wins; blasting is only consulted when none fits, so an input with both
        // recipes resolves to the smelting one.
        if (r.isPresent()) {
            return r;
        }
        return level.m_7465_()
                .m_44015_(RecipeType.f_44109_, one, level).map(x -> (AbstractCookingRecipe) x);
    }

    /** Live calculation of the result for a preview; empty for unknown recipes. */
    public static ItemStack previewResult(Level level, OrderType type, ItemStack[] grid) {
        // Registry access is needed to obtain recipe results.
        RegistryAccess ra = level.m_9598_();
        if (type == OrderType.SMELTING) {
            return findSmeltingRecipe(level, grid[0])
                    .map(r -> r.m_8043_(ra).m_41777_()).orElse(ItemStack.f_41583_);
        }
        // The crafting result is assembled from a second container built from the same grid.
        CraftingContainer container = createCraftingContainer(grid);
        return findCraftingRecipe(level, grid)
                .map(r -> r.m_5874_(container, ra)).orElse(ItemStack.f_41583_);
    }

    /** Resolves recipeId and result from the grid (and type). False if no recipe matches or the result is empty. */
    public boolean resolveRecipe(Level level) {
        // On failure before a match, recipeId and result keep their old values; after a match both
        // are overwritten, even when the result then turns out empty and false is returned.
        RegistryAccess ra = level.m_9598_();
        if (type == OrderType.SMELTING) {
            Optional<AbstractCookingRecipe> r = findSmeltingRecipe(level, grid[0]);
            if (r.isEmpty()) return false;
            recipeId = r.get().m_6423_();
            result = r.get().m_8043_(ra).m_41777_();
            return !result.m_41619_();
        }
        Optional<CraftingRecipe> r = findCraftingRecipe(level, grid);
        if (r.isEmpty()) return false;
        recipeId = r.get().m_6423_();
        result = r.get().m_5874_(createCraftingContainer(grid), ra);
        return !result.m_41619_();
    }

    /** The set recipe, or null (not found / wrong type). */
    @Nullable
    public Recipe<?> getRecipe(Level level) {
        // Lookup is by id only, then checked against type: a crafting id on a SMELTING order, or a
        // furnace id on a CRAFTING order, gives null.
        if (recipeId == null) return null;
        Recipe<?> r = level.m_7465_().m_44043_(recipeId).orElse(null);
        if (r == null) return null;
        if (type == OrderType.SMELTING) {
            return isFurnaceRecipe(r) ? r : null;
        }
        return r instanceof CraftingRecipe ? r : null;
    }

    /**
     * Slot requirements aligned with the 9 grid slots
     * (null = no requirement / air). Without recipe or variant flag the exact
     * item of the pattern is required.
     */
    public SlotMatcher[] buildSlotMatchers(Level level) {
        // First pass: each filled slot requires its exact pattern item, and empty slots stay null.
        SlotMatcher[] out = new SlotMatcher[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            if (!grid[i].m_41619_()) out[i] = SlotMatcher.exact(grid[i]);
        }
        // Without the variant flag, or when the stored recipe cannot be found, the exact matchers
        // are returned.
        if (!allowVariants) return out;
        Recipe<?> r = getRecipe(level);
        if (r == null) return out;
        Ingredient[] ing = mapIngredients(r);
        // Only slots already filled get upgraded, so an ingredient mapped to an empty slot never
        // creates a requirement.
        for (int i = 0; i < GRID_SIZE; i++) {
            // empty ingredients keep the exact requirement
            if (out[i] != null && ing[i] != null && !ing[i].m_43947_()) {
                out[i] = SlotMatcher.ingredient(ing[i], grid[i]);
            }
        }
        return out;
    }

    /**
     * Maps recipe ingredients onto grid indices; unmapped slots stay null, and the result is all
     * null if the recipe has no ingredients or no alignment fits.
     */
    private Ingredient[] mapIngredients(Recipe<?> r) {
        Ingredient[] out = new Ingredient[GRID_SIZE];
        NonNullList<Ingredient> ings = r.m_7527_();
        if (ings.isEmpty()) return out;
        // Furnace recipes have a single input, which maps to slot 0.
        if (type == OrderType.SMELTING) {
            out[0] = ings.get(0);
            return out;
        }
        if (r instanceof IShapedRecipe<?> shaped) {
            int width = shaped.getRecipeWidth();
            int height = shaped.getRecipeHeight();
            // align the recipe (anchored top-left) with the grid bounding box,
            // so patterns placed off-origin in the 3x3 grid still map correctly
            int minRow = 3, minCol = 3;
            for (int i = 0; i < GRID_SIZE; i++) {
                if (!grid[i].m_41619_()) {
                    minRow = Math.min(minRow, i / 3);
                    minCol = Math.min(minCol, i % 3);
                }
            }
            // The unmirrored layout is tried first, then the horizontally mirrored one; the first
            // where every filled slot passes its ingredient test wins.
            for (boolean mirror : new boolean[] {false, true}) {
                Ingredient[] candidate = new Ingredient[GRID_SIZE];
                boolean ok = true;
                for (int i = 0; i < GRID_SIZE && ok; i++) {
                    if (grid[i].m_41619_()) continue;
                    int row = i / 3 - minRow;
                    int col = i % 3 - minCol;
                    // A filled slot outside the recipe's width or height rejects this layout.
                    if (row >= height || col >= width) {
                        ok = false;
                        break;
                    }
                    // With mirroring and width 2, col 0 reads recipe column 1 and col 1 reads
                    // column 0.
                    int rc = mirror ? (width - 1 - col) : col;
                    int idx = row * width + rc;
                    // The bounds check and the ingredient test both reject the layout, so a
                    // candidate is returned only if every filled slot agrees with it.
                    if (idx < 0 || idx >= ings.size() || !ings.get(idx).test(grid[i])) {
                        ok = false;
                        break;
                    }
                    candidate[i] = ings.get(idx);
                }
                if (ok) return candidate;
            }
            return out;
        }
        // shapeless: greedy 1:1 assignment along the fixed ingredient list
        boolean[] used = new boolean[ings.size()];
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i].m_41619_()) continue;
            for (int j = 0; j < ings.size(); j++) {
                if (!used[j] && ings.get(j).test(grid[i])) {
                    used[j] = true;
                    out[i] = ings.get(j);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Only smelting and blasting count; other cooking types such as smoking are not treated as
     * furnace recipes here.
     */
    public static boolean isFurnaceRecipe(Recipe<?> r) {
        return r instanceof SmeltingRecipe || r instanceof BlastingRecipe;
    }

    /**
     * Builds a full order (grid + result) from a known recipe.
     * Variants are allowed by default.
     */
    public static CraftOrder fromRecipe(Recipe<?> r, RegistryAccess ra) {
        // Builds a grid from a recipe rather than a recipe from a grid, so recipeId and result are
        // known without a lookup.
        CraftOrder o = new CraftOrder();
        NonNullList<Ingredient> ings = r.m_7527_();
        o.allowVariants = true;
        o.recipeId = r.m_6423_();
        o.result = r.m_8043_(ra).m_41777_();
        if (isFurnaceRecipe(r)) {
            o.type = OrderType.SMELTING;
            // Slot 0 gets the ingredient's first listed item; the other slots stay empty.
            if (!ings.isEmpty()) o.grid[0] = firstItem(ings.get(0));
            return o;
        }
        o.type = OrderType.CRAFTING;
        if (r instanceof IShapedRecipe<?> shaped) {
            int w = shaped.getRecipeWidth();
            // Shaped ingredients are laid out row by row with width w; for example, w = 2 puts
            // index 3 at row 1, col 1, grid slot 4. Cells beyond three rows or columns are
            // skipped.
            for (int i = 0; i < ings.size(); i++) {
                int row = i / w;
                int col = i % w;
                if (row >= 3 || col >= 3) continue;
                o.grid[row * 3 + col] = firstItem(ings.get(i));
            }
        } else {
            // Shapeless ingredients fill slots from 0 in list order; ingredients past nine are
            // dropped.
            for (int i = 0; i < ings.size() && i < GRID_SIZE; i++) {
                o.grid[i] = firstItem(ings.get(i));
            }
        }
        return o;
    }

    private static ItemStack firstItem(Ingredient ingredient) {
        ItemStack[] items = ingredient.m_43908_();
        // An ingredient listing no items leaves the slot empty; otherwise the first listed item is
        // used as a single stack.
        return items.length == 0 ? ItemStack.f_41583_ : items[0].m_255036_(1);
    }

    // --- persistence ---

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // The uuid is written first so that fromNbt can keep the order's identity.
        tag.m_128362_("uuid", uuid);

        // All nine slots are written, including empty ones, so slot positions survive the round
        // trip.
        ListTag gridTag = new ListTag();
        for (ItemStack stack : grid) {
            gridTag.add(stack.serializeNBT());
        }
        tag.m_128365_("grid", gridTag);

        tag.m_128359_("type", type.name());
        // An absent recipeId key is read back as null.
        if (recipeId != null) {
            tag.m_128359_("recipeId", recipeId.toString());
        }
        tag.m_128365_("result", result.serializeNBT());
        tag.m_128379_("allowVariants", allowVariants);
        tag.m_128405_("amount", amount);
        tag.m_128405_("produced", produced);
        tag.m_128359_("mode", mode.name());
        // Runtime fields such as stock, status and missing are saved along with the configuration.
        tag.m_128405_("stock", stock);
        tag.m_128379_("enabled", enabled);
        tag.m_128359_("source", source.name());
        if (sourceKey != null) {
            tag.m_128359_("sourceKey", sourceKey);
        }
        tag.m_128359_("status", status.name());

        ListTag missingTag = new ListTag();
        for (ItemStack stack : missing) {
            CompoundTag entry = new CompoundTag();
            // The item is stored as a one-item stack with the count kept separately; fromNbt
            // reapplies that count.
            entry.m_128365_("item", stack.m_255036_(1).serializeNBT());
            entry.m_128405_("count", stack.m_41613_());
            missingTag.add(entry);
        }
        tag.m_128365_("missing", missingTag);
        return tag;
    }

    public static CraftOrder fromNbt(CompoundTag tag) {
        // Tags without a UUID get a new random one.
        UUID uniqueUUID = tag.m_128403_("uuid") ? tag.m_128342_("uuid") : UUID.randomUUID();
        CraftOrder o = new CraftOrder(uniqueUUID);

        // Type 10 is the compound tag type; a shorter list leaves the remaining slots empty.
        ListTag gridTag = tag.m_128437_("grid", 10);
        for (int i = 0; i < GRID_SIZE && i < gridTag.size(); i++) {
            o.grid[i] = ItemStack.m_41712_(gridTag.m_128728_(i));
        }

        o.type = OrderType.fromString(tag.m_128461_("type"));
        o.recipeId = tag.m_128441_("recipeId") ? ResourceLocation.m_135820_(tag.m_128461_("recipeId")) : null;
        o.result = ItemStack.m_41712_(tag.m_128469_("result"));
        o.allowVariants = tag.m_128471_("allowVariants");
        o.amount = tag.m_128451_("amount");
        o.produced = tag.m_128451_("produced");
        o.mode = Mode.fromString(tag.m_128461_("mode"));
        // DAILY is no longer a Mode, so fromString has already made it STOCK; the old maxStock
        // becomes amount when it is positive.
        if ("DAILY".equals(tag.m_128461_("mode"))) {
            // migration: the daily cap becomes a stock minimum with the cap as amount
            if (tag.m_128451_("maxStock") > 0) o.amount = tag.m_128451_("maxStock");
        }
        o.stock = tag.m_128451_("stock");
        // A missing key means enabled, so tags written without it still load as active orders.
        o.enabled = !tag.m_128441_("enabled") || tag.m_128471_("enabled"); // default true
        o.source = Source.fromString(tag.m_128461_("source"));
        o.sourceKey = tag.m_128441_("sourceKey") ? tag.m_128461_("sourceKey") : null;
        o.status = Status.fromString(tag.m_128461_("status"));

        ListTag missingTag = tag.m_128437_("missing", 10);
        for (int i = 0; i < missingTag.size(); i++) {
            CompoundTag entry = missingTag.m_128728_(i);
            ItemStack missingStack = ItemStack.m_41712_(entry.m_128469_("item"));
            // Entries whose item reads back empty are dropped; the others get the stored count.
            if (!missingStack.m_41619_()) {
                missingStack.m_41764_(entry.m_128451_("count"));
                o.missing.add(missingStack);
            }
        }
        return o;
    }

    /** Saves the whole order list into a new tag under the key "Orders". */
    public static CompoundTag listToNbt(List<CraftOrder> orders) {
        // A null list is saved as an empty Orders list rather than omitting the key.
        CompoundTag container = new CompoundTag();
        ListTag list = new ListTag();
        if (orders != null) {
            for (CraftOrder order : orders) {
                list.add(order.toNbt());
            }
        }
        container.m_128365_("Orders", list);
        return container;
    }

    /** Reads the order list from a tag written by {@link #listToNbt}. */
    public static List<CraftOrder> listFromNbt(CompoundTag container) {
        List<CraftOrder> result = new ArrayList<>();
        // Type 9 is the list tag type; a null tag or a missing or mistyped Orders key gives an
        // empty list.
        if (container == null || !container.m_128425_("Orders", 9)) {
            return result;
        }
        ListTag list = container.m_128437_("Orders", 10);
        for (int i = 0; i < list.size(); i++) {
            result.add(fromNbt(list.m_128728_(i)));
        }
        return result;
    }

    /** Requirement for one grid slot: either an exact item or a recipe ingredient. */
    public static class SlotMatcher {
        /**
         * A one-item stack used for showing the slot; test() never reads it.
         */
        public final ItemStack display;
        @Nullable
        private final ItemStack exact;
        @Nullable
        private final Ingredient ingredient;

        private SlotMatcher(ItemStack display, @Nullable ItemStack exact, @Nullable Ingredient ingredient) {
            this.display = display;
            this.exact = exact;
            this.ingredient = ingredient;
        }

        /**
         * The stored stack is reduced to a single item and serves as both the display and the
         * comparison target.
         */
        public static SlotMatcher exact(ItemStack stack) {
            ItemStack single = stack.m_255036_(1);
            return new SlotMatcher(single, single, null);
        }

        /**
         * The display stack is for showing only; matching relies on the ingredient alone.
         */
        public static SlotMatcher ingredient(Ingredient ingredient, ItemStack display) {
            return new SlotMatcher(display.m_255036_(1), null, ingredient);
        }

        public boolean isExact() {
            return exact != null;
        }

        /**
         * Null or empty stacks never match; exact matchers compare using m_150942_, otherwise the
         * ingredient test decides.
         */
        public boolean test(ItemStack stack) {
            if (stack == null || stack.m_41619_()) return false;
            if (exact != null) return ItemStack.m_150942_(exact, stack);
            return ingredient != null && ingredient.test(stack);
        }

        /** Same exact item, or the very same ingredient instance. */
        public boolean isSame(SlotMatcher other) {
            // Two exact matchers compare items; ingredient matchers are equal only for the
            // identical Ingredient object, and an exact matcher never equals an ingredient one.
            if (other == null) return false;
            if (exact != null && other.exact != null) {
                return ItemStack.m_150942_(exact, other.exact);
            }
            return ingredient != null && ingredient == other.ingredient;
        }
    }
}
