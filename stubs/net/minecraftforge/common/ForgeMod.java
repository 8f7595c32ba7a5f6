// Stand-in for the host's net.minecraftforge.common.ForgeMod: the entries Forge adds itself, here its
// entity attributes.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each attribute is built at class load, not registered through a deferred register as in Forge.
 */
public final class ForgeMod {
    public static final RegistryObject<Attribute> SWIM_SPEED = attribute("swim_speed", 1.0D);
    public static final RegistryObject<Attribute> ENTITY_REACH = attribute("entity_reach", 3.0D);

    private ForgeMod() {
    }

    private static RegistryObject<Attribute> attribute(String name, double defaultValue) {
        return RegistryObject.present(new ResourceLocation("forge", name), new Attribute("forge:" + name, defaultValue));
    }
}
