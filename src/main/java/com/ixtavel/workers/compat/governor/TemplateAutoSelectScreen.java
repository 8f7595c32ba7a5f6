/*
 * Client screen that lets the player choose a folder under workers/scan, remembers that choice in
 * a text file beside the scan folder, and, on Select, turns every .nbt found below it into
 * governor templates. Each file is loaded, given a building type by TemplateValidator and
 * validated; the files that pass become candidates. The active rows of the building list become
 * slots, and each slot gets the highest-scoring candidate that fits it. Rejects and leftovers are
 * reported in chat, and the picks go to the server as one message per slot. The folder field is
 * shared by the drop-down callback, the saved file and select().
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.client.gui.widgets.ScrollDropDownMenu;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.network.MessageGovernorTemplate;
import com.ixtavel.workers.world.StructureManager;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;
import com.ixtavel.workers.world.template.TemplateValidator;
import com.ixtavel.workers.world.template.WallLevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * To start template selection by hand. It walks over every .nbt in the folder, checks each against its
 * requirements, picks one for every slot and sends it to the governor.
 *
 * A template is not used, when its name knows no keyword and its blocks give no type, or when it not
 * fulfils the requirements of its building. This screen names every such file with the reason after the
 * selection in the chat.
 */
@OnlyIn(Dist.CLIENT)
public class TemplateAutoSelectScreen extends Screen {
    /**
     * Kept in the parent of the scan root (the workers folder), so it never shows up as a template
     * or as a scan subfolder.
     */
    private static final String FOLDER_FILE = "governor_template_folder.txt";
    /**
     * Limits only the folder list in folders(); select() walks the chosen folder with no depth
     * limit, so templates deeper than this are still found.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * Pixel width shared by the drop-down, the wrapping of the hint and the centring maths in both
     * layout and drawing.
     */
    private static final int WIDTH = 260;

    private final Screen parent;
    private final UUID claim;
    private final ListTag rows; // rows of the building list, each with its type and whether it is off

    /**
     * Holds the slash-separated form that folders() produces; the drop-down changes it and
     * select() writes it back to disk.
     */
    private String folder; // under workers/scan, empty is all of it

    @Nullable
    private ScrollDropDownMenu<String> folderMenu;

    public TemplateAutoSelectScreen(Screen parent, UUID claim, ListTag rows) {
        super(Component.m_264568_("gui.workers.template_auto.title", "Choose all templates"));
        this.parent = parent;
        this.claim = claim;
        this.rows = rows;
        // Restoring the saved folder here lets the menu open on the previous choice.
        this.folder = readFolder();
    }

    private static Path scanRoot() {
        // Every template path in this screen is made relative to this root, so it is the base for
        // both folder names and file keys.
        return Path.of(Minecraft.m_91087_().f_91069_.getAbsolutePath(), "workers", "scan");
    }

    private static String readFolder() {
        Path file = scanRoot().getParent().resolve(FOLDER_FILE);
        try {
            // When nothing has been saved yet, the whole scan root is used.
            if (!Files.isRegularFile(file)) return "";
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            // a folder that does not exist any longer can not be selected
            return (text.isEmpty() || Files.isDirectory(scanRoot().resolve(text))) ? text : "";
        } catch (IOException | RuntimeException ignore) {
            // Any read error or bad stored path falls back to the whole root instead of stopping
            // the screen from opening.
            return "";
        }
    }

    private static void writeFolder(String folder) {
        try {
            // Write errors are swallowed, so the only effect is that the choice is not remembered
            // next time.
            Files.writeString(scanRoot().getParent().resolve(FOLDER_FILE), folder, StandardCharsets.UTF_8);
        } catch (IOException ignore) {
        }
    }

