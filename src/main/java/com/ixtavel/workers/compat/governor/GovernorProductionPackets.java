/*
 * Runs on the server for actions sent from a player's governor screen. handle gets the player's
 * GovernorContext for the claim and applies one numbered action to the module data tag. Most
 * actions are passed on to VillageLayout, RoadPlanner, GovernorDemolish, WallPlanner or
 * Specialities, and a governor update goes back to the player only when the action changed
 * something. Refused actions return early, some after a chat message whose fallback text is chosen
 * from the reason key the planner returned. uploadTemplate is a separate entry: it checks a
 * template NBT sent by the player, stores it for the claim or reuses a matching server copy, and
 * chooses it for a template slot.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.network.MessageToClientTemplatePreview;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateIndex;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;
import com.ixtavel.workers.world.template.TemplateValidator;
import com.ixtavel.workers.world.template.WallLevel;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

public final class GovernorProductionPackets {

    /**
     * Action codes carried by the packet. handle switches on these values, so any other code falls
     * into the default branch and changes nothing.
     */
    public static final int TOGGLE_BUILD = 0;
    public static final int SET_TEMPLATE = 1;
    public static final int SET_WALL_STYLE = 2;
    public static final int RELEASE_WORKER = 3;
    public static final int SET_PRIORITY = 4;
    public static final int REQUEST_PREVIEW = 5;
    public static final int PLACE_PLOT = 6;
    public static final int REMOVE_PLOT = 7;
    public static final int ADD_ROADS = 8;
    public static final int REMOVE_ROAD = 9;
    public static final int DEMOLISH = 10;
    public static final int CANCEL_BUILD = 11;
    public static final int UNDO_DEMOLISH = 12;
    public static final int REMOVE_BUILT_ROAD = 13;
    public static final int PLACE_GATE = 14;
    public static final int REMOVE_GATE = 15;
    /** "<slot>|<spec>" sets a slot to a speciality. */
    public static final int SET_SPECIAL = 16;
    /** "<slot>" toggles exporting the slot's speciality. */
    public static final int TOGGLE_SPECIAL_EXPORT = 17;
    /**
     * Takes no argument and is never refused, so it always leads to an update.
     */
    public static final int TOGGLE_SPECIAL_AUTO = 18;

    private GovernorProductionPackets() {
    }

    /**
     * A null context means GovernorAccess did not give this player the workers module for the
     * claim, and the request is dropped. Every branch that makes no change returns before the
     * final sendUpdate, so an update follows only a change.
     */
    public static void handle(ServerPlayer player, UUID claim, int action, String arg) {
        GovernorContext ctx = GovernorAccess.forPlayer(player, claim, WorkersGovernorModule.ID);
        if (ctx == null) {
            return;
        }
        // Each branch writes its change into md.
        CompoundTag md = ctx.getModuleData();
        switch (action) {
            // Flips the flag as read by GovernorProduction.isBuildingEnabled, so a missing key
            // starts from whatever value that method reports.
            case TOGGLE_BUILD -> md.m_128379_("build", !GovernorProduction.isBuildingEnabled(md));
            case SET_TEMPLATE -> setTemplate(ctx, md, arg);
            // Only "off", "auto" and "on" are accepted, and "auto" and "on" store the same value.
            // Any other text returns without setting replan and without an update.
            case SET_WALL_STYLE -> {
                if (arg.equals("off")) {
                    md.m_128405_("wallStyle", 3);
                } else if (arg.equals("auto") || arg.equals("on")) {
                    md.m_128405_("wallStyle", 0);
                } else {
                    return;
                }
                // Any accepted wall style change also marks the layout for replanning.
                md.m_128379_("replan", true);
            }
            case RELEASE_WORKER -> {
                if (!releaseWorker(ctx, player, arg)) {
                    return;
                }
            }
            case SET_PRIORITY -> {
                if (!setPriority(md, arg)) {
                    return;
                }
            }
            case REQUEST_PREVIEW -> {
                sendPreview(ctx, player, arg);
                return; // a preview changes nothing, so no update is sent
            }
            case PLACE_PLOT -> {
                // placePlayerPlot returns null on success or a reason key. The key is appended to
                // the translation key and plotProblem gives the fallback text; for example "steep"
                // gives chat.workers.governor.plot.steep.
                String problem = VillageLayout.placePlayerPlot(ctx, md, arg);
                if (problem != null) {
                    player.m_213846_(Component.m_264568_(
                            "chat.workers.governor.plot." + problem, plotProblem(problem)));
                    return;
                }
            }
            case REMOVE_PLOT -> {
                if (!VillageLayout.removePlannedPlot(md, arg)) {
                    return;
                }
            }
            case ADD_ROADS -> {
                // A count of 0 means no road was added, which is reported and sends no update.
                if (RoadPlanner.addPlayerRoads(ctx, md, arg) == 0) {
                    player.m_213846_(Component.m_264568_(
                            "chat.workers.governor.road.none",
                            "No road can go there: too close to the border, built over or water"));
                    return;
                }
            }
            case REMOVE_ROAD -> {
                if (!RoadPlanner.removePlayerRoad(md, arg)) {
                    return;
                }
            }
            case DEMOLISH -> {
                // Demolish, cancel, undo, built-road removal and the gate actions change what is
                // to be built, so each calls updateBuilds before the update is sent.
                String problem = GovernorDemolish.order(ctx, md, arg);
                if (problem != null) {
                    player.m_213846_(Component.m_264568_(
                            "chat.workers.governor.demolish." + problem, demolishProblem(problem)));
                    return;
                }
                GovernorProduction.updateBuilds(ctx);
            }
            case CANCEL_BUILD -> {
                if (!GovernorDemolish.cancel(ctx, md, arg)) {
                    return;
                }
                GovernorProduction.updateBuilds(ctx);
            }
            case UNDO_DEMOLISH -> {
                if (!GovernorDemolish.undo(ctx, md, arg)) {
                    return;
                }
                GovernorProduction.updateBuilds(ctx);
            }
            case REMOVE_BUILT_ROAD -> {
                // Uses the same demolish translation keys and texts as DEMOLISH.
                String problem = RoadPlanner.orderRemoval(ctx, md, arg);
                if (problem != null) {
                    player.m_213846_(Component.m_264568_(
                            "chat.workers.governor.demolish." + problem, demolishProblem(problem)));
                    return;
                }
                GovernorProduction.updateBuilds(ctx);
            }
            case PLACE_GATE -> {
                String problem = WallPlanner.placeGate(ctx, md, arg);
                if (problem != null) {
                    player.m_213846_(Component.m_264568_(
                            "chat.workers.governor.gate." + problem, gateProblem(problem)));
                    return;
                }
                player.m_213846_(Component.m_264568_(
                        "chat.workers.governor.gate.placed",
                        "Gate planned: the builders build it with the wall"));
                GovernorProduction.updateBuilds(ctx);
            }
            case REMOVE_GATE -> {
                if (!WallPlanner.removeGate(md, arg)) {
                    return;
                }
                GovernorProduction.updateBuilds(ctx);
            }
            case SET_SPECIAL -> {
                // The argument is "<slot>|<spec>": "2|x" gives slot 2 and speciality "x". A
                // missing bar returns, and a slot that is not a number reaches Specialities.set as
                // -1.
                int split = arg.indexOf('|');
                if (split < 0 || !Specialities.set(
                        md, parseSlot(arg.substring(0, split)), arg.substring(split + 1))) {
                    return;
                }
                replanSupply(ctx, md);
            }
            case TOGGLE_SPECIAL_EXPORT -> {
                if (!Specialities.toggleExport(md, parseSlot(arg))) {
                    return;
                }
                replanSupply(ctx, md);
            }
            // Called without any check, so this branch never returns before the update.
            case TOGGLE_SPECIAL_AUTO -> Specialities.toggleAuto(md);
            default -> {
                return;
            }
        }
        GovernorAccess.sendUpdate(player, claim);
    }

    /**
     * Called after SET_SPECIAL or TOGGLE_SPECIAL_EXPORT succeeds, so SupplyPlanner plans again
     * straight away with the new specialities.
     */
    private static void replanSupply(GovernorContext ctx, CompoundTag md) {
        md.m_128473_("supplyTick"); // clears the supply timer before planning again
        SupplyPlanner.rerun(ctx);
    }

    /**
     * Trims before parsing, so " 3 " gives 3, while "x" or "" gives -1. The callers pass the
     * result on unchecked.
     */
    private static int parseSlot(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Fallback chat text for a reason key from WallPlanner.placeGate; an unknown key gets the
     * generic text.
     */
    private static String gateProblem(String reason) {
        return switch (reason) {
            case "not_border" -> "A gate goes on the border of the claim, where the wall stands";
            case "wall_off" -> "The wall is turned off: a gate is a part of the wall";
            case "no_wall" -> "There is no wall template: choose one in the build list first";
            case "no_template" -> "There is no gate template: choose one in the build list";
            default -> "A gate can not go there";
        };
    }

    /**
     * Fallback text shared by GovernorDemolish.order and RoadPlanner.orderRemoval reasons.
     */
    private static String demolishProblem(String reason) {
        return switch (reason) {
            case "too_big" -> "That is too big to take away at once";
            case "outside" -> "That is not in the claim";
            case "bell" -> "The middle of the village (its bell) is never taken away";
            case "queued" -> "That is already being taken away";
            default -> "That can not be taken away";
        };
    }

    /**
     * Fallback text for reason keys from VillageLayout.placePlayerPlot.
     */
    private static String plotProblem(String reason) {
        return switch (reason) {
            case "no_road" -> "The plot must lie beside a road of the village";
            case "no_template" -> "There is no template for this building";
            case "outside" -> "The plot is too close to the claim border";
            case "taken" -> "Something is in the way of the plot";
            case "steep" -> "The land there can not be shaped";
            case "no_water" -> "No water near: the fisher stands at the water";
            case "too_much_water" -> "Too much of it over the water: most of a building stands on land";
            default -> "The plot can not be placed there";
        };
    }

    /**
     * Sends the blocks of a template to the player for a preview.
     */
    private static void sendPreview(GovernorContext ctx, ServerPlayer player, String path) {
        TemplateIndex index = TemplateIndex.get();
        // A missing index and a null path both leave info null, so nothing is sent.
        TemplateInfo info = index == null || path == null ? null : index.get(path);
        // An empty faction id is passed to fits as null.
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        if (info == null || !info.fits(faction, ctx.getClaimId())) {
            return; // only templates the claim may build are shown
        }
        // The template is loaded only after the fits check, so a template the claim may not build
        // is never loaded here.
        CompoundTag nbt = index.load(info);
        // The preview goes only to the requesting player's connection, together with the path and
        // lastModified of the template.
        WorkersMain.SIMPLE_CHANNEL.sendTo(
                new MessageToClientTemplatePreview(path, info.lastModified(), nbt),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Returns true only when the argument parses as a UUID, the level gives an
     * AbstractWorkerEntity for it, that worker is a governor worker of this claim owned by this
     * player, and a garrison worker is let go by GovernorGarrison.
     */
    private static boolean releaseWorker(GovernorContext ctx, ServerPlayer player, String arg) {
        UUID id;
        try {
            id = UUID.fromString(arg);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (!(ctx.getLevel().m_8791_(id) instanceof AbstractWorkerEntity worker)) {
            return false;
        }
        if (!GovernorWorkers.isGovernorWorker(worker, ctx.getClaimId())
                || !player.m_20148_().equals(worker.getOwnerUUID())) {
            return false;
        }
        if (worker.isGarrison() && !GovernorGarrison.releaseFromGarrison(
                player.m_284548_(), worker, player)) {
            return false; // the garrison did not let the worker go
        }
        // Clearing the governor claim detaches the worker from the claim; the chat message then
        // names it.
        worker.setGovernorClaim(null);
        player.m_213846_(Component.m_237110_("chat.workers.governor.worker_released", worker.m_7755_()));
        return true;
    }

    /**
     * Sets a step's priority from "<step key>|<0..3>"; 0 removes the step's entry.
     */
    private static boolean setPriority(CompoundTag md, String arg) {
        // A null argument is treated like one without a bar. For example, "<key>|3" stores 3,
        // "<key>|0" removes the key, and "<key>|4" or "<key>|a" returns false with no change.
        int split = arg == null ? -1 : arg.indexOf('|');
        if (split < 0) {
            return false;
        }
        ProductionStep step = ProductionStep.fromKey(arg.substring(0, split));
        if (step == null) {
            return false;
        }
        int priority;
        try {
            priority = Integer.parseInt(arg.substring(split + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        if (priority < 0 || priority > 3) {
            return false;
        }
        // The tag is written back under "priority" after the change, so the change is kept even
        // when md held no priority tag before.
        CompoundTag priorities = md.m_128469_("priority");
        if (priority == 0) {
            priorities.m_128473_(step.getKey());
        } else {
            priorities.m_128405_(step.getKey(), priority);
        }
        md.m_128365_("priority", priorities);
        return true;
    }

    /**
     * Sets or clears a slot's template from "<slot>|<path>": a template path chooses it, "-" stores
     * "-", "" removes the slot's entry.
     */
    private static void setTemplate(GovernorContext ctx, CompoundTag md, String arg) {
        // A malformed argument, an unknown slot or a template that does not fit returns without a
        // refresh, but handle still sends an update after SET_TEMPLATE.
        if (arg == null) {
            return;
        }
        int split = arg.indexOf('|');
        if (split < 0) {
            return;
        }
        String slot = arg.substring(0, split);
        String path = arg.substring(split + 1);
        if (!WorkersGovernorModule.isTemplateSlot(slot)) {
            return;
        }
        CompoundTag templates = md.m_128469_("templates");
        TemplateIndex index = TemplateIndex.get();
        // A real path must name a template that fits both the slot and the claim's faction and
        // claim id.
        if (!path.isEmpty() && !path.equals("-")) {
            TemplateInfo info = index == null ? null : index.get(path);
            String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
            if (info == null || !TemplateSlot.fits(info, slot)
                    || !info.fits(faction, ctx.getClaimId())) {
                return; // only templates the claim may build in this slot can be chosen
            }
            templates.m_128359_(slot, path);
        } else {
            if (path.isEmpty()) {
                templates.m_128473_(slot);
            } else {
                templates.m_128359_(slot, "-");
            }
            if (index != null) { // drops the claim's own templates of the slot too
                index.deleteClaimTemplates(ctx.getClaimId(), TemplateSlot.folder(slot));
            }
        }
        md.m_128365_("templates", templates);
        // refreshTemplates runs after the templates tag is stored back, so it reads the new
        // choice.
        GovernorProduction.refreshTemplates(ctx, md);
    }

    /**
     * Checks a template uploaded by a player, stores it for the claim and chooses it for the slot.
     * A slot starting with "!" suppresses the success message.
     */
    public static void uploadTemplate(ServerPlayer player, UUID claim, String slot,
                                      String relPath, CompoundTag nbt) {
        // For example, slot "!x" sets quiet and continues with slot "x". The marker is removed
        // before the access check and all slot lookups.
        boolean quiet = slot.startsWith("!");
        if (quiet) {
            slot = slot.substring(1);
        }
        GovernorContext ctx = GovernorAccess.forPlayer(player, claim, WorkersGovernorModule.ID);
        if (ctx == null) {
            return;
        }
        BuildingType type = TemplateSlot.type(slot);
        String job = TemplateSlot.job(slot);
        TemplateIndex index = TemplateIndex.get();
        // A slot with no building type, a missing template index or a slot that is not a template
        // slot is dropped without a message.
        if (type == null || index == null || !WorkersGovernorModule.isTemplateSlot(slot)) {
            return;
        }
        String name = fileName(relPath);
        WallLevel wallLevel = TemplateSlot.level(slot);
        // typeName is the text used in chat: the workplace name for a job slot, the step name
        // followed by the level key for a wall level slot, otherwise the step name alone.
        Component typeName = job != null ? VillagerJobPlanner.workplaceName(job)
                : wallLevel != null
                ? Component.m_237115_("gui.workers.governor.step." + type.getKey()).m_6881_()
                .m_130946_(" " + wallLevel.key())
                : Component.m_237115_("gui.workers.governor.step." + type.getKey());
        // A bad file name, missing NBT or a tag without "blocks" is reported as not a template
        // before any detection runs.
        if (name == null || nbt == null || !nbt.m_128441_("blocks")) {
            player.m_213846_(Component.m_264642_(
                    "chat.workers.governor.template.broken", "%s is not a building template", relPath));
            return;
        }
        String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        TemplateValidator.Content content = TemplateValidator.read(nbt);
        // a villager workplace may be detected as a villager house; a wall named for a level
        // fits only that level
        BuildingType detected = TemplateValidator.detectType(name, content);
        boolean typeFits = detected == type
                || job != null && type == BuildingType.VILLAGER_WORK
                && detected == BuildingType.VILLAGER_HOUSE;
        // A file name that names no level gives null and leaves typeFits as it is.
        WallLevel named = WallLevel.ofFileName(name);
        if (typeFits && wallLevel != null && named != null && !wallLevel.equals(named)) {
            typeFits = false;
        }
        // The server copy is looked up by the uploaded relative path, before any validation of the
        // upload.
        TemplateInfo serverCopy = index.get(relPath);
        // where the upload does not pass but the server has a fitting copy, that copy is chosen
        if (!(typeFits && (job == null || content.jobs.contains(job)))
            && serverCopy != null && TemplateSlot.fits(serverCopy, slot)
            && serverCopy.fits(faction, claim)) {
        // This fallback chooses relPath itself, drops the claim's own templates in the slot's
        // folder and sends the update, returning before validation and storing.
        CompoundTag md = ctx.getModuleData();
        CompoundTag templates = md.m_128469_("templates");
        templates.m_128359_(slot, relPath);
        md.m_128365_("templates", templates);
        index.deleteClaimTemplates(claim, TemplateSlot.folder(slot));
        GovernorProduction.refreshTemplates(ctx, md);
        if (!quiet) {
            player.m_213846_(Component.m_264642_(
                "chat.workers.governor.template.set", "%s: template %s chosen", typeName, name));
        }
        GovernorAccess.sendUpdate(player, claim);
        return;
        }
        // A job slot also needs its job among the jobs read from the content.
        if (!typeFits || job != null && !content.jobs.contains(job)) {
            player.m_213846_(Component.m_264642_("chat.workers.governor.template.wrong_type",
                    "%s is not a template for: %s", name, typeName));
            return;
        }
        // validate returns a translation key for the problem, or null when the template passes.
        String problem = TemplateValidator.validate(type, content, name);
        if (problem != null) {
            player.m_213846_(Component.m_264642_("chat.workers.governor.template.invalid",
                    "%s can not be used: %s", name, Component.m_237115_(problem)));
            return;
        }
        // an upload equal to the known template at this path is not stored a second time
        TemplateInfo known = index.get(relPath);
        String path;
        if (known != null && TemplateSlot.fits(known, slot) && known.fits(faction, claim)
                && nbt.equals(index.load(known))) {
            path = relPath;
            // the claim's own templates of this slot are dropped, like for the server copy above
            index.deleteClaimTemplates(claim, TemplateSlot.folder(slot));
        } else {
            // The upload is stored under the claim in the slot's folder, and the path returned is
            // used from here on.
            path = index.storeClaimTemplate(claim, TemplateSlot.folder(slot), name, nbt);
        }
        // A null path from storing, or a stored template the index does not see as fitting the
        // slot, is reported as not saved and leaves the slot unchanged.
        TemplateInfo info = path == null ? null : index.get(path);
        if (info == null || !TemplateSlot.fits(info, slot)) {
            player.m_213846_(Component.m_264642_(
                    "chat.workers.governor.template.error", "%s could not be saved", name));
            return;
        }
        CompoundTag md = ctx.getModuleData();
        CompoundTag templates = md.m_128469_("templates");
        templates.m_128359_(slot, path);
        md.m_128365_("templates", templates);
        GovernorProduction.refreshTemplates(ctx, md);
        if (!quiet) {
            player.m_213846_(Component.m_264642_("chat.workers.governor.template.set", "%s: template %s chosen", typeName, name));
        }
        GovernorAccess.sendUpdate(player, claim);
    }

    /** The file name of an uploaded template, lowercased and checked to be a plain name. */
    @Nullable
    private static String fileName(String relPath) {
        // Example: "a\B/House.NBT" becomes "House.NBT". The ".nbt" check runs before lowercasing,
        // so the upper-case suffix stays and the result is "house.nbt", which still passes the
        // pattern.
        if (relPath == null) {
            return null;
        }
        String name = relPath.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.endsWith(".nbt")) {
            name = name.substring(0, name.length() - 4);
        }
        name = name.toLowerCase(Locale.ROOT);
        // An empty name, a name over 64 characters or one with any other character, such as a
        // space, gives null.
        if (name.isEmpty() || name.length() > 64 || !name.matches("[a-z0-9_.-]+")) {
            return null;
        }
        return name;
    }
}
