// Stand-in for the host's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: the mod event bus
// of the mod being constructed. The loader sets the context before it constructs each mod.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final IEventBus modEventBus = IEventBus.create();

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** The loader's side: a fresh context for the next mod it constructs. */
    public static FMLJavaModLoadingContext begin() {
        return current = new FMLJavaModLoadingContext();
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