    /** the folders under workers/scan, not deeper than {@link #MAX_DEPTH}, not the governor folder */
    private static List<String> folders() {
        List<String> list = new ArrayList<>();
        // The empty entry stands for the whole root; it sorts first because "" orders before any
        // other string.
        list.add("");
        Path root = scanRoot();
        if (!Files.isDirectory(root)) return list;
        // Files.walk yields the root itself at depth zero, and the next filters drop it.
        try (Stream<Path> paths = Files.walk(root, MAX_DEPTH)) {
            paths.filter(Files::isDirectory)
                    .filter(p -> !p.equals(root))
                    .forEach(dir -> {
                        // Backslashes become slashes so the governor check below works on Windows
                        // and the names match the form used in select().
                        String rel = root.relativize(dir).toString().replace('\\', '/');
                        // The governor folder and everything beneath it are kept out of the list.
                        if (rel.equals("governor") || rel.startsWith("governor/")) return;
                        if (rel.startsWith(".") || rel.contains("/.")) return; // hidden folders
                        list.add(rel);
                    });
        } catch (IOException ignore) {
        }
        list.sort(Comparator.naturalOrder());
        return list;
    }

    private static String folderLabel(String folder) {
        return folder.isEmpty() ? Component.m_264568_("gui.workers.template_auto.all", "workers/scan (all)").getString() : folder;
    }

    // region screen

    @Override
    protected void m_7856_() {
        // This must match the same sums in m_88315_, or the labels drawn there would not line up
        // with the drop-down.
        int left = (this.f_96543_ - WIDTH) / 2;
        int y = this.f_96544_ / 2 - 40;

        List<String> options = folders();
        // A saved folder that is no longer offered (removed, hidden or now too deep) falls back to
        // the root.
        if (!options.contains(this.folder)) this.folder = "";
        // Labels are trimmed to WIDTH - 20 pixels; picking an entry only changes the field, and
        // nothing is scanned until Select is pressed.
        this.folderMenu = new ScrollDropDownMenu<>(this.folder, left, y, WIDTH, 16, options,
                f -> this.f_96547_.m_92834_(folderLabel(f), WIDTH - 20),
                f -> this.folder = f);

        // Select and cancel sit side by side 100 pixels below the drop-down; cancel goes through
        // m_7379_ and so returns to the parent.
        this.m_142416_(Button.m_253074_(Component.m_264568_("gui.workers.template_auto.select", "Select"), b -> select())
                .m_252987_(this.f_96543_ / 2 - 102, y + 100, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 2, y + 100, 100, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        // Goes back to the screen that opened this one rather than closing every screen.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        int left = (this.f_96543_ - WIDTH) / 2;
        int y = this.f_96544_ / 2 - 40;

        // Title above the folder label, both placed relative to the same y as the drop-down.
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y - 34, 0xFFFFFF);
        g.m_280614_(this.f_96547_, Component.m_264568_("gui.workers.template_auto.folder", "Folder with the templates:"),
                left, y - 12, 0xAAAAAA, false);

        Component hint = Component.m_264568_("gui.workers.template_auto.hint",
                "Every template in the folder is checked. For each building the fitting one is chosen; what can not be used is named in the chat with the reason.");
        // The hint starts below the 16-pixel drop-down, and each wrapped line moves down 10
        // pixels.
        int hy = y + 26;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(hint, WIDTH)) {
            g.m_280649_(this.f_96547_, line, left, hy, 0xAAAAAA, false);
            hy += 10;
        }

        // The drop-down is drawn last so that its open list covers the hint and the buttons.
        if (this.folderMenu != null) this.folderMenu.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click inside the drop-down is consumed so it can not also press a button lying under
        // the open list.
        if (this.folderMenu != null && this.folderMenu.m_5953_(mouseX, mouseY)) {
            this.folderMenu.onMouseClick(mouseX, mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (this.folderMenu != null) this.folderMenu.onMouseMove(mouseX, mouseY);
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes to the drop-down first and reaches the screen only if the drop-down does
        // not take it.
        if (this.folderMenu != null && this.folderMenu.m_6050_(mouseX, mouseY, delta)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.folderMenu != null && this.folderMenu.m_6348_(mouseX, mouseY, button)) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    // endregion

    /** a .nbt that passed the checks, with its info and its content */
    private record Candidate(String path, TemplateInfo info, CompoundTag nbt) {}

    /**
     * checks every .nbt in the folder and picks one for every active slot of the buildings. The reason of
     * every file that can not be used is spoken out in the chat, the chosen ones are sent to the server.
     */
    private void select() {
        // The folder is saved first, so the choice is remembered even when the steps below return
        // early.
        writeFolder(this.folder);
        Minecraft mc = Minecraft.m_91087_();
        // The parent is shown again before the work starts, so the chat results appear over it.
        mc.m_91152_(this.parent);
        // With no player there is no chat to report to and no connection to send on.
        if (mc.f_91074_ == null) return;

        Path root = scanRoot();
        Path dir = this.folder.isEmpty() ? root : root.resolve(this.folder);

        // the content of the folder, without the governor folder
        List<String> files = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".nbt"))
                        .forEach(file -> {
                            // The path is relative to the scan root, not to the chosen folder, so
                            // the governor folder is skipped only when the walk starts at the
                            // root.
                            String rel = root.relativize(file).toString().replace('\\', '/');
                            if (rel.startsWith("governor/")) return;
                            files.add(rel);
                        });
            } catch (IOException ignore) {
            }
        }
        // Sorting is by bare file name, so files from different subfolders mix together, and this
        // order decides ties when slots are filled.
        files.sort(Comparator.comparing(TemplateAutoSelectScreen::fileName));

