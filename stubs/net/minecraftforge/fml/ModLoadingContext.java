// Stand-in for the host's net.minecraftforge.fml.ModLoadingContext: records the configs the mods register.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Unlike Forge, it only lists each spec and makes no config file.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<Registered> configs = new ArrayList<>();

    public record Registered(ModConfig.Type type, ForgeConfigSpec spec) {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new Registered(type, spec));
    }

}
