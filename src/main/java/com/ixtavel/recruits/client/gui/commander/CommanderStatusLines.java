/*
 * Turns the commander's status tag into translated text lines, each a translation key with an
 * English fallback. Mission-specific lines appear only for that mission. Enum names from the tag,
 * such as phases, become keys through phase. Missing entries read as empty strings, zero or false,
 * so an empty tag yields three lines: no order, army and morale.
 */
package com.ixtavel.recruits.client.gui.commander;

import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Text lines of the commander's status.
 *
 * The status tag carries the numbers; this only turns them into text. Phase and mission
 * names are mapped to translation keys.
 */
@OnlyIn(Dist.CLIENT)
public final class CommanderStatusLines {

    private CommanderStatusLines() {
    }

    public static List<Component> lines(CompoundTag status) {
        List<Component> lines = new ArrayList<>();

        String mission = status.m_128461_("Mission");
        String claim = status.m_128461_("Claim");
        // The mission is matched by exact lower-case string; any other value, including a missing
        // one, shows as no order.
        MutableComponent missionName = switch (mission) {
            case "defend" -> Component.m_264642_("gui.recruits.commander.status.mission_defend",
                    "Defending %s", claim);
            case "siege" -> Component.m_264642_("gui.recruits.commander.status.mission_siege",
                    "Besieging %s", claim);
            case "patrol" -> Component.m_264568_("gui.recruits.commander.status.mission_patrol", "Patrol");
            default -> Component.m_264568_("gui.recruits.commander.status.mission_none", "No order");
        };
        // The mission component is nested as an argument, so it is translated inside the outer
        // line.
        lines.add(label("gui.recruits.commander.status.mission", "Mission: %s", missionName));

        String phase = status.m_128461_("Phase");
        if (!phase.isEmpty()) {
            lines.add(label("gui.recruits.commander.status.state", "State: %s", phase(phase)));
        }

        // the waypoint index is zero-based; the count is shown with it.
        if ("patrol".equals(mission) && status.m_128451_("Waypoints") > 0) {
            // Example: Waypoint 0 with Waypoints 3 displays as "Waypoint 1 of 3"; a count of 0
            // hides the line.
            lines.add(label("gui.recruits.commander.status.waypoint", "Waypoint %s of %s",
                    status.m_128451_("Waypoint") + 1, status.m_128451_("Waypoints")));
        }

        if (status.m_128471_("Fighting")) {
            // The battle phase uses the same enum-name translation as the state, and the ratio
            // shows with one decimal.
            lines.add(label("gui.recruits.commander.status.battle", "Battle: %s, ratio %s",
                    phase(status.m_128461_("Battle")), format(status.m_128459_("Ratio"))));
        }

        lines.add(label("gui.recruits.commander.status.army", "Army: %s of %s here",
                status.m_128451_("Present"), status.m_128451_("Size")));
        // "%%" in the fallback prints a literal percent sign after LowMorale.
        lines.add(label("gui.recruits.commander.status.morale", "Morale: average %s, %s%% below 20",
                status.m_128451_("Morale"), status.m_128451_("LowMorale")));

        // The under-siege warning appears only while defending; in siege mode the same flag drives
        // the time-left line instead.
        if ("defend".equals(mission) && status.m_128471_("UnderSiege")) {
            MutableComponent warning = Component.m_264568_("gui.recruits.commander.status.besieged",
                    "The claim is under siege!");
            lines.add(warning.m_130940_(net.minecraft.ChatFormatting.DARK_RED));
        }

        if ("siege".equals(mission)) {
            // The line depends on the entry being present, so a stored chance of 0 still shows.
            if (status.m_128441_("Chance")) {
                lines.add(label("gui.recruits.commander.status.chance",
                        "Chance: %s%% - \u2248 %s defenders",
                        status.m_128451_("Chance"), status.m_128451_("Defenders")));
            }
            if (status.m_128441_("Reason")) {
                // Reason holds a text component serialized as JSON. A null parse result adds no
                // line, and the grey style goes on a copy rather than the parsed component.
                Component reason = Component.Serializer.m_130701_(status.m_128461_("Reason"));
                if (reason != null) {
                    lines.add(reason.m_6881_().m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
                }
            }

            String access = status.m_128461_("Access");
            // A BREACH shows as broken once BreachOpen is set, and otherwise with the wall
            // thickness; unknown or missing values show a dash.
            MutableComponent way = switch (access) {
                case "OPEN" -> Component.m_264568_("gui.recruits.commander.status.access_open", "open");
                case "BREACH" -> status.m_128471_("BreachOpen")
                        ? Component.m_264568_("gui.recruits.commander.status.access_broken", "wall broken")
                        : Component.m_264642_("gui.recruits.commander.status.access_breach",
                        "wall, %s blocks thick", status.m_128451_("Thickness"));
                case "CLOSED" -> Component.m_264568_("gui.recruits.commander.status.access_closed", "no way in");
                default -> Component.m_237113_("-");
            };
            lines.add(label("gui.recruits.commander.status.access",
                    "Way in: %s - %s explosion pots", way, status.m_128451_("Ammo")));

            lines.add(label("gui.recruits.commander.status.inside",
                    "In the claim: %s of %s needed",
                    status.m_128451_("Inside"), status.m_128451_("Needed")));

            // Remaining siege time estimated from the health value: 5 seconds per 3 points.
            if (status.m_128471_("UnderSiege")) {
                // Example: Health 100 gives 100 / 3 = 33, times 5 = 165 seconds, shown as "2:45".
                // The division comes first, so the remainder of 1 is dropped.
                int seconds = (status.m_128451_("Health") / 3) * 5;
                lines.add(label("gui.recruits.commander.status.time_left",
                        "Siege running, about %s:%s left",
                        seconds / 60, String.format(java.util.Locale.ROOT, "%02d", seconds % 60)));
            }
        }

        return lines;
    }

    /** Label of a risk rating, behind translation keys. */
    public static Component riskLabel(CommanderRisk risk) {
        return switch (risk) {
            case CAUTIOUS -> Component.m_264568_("gui.recruits.commander.risk.cautious", "Cautious");
            case NORMAL -> Component.m_264568_("gui.recruits.commander.risk.normal", "Normal");
            case RISKY -> Component.m_264568_("gui.recruits.commander.risk.risky", "Risky");
        };
    }

    /** Tooltip of a risk rating, with the ratio values from CommanderRisk. */
    public static Component riskTooltip(CommanderRisk risk) {
        return Component.m_264642_("gui.recruits.commander.tooltip.risk",
                "Attacks from a ratio of strength of %s, withdraws below %s. Also sets how high the chance of a siege must be to attack without asking.",
                format(risk.attackFrom), format(risk.withdrawBelow));
    }

    private static Component label(String key, String fallback, Object... args) {
        return Component.m_264642_(key, fallback, args);
    }

    /**
     * Translation for an enum constant name, by lookup - a constant without entry still
     * shows, with its name as readable fallback.
     */
    private static Component phase(String name) {
        // Null or empty shows a dash. Example: FALL_BACK gives the key
        // gui.recruits.commander.phase.fall_back with the fallback "Fall back".
        if (name == null || name.isEmpty()) {
            return Component.m_237113_("-");
        }
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        String fallback = Character.toUpperCase(lower.charAt(0)) + lower.substring(1).replace('_', ' ');
        return Component.m_264568_("gui.recruits.commander.phase." + lower, fallback);
    }

    /**
     * The root locale keeps a dot as the decimal separator in every client language; for example,
     * 1.25 shows as 1.3.
     */
    private static String format(double value) {
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }
}
