// Stand-in for the host's net.minecraft.world.InteractionResult: what came of an interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
