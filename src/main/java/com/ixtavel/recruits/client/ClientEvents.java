package com.ixtavel.recruits.client;

import com.ixtavel.recruits.client.governor.GovernorClientHandler;
import com.ixtavel.recruits.client.gui.CommandScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The client's own events: the command key opens the command screen; leaving a server drops the governor data. */
@OnlyIn(Dist.CLIENT)
public class ClientEvents {

    /** R opens the command screen. */
    public static final KeyMapping COMMAND_KEY = new KeyMapping("key.recruits.command_screen", 82, "category.recruits");

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (COMMAND_KEY.m_90859_() && mc.f_91080_ == null && mc.f_91074_ != null) {
            // The claim the player stands in; claims lie in the overworld only.
            ChunkPos pos = mc.f_91074_.m_146902_();
            ClientManager.currentClaim = mc.f_91074_.m_20193_().m_46472_() != Level.f_46428_ ? null : ClientManager.recruitsClaims.stream()
                    .filter(claim -> !claim.isRemoved && claim.containsChunk(pos)).findFirst().orElse(null);
            mc.m_91152_(new CommandScreen(mc.f_91074_));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        GovernorClientHandler.clear();
    }
}
