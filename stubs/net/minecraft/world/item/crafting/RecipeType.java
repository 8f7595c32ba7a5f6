// Stand-in for the host's net.minecraft.world.item.crafting.RecipeType: the kind of a recipe, by vanilla id.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>("crafting");
    public static final RecipeType<CraftingRecipe> CRAFTING = f_44107_;
    public static final RecipeType<SmeltingRecipe> f_44108_ = new RecipeType<>("smelting");
    public static final RecipeType<SmeltingRecipe> SMELTING = f_44108_;
    public static final RecipeType<BlastingRecipe> f_44109_ = new RecipeType<>("blasting");

    private final String id;

    private RecipeType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints the id with a minecraft: prefix, such as minecraft:crafting; vanilla's built-in
        // types print only the bare name.
        return "minecraft:" + id;
    }
}
