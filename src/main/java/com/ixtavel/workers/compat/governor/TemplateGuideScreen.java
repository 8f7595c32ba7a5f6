/*
 * Shows a scrollable guide to the building templates: each row tag is turned by info into a name,
 * an icon, the file keyword and a list of on-site needs, and is drawn as a GuideEntry next to the
 * row's status. info first checks for a job, which names a workplace by its profession's block.
 * Otherwise it branches on the building type, and walls and gates are keyed by material and level.
 * While the list renders, the hovered entry stores its tooltip lines in the screen's tooltip
 * field. render clears that field before the widgets draw and shows it last, so only the entry
 * under the mouse gets a tooltip. Closing the screen returns to the parent screen.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.client.gui.widgets.WorkersPanelList;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateSlot;
import com.ixtavel.workers.world.template.WallLevel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A list of the building templates the settlement answers to: what the build is called, and what the builder
 * needs on site - the bed count and room of a house, the block a workplace's job works at, the size of a gate.
 */
@OnlyIn(Dist.CLIENT)
public class TemplateGuideScreen extends Screen {

    /**
     * ROW is each entry's height in pixels and MAX_WIDTH caps the width of the list and the hint.
     * TOP is the list's top y, which leaves room above it for the title and two hint lines.
     */
    private static final int ROW = 46, MAX_WIDTH = 380, TOP = 44;

    private final Screen parent;
    /**
     * Template rows, each a compound with a type string; entries also read missing, off, chosen
     * and count to pick their status colour.
     */
    private final ListTag rows;
    /**
     * Built when the screen is set up and null before that; entries read it back through getList.
     */
    @Nullable
    private WorkersPanelList<GuideEntry> list;
    /**
     * Lines for the entry under the mouse, filled during this frame's list render; stays null when
     * nothing is hovered.
     */
    @Nullable
    private List<Component> tooltip;

    public TemplateGuideScreen(Screen parent, ListTag rows) {
        super(Component.m_264568_("gui.workers.template_guide.title", "Templates and what they need"));
        this.parent = parent;
        this.rows = rows;
    }

    @Override
    protected void m_7856_() {
        // The list width is at most MAX_WIDTH and leaves 10 pixels on each side; for example, a
        // screen 300 wide gives a width of 280, centred at left 10.
        int w = Math.min(MAX_WIDTH, this.f_96543_ - 20);
        int left = (this.f_96543_ - w) / 2;
        // Leaves 34 pixels at the bottom for the done button, but never drops below one row.
        int height = Math.max(ROW, this.f_96544_ - TOP - 34);
        this.list = new WorkersPanelList<>(left, TOP, w - 8, height, ROW);

        List<GuideEntry> entries = new ArrayList<>();
        boolean wall = false;
        // A row with an unknown type gets no entry, but every row is still checked for a wall
        // type.
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            Info info = info(row.m_128461_("type"));
            if (info != null) entries.add(new GuideEntry(row, info));
            BuildingType type = TemplateSlot.type(row.m_128461_("type"));
            wall |= type != null && type.isWall();
        }
        //No wall row in the list: the four wall pieces are explained anyway
        if (!wall) for (BuildingType type : new BuildingType[]{BuildingType.WALL_BASE, BuildingType.WALL_CORNER,
                BuildingType.WALL_INNER, BuildingType.GATE}) {
            // These added rows hold only the type key, with none of the status fields a real row
            // carries.
            CompoundTag row = new CompoundTag();
            row.m_128359_("type", type.getKey());
            Info info = info(row.m_128461_("type"));
            if (info != null) entries.add(new GuideEntry(row, info));
        }
        list.setEntries(entries);
        // Registered as a child widget so the screen renders it and passes it input.
        this.m_142416_(list);

