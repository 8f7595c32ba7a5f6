// Stand-in for the host's net.minecraft.client.Minecraft: the client of this process, with its player, level
// (the server's overworld, as with an integrated server), open screen, font, chat and game directory. The
// host connects it as a server player with connect, disconnects it, presses keys and runs its tick.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.simple.SimpleChannel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    @Nullable
    public LocalPlayer f_91074_;
    /** level */
    @Nullable
    public ClientLevel f_91073_;
    /** screen */
    @Nullable
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gameDirectory */
    public File f_91069_ = new File(".");
    /** gameMode */
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    /** The chat lines shown to the player, oldest first. */
    public final List<Component> chat = new ArrayList<>();
    /** Whether a Shift key is held. */
    public boolean shiftDown;
    /** The GUI size screens are laid out in. */
    public int guiWidth = 640, guiHeight = 360;
    private final TextureManager textureManager = new TextureManager();

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public static Minecraft getInstance() { return m_91087_(); }

    /** The host's side: this client joins as the given server player, seeing the server player's level. */
    public void connect(ServerPlayer serverPlayer) {
        f_91073_ = new ClientLevel(serverPlayer.m_284548_());
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer.m_36316_());
        f_91074_.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
        SimpleChannel.localPlayer = serverPlayer;
    }

    /** setScreen: the old screen is removed, the new one is laid out for the GUI size */
    public void m_91152_(@Nullable Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, guiWidth, guiHeight);
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** Runs the task; this client has a single thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** The host's side: the client leaves the server; the screen closes and player and level go. */
    public void disconnect() {
        m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        f_91074_ = null;
        f_91073_ = null;
        SimpleChannel.localPlayer = null;
    }

    /** The host's side: a key press goes to the open screen, else it clicks its key mappings and is posted. */
    public void pressKey(int keyCode) {
        if (f_91080_ != null) {
            f_91080_.m_7933_(keyCode, 0, 0);
            return;
        }
        KeyMapping.click(keyCode);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 1));
    }

    /** The host's side: one client tick, which ticks the open screen. */
    public void tick() {
        SimpleChannel.processClientBound();
        if (f_91080_ != null) f_91080_.m_86600_();
    }
}