        if (files.isEmpty()) {
            message(Component.m_264642_("chat.workers.template_auto.empty", "No templates in %s", folderLabel(this.folder))
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        // read and check every file
        List<Candidate> candidates = new ArrayList<>();
        int unusable = 0;
        for (String rel : files) {
            String name = fileName(rel);
            // The loader takes the path without its suffix, so "houses/a.nbt" becomes "houses/a".
            CompoundTag nbt = StructureManager.loadScanNbt(rel.substring(0, rel.length() - ".nbt".length()));
            // A file counts as unreadable when it does not load or has no "blocks" entry.
            if (nbt == null || !nbt.m_128441_("blocks")) {
                unusable++;
                reject(name, Component.m_264568_("chat.workers.template_auto.unreadable", "can not be read"));
                continue;
            }
            TemplateValidator.Content content = TemplateValidator.read(nbt);
            BuildingType type = TemplateValidator.detectType(name, content);
            if (type == null) {
                unusable++;
                reject(name, Component.m_264568_("chat.workers.template_auto.unknown",
                        "not recognised: no keyword in the name and no work area, bed or job site block in it"));
                continue;
            }
            // A non-null result is a translation key, which is shown in chat as the reason.
            String reason = TemplateValidator.validate(type, content, name);
            if (reason != null) {
                unusable++;
                reject(name, Component.m_237115_(reason));
                continue;
            }
            TemplateInfo info = new TemplateInfo(rel, null, null, type, null,
                    content.width, content.height, content.depth,
                    content.beds, content.homeAreas, content.jobs, 0L);
            // The loaded NBT is kept so the chosen file can be sent without being read again.
            candidates.add(new Candidate(rel, info, nbt));
        }

        // every active slot of every building in the list gets the best fitting file
        Map<String, Candidate> chosen = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        List<String> slots = new ArrayList<>();
        Set<String> off = new HashSet<>();
        // A type listed in two active rows becomes two slots; the later pick replaces the earlier
        // one in chosen, while both files stay marked as used.
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            if (row.m_128471_("off")) off.add(row.m_128461_("type"));
            else slots.add(row.m_128461_("type"));
        }

        for (String slot : slots) {
            Candidate best = null;
            // Starting at -1 lets any fitting candidate, even one scoring 0, become the best.
            int bestScore = -1;
            for (Candidate candidate : candidates) {
                if (!TemplateSlot.fits(candidate.info(), slot)) continue;
                // a file name that matches the slot counts most, a file not used yet counts a little;
                // on a tie a lower wall level wins
                int score = (TemplateSlot.matchesFileName(slot, candidate.info().name()) ? 2 : 0) +
                        (used.contains(candidate.path()) ? 0 : 1);
                // Worked scores: a matching name on an unused file gives 3, a matching name on a
                // used file 2, an unused non-matching file 1, and a used non-matching file 0; so a
                // matching file is reused rather than taking a fresh one. On equal scores the
                // earlier file by name stays, unless the later one is a wall with a lower level.
                if (score > bestScore || (score == bestScore && best != null && lowerWallLevel(candidate, best))) {
                    bestScore = score;
                    best = candidate;
                }
            }
            // A slot that nothing fits is left out, and nothing is sent for it.
            if (best == null) continue;
            chosen.put(slot, best);
            // Marking the file as used only lowers its score for later slots, so one file can
            // still fill several slots.
            used.add(best.path());
        }

        // what was not used, says why
        for (Candidate candidate : candidates) {
            if (used.contains(candidate.path())) continue;
            Component why = Component.m_264568_("chat.workers.template_auto.not_needed",
                    "fits no building of the Governor, or another template was chosen for it");
            // The first chosen slot, in list order, that the leftover also fits is named as the
            // one that took its place.
            for (Map.Entry<String, Candidate> entry : chosen.entrySet()) {
                if (TemplateSlot.fits(candidate.info(), entry.getKey())) {
                    why = Component.m_264642_("chat.workers.template_auto.other", "%s takes %s",
                            slotName(entry.getKey()), entry.getValue().info().name());
                    break;
                }
            }
            // Leftovers are gray, while files that failed the checks are red.
            message(Component.m_237113_(candidate.info().name() + ": ").m_7220_(why).m_130940_(ChatFormatting.GRAY));
        }

        // the chosen ones go to the server
        for (Map.Entry<String, Candidate> entry : chosen.entrySet()) {
            Candidate candidate = entry.getValue();
            // One message goes out per chosen slot, with the slot key prefixed by "!" and the
            // whole template NBT attached.
            WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorTemplate(this.claim,
                    "!" + entry.getKey(), candidate.path(), candidate.nbt()));
        }

