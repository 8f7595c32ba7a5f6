/*
 * Builds the Workers tab of the Governor screen, a client-only view over the claim data compound
 * that the tab context supplies. init places the widgets of the current page: the page buttons,
 * then either the build toolbar and the scrolling build list, or the speciality buttons of the
 * supply page. render hands each frame to one page painter. mouseClicked and mouseScrolled give
 * the tab-owned template dropdown the first chance at input, then pass it to the page. Every
 * change the player makes goes to the server through send or a template message, as the claim id
 * plus an action number and a string argument; nothing here writes into the data compound. The
 * page and the scroll offsets are static, so they survive re-inits and new tab instances.
 */
package com.ixtavel.workers.compat.governor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.client.api.governor.GovernorTabContext;
import com.ixtavel.recruits.client.api.governor.GovernorTabs;
import com.ixtavel.recruits.client.api.governor.IGovernorTab;
import com.ixtavel.recruits.client.gui.component.UnitIcons;
import com.ixtavel.recruits.client.gui.widgets.ScrollDropDownMenu;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.widgets.WorkersPanelList;
import com.ixtavel.workers.network.MessageGovernorProduction;
import com.ixtavel.workers.network.MessageGovernorTemplate;
import com.ixtavel.workers.world.StructureManager;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateSlot;
import com.ixtavel.workers.world.template.WallLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * the Workers tab of the Governor screen: pages for the build plan, the stock, the supply with the
 * specialities and the workers of the claim
 */
@OnlyIn(Dist.CLIENT)
public class WorkersGovernorTab implements IGovernorTab {

    /**
     * Colors for text the tab draws itself; build list entries use the colors of WorkersPanelList
     * instead.
     */
    private static final int TEXT = 0x404040;
    private static final int GRAY = 0x707070;
    private static final int GREEN = 0x207020;
    private static final int RED = 0xB02020;
    private static final int ORANGE = 0x9A6000;
    /**
     * Base line step of the layout; offsets such as ROW * 3 / 2 (18), ROW * 5 / 3 (20) and ROW * 3
     * (36) all derive from it.
     */
    private static final int ROW = 12;

    /** separator between the parts of a line */
    private static final String DOT = " · ";
    /** height of a supply row: name line and consumer line */
    private static final int SUPPLY_ROW = 21;

    /**
     * Gives true for the road slot and for any slot whose building type is a wall, and false for a
     * slot without a type. Such rows are not matched to a step by slot; they are listed behind the
     * wall or road_net step instead.
     */
    private static boolean isWallRow(String slot) {
        return slot.equals("road") || (TemplateSlot.type(slot) != null && TemplateSlot.type(slot).isWall());
    }

    /** the pages of the tab, switched by the buttons at the top */
    private enum Page { BUILD, STOCK, SUPPLY, WORKERS }

    /**
     * Static, so the chosen page also survives closing the screen; onClose does not reset it.
     */
    private static Page page = Page.BUILD;
    /** first shown row of the worker list */
    private static int workerScroll = 0;
    /** height of a worker row: name line and status line */
    private static final int WORKER_ROW = 24;
    /**
     * First shown supply row. It is only clamped from below when scrolling; renderSupply clamps it
     * from above each frame, so scrolling past the end is pulled back at the next draw.
     */
    private static int supplyScroll = 0;
    /** the open template dropdown, drawn over the build entries */
    @Nullable
    private ScrollDropDownMenu<String> openDropDown;
    /** the slot of the open dropdown (its field is hidden while the dropdown is open) */
    @Nullable
    private String openDropDownSlot;
    /** height of a build entry */
    private static final int BUILD_ROW = 40;
    /** size of the template preview in a build entry */
    private static final int PREVIEW_WIDTH = 51;
    /**
     * 51 by 34 keeps the 3:2 ratio of the 192 by 128 preview region that renderContent scales into
     * it.
     */
    private static final int PREVIEW_HEIGHT = 34;
    /** room kept free below the build list */
    private static final int BUILD_FOOTER = BUILD_ROW + 4;
    /** status color of a step that is being built */
    private static final int BUILDING_COLOR = 0xFFFFAA00;
    /** start width of the template field */
    private static final int ENTRY_TEMPLATE_WIDTH = 84;
    /** the template dropdown never grows wider than this */
    private static final int DROPDOWN_MAX_WIDTH = 240;

    /** scroll offset of the build list, kept across re-inits */
    private static double buildScroll = 0;
    /**
     * Rebuilt at every init of the build page. It is null on the other pages and while the plan is
     * unchecked or has no steps; clickPriority and renderBuild treat null as having no list.
     */
    @Nullable
    private WorkersPanelList<BuildEntry> buildList;
    /** the step under the mouse, set while the list renders */
    @Nullable
    private CompoundTag hoveredStep;

    /** height of the speciality frame and size of a speciality slot */
    private static final int SPECIAL_FRAME = 46;
    /**
     * An 18 pixel slot holds a 16 pixel item drawn one pixel in from each edge.
     */
    private static final int SPECIAL_SLOT = 18;

    /**
     * Registers this tab and the plan tab with the Governor tab registry, so the screen can show
     * them.
     */
    public static void register() {
        GovernorTabs.register(new WorkersGovernorTab());
        GovernorTabs.register(new WorkersPlanTab());
    }

    @Override
    public ResourceLocation moduleId() {
        return WorkersGovernorModule.ID;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("gui.workers.governor.tab");
    }

    @Override
    public void onClose() {
        // Closing drops the dropdown, the list and the hovered step, and resets the build scroll
        // so the next screen starts at the top; the page and the other scroll offsets are kept.
        openDropDown = null;
        buildList = null;
        buildScroll = 0;
        hoveredStep = null;
        // Empties the store of template preview pictures gathered while the tab was open.
        TemplatePreviews.clear();
    }