        // The done button is centred 26 pixels above the bottom edge and closes the screen the
        // same way escape does.
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, this.f_96544_ - 26, 100, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        // Goes back to the parent screen, and does nothing if the screen has no client attached.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Cleared before the widgets render, so the tooltip is dropped as soon as the mouse leaves
        // every entry.
        this.tooltip = null;
        super.m_88315_(g, mouseX, mouseY, partialTick);

        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        Component hint = Component.m_264568_("gui.workers.template_guide.hint",
                "File name: <biome>_<keyword>.nbt in workers/scan, e.g. plains_farm.nbt. "
                        + "Work buildings are also known by their work area.");
        // The hint wraps to the list width and starts at y 22. Lines are drawn at 22 and 32, then
        // y reaches 42 and the loop breaks, so at most two lines show and they stay above the list
        // at TOP 44.
        int y = 22;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(hint, Math.min(MAX_WIDTH, this.f_96543_ - 20))) {
            if (y > 34) break;
            // Each wrapped piece is turned back into a plain text component so it can be drawn
            // centred.
            g.m_280653_(this.f_96547_, Component.m_237113_(toText(line)), this.f_96543_ / 2, y, 0xAAAAAA);
            y += 10;
        }

        // Drawn last, so it lies over both the list and the hint.
        if (this.tooltip != null) g.m_280666_(this.f_96547_, this.tooltip, mouseX, mouseY);
    }

    /**
     * Collects the code points of a wrapped line and drops their styles.
     */
    private static String toText(FormattedCharSequence line) {
        StringBuilder text = new StringBuilder();
        line.m_13731_((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    // === Content

    /** What a template name points at: an item or one of the workers unit portraits. */
    record Icon(@Nullable ItemStack item, @Nullable ResourceLocation texture) {
        static Icon of(Item item) {
            return new Icon(new ItemStack(item), null);
        }

        static Icon of(ItemStack stack) {
            return new Icon(stack, null);
        }

        static Icon unit(String name) {
            return new Icon(null, new ResourceLocation("workers", "textures/gui/image/unit/" + name + ".png"));
        }

        /**
         * An item draws at its own 16 pixels, while a unit portrait is a 21 by 21 texture scaled
         * into the same 16 by 16 box. When neither is set, nothing is drawn.
         */
        void draw(GuiGraphics g, int x, int y) {
            if (item != null) g.m_280480_(item, x, y);
            else if (texture != null) g.m_280411_(texture, x, y, 16, 16, 0.0F, 0.0F, 21, 21, 21, 21);
        }
    }

    /** One thing the builder needs on site: an icon and what it is. */
    record Need(Icon icon, Component text) {
    }

    /**
     * The display name, the icon, the keyword a template file is found by, and the needs to list.
     */
    record Info(Component name, Icon icon, String keyword, List<Need> needs) {
    }

    /** What to gather for one template, named for what it builds. Null for an unknown type. */
    @Nullable
    static Info info(String slot) {
        // slot is a row's type string; the TemplateSlot helpers split it into a building type, an
        // optional job and an optional size.
        BuildingType type = TemplateSlot.type(slot);
        if (type == null) return null;
        String job = TemplateSlot.job(slot);
        String size = TemplateSlot.size(slot);
        List<Need> needs = new ArrayList<>();

        // A job slot is a workplace, and its need is the profession's block. If no block is found,
        // the raw job id is shown with a placeholder icon. The keyword drops the namespace, so
        // mod:cook gives cook; with no colon, indexOf returns -1 and the whole id is kept.
        if (job != null) {
            ItemStack site = jobSite(job);
            Component block = site.m_41619_() ? Component.m_237113_(job) : site.m_41786_();
            needs.add(new Need(site.m_41619_() ? Icon.of(Items.f_42127_) : Icon.of(site),
                    Component.m_264642_("gui.workers.template_guide.need.block", "Block: %s", block)));
            String keyword = job.substring(job.indexOf(':') + 1);
            return new Info(VillagerJobPlanner.workplaceName(job),
                    site.m_41619_() ? Icon.of(Items.f_42127_) : Icon.of(site), keyword, needs);
        }

        // A slot that has a size is always named as villager_house_ with that size, whatever its
        // type.
        Component name = size != null
                ? WorkersGovernorTab.stepName("villager_house_" + size)
                : WorkersGovernorTab.stepName(type.getKey());

        switch (type) {
            case WALL_BASE, WALL_INNER, WALL_CORNER, GATE -> {
                WallLevel level = TemplateSlot.level(slot);
                // A slot without a level is explained as level 0 of the wooden material.
                if (level == null) level = new WallLevel("wooden", 0);
                boolean wood = level.material().equals("wooden");
                // Gates and the other wall pieces each use one item for wood and another for any
                // other material.
                Item icon = type == BuildingType.GATE
                        ? (wood ? Items.f_42030_ : Items.f_42025_)
                        : (wood ? Items.f_42038_ : Items.f_42066_);
                if (type == BuildingType.GATE) {
                    needs.add(new Need(Icon.of(icon), Component.m_264642_(
                            "gui.workers.template_guide.need.gate",
                            "%s blocks long (one chunk side), at most %s deep",
                            16, 16)));
                } else {
                    needs.add(size("4 x 4", icon));
                }
                //Any level above the first is built over the one before it
                if (level.number() > 0 || !level.material().equals(WallLevel.MATERIALS.get(0)))
                    needs.add(new Need(Icon.of(Items.f_42340_), Component.m_264568_(
                            "gui.workers.template_guide.need.upgrade",
                            "Built over the level before, on the same place: keep its blocks, add to them")));
                // The keyword names the level only when the slot gives one. For example, a corner
                // at level stone 2 gives stone_wall_corner_2; otherwise the keyword is just the
                // piece kind.
                String keyword = TemplateSlot.level(slot) == null ? kind(type)
                        : level.material() + "_" + kind(type) + "_" + level.number();
                return new Info(WorkersGovernorTab.stepName(slot), Icon.of(icon), keyword, needs);
            }
            case WORKER_HOUSE -> {
                needs.add(area("homearea"));
                needs.add(block(Items.f_42503_));
                needs.add(block(Items.f_42342_));
                needs.add(block(Items.f_42009_));
                needs.add(space());
                return new Info(name, Icon.of(Items.f_42570_), "worker_house", needs);
            }
            case VILLAGER_HOUSE -> {
                // A negative size index counts as 0. Index 0 reads one bed, index 1 reads two to
                // three, and any higher index reads four or more.
                int index = Math.max(0, TemplateSlot.sizeIndex(size));
                String beds = index == 0 ? "1" : index == 1 ? "2-3" : "4+";
                needs.add(new Need(Icon.of(Items.f_42503_), Component.m_264642_(
                        "gui.workers.template_guide.need.beds", "Beds: %s", beds)));
                needs.add(block(Items.f_42342_));
                needs.add(space());
                needs.add(new Need(Icon.of(Items.f_42127_), Component.m_264568_(
                        "gui.workers.template_guide.need.no_home", "No home area")));
                // The keyword is villager_house, with the size added after an underscore when
                // there is one.
                return new Info(name, Icon.of(Items.f_42503_), "villager_house" + (size != null ? "_" + size : ""), needs);
            }
            case TOWN_HALL -> {
                needs.add(block(Items.f_42009_));
                needs.add(block(Items.f_42342_));
                return new Info(name, Icon.of(Items.f_42777_), "town_hall", needs);
            }
            case ROAD -> {
                needs.add(size("2 x 2", Items.f_151032_));
                needs.add(new Need(Icon.of(Items.f_41963_), Component.m_264642_(
                        "gui.workers.template_guide.need.max_height", "At most %s high",
                        3)));
                return new Info(name, Icon.of(Items.f_151032_), "road", needs);
            }
            default -> {
                String area = type.getWorkArea();
                // A type with no work area gets only its name, a default icon and its key as the
                // keyword.
                if (area == null) return new Info(name, Icon.of(Items.f_42516_), type.getKey(), needs);
                // The area id's namespace is dropped before its label and icon are looked up.
                String areaName = area.substring(area.indexOf(':') + 1);
                needs.add(area(areaName));
                if (type == BuildingType.STORAGE) needs.add(block(Items.f_42009_));
                if (type == BuildingType.WORKSHOP) {
                    needs.add(block(Items.f_41960_));
                    needs.add(block(Items.f_41962_));
                }
                return new Info(name, areaIcon(areaName), type.getKey(), needs);
            }
        }
    }

    /**
     * Any type that is not a corner, an inner piece or a gate is treated as a base piece.
     */
    private static String kind(BuildingType type) {
        return switch (type) {
            case WALL_CORNER -> "wall_corner";
            case WALL_INNER -> "wall_inner";
            case GATE -> "gate";
            default -> "wall_base";
        };
    }

    /** An area name's icon: the unit that works there, else an item that stands in for it. */
    static Icon areaIcon(String area) {
        return switch (area) {
            case "croparea" -> Icon.unit("farmer");
            case "lumberarea" -> Icon.unit("lumberjack");
            case "fishingarea" -> Icon.unit("fisherman");
            case "animalpenarea" -> Icon.unit("animal_farmer");
            case "miningarea" -> Icon.unit("miner");
            case "marketarea" -> Icon.unit("merchant");
            case "storagearea" -> Icon.unit("storekeeper");
            case "kitchenarea" -> Icon.unit("cook");
            case "workshoparea" -> Icon.unit("craftsman");
            case "homearea" -> Icon.of(Items.f_42570_);
            default -> Icon.of(Items.f_42516_);
        };
    }

    private static Need area(String area) {
        // The label is translated by area name; the fallback is an English label for the known
        // areas and the raw name for the rest.
        Component name = Component.m_264568_("gui.workers.template_guide.area." + area, areaFallback(area));
        return new Need(areaIcon(area), Component.m_264642_(
                "gui.workers.template_guide.need.area", "Work area: %s", name));
    }

    private static String areaFallback(String area) {
        return switch (area) {
            case "croparea" -> "Crop Area";
            case "lumberarea" -> "Lumber Area";
            case "fishingarea" -> "Fishing Area";
            case "animalpenarea" -> "Animal Pen";
            case "miningarea" -> "Mining Area";
            case "marketarea" -> "Market Area";
            case "storagearea" -> "Storage Area";
            case "kitchenarea" -> "Kitchen Area";
            case "workshoparea" -> "Workshop Area";
            case "homearea" -> "Home Area";
            default -> area;
        };
    }

    /**
     * The item's name comes from a default stack of that item.
     */
    private static Need block(Item item) {
        return new Need(Icon.of(item), Component.m_264642_(
                "gui.workers.template_guide.need.block", "Block: %s", new ItemStack(item).m_41786_()));
    }

    private static Need space() {
        return new Need(Icon.of(Items.f_42647_), Component.m_264642_(
                "gui.workers.template_guide.need.space", "Room: %s floor blocks per bed, 2 high, under a roof",
                9));
    }

    private static Need size(String size, Item icon) {
        return new Need(Icon.of(icon), Component.m_264642_("gui.workers.template_guide.need.size", "Size: %s blocks", size));
    }

    /** The block a position works at, found in the profession's point of interest. */
    static ItemStack jobSite(String job) {
        // A job id that cannot be parsed gives an empty stack, which info then shows as the raw
        // job text.
        ResourceLocation id = ResourceLocation.m_135820_(job);
        if (id == null) return ItemStack.f_41583_;
        // An unknown id and the one profession excluded here both give an empty stack.
        VillagerProfession profession = BuiltInRegistries.f_256735_.m_7745_(id);
        if (profession == null || profession == VillagerProfession.f_35585_) return ItemStack.f_41583_;
        // Walks every point-of-interest type in registry order and stops at the first type the
        // profession's predicate accepts that also has a usable block. It returns that block's
        // item, skipping any block state whose item is the one excluded here.
        for (Holder.Reference<PoiType> poi : BuiltInRegistries.f_256941_.m_203611_().toList()) {
            if (!profession.f_219629_().test(poi)) continue;
            for (BlockState state : poi.m_203334_().f_27325_()) {
                Item item = state.m_60734_().m_5456_();
                if (item != Items.f_41852_) return new ItemStack(item);
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * One row of the list: keeps the raw row tag for its status and the resolved Info for
     * everything else.
     */
    private class GuideEntry extends WorkersPanelList.Entry<GuideEntry> {
        private final CompoundTag row;
        private final Info info;

        GuideEntry(CompoundTag row, Info info) {
            this.row = row;
            this.info = info;
        }

        @Override
        protected WorkersPanelList<GuideEntry> getList() {
            // The outer screen's list, which is set up before any entry exists.
            return list;
        }

        @Override
        protected void renderContent(GuiGraphics g, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = TemplateGuideScreen.this.f_96547_;
            // Keeps a 4 pixel margin on the right.
            int right = left + width - 4;

            // A dark 22 pixel square drawn behind the 16 pixel icon.
            g.m_280509_(left + 3, top + 3, left + 25, top + 25, 0xFF2A2A2A);
            info.icon().draw(g, left + 6, top + 6);

            int x = left + 30;
            Component status = WorkersGovernorTab.templateInfo(row);
            // A row is flagged red when it is marked missing, or when it is not switched off but
            // has no chosen template and a count of zero.
            boolean bad = row.m_128471_("missing") || (!row.m_128471_("off")
                    && row.m_128461_("chosen").isEmpty() && row.m_128451_("count") == 0);

            //The status takes at most half the line; the name is cut to what is left
            int statusWidth = Math.min(font.m_92852_(status), (right - x) / 2);
            // For example, with 200 pixels of room and a status 60 wide, the status keeps 60
            // (under the 100 cap) and the name is cut to 134, leaving a 6 pixel gap.
            String name = font.m_92834_(info.name().getString(), right - x - statusWidth - 6);
            g.m_280056_(font, name, x, top + 4, WorkersPanelList.TEXT_COLOR, false);
            // The status is right-aligned: red when the row is bad, gray when nothing is chosen,
            // green otherwise.
            g.m_280056_(font, font.m_92834_(status.getString(), statusWidth), right - statusWidth, top + 4,
                    bad ? WorkersPanelList.TEXT_RED : row.m_128461_("chosen").isEmpty()
                            ? WorkersPanelList.TEXT_GRAY : WorkersPanelList.TEXT_GREEN, false);

            Component keyword = Component.m_264642_("gui.workers.template_guide.keyword", "Keyword: %s",
                    Component.m_237113_(info.keyword()).m_130940_(ChatFormatting.YELLOW));
            g.m_280614_(font, keyword, x, top + 16, WorkersPanelList.TEXT_GRAY, false);

            // Needs run left to right on one line at top plus 27. Each takes 18 pixels for its
            // icon, then its text, then an 8 pixel gap, so text 60 wide takes 86.
            int nx = x, ny = top + 27;
            boolean cut = false;
            for (Need need : info.needs()) {
                String text = need.text().getString();
                int w = 18 + font.m_92895_(text) + 8;
                // The first need that does not fit ends the line; the needs after it show only in
                // the tooltip.
                if (nx + w > right) {
                    cut = true;
                    break;
                }
                need.icon().draw(g, nx, ny);
                g.m_280056_(font, text, nx + 18, ny + 4, WorkersPanelList.TEXT_COLOR, false);
                nx += w;
            }
            // The ellipsis is drawn only if 10 pixels remain after the last need drawn.
            if (cut && nx + 10 <= right) g.m_280056_(font, "...", nx, ny + 4, WorkersPanelList.TEXT_GRAY, false);

            // When hovered, the entry hands the screen the full name, the keyword, every need and
            // the status; the screen draws them after all widgets.
            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(info.name().m_6881_().m_130940_(ChatFormatting.WHITE));
                lines.add(keyword);
                for (Need need : info.needs())
                    lines.add(Component.m_237113_("\u2022 ").m_7220_(need.text()).m_130940_(ChatFormatting.GRAY));
                lines.add(status.m_6881_().m_130940_(bad ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
                TemplateGuideScreen.this.tooltip = lines;
            }
        }
    }

    /** A copy of the rows, in their own order. */
    static ListTag rowsOf(CompoundTag data) {
        // Reads the templates list of compound tags (NBT type id 10), so the screen's rows are
        // detached from data.
        return data.m_128437_("templates", 10).m_6426_();
    }
}
