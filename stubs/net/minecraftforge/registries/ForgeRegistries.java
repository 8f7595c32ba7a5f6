// Stand-in for the host's net.minecraftforge.registries.ForgeRegistries: Forge views of the built-in
// registries, backed by the same entries.
package net.minecraftforge.registries;

import java.util.stream.StreamSupport;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Offers only four registries, where Forge's class offers many more.
 */
public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = of(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<Block> BLOCKS = of(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = of(BuiltInRegistries.f_256780_);
    public static final IForgeRegistry<net.minecraft.world.inventory.MenuType<?>> MENU_TYPES = of(BuiltInRegistries.MENU);

    private static <V> IForgeRegistry<V> of(Registry<V> registry) {
        return new IForgeRegistry<>() {
            public V getValue(ResourceLocation key) { return registry.m_7745_(key); }

            public ResourceLocation getKey(V value) { return registry.m_7981_(value); }

            public boolean containsKey(ResourceLocation key) { return registry.m_7804_(key); }

            // Registers at any time, whereas Forge's registries refuse new entries once they are
            // frozen after loading.
            public void register(ResourceLocation key, V value) { registry.register(key, value); }

            public ITagManager<V> tags() {
                return tag -> () -> StreamSupport.stream(registry.m_206058_(tag).spliterator(), false).map(Holder::m_203334_).iterator();
            }
        };
    }
}