    @Override
    public void init(GovernorTabContext ctx) {
        // preserve the scroll of the list across the init of the other pages
        if (buildList != null) buildScroll = buildList.m_93517_();
        // The old list belongs to the widgets being replaced; only initBuildList sets it again,
        // and only on the build page.
        buildList = null;
        // A dropdown only stays open across a re-init on the build page, where the fields of its
        // slot are built again.
        if (page != Page.BUILD) openDropDown = null;

        int x = ctx.getLeft();
        int y = ctx.getTop();

        // the page buttons: the room is split over all pages
        Page[] pages = Page.values();
        // Two-pixel gaps between the buttons. For example, a width of 200 with 4 pages gives (200
        // - 6) / 4 = 48, so the buttons start at x, x + 50, x + 100 and x + 150.
        int w = (ctx.getWidth() - 2 * (pages.length - 1)) / pages.length;
        for (int i = 0; i < pages.length; i++) {
            // The translation key comes from the lower-case page name, for example "page.supply".
            addPageButton(ctx, x + i * (w + 2), y, w, pages[i], pages[i].name().toLowerCase(Locale.ROOT));
        }

        // Only the supply and build pages own widgets besides the page buttons; the stock and
        // worker pages are painted entirely in render.
        if (page == Page.SUPPLY) {
            initSpecialities(ctx);
            return;
        }
        if (page != Page.BUILD) return;

        // the settings of the whole plan: building on or off
        int tw = 70;
        // Reads the plan flag that decides the toggle label; a click sends action 0 with an empty
        // argument whatever the current state is.
        boolean build = ctx.getData().m_128471_("build");
        ExtendedButton toggle = new ExtendedButton(
                x + ctx.getWidth() - tw, y + ROW * 3 / 2, tw, 14,
                Component.m_237115_(build ? "gui.workers.governor.build_on" : "gui.workers.governor.build_off"),
                b -> send(ctx, 0, ""));
        toggle.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.workers.governor.tooltip.build")));
        ctx.addWidget(toggle);
        // the two template tools share the room left of the toggle
        int bw = Math.max(40, (ctx.getWidth() - tw - 8) / 2);
        // Opens TemplateGuideScreen over this screen, passing the screen as parent and the rows
        // that rowsOf builds from the claim data.
        ExtendedButton guide = new ExtendedButton(x, y + ROW * 3 / 2, bw, 14,
                Component.m_237113_(fit(ctx.getFont(), Component.m_264568_("gui.workers.governor.template_guide", "Templates").getString(), bw - 6)),
                b -> Minecraft.m_91087_().m_91152_(
                        new TemplateGuideScreen(ctx.getScreen(), TemplateGuideScreen.rowsOf(ctx.getData()))));
        guide.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.workers.governor.tooltip.template_guide",
                "All templates of the Governor: the keyword for the file name and what each one must contain")));
        ctx.addWidget(guide);
        // Opens TemplateAutoSelectScreen with the claim id and the same rows as the guide.
        ExtendedButton auto = new ExtendedButton(x + bw + 4, y + ROW * 3 / 2, bw, 14,
                Component.m_237113_(fit(ctx.getFont(), Component.m_264568_("gui.workers.governor.template_auto", "Choose all").getString(), bw - 6)),
                b -> Minecraft.m_91087_().m_91152_(
                        new TemplateAutoSelectScreen(ctx.getScreen(), ctx.getClaimId(), TemplateGuideScreen.rowsOf(ctx.getData()))));
        auto.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.workers.governor.tooltip.template_auto",
                "Chooses a template for every building from a folder of your scan folder at once")));
        // without templates on the server there is nothing to choose
        auto.f_93623_ = !ctx.getData().m_128437_("templates", 10).isEmpty();
        ctx.addWidget(auto);

        // The list widget is added last, after the toolbar buttons.
        initBuildList(ctx);
    }

    /** the build list: one entry per plan step, followed by the spare wall and road templates */
    private void initBuildList(GovernorTabContext ctx) {
        CompoundTag data = ctx.getData();
        ListTag steps = data.m_128437_("steps", 10);
        // Without the checked flag or any steps no list is built, buildList stays null, and
        // renderBuild shows the not-checked text in its place.
        if (!data.m_128471_("checked") || steps.isEmpty()) return;

        // The list starts 36 pixels below the tab top, under the page buttons and the toolbar row
        // that starts at 18.
        int top = ctx.getTop() + ROW * 3;
        // The room left for the list after the header and the 44 pixel footer that keeps space for
        // the text below.
        int room = ctx.getHeight() - ROW * 3 - BUILD_FOOTER;
        // the templates of the other buildings by slot; wall and road templates are listed
        // behind the wall or road step
        Map<String, CompoundTag> templates = new HashMap<>();
        // Keyed by slot type; if two rows share a type, the later one replaces the earlier.
        for (CompoundTag row : templateRows(ctx, false)) templates.put(row.m_128461_("type"), row);
        List<CompoundTag> wallTemplates = new ArrayList<>();
        List<CompoundTag> roadTemplates = new ArrayList<>();
        for (CompoundTag row : templateRows(ctx, true)) {
            if (row.m_128461_("type").equals("road")) roadTemplates.add(row);
            else wallTemplates.add(row);
        }
        List<BuildEntry> entries = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            CompoundTag step = steps.m_128728_(i);
            // The lookup may give null, for example when no row exists for the step's slot; the
            // entry then has no template field.
            entries.add(new BuildEntry(ctx, step, templates.get(slotOf(step))));
            String type = step.m_128461_("type");
            // After the first wall step the list is swapped for an empty one, so its rows sit
            // behind that step only and a later wall step gets none.
            if (type.equals("wall")) wallTemplates = addTemplateEntries(ctx, entries, wallTemplates);
            if (type.equals("road_net")) roadTemplates = addTemplateEntries(ctx, entries, roadTemplates);
        }
        // wall and road templates without a matching step go at the end
        addTemplateEntries(ctx, entries, wallTemplates);
        addTemplateEntries(ctx, entries, roadTemplates);
        // at least one entry high, at most the room above the footer
        int height = Math.max(BUILD_ROW, Math.min(entries.size() * BUILD_ROW + 4, room));
        // The list is 8 narrower than the widget that wraps it and uses BUILD_ROW as its entry
        // height.
        buildList = new WorkersPanelList<>(ctx.getLeft(), top, ctx.getWidth() - 8, height, BUILD_ROW);
        buildList.setEntries(entries);
        // Restores the offset saved by init, or the zero set by onClose.
        buildList.m_93410_(buildScroll);
        // the previews are baked before the list draws
        ctx.addWidget(new ListWidget(buildList, ctx.getLeft(), top, ctx.getWidth(), height,
                TemplatePreviews::bake));
    }

    /** adds a template-only entry per row; returns an empty list so the rows are only added once */
    private List<CompoundTag> addTemplateEntries(GovernorTabContext ctx, List<BuildEntry> entries,
                                                List<CompoundTag> rows) {
        // Each row gets a made-up step with only the type and the templateOnly flag, so BuildEntry
        // skips the wall switch and the cancel button and renderContent draws the indented short
        // form.
        for (CompoundTag row : rows) {
            CompoundTag step = new CompoundTag();
            step.m_128359_("type", row.m_128461_("type"));
            step.m_128379_("templateOnly", true);
            entries.add(new BuildEntry(ctx, step, row));
        }
        // The immutable empty list only ever gets iterated by the callers, never added to.
        return List.of();
    }

    private void addPageButton(GovernorTabContext ctx, int x, int y, int w, Page target, String key) {
        Component title = Component.m_237115_("gui.workers.governor." + "page." + key);
        // The click switches the page and drops any open dropdown before the screen is
        // re-initialised.
        ExtendedButton button = new ExtendedButton(x, y, w, 14, title, b -> {
            page = target;
            openDropDown = null;
            // re-init the screen to build the widgets of the new page
            ctx.getScreen().m_6575_(Minecraft.m_91087_(), ctx.getScreen().f_96543_, ctx.getScreen().f_96544_);
        });
        // the active page is shown as disabled
        button.f_93623_ = page != target;
        // a title that does not fit the button is shown as tooltip
        if (ctx.getFont().m_92852_(title) > w - 4) button.m_257544_(Tooltip.m_257550_(title));
        ctx.addWidget(button);
    }

    /** the template rows of the claim, either the wall and road rows or all others */
    private static List<CompoundTag> templateRows(GovernorTabContext ctx, boolean walls) {
        // Keeps the data order. With walls set to true it collects the wall and road rows; with
        // false, all others.
        List<CompoundTag> rows = new ArrayList<>();
        ListTag templates = ctx.getData().m_128437_("templates", 10);
        for (int i = 0; i < templates.size(); i++) {
            CompoundTag entry = templates.m_128728_(i);
            if (isWallRow(entry.m_128461_("type")) == walls) rows.add(entry);
        }
        return rows;
    }

    private void openTemplateDropDown(GovernorTabContext ctx, CompoundTag data, AbstractWidget button) {
        String type = data.m_128461_("type");
        // the default first, then the matching files of the local scan folder
        List<String> options = new ArrayList<>();
        // The empty string stands for the default; chooseTemplate sends it as "slot|".
        options.add("");
        options.addAll(localTemplates(type));
        // the selection is found by name, with two files of the same name the last one wins
        String selected = null;
        // Without an own choice the default is selected. Otherwise the option whose file name
        // equals the stored name is selected; if no local file has that name, nothing is selected.
        if (data.m_128461_("chosen").isEmpty()) {
            selected = "";
        } else {
            for (String option : options) {
                if (!option.isEmpty() && templateName(option).equals(data.m_128461_("name"))) selected = option;
            }
        }
        Font font = ctx.getFont();
        // Labels shown in the menu: the translated default text for the empty option, otherwise
        // the bare file name.
        Function<String, String> label =
                path -> path.isEmpty() ? Component.m_237115_("gui.workers.governor.template.default").getString()
                        : templateName(path);
        int longest = 0;
        for (String option : options) longest = Math.max(longest, font.m_92895_(label.apply(option)));
        // The menu is right-aligned to the field and grows to the left.
        int right = button.m_252754_() + button.m_5711_();
        // grows as far as the longest name, but never past the left edge of the tab
        int width = Math.max(button.m_5711_(), Math.min(DROPDOWN_MAX_WIDTH, longest + 20));
        width = Math.min(width, right - ctx.getLeft());
        // An effectively final copy of the width, for use in the label lambda.
        int menuWidth = width;
        ScrollDropDownMenu<String> menu = new ScrollDropDownMenu<>(
                selected, right - width, button.m_252907_(), width, button.m_93694_(), options,
                path -> fit(font, label.apply(path), menuWidth - 16),
                path -> {
                    // Picking an option closes the menu before the choice is sent.
                    openDropDown = null;
                    chooseTemplate(ctx, type, path);
                });
        // Feeds the menu a click just inside its own top-left corner, the same call mouseClicked
        // uses for clicks, so the new menu starts out open.
        menu.onMouseClick(menu.m_252754_() + 1, menu.m_252907_() + 1);
        // The menu is held by the tab and not added as a widget, so mouseClicked, mouseScrolled
        // and renderBuild forward to it; the stored slot hides the matching field in placeButtons.
        openDropDown = menu;
        openDropDownSlot = type;
    }

    private static void chooseTemplate(GovernorTabContext ctx, String type, String path) {
        if (path.isEmpty()) {
            // An empty path selects the default for the slot as "slot|"; the clear button sends
            // "slot|-" instead.
            send(ctx, 1, type + "|");
            return;
        }
        // the chosen file is read locally and sent to the server with its content
        CompoundTag nbt = StructureManager.loadScanNbt(path.substring(0, path.length() - ".nbt".length()));
        // If the file cannot be read, nothing is sent and only the local player sees a red chat
        // line.
        if (nbt == null) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_264642_(
                        "chat.workers.governor.template.unreadable", "%s could not be read", templateName(path))
                        .m_130940_(ChatFormatting.RED), false);
            }
            return;
        }
        // The message carries the claim, the slot, the relative path and the read content
        // together.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorTemplate(ctx.getClaimId(), type, path, nbt));
    }

    /** the .nbt files of the local scan folder whose name fits the slot (none for an unknown slot), without the governor folder */
    private static List<String> localTemplates(String slot) {
        List<String> list = new ArrayList<>();
        // An unknown slot gets an empty list before the folder is touched.
        if (TemplateSlot.type(slot) == null) return list;
        // The scan folder is workers/scan inside the game folder of the client.
        Path root = Path.of(Minecraft.m_91087_().f_91069_.getAbsolutePath(), "workers", "scan");
        if (!Files.isDirectory(root)) return list;
        try (Stream<Path> files = Files.walk(root)) {
            // Files.walk descends into subfolders, so templates sorted into folders are found as
            // well.
            files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".nbt"))
                    .forEach(file -> {
                        // Separators are unified to '/', which the "governor/" test and
                        // templateName depend on; "houses\small.nbt" becomes "houses/small.nbt".
                        String rel = root.relativize(file).toString().replace('\\', '/');
                        // This return ends only the lambda call for this file, so the walk goes on
                        // with the next one.
                        if (rel.startsWith("governor/")) return;
                        if (TemplateSlot.matchesFileName(slot, templateName(rel))) list.add(rel);
                    });
        } catch (IOException e) { // unreadable folder, nothing to choose
            return list;
        }
        // Sorted by bare file name, so files with the same name from different folders end up next
        // to each other.
        list.sort(Comparator.comparing(WorkersGovernorTab::templateName));
        return list;
    }

    private static String templateName(String path) {
        // Keeps the part after the last '/' and strips ".nbt": "a/b/house.nbt" gives "house". A
        // path without '/' gives lastIndexOf -1 + 1 = 0, so the whole path is kept.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".nbt") ? name.substring(0, name.length() - 4) : name;
    }

    /** the template slot of a plan step, villager workplaces use their job */
    private static String slotOf(CompoundTag step) {
        // A step with a job maps to the villager work slot of that job through TemplateSlot.of.
        if (!step.m_128441_("job")) {
            ProductionStep production = ProductionStep.fromKey(step.m_128461_("type"));
            // production buildings use the slot of their step, other steps their type
            return production != null ? production.getSlot() : step.m_128461_("type");
        }
        return TemplateSlot.of(BuildingType.VILLAGER_WORK, step.m_128461_("job"));
    }

    /** the name of a wall level, e.g. "Cobblestone 2" */
    static Component levelName(String key) {
        // A key that WallLevel cannot parse is shown as it stands.
        WallLevel level = WallLevel.parse(key);
        if (level == null) return Component.m_237113_(key);
        String material = level.material();
        // The fallback capitalises the first letter of the material: material "cobblestone" with
        // number 2 gives "Cobblestone 2" when no translation exists. An empty material stays
        // empty.
        String fallback = material.isEmpty() ? material : Character.toUpperCase(material.charAt(0)) + material.substring(1);
        return Component.m_264568_("gui.workers.governor.wall_material." + material, fallback)
                .m_6881_().m_130946_(" " + level.number());
    }

    static Component templateInfo(CompoundTag data) {
        // The order of the checks matters: off comes first, and missing wins over an own choice,
        // so a chosen but broken template reads as missing.
        if (data.m_128471_("off")) return Component.m_264568_("gui.workers.governor.template.info.off", "No template: not built");
        boolean chosen = !data.m_128461_("chosen").isEmpty();
        int count = data.m_128451_("count");
        if (data.m_128471_("missing")) return Component.m_264568_("gui.workers.governor.template.info.missing", "Template missing or invalid, default is used");
        if (chosen) return Component.m_264568_("gui.workers.governor.template.info.own", "Own template");
        if (count == 0) return Component.m_264568_("gui.workers.governor.template.info.none", "No template on the server");
        return Component.m_264642_("gui.workers.governor.template.info.default", "Biome default (%s on the server)", count);
    }

    /** the field text: "None", the file name of the own template (red = broken) or the default */
    private static String fieldLabel(CompoundTag data, @Nullable CompoundTag step) {
        // "None" when the slot is turned off.
        if (data.m_128471_("off")) return Component.m_264568_("gui.workers.governor.template.off", "None").getString();
        if (!data.m_128461_("chosen").isEmpty()) {
            String name = data.m_128461_("name");
            // The "§c" prefix is the red formatting code, so the broken own template is drawn red
            // wherever the label string is drawn; "tower" becomes "§ctower".
            return data.m_128471_("missing") ? "§c" + name : name;
        }
        // otherwise the template the step was built from, else the default
        String used = step == null ? "" : step.m_128461_("template");
        // The built template is a path; its file name is shown without folders and ".nbt".
        if (!used.isEmpty()) return templateName(used);
        return Component.m_237115_("gui.workers.governor.template.default").getString();
    }

    /** one entry of the build list: name and status, the template preview, priority and template field */
    private class BuildEntry extends WorkersPanelList.Entry<BuildEntry> {
        /**
         * Kept for the font, the claim data and the claim id at render and click time.
         */
        private final GovernorTabContext ctx;
        /**
         * The plan step of the row; for template-only rows this is the compound made by
         * addTemplateEntries.
         */
        private final CompoundTag step;
        /** the step is a production building (it has a priority) */
        private final boolean building;
        /** the template field, absent when the step has no template row */
        @Nullable
        private final ScrollDropDownMenu<String> chooseTemplate;
        /** how wide the dropdown may grow (the panel width is known at render, not at init) */
        private int fieldWidth = ENTRY_TEMPLATE_WIDTH;
        /**
         * Sends "-" for the slot; absent without a template row, and inactive while the slot is
         * already off.
         */
        @Nullable
        private ExtendedButton clearTemplate;
        /** the on/off switch of the wall (wall step only) */
        @Nullable
        private ExtendedButton wallStyle;
        /** cancels the running build of the row (steps with an area only) */
        @Nullable
        private ExtendedButton cancelBuild;
        /** a row that only shows a template, without a plan step */
        private final boolean templateOnly;
        /** the template row of the slot */
        @Nullable
        private final CompoundTag templateRow;

        BuildEntry(GovernorTabContext ctx, CompoundTag step, @Nullable CompoundTag template) {
            this.ctx = ctx;
            this.step = step;
            // Production steps draw the priority button, and clickPriority cycles their priority.
            building = ProductionStep.fromKey(step.m_128461_("type")) != null;
            templateOnly = step.m_128471_("templateOnly");
            templateRow = template;
            Font font = ctx.getFont();

            // the wall step carries the on/off switch of the wall
            if (!templateOnly && step.m_128461_("type").equals("wall")) {
                // Only a stored value of 3 counts as off; any other value shows the wall as on.
                boolean on = ctx.getData().m_128451_("wallStyle") != 3;
                Component label = on ? Component.m_264568_("gui.workers.governor.wall_on", "Wall: on")
                        : Component.m_264568_("gui.workers.governor.wall_off", "Wall: off");
                // Created at 0, 0; placeButtons moves it to the second line of the entry on every
                // draw.
                wallStyle = new ExtendedButton(0, 0, 84, 14,
                        Component.m_237113_(fit(font, label.getString(), 76)),
                        // toggles between off and auto
                        b -> send(ctx, 2, on ? "off" : "auto"));
                wallStyle.m_257544_(Tooltip.m_257550_(Component.m_264568_(
                        "gui.workers.governor.tooltip.wall_toggle",
                        "Turns the wall on or off. Below it: the template of the wall piece, the corner, "
                                + "the inner corner and the gate. Every template with the keyword in its name "
                                + "can be chosen. Without a choice the Governor uses the wall levels of the server.")));
                // Registered with the entry's other children.
                children.add(wallStyle);
            }
            // a running build can be cancelled, only with shift held
            String runningArea = step.m_128461_("area");
            // A non-empty area marks a build that is running.
            if (!templateOnly && !runningArea.isEmpty()) {
                cancelBuild = new ExtendedButton(0, 0, 14, 14,
                        Component.m_237113_("■").m_130940_(ChatFormatting.RED), b -> {
                    // Shift must be held: action 11 goes out with the area, while a plain click
                    // only shows a gray hint above the hotbar.
                    if (Screen.m_96638_()) {
                        send(ctx, 11, runningArea);
                    } else {
                        if (Minecraft.m_91087_().f_91074_ != null) {
                            Minecraft.m_91087_().f_91074_.m_5661_(Component.m_264568_(
                                    "gui.workers.governor.cancel_shift", "Hold shift and click to cancel the build")
                                    .m_130940_(ChatFormatting.GRAY), true);
                        }
                    }
                });
                cancelBuild.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.workers.governor.tooltip.cancel_build",
                        "Shift + click: cancel this build. The build area is removed, what was built of it is taken away again, "
                                + "and the Governor does not plan it on this place again.")));
                children.add(cancelBuild);
            }

            // without a template row there is no field and no clear button
            if (template == null) {
                // This early return also leaves the clear button null, so placeButtons and
                // isOverButton skip both.
                chooseTemplate = null;
                return;
            }
            // the template field opens the dropdown of the matching files
            String slot = template.m_128461_("type");
            // Template-only rows have no built template, so no step is passed; the label falls
            // back to the own name, "None" or the default.
            String label = fieldLabel(template, templateOnly ? null : step);
            // The field only ever holds its current label as an option; the real option list is
            // built in openTemplateDropDown when the field is clicked.
            chooseTemplate = new ScrollDropDownMenu<>(
                    label, 0, 0, 84, 14, List.of(label),
                    text -> fit(font, text, fieldWidth - 20 /* arrow + padding */), text -> {}) {
                @Override
                public void m_5716_(double mouseX, double mouseY) {
                    // Clicking opens the tab-owned dropdown instead of the field's own list.
                    openTemplateDropDown(ctx, template, this);
                }
            };
            // the clear button sends "-" for the slot
            clearTemplate = new ExtendedButton(0, 0, 14, 14,
                    Component.m_237113_("✕").m_130940_(ChatFormatting.RED),
                    b -> send(ctx, 1, slot + "|-"));
            // clearing where the template is already turned off would change nothing
            clearTemplate.f_93623_ = !template.m_128471_("off");
            children.add(clearTemplate);

            // The tooltip is the template state line followed by the pick hint.
            chooseTemplate.m_257544_(Tooltip.m_257550_(
                    templateInfo(template).m_6881_().m_130946_("\n").m_7220_(Component.m_264568_(
                            "gui.workers.governor.tooltip.template_pick",
                            "Choose a template from your scan folder (workers/scan). "
                                    + "Listed by name, the server checks the content."))));
            children.add(chooseTemplate);
        }

        @Override
        protected WorkersPanelList<BuildEntry> getList() {
            // Entries answer with the tab's current list.
            return buildList;
        }

        /** the priority button as drawn at the last render */
        private int priorityX;
        /**
         * priorityWidth 0 means no button; the values only exist after the entry has been drawn
         * once.
         */
        private int priorityY;
        private int priorityWidth;

        /** the priority button of the entry, from the geometry of the last render (click target, no real widget) */
        boolean isOnPriority(double mouseX, double mouseY) {
            // The hit area is the button box from the last render, ROW pixels high.
            return priorityWidth > 0
                    && mouseX >= priorityX && mouseX < priorityX + priorityWidth
                    && mouseY >= priorityY && mouseY < priorityY + ROW;
        }

        /** places the buttons on the second line of the entry */
        private void placeButtons(int top, int left, int right) {
            // The second line of the entry starts 19 below its top.
            int y = top + 19;
            if (cancelBuild != null) {
                // For example, with right at 300 the stop button spans 286 to 300, right drops to
                // 284, the clear button spans 270 to 284 and the field ends at 268.
                cancelBuild.m_252865_(right - 14);
                cancelBuild.m_253211_(y);
                right -= 16; // the stop button sits to the right of the clear button
            }
            if (chooseTemplate != null) {
                // hidden while the dropdown of its slot is open
                chooseTemplate.f_93624_ = openDropDown == null
                        || templateRow == null || !templateRow.m_128461_("type").equals(openDropDownSlot);
                int fieldRight = clearTemplate != null ? right - 16 : right;
                // The field keeps at least 20 pixels even in a very narrow panel.
                fieldWidth = Math.max(20, fieldRight - left);
                chooseTemplate.m_252865_(left);
                chooseTemplate.m_253211_(y);
                // Sets the width the field draws at, matching fieldWidth.
                chooseTemplate.m_93674_(fieldWidth);
                if (clearTemplate != null) {
                    clearTemplate.m_252865_(right - 14);
                    clearTemplate.m_253211_(y);
                }
            }
            if (wallStyle != null) {
                wallStyle.m_252865_(left);
                wallStyle.m_253211_(y);
                // The wall switch starts at the same left edge and takes the rest of the width up
                // to right, at least 20.
                wallStyle.m_93674_(Math.max(20, right - left));
            }
        }

        /** the mouse is over a button, so the entry shows no tooltip there */
        private boolean isOverButton(int mouseX, int mouseY) {
            // Null buttons are skipped, so entries without a field or switch still work.
            for (AbstractWidget button : new AbstractWidget[]{chooseTemplate, clearTemplate, wallStyle, cancelBuild}) {
                if (button != null && button.m_5953_(mouseX, mouseY)) return true;
            }
            return false;
        }

        @Override
        protected void renderContent(GuiGraphics g, int index, int top, int left, int width,
                                     int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = ctx.getFont();
            // 3 pixels of inner margin on the left, 4 on the right.
            int x = left + 3;
            int right = left + width - 4;

            // a template-only row: indented name and the state of its template
            if (templateOnly) {
                // 12 more pixels of indent leave room for the leader line drawn at left + 6.
                x += 12; // indented behind a leader line
                g.m_280509_(left + 6, top + 2, left + 8, top + height - 2, 0xFF555555); // leader line
                Component name = stepName(step.m_128461_("type"));
                CompoundTag row = templateRow;
                Component info = Component.m_237119_();
                int infoColor = WorkersPanelList.TEXT_GRAY;
                if (row != null) {
                    // The row is marked bad when its template is missing, or when it is not off,
                    // has no own choice and the server has no template for it; these are the
                    // missing and none cases of templateInfo.
                    boolean bad = row.m_128471_("missing")
                            || (!row.m_128471_("off") && row.m_128461_("chosen").isEmpty() && row.m_128451_("count") == 0);
                    info = templateInfo(row);
                    if (bad) infoColor = WorkersPanelList.TEXT_RED;
                }
                drawNameAndStatus(g, font, name, info, infoColor, x, right, top + 5);
                // The buttons use the indented left edge, so the field lines up under the name.
                placeButtons(top, x, right);
                return;
            }

            // the preview of the template the step was built from
            String template = step.m_128461_("template");
            if (!template.isEmpty()) {
                // Vertically centred: in a 40 high row the 34 high preview starts 3 below the top.
                int py = top + (height - PREVIEW_HEIGHT) / 2;
                g.m_280509_(x - 1, py - 1, x + PREVIEW_WIDTH + 1, py + PREVIEW_HEIGHT + 1, 0xFF555555); // border
                g.m_280509_(x, py, x + PREVIEW_WIDTH, py + PREVIEW_HEIGHT, 0xFF222222); // dark backdrop
                // The picture is looked up by claim, template name and template time; without one
                // only the dark box shows.
                ResourceLocation picture = TemplatePreviews.get(ctx.getClaimId(), template, step.m_128454_("templateTime"));
                if (picture != null) {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    // The whole 192 by 128 texture region is scaled into the 51 by 34 box.
                    g.m_280411_(picture, x, py, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0, 0, 192, 128, 192, 128);
                    RenderSystem.disableBlend();
                }
                // The name and the buttons move right past the preview plus a 6 pixel gap.
                x += PREVIEW_WIDTH + 6;
            }
            Component name = step.m_128441_("job")
                    ? VillagerJobPlanner.workplaceName(step.m_128461_("job"))
                    : stepName(step.m_128461_("type"));
            Component status = GovernorProduction.reasonText(step.m_128461_("reason"), step.m_128461_("arg"));
            // The status color follows the step state through listColorOf.
            drawNameAndStatus(g, font, name, status, listColorOf(step.m_128451_("state")), x, right, top + 5);
            // production buildings show their priority left of the template field, a click cycles it
            int fieldLeft = x;
            // Reset each frame, so isOnPriority stays false for entries that draw no priority
            // button.
            priorityWidth = 0;
            if (building) {
                int priority = step.m_128451_("priority");
                Component label = priorityName(priority);
                // The button is the label width plus 8; a 30 pixel label gives 38, and the field
                // then starts 42 right of x.
                priorityWidth = font.m_92852_(label) + 8;
                priorityX = x;
                priorityY = top + 20;
                boolean over = isOnPriority(mouseX, mouseY);
                g.m_280509_(priorityX, priorityY, priorityX + priorityWidth, priorityY + ROW,
                        over ? 0xFF8B8B8B : 0xFF2A2A2A);
                g.m_280637_(priorityX, priorityY, priorityWidth, ROW, 0xFF8B8B8B); // outline
                g.m_280614_(font, label, priorityX + 4, priorityY + 2,
                        priority == 0 ? WorkersPanelList.TEXT_GRAY : WorkersPanelList.TEXT_COLOR, false);
                fieldLeft = priorityX + priorityWidth + 4;
            }
            // Runs after the priority button, so the field starts to its right.
            placeButtons(top, fieldLeft, right);
            // no step tooltip while the mouse is over a button
            if (hovered && !isOverButton(mouseX, mouseY)) hoveredStep = step;
        }
    }

    /** the entry line: the name in at most the first half, the right aligned status next to it (both cut if needed) */
    private static void drawNameAndStatus(GuiGraphics g, Font font, Component name, Component status,
                                           int statusColor, int x, int right, int y) {
        // For example, with 200 of room and a name 150 wide, nameWidth is 100 and the status is
        // cut to 94. If the status then takes 60, the name is cut to 134, so a short status leaves
        // the name more than half.
        int room = right - x;
        int nameWidth = Math.min(font.m_92852_(name), room / 2);
        String statusText = fit(font, status.getString(), room - nameWidth - 6);
        int statusWidth = font.m_92895_(statusText);
        g.m_280056_(font, fit(font, name.getString(), room - statusWidth - 6),
                x, y, WorkersPanelList.TEXT_COLOR, false);
        // An empty status is not drawn.
        if (!statusText.isEmpty()) {
            g.m_280056_(font, statusText, right - statusWidth, y, statusColor, false);
        }
    }

    /** status color of a build list entry */
    private static int listColorOf(int state) {
        // Maps state 0, 1 and 2 to green, the building color and red; any other state is gray.
        return switch (state) {
            case 0 -> WorkersPanelList.TEXT_GREEN;
            case 1 -> BUILDING_COLOR;
            case 2 -> WorkersPanelList.TEXT_RED;
            default -> WorkersPanelList.TEXT_GRAY;
        };
    }

    /**
     * Wraps the panel list as a widget and hands it the input; an optional hook runs before
     * the list draws.
     */
    private static class ListWidget extends AbstractWidget {
        /**
         * The wrapped list; this widget has no other state than the optional hook.
         */
        private final WorkersPanelList<?> list;
        @Nullable
        private final Consumer<GuiGraphics> before;

        ListWidget(WorkersPanelList<?> list, int x, int y, int width, int height,
                   @Nullable Consumer<GuiGraphics> before) {
            // The widget has an empty message.
            super(x, y, width, height, Component.m_237119_());
            this.list = list;
            this.before = before;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Runs the hook first, so whatever it prepares is ready before the entries draw.
            if (before != null) before.accept(g);
            list.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            return list.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            return list.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            return list.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            return list.m_6050_(mouseX, mouseY, delta);
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            // Hit tests go by the list's own bounds, not the widget's stored size.
            return list.m_5953_(mouseX, mouseY);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
        }
    }

    /**
     * The single path for plain changes: the caller picks the action number and its argument form,
     * such as "slot|path", "type|priority" or a UUID string.
     */
    private static void send(GovernorTabContext ctx, int action, String arg) {
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorProduction(ctx.getClaimId(), action, arg));
    }

    @Override
    public void render(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        // Only the painter of the current page runs.
        switch (page) {
            case BUILD -> renderBuild(g, ctx, mouseX, mouseY);
            case STOCK -> renderStock(g, ctx, mouseX, mouseY);
            case SUPPLY -> renderSupply(g, ctx, mouseX, mouseY);
            case WORKERS -> renderWorkers(g, ctx, mouseX, mouseY);
        }
    }

    /** the worker page: name, owner and status of every worker of the claim */
    private void renderWorkers(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        Font font = ctx.getFont();
        int x = ctx.getLeft();
        // Rows start 20 below the tab top, under the page buttons.
        int y = ctx.getTop() + ROW * 5 / 3;
        ListTag workers = ctx.getData().m_128437_("workers", 10);
        if (workers.isEmpty()) {
            // With no workers, only the empty text is drawn, in up to 4 lines.
            wrap(g, font, Component.m_237115_("gui.workers.governor.workers.empty"),
                    x, y, ctx.getWidth(), GRAY, 4);
            return;
        }
        int rows = workerRows(ctx);
        // Clamped to the last full page: 10 workers with 6 rows and a scroll of 8 give min(8, 4) =
        // 4.
        workerScroll = Math.min(workerScroll, Math.max(0, workers.size() - rows));
        int width = ctx.getWidth();
        for (int i = workerScroll; i < workers.size() && i < workerScroll + rows; i++) {
            CompoundTag entry = workers.m_128728_(i);
            boolean governor = entry.m_128471_("gov");
            // The icon follows the entity type id stored under "type".
            UnitIcons.render(g, UnitIcons.ofEntityId(ResourceLocation.m_135820_(entry.m_128461_("type"))), x, y + 1);
            Component owner = Component.m_237115_(governor ? "gui.workers.governor.workers.governor" : "gui.workers.governor.workers.player");
            int ownerWidth = font.m_92852_(owner);
            // The name leaves 24 for the icon, plus the owner label and 22 for the x button.
            g.m_280056_(font, fit(font, entry.m_128461_("name"), width - 24 - ownerWidth - 22), x + 24, y + 2, TEXT, false);
            // The owner label is right-aligned 18 from the edge, green for Governor workers.
            g.m_280614_(font, owner, x + width - 18 - ownerWidth, y + 2, governor ? GREEN : GRAY, false);
            Component status = GovernorProduction.parse(entry.m_128461_("status"));
            // A status that parse returns as null draws no second line.
            if (status != null) g.m_280056_(font, fit(font, status.getString(), width - 24), x + 24, y + 12, GRAY, false);
            // workers of the governor get an "x" button
            if (governor) {
                // An 11 by 11 button at the right edge; mouseClicked tests the same box.
                int bx = x + width - 12;
                boolean hover = mouseX >= bx && mouseX < bx + 11 && mouseY >= y + 1 && mouseY < y + 12;
                g.m_280509_(bx, y + 1, bx + 11, y + 12, hover ? 0xFFB05050 : 0xFF8B8B8B);
                g.m_280056_(font, "x", bx + 3, y + 2, 0xFFFFFF, false);
            }
            y += WORKER_ROW;
        }
    }

    /** the worker rows that fit below the page buttons (at least one) */
    private int workerRows(GovernorTabContext ctx) {
        // For example, a height of 200 gives (200 - 20) / 24 = 7 rows.
        return Math.max(1, (ctx.getHeight() - ROW * 5 / 3) / WORKER_ROW);
    }

    @Override
    public boolean mouseClicked(GovernorTabContext ctx, double mouseX, double mouseY, int button) {
        // an open template dropdown takes the click first (it lies over the build entries)
        if (openDropDown != null) {
            ScrollDropDownMenu<String> menu = openDropDown;
            // onBox is the closed field area of the menu; the expanded list lies outside it but
            // still counts as over the menu.
            boolean onBox = mouseX >= menu.m_252754_() && mouseX < menu.m_252754_() + menu.m_5711_()
                    && mouseY >= menu.m_252907_() && mouseY < menu.m_252907_() + menu.m_93694_();
            // A click into the expanded list picks an option and is consumed.
            if (!onBox && menu.m_5953_(mouseX, mouseY)) {
                menu.onMouseClick(mouseX, mouseY); // a click into the open list
                return true;
            }
            // Any other click closes the menu. A click outside the field falls through to the page
            // below, so it both closes the menu and acts there.
            openDropDown = null;
            if (onBox) return true; // a click on the field only closes it
        }
        if (page == Page.BUILD) return clickPriority(ctx, mouseX, mouseY, button);
        if (page == Page.SUPPLY) return clickSpeciality(ctx, mouseX, mouseY, button);
        if (page == Page.WORKERS && button == 0) {
            ListTag workers = ctx.getData().m_128437_("workers", 10);
            int bx = ctx.getLeft() + ctx.getWidth() - 12;
            // A click outside the x-button column is ruled out before walking the rows.
            if (mouseX < bx || mouseX >= bx + 11) return false;
            int y = ctx.getTop() + ROW * 5 / 3;
            // Mirrors renderWorkers, with the same start, row count and step, so row i has the
            // same box as its drawn button.
            for (int i = workerScroll; i < workers.size() && i < workerScroll + workerRows(ctx); i++) {
                CompoundTag entry = workers.m_128728_(i);
                // Only Governor workers with a stored UUID can be removed; action 3 carries the
                // UUID string.
                if (entry.m_128471_("gov") && entry.m_128403_("uuid") && mouseY >= y + 1 && mouseY < y + 12) {
                    send(ctx, 3, entry.m_128342_("uuid").toString());
                    return true;
                }
                y += WORKER_ROW;
            }
        }
        return false;
    }

    /** clicking an entry's priority button cycles the priority (auto, low, medium, high) */
    private boolean clickPriority(GovernorTabContext ctx, double mouseX, double mouseY, int button) {
        // Left click raises the priority, right click lowers it; other buttons are ignored.
        if (button != 0 && button != 1) return false;
        // Clicks above or below the visible list are ignored, so entries scrolled out of view are
        // never hit.
        if (buildList == null || mouseY < buildList.getListTop() || mouseY >= buildList.getListBottom()) return false;
        BuildEntry entry = buildList.getEntryAt(mouseX, mouseY);
        if (entry == null || !entry.isOnPriority(mouseX, mouseY)) return false;
        // floorMod wraps in both directions: left from 3 gives 0, right from 0 gives -1 mod 4 = 3.
        int next = Math.floorMod(entry.step.m_128451_("priority") + (button == 0 ? 1 : -1), 4);
        // Action 4 carries the step type and the new priority, for example "type|2".
        send(ctx, 4, entry.step.m_128461_("type") + "|" + next);
        return true;
    }

    @Override
    public boolean mouseScrolled(GovernorTabContext ctx, double mouseX, double mouseY, double delta) {
        // while an option list is open, the wheel scrolls it, not the page behind it
        if (openDropDown != null) return openDropDown.m_6050_(mouseX, mouseY, delta);
        if (page == Page.SUPPLY) {
            // One row per wheel event whatever the size of delta, and wheel up moves toward the
            // top; the upper bound is applied when drawing.
            supplyScroll = Math.max(0, supplyScroll - (int) Math.signum(delta));
            return true;
        }
        if (page == Page.WORKERS) {
            workerScroll = Math.max(0, workerScroll - (int) Math.signum(delta));
            return true;
        }
        return false;
    }

    /** top of the speciality frame, below the page buttons */
    private static int specialTop(GovernorTabContext ctx) {
        // 18 below the tab top, the same row as the build toolbar.
        return ctx.getTop() + ROW * 3 / 2;
    }

    private static int specialSlotX(GovernorTabContext ctx, int slot) {
        // the three slots split the panel width into columns
        int column = (ctx.getWidth() - 8) / 3;
        return ctx.getLeft() + 4 + slot * column;
    }

    private static int specialSlotY(GovernorTabContext ctx) {
        // The slots sit 38 below the tab top: 18 for the frame top, then a 12 pixel title line and
        // an 8 pixel gap.
        return specialTop(ctx) + ROW + 8;
    }

    /** the speciality data of a slot (an empty compound for a free slot) */
    private static CompoundTag specialSlot(GovernorTabContext ctx, int slot) {
        ListTag specials = ctx.getData().m_128437_("specials", 10);
        // A missing entry gives an empty compound, so its "item" reads empty and the slot counts
        // as free.
        return slot < specials.size() ? specials.m_128728_(slot) : new CompoundTag();
    }

    /** the automatic toggle next to the frame title and the mode button of each filled slot */
    private void initSpecialities(GovernorTabContext ctx) {
        Font font = ctx.getFont();
        boolean auto = ctx.getData().m_128471_("specialsAuto");
        int aw = 90;
        Component autoLabel = auto ? Component.m_264568_("gui.workers.governor.special.auto_on", "Rest: automatic")
                : Component.m_264568_("gui.workers.governor.special.auto_off", "Rest: empty");
        // Right-aligned inside the frame, 3 below its top, next to the title; the click sends
        // action 18 with an empty argument.
        ExtendedButton autoButton = new ExtendedButton(ctx.getLeft() + ctx.getWidth() - aw - 4,
                specialTop(ctx) + 3, aw, 12,
                Component.m_237113_(fit(font, autoLabel.getString(), aw - 6)),
                b -> send(ctx, 18, ""));
        autoButton.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.workers.governor.tooltip.special_auto",
                "Automatic: the Governor fills the free slots with goods that sell well for some days (export). "
                        + "Empty: the free slots stay free, the claim only makes what you set.")));
        ctx.addWidget(autoButton);
        // a filled slot carries the export/stock toggle next to it
        int column = (ctx.getWidth() - 8) / 3;
        for (int i = 0; i < 3; i++) {
            CompoundTag special = specialSlot(ctx, i);
            // Free slots get no mode button.
            if (special.m_128461_("item").isEmpty()) continue;
            int slot = i;
            boolean export = special.m_128471_("export");
            Component label = export ? Component.m_264568_("gui.workers.governor.special.export", "Export")
                    : Component.m_264568_("gui.workers.governor.special.stock", "Stock");
            // The button sits 4 right of the slot and fills the column: a column of 64 gives 64 -
            // 18 - 8 = 38 wide.
            int bx = specialSlotX(ctx, i) + SPECIAL_SLOT + 4;
            int bw = Math.max(20, column - SPECIAL_SLOT - 8);
            ExtendedButton mode = new ExtendedButton(bx, specialSlotY(ctx) + 3, bw, 12,
                    Component.m_237113_(fit(font, label.getString(), bw - 6)),
                    b -> send(ctx, 17, Integer.toString(slot)));
            mode.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.workers.governor.tooltip.special_mode",
                    "Stock: made and kept in the storages, never sold (for you, your army, other claims). "
                            + "Export: made and sold by the merchant, a small reserve stays. Click to switch.")));
            ctx.addWidget(mode);
        }
    }

    /** draws the speciality frame with its three slots, returns the y below it */
    private int renderSpecialities(GuiGraphics g, GovernorTabContext ctx) {
        Font font = ctx.getFont();
        int left = ctx.getLeft();
        int top = specialTop(ctx);
        int right = left + ctx.getWidth();

        // frame and title
        g.m_280637_(left, top, ctx.getWidth(), SPECIAL_FRAME, 0xFF8B8B8B);
        g.m_280614_(font, Component.m_264568_("gui.workers.governor.special.title", "Speciality"), left + 4, top + 5, TEXT, false);

        int sy = specialSlotY(ctx);
        for (int i = 0; i < 3; i++) {
            CompoundTag special = specialSlot(ctx, i);
            int sx = specialSlotX(ctx, i);
            String id = special.m_128461_("item");
            boolean set = !id.isEmpty();
            boolean own = special.m_128471_("own");
            // A slot is flagged when an item is set but no producing step is named for it.
            boolean impossible = set && special.m_128461_("step").isEmpty();

            g.m_280509_(sx, sy, sx + SPECIAL_SLOT, sy + SPECIAL_SLOT, 0xFF8B8B8B);
            // A 1 pixel light border around a dark inner square.
            g.m_280509_(sx + 1, sy + 1, sx + SPECIAL_SLOT - 1, sy + SPECIAL_SLOT - 1, 0xFF373737);
            // no production step can make the item: red outline
            if (impossible) g.m_280637_(sx, sy, SPECIAL_SLOT, SPECIAL_SLOT, 0xFFB02020);
            if (!set) {
                g.m_280056_(font, "+", sx + 7, sy + 5, 0xFFA0A0A0, false);
                continue;
            }
            // The stored item id is looked up in the item registry.
            Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
            g.m_280203_(new ItemStack(item), sx + 1, sy + 1);
            // chosen by the Governor: dimmed with a small "A" mark
            if (!own) {
                // The dimming and the mark are lifted 200 on the depth axis so they cover the item
                // drawn just before; popping restores the pose for the next slot.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 200);
                g.m_280509_(sx + 1, sy + 1, sx + SPECIAL_SLOT - 1, sy + SPECIAL_SLOT - 1, 0x80373737);
                g.m_280056_(font, "A", sx + SPECIAL_SLOT - 6, sy + SPECIAL_SLOT - 8, 0xFFFFAA00, true);
                g.m_280168_().m_85849_();
            }
        }
        // The next content starts 4 below the frame.
        return top + SPECIAL_FRAME + 4;
    }

    /** the speciality slot under the mouse, -1 beside them */
    private static int specialSlotAt(GovernorTabContext ctx, double mouseX, double mouseY) {
        int sy = specialSlotY(ctx);
        // Uses the geometry of renderSpecialities: outside the slot row, or between slots, gives
        // -1.
        if (mouseY < sy || mouseY >= sy + SPECIAL_SLOT) return -1;
        for (int i = 0; i < 3; i++) {
            int sx = specialSlotX(ctx, i);
            if (mouseX >= sx && mouseX < sx + SPECIAL_SLOT) return i;
        }
        return -1;
    }

    /** tooltip of the hovered slot: its item and who picked it */
    private void renderSpecialityTooltip(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        int slot = specialSlotAt(ctx, mouseX, mouseY);
        if (slot < 0) return;
        CompoundTag special = specialSlot(ctx, slot);
        String id = special.m_128461_("item");
        List<Component> lines = new ArrayList<>();
        // A free slot is described only as free, followed by the click hint.
        if (id.isEmpty()) {
            lines.add(Component.m_264568_("gui.workers.governor.special.empty", "Free speciality slot"));
        } else {
            lines.add(itemName(id));
            // who set it and the producing step: an empty step means no worker of the claim can make it
            lines.add(special.m_128471_("own")
                    ? Component.m_264568_("gui.workers.governor.special.own", "Set by you: the Governor does not change it")
                    .m_130940_(ChatFormatting.GRAY)
                    : Component.m_264568_("gui.workers.governor.special.governor", "Chosen by the Governor: it sells well")
                    .m_130940_(ChatFormatting.GOLD));
            String step = special.m_128461_("step");
            lines.add(step.isEmpty()
                    ? Component.m_264568_("gui.workers.governor.special.no_step", "No worker of the claim can make this").m_130940_(ChatFormatting.RED)
                    : Component.m_264642_("gui.workers.governor.special.step", "Made by: %s", stepName(step))
                    .m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_264568_("gui.workers.governor.special.click", "Left click: choose an item").m_130940_(ChatFormatting.DARK_GRAY));
        // The remove hint only shows on a set slot, matching clickSpeciality.
        if (!id.isEmpty()) {
            lines.add(Component.m_264568_("gui.workers.governor.special.right_click", "Right click: remove").m_130940_(ChatFormatting.DARK_GRAY));
        }
        g.m_280666_(ctx.getFont(), lines, mouseX, mouseY);
    }

    private boolean clickSpeciality(GovernorTabContext ctx, double mouseX, double mouseY, int button) {
        int slot = specialSlotAt(ctx, mouseX, mouseY);
        if (slot < 0) return false;
        // Left click opens the item pick screen for this slot, even when the slot is already set.
        if (button == 0) {
            Minecraft.m_91087_().m_91152_(new SpecialityPickScreen(ctx.getScreen(), ctx.getClaimId(), slot));
            return true;
        }
        // a right click clears a set slot
        if (button == 1 && !specialSlot(ctx, slot).m_128461_("item").isEmpty()) {
            send(ctx, 16, slot + "|");
            return true;
        }
        return false;
    }

    private void renderSupply(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        Font font = ctx.getFont();
        int x = ctx.getLeft();
        // The supply rows start below the speciality frame.
        int y = renderSpecialities(g, ctx);
        ListTag supply = ctx.getData().m_128437_("supply", 10);
        if (supply.isEmpty()) {
            wrap(g, font, Component.m_237115_("gui.workers.governor.supply.empty"), x, y, ctx.getWidth(), GRAY, 3);
            // The slot tooltip is also drawn when there is no supply.
            renderSpecialityTooltip(g, ctx, mouseX, mouseY);
            return;
        }
        // two lines per item: amount and name with the source / consumers, down to the bottom edge
        int rows = Math.max(1, (ctx.getTop() + ctx.getHeight() - y) / SUPPLY_ROW);
        // The offset is pulled back to the last full page, so scrolling past the end stops there.
        supplyScroll = Math.min(supplyScroll, Math.max(0, supply.size() - rows));
        // 20 pixels are kept back for the item icon column.
        int width = ctx.getWidth() - 20;
        for (int i = supplyScroll; i < supply.size() && i < supplyScroll + rows; i++) {
            CompoundTag entry = supply.m_128728_(i);
            Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("item")));
            if (item == Items.f_41852_) continue; // unknown item id
            ItemStack stack = new ItemStack(item);
            int src = entry.m_128451_("src");
            String detail = entry.m_128461_("d");

            g.m_280480_(stack, x, y + 1);
            Component source = sourceText(src, detail);
            // The source text takes at most half of the line and is right-aligned.
            int sourceWidth = Math.min(font.m_92852_(source), width / 2);
            // The amount comes first, as in "12x Oak Planks".
            String name = entry.m_128451_("n") + "x " + stack.m_41786_().getString();
            g.m_280056_(font, fit(font, name, width - sourceWidth - 6), x + 20, y + 1, TEXT, false);
            g.m_280056_(font, fit(font, source.getString(), sourceWidth),
                    x + 20 + width - sourceWidth, y + 1, sourceColor(src, detail), false);

            // the consumers of the item, in gray below
            ListTag fors = entry.m_128437_("f", 8);
            MutableComponent who = Component.m_237119_();
            for (int f = 0; f < fors.size(); f++) {
                // Consumers are joined with commas, none before the first.
                if (f > 0) who.m_130946_(", ");
                who.m_7220_(forText(fors.m_128778_(f)));
            }
            g.m_280056_(font, fit(font, Component.m_237110_("gui.workers.governor.supply.for", who).getString(), width),
                    x + 20, y + 11, GRAY, false);
            y += SUPPLY_ROW;
        }
        renderSpecialityTooltip(g, ctx, mouseX, mouseY);
    }

    /** the text of a supply source, producers by the name of their step */
    private static Component sourceText(int src, String detail) {
        // Source 2 names the producing step; a "planned:" prefix picks the planned variant of the
        // text.
        if (src == 2) {
            // a producer that is only planned
            if (detail.startsWith("planned:")) {
                return Component.m_237110_("gui.workers.governor.supply.producer_planned",
                        stepName(detail.substring("planned:".length())));
            }
            return Component.m_237110_("gui.workers.governor.supply.producer", stepName(detail));
        }
        // Other sources are named by a key built from their number; a non-empty detail adds a
        // second key combined through the with_detail text.
        Component source = Component.m_237115_("gui.workers.governor.supply.source." + src);
        if (detail.isEmpty()) return source;
        Component d = Component.m_237115_("gui.workers.governor.supply.detail." + detail);
        return Component.m_237110_("gui.workers.governor.supply.with_detail", source, d);
    }

    private static int sourceColor(int src, String detail) {
        // Source 0 is green and 4 red; 3 is red only with a detail; every other case is orange.
        if (src == 0) return GREEN;
        if (src == 4) return RED;
        if (src == 3 && !detail.isEmpty()) return RED;
        return ORANGE;
    }

    /** the name of a plan step or template slot, level slots add their wall level */
    static Component stepName(String key) {
        // A slot with a wall level is named as its building type's name, DOT, then the level name;
        // the type key goes through this method again.
        WallLevel level = TemplateSlot.level(key);
        if (level != null) {
            BuildingType type = TemplateSlot.type(key);
            if (type != null) return stepName(type.getKey()).m_6881_().m_130946_(DOT).m_7220_(levelName(level.key()));
        }
        // These keys carry English fallbacks; any other key gets its translation only.
        return switch (key) {
            // names with a fallback text
            case "wall_base" -> Component.m_264568_("gui.workers.governor.step." + key, "Wall piece");
            case "wall_corner" -> Component.m_264568_("gui.workers.governor.step." + key, "Wall corner");
            case "wall_inner" -> Component.m_264568_("gui.workers.governor.step." + key, "Inner wall corner");
            case "gate" -> Component.m_264568_("gui.workers.governor.step." + key, "Gate");
            case "villager_house_small" ->
                    Component.m_264568_("gui.workers.governor.step." + key, "Small villager house (1 bed)");
            case "villager_house_medium" ->
                    Component.m_264568_("gui.workers.governor.step." + key, "Medium villager house (2 beds)");
            case "villager_house_large" ->
                    Component.m_264568_("gui.workers.governor.step." + key, "Large villager house (4 beds)");
            case "clear_farms" -> Component.m_264568_("gui.workers.governor.step." + key, "Village fields");
            case "town_hall" -> Component.m_264568_("gui.workers.governor.step." + key, "Town hall");
            case "storage" -> Component.m_264568_("gui.workers.governor.step." + key, "Storage");
            default -> Component.m_237115_("gui.workers.governor.step." + key);
        };
    }

    /** the consumer of a supply entry, decoded by its prefix */
    private static Component forText(String key) {
        // Consumer keys are told apart by prefix: "e:" is a translation key, "s:" a step, "c:" an
        // item, "o:" an order, "x:" a speciality, and "t", "p" and "v" are fixed texts. Anything
        // else is shown as it stands.
        if (key.startsWith("e:")) return Component.m_237115_(key.substring(2));
        if (key.startsWith("s:")) return stepName(key.substring(2));
        if (key.startsWith("c:")) return itemName(key.substring(2));
        if (key.startsWith("o:")) return Component.m_237110_("gui.workers.governor.supply.for.order", itemName(key.substring(2)));
        if (key.equals("t")) return Component.m_237115_("gui.workers.governor.supply.for.spare");
        if (key.equals("p")) return Component.m_237115_("gui.workers.governor.supply.for.player_build");
        if (key.equals("v")) return Component.m_237115_("gui.workers.governor.supply.for.villagers");
        if (key.startsWith("x:")) return Component.m_264642_("gui.workers.governor.supply.for.speciality",
                "Speciality %s", itemName(key.substring(2)));
        return Component.m_237113_(key);
    }

    /** the display name of an item id, the id itself when it cannot be parsed */
    private static Component itemName(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        // An id that cannot be parsed is shown as raw text.
        if (location == null) return Component.m_237113_(id);
        // Otherwise it returns the hover name of a stack of the registry item.
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(location)).m_41786_();
    }

    private void renderBuild(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        Font font = ctx.getFont();
        CompoundTag data = ctx.getData();
        int x = ctx.getLeft();
        int y = ctx.getTop() + ROW * 3;

        // Without the checked flag the text starts at the list position, in up to 2 lines.
        if (!data.m_128471_("checked")) {
            y = wrap(g, font, Component.m_237115_("gui.workers.governor.not_checked"), x, y, ctx.getWidth(), GRAY, 2);
        }

        // the text continues below the list
        if (buildList != null) y = buildList.getListBottom() + 2;
        // the step tooltip only while the cursor lies over the list
        CompoundTag hovered = this.hoveredStep;
        this.hoveredStep = null;
        // It is dropped when the cursor is above or below the list, or when there is no list.
        if (buildList == null || mouseY < buildList.getListTop() || mouseY >= buildList.getListBottom()) hovered = null;

        y += 4;
        int[] terrain = data.m_128465_("terrain");
        int[] thresholds = data.m_128465_("thresholds");
        // The line needs at least 4 terrain values and 5 thresholds; indexes 1 to 3 are paired,
        // and index 4 is the animal limit.
        if (terrain.length >= 4 && thresholds.length >= 5) {
            boolean animals = false;
            // Animals count as present as soon as any single count reaches thresholds[4].
            for (int count : data.m_128465_("animals")) {
                if (count >= thresholds[4]) animals = true;
            }
            String line = Component.m_237110_("gui.workers.governor.potential.water", terrain[1], thresholds[1]).getString()
                    + DOT + Component.m_237110_("gui.workers.governor.potential.forest", terrain[2], thresholds[2]).getString()
                    + DOT + Component.m_237110_("gui.workers.governor.potential.ground", terrain[3], thresholds[3]).getString()
                    + DOT + Component.m_237115_(animals
                    ? "gui.workers.governor.potential.animals_yes" : "gui.workers.governor.potential.animals_no").getString();
            // The terrain line wraps to at most 2 lines.
            y = wrap(g, font, Component.m_237113_(line), x, y, ctx.getWidth(), GRAY, 2);
        }

        ListTag report = data.m_128437_("report", 8);
        // report lines down to the bottom of the tab
        int bottom = ctx.getTop() + ctx.getHeight();
        // Lines are added only while another 10 pixel line fits above the bottom.
        for (int i = 0; i < report.size() && y + 10 <= bottom; i++) {
            Component line = GovernorProduction.parse(report.m_128778_(i));
            // Each line may wrap over the lines still left: 35 pixels of room allow 3.
            if (line != null) y = wrap(g, font, line, x, y, ctx.getWidth(), TEXT, Math.max(1, (bottom - y) / 10));
        }

        // the open dropdown paints over everything, otherwise the step tooltip
        if (openDropDown != null) {
            renderDropDown(g, mouseX, mouseY);
        } else if (hovered != null) {
            renderStepTooltip(g, font, hovered, mouseX, mouseY);
        }
    }

    /** the name of a priority level, 0 is auto */
    private static Component priorityName(int priority) {
        String[] fallback = {"Auto", "Low", "Medium", "High"};
        // Values outside 0 to 3 are clamped: 7 shows High and -1 shows Auto.
        int p = Math.max(0, Math.min(3, priority));
        return Component.m_264568_("gui.workers.governor.priority." + p, fallback[p]);
    }

    /** tooltip of a plan step: why it waits (with the missing items) and how it ranks */
    private static void renderStepTooltip(GuiGraphics g, Font font, CompoundTag step, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        String reason = step.m_128461_("reason");
        // The materials reason lists the decoded missing items one per line; any other non-empty
        // reason gives one line of text.
        if (reason.equals("materials")) {
            lines.add(Component.m_264568_("gui.workers.governor.tooltip.missing", "Missing:").m_130940_(ChatFormatting.GOLD));
            for (Map.Entry<Item, Integer> entry : GovernorProduction.decode(step.m_128461_("arg")).entrySet()) {
                lines.add(Component.m_237113_("  " + entry.getValue() + "x ").m_7220_(new ItemStack(entry.getKey()).m_41786_()));
            }
        } else if (!reason.isEmpty()) {
            lines.add(GovernorProduction.reasonText(reason, step.m_128461_("arg")));
        }
        if (step.m_128441_("score")) {
            lines.add(Component.m_264642_("gui.workers.governor.score", "Score: %s", step.m_128451_("score")));
            // "parts" holds "key=value" pairs split by ';', and values without a minus get a plus:
            // "a=-3;b=5" gives "  -3 a" and "  +5 b", each key translated with itself as fallback.
            for (String part : step.m_128461_("parts").split(";")) {
                int eq = part.indexOf('=');
                // Pairs without '=' are skipped, which also covers an empty parts string.
                if (eq < 0) continue;
                String key = part.substring(0, eq);
                String value = part.substring(eq + 1);
                if (!value.startsWith("-")) value = "+" + value;
                lines.add(Component.m_237113_("  " + value + " ").m_7220_(Component.m_264568_(
                        "gui.workers.governor.score." + key, key)));
            }
        }
        // The priority hint only shows for production steps, the entries that draw a priority
        // button.
        if (ProductionStep.fromKey(step.m_128461_("type")) != null) {
            lines.add(Component.m_264568_("gui.workers.governor.tooltip.priority", "Click: change the priority"));
        }
        // No tooltip is drawn when there is nothing to say.
        if (!lines.isEmpty()) g.m_280666_(font, lines, mouseX, mouseY);
    }

    /** the open dropdown list, closes when the mouse leaves it */
    private void renderDropDown(GuiGraphics g, int mouseX, int mouseY) {
        if (openDropDown == null) return;
        // The menu closes as soon as the cursor leaves it, without any click.
        if (!openDropDown.m_5953_(mouseX, mouseY)) {
            openDropDown = null;
            return;
        }
        // Drawn with a partial tick of 0.
        openDropDown.m_87963_(g, mouseX, mouseY, 0);
    }

    private void renderStock(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        Font font = ctx.getFont();
        CompoundTag data = ctx.getData();
        int x = ctx.getLeft();
        // Starts 20 below the tab top, under the page buttons.
        int y = ctx.getTop() + ROW + 8;

        int food = data.m_128451_("food");
        int foodMin = data.m_128451_("foodMin");
        // Red while food is below its minimum, green otherwise.
        g.m_280614_(font, Component.m_237110_("gui.workers.governor.food", food, foodMin), x, y, food < foodMin ? RED : GREEN, false);
        y += ROW;

        // the specialities on their own line
        ListTag specials = data.m_128437_("specials", 10);
        MutableComponent specialNames = Component.m_237119_();
        boolean anySpecial = false;
        for (int i = 0; i < specials.size(); i++) {
            String special = specials.m_128728_(i).m_128461_("item");
            if (special.isEmpty()) continue;
            // Free slots are skipped, and commas go only between names.
            if (anySpecial) specialNames.m_130946_(", ");
            specialNames.m_7220_(itemName(special));
            anySpecial = true;
        }
        if (anySpecial) {
            g.m_280056_(font, fit(font, Component.m_237110_("gui.workers.governor.special", specialNames).getString(), ctx.getWidth()),
                    x, y, GREEN, false);
            y += ROW;
        }

        String needs = data.m_128461_("needs");
        boolean hoverNeeds;
        if (!needs.isEmpty()) {
            // at most two lines, the full item list shows as tooltip on hover
            int top = y;
            // The needs line is wrapped to at most 2 lines; the full list shows in the tooltip.
            y = wrap(g, font, Component.m_237110_("gui.workers.governor.needs", GovernorProduction.names(GovernorProduction.decode(needs))), x, y, ctx.getWidth(), ORANGE, 2);
            // The hover box runs from the first line to the returned y, which includes wrap's 2
            // pixel gap.
            hoverNeeds = mouseX >= x && mouseX < x + ctx.getWidth() && mouseY >= top && mouseY < y;
        } else {
            hoverNeeds = false;
        }

        // Without storage only the red notice and the needs tooltip are drawn, and no stock grid.
        if (!data.m_128471_("storage")) {
            g.m_280614_(font, Component.m_237115_("gui.workers.governor.reason.no_storage"), x, y, RED, false);
            if (hoverNeeds) renderItemTooltip(g, font, needs, mouseX, mouseY);
            return;
        }

        ListTag stock = data.m_128437_("stock", 10);
        int colWidth = ctx.getWidth() / 2;
        // Stock rows are 18 pixels high, at least one.
        int rows = Math.max(1, (ctx.getTop() + ctx.getHeight() - y) / 18);
        // Two columns filled top to bottom, first column first: with 5 rows, index 7 lands in
        // column 1, row 2. Unknown items are skipped and leave their cell empty.
        for (int i = 0; i < stock.size() && i < rows * 2; i++) {
            CompoundTag entry = stock.m_128728_(i);
            Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("item")));
            if (item == Items.f_41852_) continue;

            int cx = x + (i / rows) * colWidth;
            int cy = y + (i % rows) * 18;
            ItemStack stack = new ItemStack(item);
            g.m_280480_(stack, cx, cy);
            int count = entry.m_128451_("count");
            int min = entry.m_128451_("min");
            // "count / min" when a minimum is set, otherwise the count alone.
            String text = min > 0 ? count + " / " + min : Integer.toString(count);
            g.m_280056_(font, fit(font, stack.m_41786_().getString(), colWidth - 70), cx + 20, cy + 4, TEXT, false);
            // Right-aligned 8 from the column edge, red when below the minimum.
            g.m_280056_(font, text, cx + colWidth - 8 - font.m_92895_(text), cy + 4, min > 0 && count < min ? RED : GRAY, false);
        }

        // Drawn after the grid so the tooltip lies on top.
        if (hoverNeeds) renderItemTooltip(g, font, needs, mouseX, mouseY);
    }

    /** tooltip of an encoded item list (only shown while the cursor is over the wrapped text) */
    private static void renderItemTooltip(GuiGraphics g, Font font, String encoded, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        // One line per decoded item, for example "3x Stone".
        for (Map.Entry<Item, Integer> entry : GovernorProduction.decode(encoded).entrySet()) {
            lines.add(Component.m_237113_(entry.getValue() + "x ").m_7220_(new ItemStack(entry.getKey()).m_41786_()));
        }
        if (!lines.isEmpty()) g.m_280666_(font, lines, mouseX, mouseY);
    }

    private static int colorOf(int state) {
        return switch (state) {
            case 0 -> GREEN;
            case 1 -> ORANGE;
            case 2 -> RED;
            default -> GRAY;
        };
    }

    /** cuts a text to the width with an ellipsis */
    private static String fit(Font font, String text, int width) {
        // For example, a text 120 wide cut to 80 keeps what fits in 80 minus the ellipsis width,
        // then adds the ellipsis.
        if (font.m_92895_(text) <= width) return text;
        return font.m_92834_(text, width - font.m_92895_("…")) + "…";
    }

    private static int wrap(GuiGraphics g, Font font, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.m_280649_(font, lines.get(i), x, y, color, false);
            y += 10;
        }
        return y + 2;
    }
}
