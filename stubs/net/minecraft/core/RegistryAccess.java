// Stand-in for the host's net.minecraft.core.RegistryAccess: the registries of a world; the stand-in's
// registries are all built in (BuiltInRegistries), so this only travels to recipe results.
package net.minecraft.core;

public class RegistryAccess {
}