        // The first count is slots, not distinct files, and the second counts only files that
        // failed the checks, not unused leftovers; the colour is green when at least one template
        // was sent.
        message(Component.m_264642_("chat.workers.template_auto.done", "%s templates sent to the Governor, %s of %s files can not be used",
                        chosen.size(), unusable, files.size())
                .m_130940_(chosen.isEmpty() ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    /** the translated name of a slot, the slot itself when the guide does not know it */
    private static Component slotName(String slot) {
        TemplateGuideScreen.Info info = TemplateGuideScreen.info(slot);
        // Falls back to the raw slot string when the guide has no entry for it.
        return info != null ? info.name() : Component.m_237113_(slot);
    }

    private static void reject(String name, Component reason) {
        message(Component.m_237113_(name + ": ").m_7220_(reason).m_130940_(ChatFormatting.RED));
    }

    private static void message(Component text) {
        // Does nothing when there is no player, so a message sent with no player present is
        // dropped silently.
        if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5661_(text, false);
    }

    private static String fileName(String path) {
        // "walls/stone.nbt" gives "stone"; a path with no slash keeps its whole text, because
        // lastIndexOf returns -1 and the substring then starts at 0.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".nbt") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * true when a is a wall whose file name names a wall level, and b names none or a higher one
     */
    private static boolean lowerWallLevel(Candidate a, Candidate b) {
        BuildingType type = a.info().type();
        // Only walls take part in the tie-break; for any other type the earlier candidate keeps
        // its place.
        if (type == null || !type.isWall()) return false;
        WallLevel la = WallLevel.ofFileName(a.info().name());
        WallLevel lb = WallLevel.ofFileName(b.info().name());
        // A wall whose name gives no level never wins a tie.
        if (la == null) return false;
        // A named level beats a candidate with no level, and between two named levels the one
        // earlier in WallLevel.ORDER wins.
        return lb == null || WallLevel.ORDER.compare(la, lb) < 0;
    }
}
