/*
 * Shows a live status panel for one commander. Opening the screen sends a status request for the
 * commander's UUID, and another is sent every 20 client ticks after that. The server's answer
 * comes in through update, which keeps it only when the UUID matches. Each frame draws a fixed
 * 195×160 panel and a header, then a waiting line until the first answer arrives. After that it
 * draws the lines built from the status tag, wrapped to the panel width and cut off above the back
 * button.
 */
package com.ixtavel.recruits.client.gui.commander;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.network.MessageCommanderRequestStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Real-time view of what the commander is doing right now. Asks the server
 * about once per second while open.
 */
@OnlyIn(Dist.CLIENT)
public class CommanderStatusScreen extends RecruitsScreenBase {

    private static final ResourceLocation TEXTURE = new ResourceLocation("recruits", "textures/gui/professions/blank_gui.png");
    private static final int TEXTURE_W = 195;
    private static final int TEXTURE_H = 160;

    private static final int LINE = 11;
    private static final int LABEL_COLOR = 0x404040;

    /**
     * Uses the translation key when it exists; otherwise the given English text is shown.
     */
    private static final Component TITLE = Component.m_264568_("gui.recruits.commander.status.title", "Status");
    private static final Component WAITING = Component.m_264568_("gui.recruits.commander.status.waiting", "Asking the commander...");
    private static final Component BUTTON_BACK = Component.m_237115_("gui.recruits.button.back");

    private final Screen parent;
    private final CommanderEntity commander;
    /**
     * Stays null until the first answer for this commander arrives, and the waiting line is drawn
     * until then.
     */
    @Nullable private CompoundTag status;
    private int leftPos;
    private int topPos;
    /**
     * Counts client ticks since the last request and is reset to zero by request.
     */
    private int requestTicks;

    public CommanderStatusScreen(Screen parent, CommanderEntity commander) {
        super(TITLE, TEXTURE_W, TEXTURE_H);
        this.parent = parent;
        this.commander = commander;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the panel on the screen. For example, a screen 427 wide gives a left edge of
        // (427 - 195) / 2 = 116.
        this.leftPos = (this.f_96543_ - TEXTURE_W) / 2;
        this.topPos = (this.f_96544_ - TEXTURE_H) / 2;

        // Sits 58 px in from the right edge and 24 px up from the bottom. Pressing it shows the
        // screen that opened this one.
        this.m_142416_(new ExtendedButton(this.leftPos + TEXTURE_W - 58, this.topPos + TEXTURE_H - 24, 50, 18, BUTTON_BACK, button -> this.f_96541_.m_91152_(this.parent)));
        // Ask immediately.
        this.request();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The counter is increased before the test, so the request goes out on the 20th tick after
        // the last one. At the normal 20 ticks per second that is about once a second.
        if (++this.requestTicks >= 20) {
            this.request();
        }
    }

    private void request() {
        // Resetting here lets the first request from init and the ticked ones share the same
        // count.
        this.requestTicks = 0;
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderRequestStatus(this.commander.m_20148_()));
    }

    /** Called when the server answers. */
    public void update(UUID commander, CompoundTag status) {
        // An answer about a different commander is ignored, so it cannot replace this screen's
        // data.
        if (this.commander.m_20148_().equals(commander)) {
            this.status = status;
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.renderBackground(guiGraphics, mouseX, mouseY, delta);
        RenderSystem.setShaderTexture(0, TEXTURE);
        guiGraphics.m_280218_(TEXTURE, this.leftPos, this.topPos, 0, 0, TEXTURE_W, TEXTURE_H);
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        int x = this.leftPos + 8;
        int y = this.topPos + 7;
        // The header is the commander's name on a copy, with " - " and the title appended, so the
        // entity's own name component is not changed.
        guiGraphics.m_280614_(this.f_96547_, this.commander.m_7755_().m_6881_().m_130946_(" - ").m_7220_(TITLE), x, y, LABEL_COLOR, false);
        y += 14;

        if (this.status == null) {
            guiGraphics.m_280614_(this.f_96547_, WAITING, x, y, LABEL_COLOR, false);
            return;
        }

        // Leaves an 8 px margin on each side of the panel.
        int maxWidth = TEXTURE_W - 16;
        for (Component line : lines(this.status)) {
            for (FormattedCharSequence part : this.f_96547_.m_92923_(line, maxWidth)) {
                // Stops drawing once a line would start below 30 px from the panel's bottom, so
                // text never runs into the back button. Lines start at topPos + 21 and step by 11,
                // so at most 10 lines fit: 21 + 11 × 9 = 120 ≤ 130.
                if (y > this.topPos + TEXTURE_H - 30) {
                    return;
                }
                guiGraphics.m_280649_(this.f_96547_, part, x, y, LABEL_COLOR, false);
                y += LINE;
            }
        }
    }

    /**
     * Builds the lines in a fixed order: mission, state, optional battle, army, morale, risk, then
     * extra lines that only apply to defend and siege missions.
     */
    private static List<Component> lines(CompoundTag status) {
        List<Component> lines = new ArrayList<>();
        String mission = status.m_128461_("Mission");
        String claim = status.m_128461_("Claim");
        // Any mission value that is not one of the three known ones, including an empty one, falls
        // to "No order".
        Component missionName = switch (mission) {
            case "siege" -> Component.m_264642_("gui.recruits.commander.status.mission_siege", "Besieging %s", claim);
            case "patrol" -> Component.m_264568_("gui.recruits.commander.status.mission_patrol", "Patrol");
            case "defend" -> Component.m_264642_("gui.recruits.commander.status.mission_defend", "Defending %s", claim);
            default -> Component.m_264568_("gui.recruits.commander.status.mission_none", "No order");
        };
        lines.add(label("gui.recruits.commander.status.mission", "Mission: %s", missionName));

        lines.add(label("gui.recruits.commander.status.state", "State: %s", phase(status.m_128461_("Phase"))));

        // The battle line appears only while the Fighting flag is set. Its ratio is shown with one
        // decimal.
        if (status.m_128471_("Fighting")) {
            lines.add(label("gui.recruits.commander.status.battle", "Battle: %s, ratio %s", phase(status.m_128461_("Battle")), format(status.m_128459_("Ratio"))));
        }

        int present = status.m_128451_("Present");
        int size = status.m_128451_("Size");
        lines.add(label("gui.recruits.commander.status.army", "Army: %s of %s here", present, size));
        lines.add(label("gui.recruits.commander.status.morale", "Morale: average %s, %s%% below 20", status.m_128451_("Morale"), status.m_128451_("LowMorale")));
        // The stored risk index is turned back into a CommanderRisk and labelled with the same
        // helper the claim screen uses.
        lines.add(label("gui.recruits.commander.status.risk", "Risk: %s", CommanderClaimScreen.riskLabel(CommanderRisk.fromIndex(status.m_128451_("Risk")))));

        // The red warning is shown only on defend missions.
        if ("defend".equals(mission) && status.m_128471_("UnderSiege")) {
            lines.add(Component.m_264568_("gui.recruits.commander.status.besieged", "The claim is under siege!").m_130940_(ChatFormatting.DARK_RED));
        }

        if ("siege".equals(mission)) {
            // Chance and Defenders are shown only when the key is present, so a missing value does
            // not show up as 0%.
            if (status.m_128441_("Chance")) {
                lines.add(label("gui.recruits.commander.status.chance", "Chance: %s%% - ≈ %s defenders", status.m_128451_("Chance"), status.m_128451_("Defenders")));
            }
            if (status.m_128441_("Reason")) {
                // Reason holds a serialized component. If it cannot be parsed into one, the line
                // is left out.
                Component reason = Component.Serializer.m_130701_(status.m_128461_("Reason"));
                if (reason != null) {
                    lines.add(reason.m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                }
            }
            String access = status.m_128461_("Access");
            Component way = switch (access) {
                case "OPEN" -> Component.m_264568_("gui.recruits.commander.status.access_open", "open");
                // For a breach, the line reads "wall broken" once the breach is open, and
                // otherwise gives the wall thickness.
                case "BREACH" -> status.m_128471_("BreachOpen")
                        ? Component.m_264568_("gui.recruits.commander.status.access_broken", "wall broken")
                        : Component.m_264642_("gui.recruits.commander.status.access_breach", "wall, %s blocks thick", status.m_128451_("Thickness"));
                case "CLOSED" -> Component.m_264568_("gui.recruits.commander.status.access_closed", "no way in");
                default -> Component.m_237113_("-");
            };
            lines.add(label("gui.recruits.commander.status.access", "Way in: %s - %s explosion pots", way, status.m_128451_("Ammo")));
            lines.add(label("gui.recruits.commander.status.inside", "In the claim: %s of %s needed", status.m_128451_("Inside"), status.m_128451_("Needed")));

            if (status.m_128471_("UnderSiege")) {
                // The integer division happens first. Health 10 gives (10 / 3) × 5 = 15 seconds,
                // shown as "0:15"; Health 200 gives 66 × 5 = 330 seconds, shown as "5:30".
                int seconds = (status.m_128451_("Health") / 3) * 5;
                lines.add(label("gui.recruits.commander.status.time_left", "Siege running, about %s:%s left", seconds / 60, String.format(Locale.ROOT, "%02d", seconds % 60)));
            }
        }
        return lines;
    }

    private static Component label(String key, String fallback, Object... args) {
        return Component.m_264642_(key, fallback, args);
    }

    /**
     * Phase names get a translation key with the readable name as fallback, so
     * the label already reads sensibly if the key is missing.
     */
    private static Component phase(String name) {
        // A missing or empty phase is shown as "-".
        if (name == null || name.isEmpty()) {
            return Component.m_237113_("-");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // For example, "SIEGE_CAMP" becomes the key gui.recruits.commander.phase.siege_camp with
        // the fallback "Siege camp".
        String readable = Character.toUpperCase(lower.charAt(0)) + lower.substring(1).replace('_', ' ');
        return Component.m_264568_("gui.recruits.commander.phase." + lower, readable);
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal point a "." whatever the user's locale. For example, 0.666
        // becomes "0.7".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
