/*
 * Reads the claim's "plan" compound into lists of buildings, plots, roads, gates, work areas and
 * queued demolitions, paints them as a colour overlay on a claim map, and turns clicks into
 * numbered actions sent to the server. Data moves in a lazy chain: read fills the lists, a
 * PlanGrid is built from the client level plus the taken boxes and road tiles, a per-cell fit is
 * computed for the chosen plot size, and drawOverlay repaints the texture. Each stage reruns only
 * when the one before it changes. Every render resets the hover targets and fills them again from
 * the cursor, and mouseClicked acts only on those targets, so a click always follows the last
 * frame drawn. Plot size, hidden layers, pick mode, road start and panel scroll are static, so
 * they survive screen rebuilds.
 */
package com.ixtavel.workers.compat.governor;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.client.api.governor.GovernorTabContext;
import com.ixtavel.recruits.client.api.governor.IGovernorTab;
import com.ixtavel.recruits.client.gui.governor.ClaimMapView;
import com.ixtavel.recruits.client.gui.widgets.ScrollDropDownMenu;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.widgets.WorkersPanelList;
import com.ixtavel.workers.network.MessageGovernorProduction;
import com.ixtavel.workers.world.template.TemplateSlot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Map and planning tab of the Governor screen: what the area offers, where a
 * plot of the chosen size fits, and placing plots, roads and gates. The
 * overlay is only redrawn when its inputs change.
 */
@OnlyIn(Dist.CLIENT)
public class WorkersPlanTab implements IGovernorTab {
    /**
     * Identifier returned by tabId; moduleId ties this tab to WorkersGovernorModule.
     */
    public static final ResourceLocation ID = new ResourceLocation("workers", "plan");

    private static final int TEXT = 0x404040;
    private static final int GRAY = 0x909090;
    /**
     * The legend column is 80 pixels wide and sits 6 pixels right of the square map; mapSize
     * subtracts both from the tab width before it picks the map side.
     */
    private static final int LEGEND_WIDTH = 80;
    private static final int LEGEND_GAP = 6;
    /**
     * Vertical pitch of one legend row; rowY adds 4 more pixels wherever two neighbouring rows
     * belong to different layers.
     */
    private static final int ROW = 10;

    /**
     * Labels of the three size buttons; index i pairs with VillageLayout.PLOT_SIZES[i], and that
     * index is what the static size field stores.
     */
    private static final String[] SIZE_KEYS = { "s", "m", "l" };

    /**
     * Palette colours are ARGB and go through abgr before they are written into the NativeImage;
     * the three fit colours are also reused, forced opaque, for the ghost outline and the probe
     * box.
     */
    private static final int FLAT = 0x6650C040;
    private static final int SHAPE = 0x77E8A020;
    private static final int NONE = 0x55D03030;
    private static final int HOME = 0xC04A78C8;
    private static final int WORK = 0xC08A5AC0;
    private static final int BUILDING = 0xB0505050;
    private static final int ROAD = 0xFFC0C0B8;
    /** Roads still being laid. */
    private static final int ROAD_BUILDING = 0xFFE09030;
    /** Planned roads the Governor has not started: translucent white. */
    private static final int ROAD_PLANNED = 0xD0FFFFFF;
    private static final int ROAD_PATH = 0xFFA0703C;
    private static final int PLOT = 0xFFB39DFF;
    private static final int PLOT_SHAPING = 0xFFFFB030;
    private static final int PLOT_BUILT = 0x907F6FD0;
    private static final int AREA = 0xFF2BB59A;
    private static final int BELL = 0xFFFAC775;
    /** Plots and roads of your own. */
    private static final int PLOT_PLAYER = 0xFFFFD24A;
    private static final int WALL = 0xD08A7A68;
    private static final int WATER = 0xB03C7DD8;
    /** Place mode that draws roads. */
    private static final String ROAD_MODE = "#road";
    /** Pick-mode: click into the edge of the claim to place or remove a gate. */
    private static final String GATE_MODE = "#gate";
    /**
     * Outline colour for a gate whose player flag is 0, i.e. one the Governor set.
     */
    private static final int GATE_AUTO = 0xFFB08040;
    /** A gate you placed yourself. */
    private static final int GATE_PLAYER = 0xFFFFC060;
    /** Gates: chunk x, chunk z, side, 1 if placed by a player. */
    private final List<int[]> gates = new ArrayList<>();
    /**
     * Gate under the cursor as "chunkLong:direction", rebuilt by gateHover on every frame in gate
     * mode and sent unchanged with actions 14 and 15; parseGateKey splits it again to draw the
     * outline.
     */
    @Nullable
    private String hoverGate;
    /**
     * True when gates already holds an entry for hoverGate; mouseClicked uses it to choose between
     * placing and removing.
     */
    private boolean hoverGateExists;
    /**
     * True when that existing gate has player flag 0, so a left click may still claim it as the
     * player's own.
     */
    private boolean hoverGateAuto;

    /** At most this many tiles in one drawn line. */
    private static final int MAX_DRAWN = 256;
    /** Width of the place list; it is wider than its button. */
    private static final int PLACE_LIST_WIDTH = 170;
    /** The place panel beside the map. */
    private static final int PANEL_MAX_WIDTH = 170;
    /**
     * Below this width the room left of the map is too narrow, and init falls back to the dropdown
     * button under the legend.
     */
    private static final int PANEL_MIN_WIDTH = 100;
    /**
     * Row height of the panel: the 34-pixel picture is centred in it with 3 pixels above and
     * below.
     */
    private static final int PANEL_ROW = 40;
    private static final int PICTURE_WIDTH = 51;
    private static final int PICTURE_HEIGHT = 34;
    /**
     * Space kept above the list for the panel title; the list starts this far below the tab top
     * and is this much shorter than the tab.
     */
    private static final int PANEL_TITLE = 14;
    /** Kept on the class: the screen is rebuilt after every click in here and every
     *  rebuild starts the list at the top. */
    private static double panelScroll;
    /**
     * Set only when initPlacePanel ran; init copies its scroll into panelScroll before dropping
     * it, so the next panel opens at the same place.
     */
    @Nullable
    private WorkersPanelList<PlaceEntry> placePanel;

    /**
     * Legend groups that are hidden or shown together; drawOverlay and hover skip every layer
     * found in hidden.
     */
    private enum Layer { FIT, WATER, BUILDINGS, ROADS, PLOTS, AREAS }

    /**
     * One legend line: its layer, its colour, whether the swatch is drawn as an outline to match
     * how that layer appears on the map, and a translation key suffix with fallback text.
     */
    private record Row(Layer layer, int color, boolean outline, String key, String fallback) {}

    /**
     * Order matters: rowY inserts a gap wherever consecutive rows differ in layer, and a click on
     * any row toggles that row's whole layer.
     */
    private static final Row[] ROWS = {
            new Row(Layer.FIT, FLAT, false, "flat", "Flat"),
            new Row(Layer.FIT, SHAPE, false, "shaping", "Shaping"),
            new Row(Layer.FIT, NONE, false, "none", "Not possible"),
            new Row(Layer.WATER, WATER, false, "water", "Water"),
            new Row(Layer.BUILDINGS, HOME, false, "home", "Villager home"),
            new Row(Layer.BUILDINGS, WORK, false, "work", "Workplace"),
            new Row(Layer.BUILDINGS, BUILDING, false, "building", "Building"),
            new Row(Layer.BUILDINGS, WALL, false, "wall", "Wall"),
            new Row(Layer.ROADS, ROAD, false, "road", "Road"),
            new Row(Layer.ROADS, ROAD_PLANNED, false, "road_planned", "Planned road"),
            new Row(Layer.ROADS, ROAD_PATH, false, "path", "Path"),
            new Row(Layer.PLOTS, PLOT, true, "plot", "Plot"),
            new Row(Layer.PLOTS, PLOT_PLAYER, true, "plot_player", "Your plot"),
            new Row(Layer.AREAS, AREA, true, "area", "Work area")
    };

    /** Index into {@link VillageLayout#PLOT_SIZES}, chosen in the tab itself. */
    private static int size = 1;
    /**
     * Static, so a hidden layer stays hidden for every instance of the tab until it is clicked in
     * the legend again.
     */
    private final static EnumSet<Layer> hidden = EnumSet.noneOf(Layer.class);

    /** The picked place mode or plot step; kept across screen rebuilds. */
    @Nullable
    private static String planStep;

    /**
     * Created on the first render and closed in onClose.
     */
    @Nullable
    private ClaimMapView map;
    /**
     * One pixel per grid block; drawOverlay replaces it whenever the grid's width or depth
     * changes.
     */
    @Nullable
    private DynamicTexture overlay;
    /**
     * Registered name of overlay; it is released before a new texture takes its place, and again
     * in onClose.
     */
    @Nullable
    private ResourceLocation overlayId;
    /**
     * The data tag last read. It is compared by identity, so any new tag object from the screen
     * causes a fresh read and a grid rebuild, even when its content is unchanged.
     */
    @Nullable
    private CompoundTag source;

    /** Touching built boxes grouped into one building, with its beds and jobs. */
    private static final class Building {
        /**
         * Boxes as {minX, minZ, maxX, maxZ} in inclusive block coordinates; a villager home stays
         * a single box, while built boxes are grouped by touch.
         */
        final List<int[]> parts = new ArrayList<>();
        /**
         * Count of bed points that fall inside; colorOf and hover treat a building with beds but
         * no jobs as a home.
         */
        int beds;
        /**
         * Distinct professions of the job sites inside, in the order read met them.
         */
        final List<String> jobs = new ArrayList<>();

        Building(int[] part) {
            parts.add(part);
        }

        Building(List<int[]> parts) {
            this.parts.addAll(parts);
        }

        boolean contains(int x, int z) {
            for (int[] part : parts)
                if (inside(part, x, z)) return true;
            return false;
        }

        /** Bounding box of all parts. */
        int[] bounds() {
            // Starts inverted so the first part sets every side; parts {0,0,3,3} and {4,1,6,2}
            // give {0,0,6,3}.
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int[] part : parts) {
                b[0] = Math.min(b[0], part[0]);
                b[1] = Math.min(b[1], part[1]);
                b[2] = Math.max(b[2], part[2]);
                b[3] = Math.max(b[3], part[3]);
            }
            return b;
        }

        /**
         * Sums each part's width times depth as a long; {0,0,3,3} and {4,1,6,2} give 16 + 6 = 22.
         * buildingAt uses it to prefer the smaller of two buildings over the same point.
         */
        long area() {
            long area = 0L;
            for (int[] part : parts)
                area += (long) (part[2] - part[0] + 1) * (part[3] - part[1] + 1);
            return area;
        }
    }

    /**
     * A plot from the server: step name, block box, state (0 reserved, 1 shaping, 2 built, as
     * plotState words them), id sent back for removal, player flag, and the area whose build a
     * right click cancels, empty when there is none.
     */
    private record Plot(String step, int[] box, int state, int id, boolean player, String cancel) {}

    /**
     * Placement under the cursor in place mode. tile is a road tile key or an "x,z" corner; facing
     * is a horizontal direction's data value, or -1 for a work area; road is the road tile's box
     * or null; fit is 2, 1 or 0. mouseClicked builds the action 6 argument from these.
     */
    private record Ghost(String tile, int facing, int[] box, int[] road, byte fit) {}

    /**
     * A work area with its name, shown through a translation lookup, and its block box.
     */
    private record Area(String name, int[] box) {}

    /**
     * Filled by read from house boxes and grouped built boxes; drawn in the buildings layer and
     * searched by buildingAt.
     */
    private final List<Building> buildings = new ArrayList<>();
    private final List<Plot> plots = new ArrayList<>();
    private final List<Area> areas = new ArrayList<>();
    /** Road tiles: tile x, tile z, state. */
    private final List<int[]> roads = new ArrayList<>();
    /**
     * Wall boxes: drawn with the buildings layer, passed to the grid as taken ground, and reported
     * first by hover within that layer.
     */
    private final List<int[]> walls = new ArrayList<>();
    /**
     * Field boxes: passed to the grid as taken ground only, never drawn.
     */
    private final List<int[]> fields = new ArrayList<>();
    /**
     * Water boxes sent by the server, drawn and tested on top of the water the grid itself found
     * (kind 3).
     */
    private final List<int[]> water = new ArrayList<>();
    /** Tiles of roads you drew yourself. */
    private final Set<String> drawnRoads = new HashSet<>();
    /** First click of a drawn road: the tiles between it and the cursor are a
     *  preview of the line that will be laid. */
    @Nullable
    private static long[] roadStart;
    /**
     * Tiles from roadStart to the hovered tile, or only the hovered tile before the first click; a
     * left click turns its last entry into the next start.
     */
    private List<long[]> roadPreview = List.of();
    /** Tile under the cursor, if it is a {@link #drawnRoads piece of yours}. */
    @Nullable
    private String removableRoad;
    /** Tile under the cursor, if it is an existing road or path. */
    @Nullable
    private String removableWay;
    /** Tiles that are already a road or a path. */
    private final Set<String> existingWays = new HashSet<>();
    /** The open place dropdown, if any. */
    @Nullable
    private ScrollDropDownMenu<String> placeList;
    /**
     * Bell positions from pois of kind 2; y is fixed at 0 because only x and z are drawn.
     */
    private final List<BlockPos> bells = new ArrayList<>();
    @Nullable
    private BlockPos center;

    /** Footprint (width, depth) of every step that can be placed, in server order. */
    private final Map<String, int[]> plotSizes = new LinkedHashMap<>();

    /** Template of each step, for its preview picture. */
    private final Map<String, CompoundTag> plotTemplates = new HashMap<>();

    /**
     * Cleared at the start of each render and set again by planHover, coastHover or areaHover;
     * null means a left click places nothing.
     */
    @Nullable
    private Ghost ghost;
    /**
     * Id of the reserved plot under the cursor, or -1, which keeps action 7 from being sent.
     */
    private int removable = -1;
    /** The building or built plot a right click would queue for demolition. */
    @Nullable
    private int[] demolishBox;
    /**
     * Plot id appended after "|" to the action 10 argument; -1 for a building that is not a plot,
     * and then the suffix is left out.
     */
    private int demolishPlot = -1;
    /** Area whose build a right click would cancel. */
    @Nullable
    private String cancelArea;
    /** The queued demolition under the cursor: right click takes it back. */
    @Nullable
    private int[] undoBox;
    /** Demolitions still queued. */
    private final List<int[]> demolishBoxes = new ArrayList<>();
    /**
     * Red outline and translucent red wash for queued demolitions.
     */
    private static final int DEMOLISH = 0xFFFF4040;
    private static final int DEMOLISH_FILL = 0x88D03030;

    /**
     * Four values passed unchanged to PlanGrid.fit and PlanGrid.probe; read replaces them only
     * with an array of exactly four.
     */
    private int[] limits = {6, 4, 8, 4};
    /**
     * Rebuilt by update from the client level when it is null; read sets it to null because its
     * taken boxes and roads come from the lists.
     */
    @Nullable
    private PlanGrid grid;
    /** Fit per grid cell for the active plot size in blocks, rebuilt on change. */
    @Nullable
    private byte[] fit;
    /**
     * Set when fit is recomputed or a legend row is clicked. update then calls drawOverlay, which
     * clears it, so the texture is repainted once per change rather than every frame.
     */
    private boolean dirty;

    /**
     * Tooltip lines gathered during one render; cleared when the render starts and drawn when it
     * ends, unless the open dropdown is under the cursor.
     */
    private final List<Component> hoverLines = new ArrayList<>();
    /**
     * Box of the plot-size test shown when nothing is picked; renderOverlay outlines it in
     * probeColor.
     */
    @Nullable
    private int[] probeBox;
    private int probeColor;

    /** How far a coastal building may be shifted from the cursor to find a fitting spot. */
    private static final int COAST_SNAP = 8;

    @Override
    public ResourceLocation moduleId() {
        return WorkersGovernorModule.ID;
    }

    @Override
    public ResourceLocation tabId() {
        return ID;
    }

    @Override
    public Component getTitle() {
        return Component.m_264568_("gui.workers.governor.plan.tab", "Plan");
    }

    /**
     * The tab appears only when the data carries a "plan" entry, the same compound read draws
     * everything from.
     */
    @Override
    public boolean isVisible(CompoundTag data) {
        return data.m_128441_("plan");
    }

    /**
     * Runs on every screen rebuild, which size buttons, panel entries and dropdown picks all
     * start. It adds the size buttons, reads the plan again if the data changed, drops picks that
     * no longer apply, and then builds either the side panel or, when the room left of the map is
     * too narrow, one place button under the legend.
     */
    @Override
    public void init(GovernorTabContext ctx) {
        int x = legendX(ctx);
        // Buttons are 25 wide with a 2-pixel gap, so S, M and L start at x, x + 27 and x + 54.
        int w = 25;
        for (int i = 0; i < SIZE_KEYS.length; i++) {
            int index = i;
            int blocks = VillageLayout.PLOT_SIZES[i];
            ExtendedButton button = new ExtendedButton(x + i * (w + 2), ctx.getTop(), w, 14,
                    Component.m_264568_("gui.workers.governor.plan.size." + SIZE_KEYS[i],
                            SIZE_KEYS[i].toUpperCase(Locale.ROOT)),
                    b -> {
                        size = index;
                        // Clearing fit makes update compute it again for the new size on the next
                        // render, and that also marks the overlay for repainting.
                        fit = null;
                        ctx.getScreen().m_6575_(Minecraft.m_91087_(),
                                ctx.getScreen().f_96543_, ctx.getScreen().f_96544_);
                    });
            // Only the button of the size already chosen gets false; the other two get true.
            button.f_93623_ = size != i;
            button.m_257544_(Tooltip.m_257550_(Component.m_264642_(
                    "gui.workers.governor.plan.tooltip.size",
                    "Where a building of %1$s x %1$s blocks fits", blocks)));
            ctx.addWidget(button);
        }

        // Same identity test as update; reading here lets the panel and the place button below see
        // the new plotSizes in this same call.
        if (ctx.getData() != source) {
            source = ctx.getData();
            read(source.m_128469_("plan"));
            grid = null;
        }
        /* A step that can no longer be placed is dropped. */
        if (planStep != null && !plotSizes.containsKey(planStep)
                && !ROAD_MODE.equals(planStep) && !GATE_MODE.equals(planStep)) planStep = null;
        /* A road start only lives in road mode. */
        if (!ROAD_MODE.equals(planStep)) roadStart = null;

        // The scroll is read before the old panel is dropped, because the new list built on
        // rebuild starts at the top.
        if (placePanel != null) panelScroll = placePanel.m_93517_();
        placePanel = null;
        /* The panel sits left of the map when there is room, else a list button
         * below the legend. */
        int panelWidth = Math.min(PANEL_MAX_WIDTH, ctx.getLeft() - 8 - 12);
        // With the map 150 pixels from the left edge, min(170, 150 - 20) = 130 passes and the
        // panel is 130 wide; at 110 the result, 90, is below the minimum, so the dropdown button
        // is used.
        if (panelWidth >= PANEL_MIN_WIDTH) {
            initPlacePanel(ctx, panelWidth);
            return;
        }
        // The label names the current pick and is cut to the legend width minus 6 before it goes
        // on the button.
        Component label = planStep == null
                ? Component.m_264568_("gui.workers.governor.plan.place_off", "Place: off")
                : Component.m_264642_("gui.workers.governor.plan.place", "Place: %s", planName(planStep));
        // Placed one legend row plus 8 pixels below the last legend row.
        ExtendedButton place = new ExtendedButton(x, rowY(ctx, ROWS.length - 1) + ROW + 8, LEGEND_WIDTH, 14,
                Component.m_237113_(ctx.getFont().m_92834_(label.getString(), LEGEND_WIDTH - 6)),
                b -> openPlaceList(ctx, (ExtendedButton) b));
        // The flag follows whether the server sent any placeable step at all.
        place.f_93623_ = !plotSizes.isEmpty();
        place.m_257544_(Tooltip.m_257550_(
                Component.m_264568_("gui.workers.governor.plan.tooltip.place",
                        "Choose a building, then click beside a road on the map: the Governor builds it there when he needs it. Right click on your plot removes it.")));
        ctx.addWidget(place);
    }

    /**
     * Puts the panel just left of the map, leaving the 8-pixel margin and the legend gap between
     * them; with left 150 and width 130 it starts at x = 6. The list is 8 narrower than the panel
     * and starts below the title. Fixed entries come first (no placing, road, gate), then the
     * steps in server order.
     */
    private void initPlacePanel(GovernorTabContext ctx, int panelWidth) {
        int x = ctx.getLeft() - 8 - LEGEND_GAP - panelWidth;
        int top = ctx.getTop() + PANEL_TITLE;
        int height = ctx.getHeight() - PANEL_TITLE;
        placePanel = new WorkersPanelList<>(x, top, panelWidth - 8, height, PANEL_ROW);
        List<PlaceEntry> entries = new ArrayList<>();
        entries.add(new PlaceEntry(ctx, ""));
        entries.add(new PlaceEntry(ctx, ROAD_MODE));
        entries.add(new PlaceEntry(ctx, GATE_MODE));
        for (String step : plotSizes.keySet()) entries.add(new PlaceEntry(ctx, step));
        placePanel.setEntries(entries);
        // Restores the scroll kept in panelScroll across rebuilds.
        placePanel.m_93410_(panelScroll);
        // The board reaches 4 pixels past the list area on every side and carries the panel title.
        ctx.addWidget(new PanelWidget(placePanel, x - 4, ctx.getTop() - 4,
                panelWidth + 8, ctx.getHeight() + 8, ctx.getFont(),
                Component.m_264568_("gui.workers.governor.plan.place_title", "Place")));
    }

    /** One row: picture on the left, name and dimensions beside it. */
    private final class PlaceEntry extends WorkersPanelList.Entry<PlaceEntry> {
        private final GovernorTabContext ctx;
        /**
         * An empty key stands for "do not place", which sets planStep to null.
         */
        private final String key;

        PlaceEntry(GovernorTabContext ctx, String key) {
            this.ctx = ctx;
            this.key = key;
        }

        @Override
        protected WorkersPanelList<PlaceEntry> getList() {
            return placePanel;
        }

        @Override
        protected boolean isSelected() {
            // The empty entry is selected while nothing is picked; any other entry is selected
            // when its key equals planStep.
            return key.isEmpty() ? planStep == null : key.equals(planStep);
        }

        @Override
        protected void renderContent(GuiGraphics g, int index, int top, int left, int width,
                                     int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = ctx.getFont();
            Component name = key.isEmpty()
                    ? Component.m_264568_("gui.workers.governor.plan.place_none", "Do not place") : planName(key);
            // Road and gate entries use the player colour so they stand apart from the buildings.
            int color = key.equals(ROAD_MODE) || key.equals(GATE_MODE)
                    ? PLOT_PLAYER : WorkersPanelList.TEXT_COLOR;
            if (!plotSizes.containsKey(key)) {
                /* Entries without a footprint (no placing, road, gate): the name alone. */
                g.m_280056_(font, font.m_92834_(name.getString(), width - 8),
                        left + 4, top + (height - 8) / 2, color, false);
                return;
            }
            int x = left + 4;
            // The picture is centred in the row: with a 40-pixel row and a 34-pixel picture it
            // starts 3 pixels below the row top.
            int py = top + (height - PICTURE_HEIGHT) / 2;
            /* Grey frame, then the blueprint picture in 3:2. */
            g.m_280509_(x - 1, py - 1, x + PICTURE_WIDTH + 1, py + PICTURE_HEIGHT + 1, 0xFF555555);
            g.m_280509_(x, py, x + PICTURE_WIDTH, py + PICTURE_HEIGHT, 0xFF222222);
            CompoundTag template = plotTemplates.get(key);
            if (template != null) {
                // Previews are looked up by claim id, template path and time; a null result leaves
                // only the dark frame, and PanelWidget bakes queued pictures before the list
                // draws.
                ResourceLocation picture =
                        TemplatePreviews.get(ctx.getClaimId(), template.m_128461_("path"),
                                template.m_128454_("time"));
                if (picture != null) {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    // The whole 192 x 128 source is scaled into 51 x 34; both are 3:2.
                    g.m_280411_(picture, x, py, PICTURE_WIDTH, PICTURE_HEIGHT,
                            0f, 0f, 192, 128, 192, 128);
                    RenderSystem.disableBlend();
                }
            }
            // Text starts 5 pixels right of the picture and its width runs to 4 pixels before the
            // row's right edge.
            int textX = x + PICTURE_WIDTH + 5;
            int textWidth = left + width - 4 - textX;
            // The name sits in the upper half and the footprint, in grey, in the lower half.
            g.m_280056_(font, font.m_92834_(name.getString(), textWidth),
                    textX, top + height / 2 - 9, color, false);
            g.m_280056_(font, dimsText(plotSizes.get(key)), textX, top + height / 2 + 2,
                    WorkersPanelList.TEXT_GRAY, false);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Only a left click picks an entry; other buttons are left for the list.
            if (button != 0) return false;
            // A new pick also clears the ghost and any half-drawn road, so the next frame starts
            // with no leftover state.
            planStep = key.isEmpty() ? null : key;
            ghost = null;
            roadStart = null;
            /* Rebuild the screen for the new pick. */
            ctx.getScreen().m_6575_(Minecraft.m_91087_(), ctx.getScreen().f_96543_, ctx.getScreen().f_96544_);
            return true;
        }
    }

    /** The board behind the list: frame, title, then the list itself. */
    private static final class PanelWidget extends AbstractWidget {
        /**
         * The list this board frames; it gets every mouse event the board receives.
         */
        private final WorkersPanelList<?> list;
        private final Font font;
        private final Component title;

        PanelWidget(WorkersPanelList<?> list, int x, int y, int width, int height,
                    Font font, Component title) {
            super(x, y, width, height, Component.m_237119_());
            this.list = list;
            this.font = font;
            this.title = title;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_(), y = m_252907_();
            int x1 = x + f_93618_, y1 = y + f_93619_;
            // Four overlapping rectangles make a raised frame: a black border, a white top-left
            // edge, a dark bottom-right edge, and a grey face.
            g.m_280509_(x, y, x1, y1, 0xFF000000);
            g.m_280509_(x + 1, y + 1, x1 - 1, y1 - 1, 0xFFFFFFFF);
            g.m_280509_(x + 3, y + 3, x1 - 1, y1 - 1, 0xFF555555);
            g.m_280509_(x + 3, y + 3, x1 - 3, y1 - 3, 0xFFC6C6C6);
            g.m_280614_(font, title, x + 6, y + 6, 0xFF404040, false);
            /* Render queued preview pictures before the list uses them. */
            TemplatePreviews.bake(g);
            list.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            // Hover, click, release, drag and scroll all go straight to the list, so the board
            // only frames it.
            return list.m_5953_(mouseX, mouseY);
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

        /**
         * The frame has nothing to narrate.
         */
        @Override
        protected void m_168797_(NarrationElementOutput output) {}
    }

    /**
     * Builds a dropdown with the same options as the panel and opens it at once. A pick sets
     * planStep and rebuilds the screen, just like a panel click. While placeList is set, render
     * draws it above the tooltip and mouseClicked and mouseScrolled send input to it first.
     */
    private void openPlaceList(GovernorTabContext ctx, ExtendedButton button) {
        List<String> options = new ArrayList<>();
        options.add("");
        options.add(ROAD_MODE);
        options.add(GATE_MODE);
        options.addAll(plotSizes.keySet());
        Font font = ctx.getFont();
        /* The list is wider than its button and must stay on screen: it is
         * anchored at the button's right edge instead of starting on it. */
        int x = button.m_252754_() + button.m_5711_() - PLACE_LIST_WIDTH;
        // The list's right edge lines up with the button's: a button at x 300 and 80 wide gives a
        // list from 210 to 380. Labels are cut to the list width minus 16, and steps also show
        // their footprint as "name (w×d)".
        ScrollDropDownMenu<String> menu = new ScrollDropDownMenu<>(
                planStep == null ? "" : planStep, x, button.m_252907_(),
                PLACE_LIST_WIDTH, button.m_93694_(),
                options,
                step -> font.m_92834_(step.isEmpty()
                        ? Component.m_264568_("gui.workers.governor.plan.place_none", "Do not place").getString()
                        : (step.equals(ROAD_MODE) || step.equals(GATE_MODE)
                        ? planName(step).getString()
                        : Component.m_264642_("gui.workers.governor.plan.place_entry", "%s (%s)",
                        planName(step), dimsText(plotSizes.get(step))).getString()),
                        PLACE_LIST_WIDTH - 16),
                step -> {
                    // The reference is cleared first, so the rebuild started below does not keep
                    // the closed list alive.
                    placeList = null;
                    planStep = step.isEmpty() ? null : step;
                    ghost = null;
                    roadStart = null;
                    ctx.getScreen().m_6575_(Minecraft.m_91087_(),
                            ctx.getScreen().f_96543_, ctx.getScreen().f_96544_);
                });
        /* Open the menu right away. */
        menu.onMouseClick(menu.m_252754_() + 1, menu.m_252907_() + 1);
        // Kept so render, mouseClicked and mouseScrolled can reach the open list until it is
        // picked from or closed.
        placeList = menu;
    }

    /** Hover lines for a building or built plot: right click queues its demolition,
     *  or takes back one already queued. */
    private void demolishHover(int[] box, int plotId) {
        /* Already queued: offer to take it back. */
        for (int[] queued : demolishBoxes)
            if (overlaps(queued, box)) {
                // Any queued box overlapping this one counts. The queued box itself, not the
                // hovered box, becomes undoBox and is what action 12 sends back.
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.demolish_queued",
                        "Is being taken away").m_130940_(ChatFormatting.RED));
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.demolish_undo",
                        "Right click: keep it").m_130940_(ChatFormatting.GRAY));
                undoBox = queued;
                return;
            }
        // Otherwise the box and plot id are kept for action 10 on the next right click.
        demolishBox = box;
        demolishPlot = plotId;
        hoverLines.add(Component.m_264568_("gui.workers.governor.plan.demolish_hint",
                "Right click: take it away").m_130940_(ChatFormatting.GRAY));
    }

    /** Hint for removing a reserved plot: your own or the Governor's. */
    private static Component removeHint(Plot plot) {
        // Both wordings lead to the same action 7 with the plot id; only the text depends on who
        // planned the plot.
        return plot.player()
                ? Component.m_264568_("gui.workers.governor.plan.remove",
                "Right click: remove your plot").m_130940_(ChatFormatting.GRAY)
                : Component.m_264568_("gui.workers.governor.plan.remove_governor",
                "Right click: not here (the Governor looks for another place)").m_130940_(ChatFormatting.GRAY);
    }

    /** Display name of a place mode or plot step; a workplace is named after its job. */
    private static Component planName(String step) {
        // A step tied to a job is named after its workplace before any of the fixed names is
        // tried.
        String job = TemplateSlot.job(step);
        if (job != null) return VillagerJobPlanner.workplaceName(job);
        return switch (step) {
            case "town_hall" -> Component.m_264568_("gui.workers.governor.step." + step, "Town hall");
            case "storage" -> Component.m_264568_("gui.workers.governor.step." + step, "Storage");
            case "villager_house_small", "villager_house_medium", "villager_house_large" ->
                    WorkersGovernorTab.stepName(step);
            case ROAD_MODE -> Component.m_264568_("gui.workers.governor.plan.draw_road", "Draw a road");
            case GATE_MODE -> Component.m_264568_("gui.workers.governor.plan.place_gate", "Place a gate");
            // Unknown steps fall back to a bare translation key with no default text.
            default -> Component.m_237115_("gui.workers.governor.step." + step);
        };
    }

    @Override
    public void onClose() {
        // Frees the previews, the map and the overlay texture, and forgets the read data, so a
        // reopened tab reads and builds everything again. The static picks (size, hidden layers,
        // planStep, roadStart, panel scroll) are kept.
        TemplatePreviews.clear();
        if (map != null) map.close();
        map = null;
        if (overlayId != null) Minecraft.m_91087_().m_91097_().m_118513_(overlayId);
        overlay = null;
        overlayId = null;
        source = null;
        grid = null;
        fit = null;
        ghost = null;
        placeList = null;
    }

    /**
     * Lazy chain run at the start of every render. A new data tag means a fresh read and no grid.
     * A missing grid is built, and building it drops fit. A missing fit is computed for the chosen
     * size, and that marks the overlay dirty. Without a client level or claim chunks the grid
     * stays null, and the later steps wait for a later frame.
     */
    private void update(GovernorTabContext ctx) {
        if (ctx.getData() != source) {
            source = ctx.getData();
            read(source.m_128469_("plan"));
            grid = null;
        }
        if (grid == null) {
            if (Minecraft.m_91087_().f_91073_ == null || ctx.getClaimChunks().isEmpty()) return;
            // takenBoxes and roadTiles come from the latest read, which is why the grid is dropped
            // whenever the data changes.
            grid = PlanGrid.read(Minecraft.m_91087_().f_91073_, ctx.getClaimChunks(), takenBoxes(), roadTiles());
            fit = null;
        }
        if (fit == null) {
            // Fit per grid cell for the plot side in blocks at the chosen size; values 2, 1 and 0
            // pick FLAT, SHAPE and NONE in drawOverlay.
            fit = grid.fit(VillageLayout.PLOT_SIZES[size], limits);
            dirty = true;
        }
        if (dirty) drawOverlay();
    }

    /**
     * Replaces every list from the plan tag. Flat int arrays are cut into fixed strides and an
     * incomplete tail is ignored. Plots and areas need a 4-int box, steps need two positive
     * dimensions, and limits change only with exactly four values.
     */
    private void read(CompoundTag plan) {
        buildings.clear();
        plots.clear();
        areas.clear();
        roads.clear();
        bells.clear();
        walls.clear();
        walls.addAll(boxes(plan.m_128465_("walls")));
        fields.clear();
        fields.addAll(boxes(plan.m_128465_("fields")));
        water.clear();
        water.addAll(boxes(plan.m_128465_("water")));
        /* Tiles of roads drawn by players. */
        drawnRoads.clear();
        int[] drawn = plan.m_128465_("playerRoads");
        // Pairs of tile x and z; a lone trailing value is dropped.
        for (int i = 0; i + 1 < drawn.length; i += 2)
            drawnRoads.add(RoadPlanner.key(new long[]{drawn[i], drawn[i + 1]}));
        // The centre arrives packed as a long and is unpacked into a BlockPos; with no key it
        // stays null and no marker is drawn.
        center = plan.m_128441_("center") ? BlockPos.m_122022_(plan.m_128454_("center")) : null;

        int[] l = plan.m_128465_("limits");
        if (l.length == 4) limits = l;

        /* Roads: tile x, tile z, state. */
        int[] r = plan.m_128465_("roads");
        // Stride 3, and i + 2 < length keeps only whole triples: [4, 7, 2, 5, 1, 3, 9] gives tile
        // (4,7) with state 2 and (5,1) with state 3, and the trailing 9 is ignored.
        for (int i = 0; i + 2 < r.length; i += 3) roads.add(new int[]{r[i], r[i + 1], r[i + 2]});
        /* Tiles that are already a road (2) or a path (3). */
        existingWays.clear();
        // Only states 2 and 3 go into existingWays, so only finished roads and paths are offered
        // for action 13; planned roads and roads being built are not.
        for (int i = 0; i + 2 < r.length; i += 3)
            if (r[i + 2] == 2 || r[i + 2] == 3)
                existingWays.add(RoadPlanner.key(new long[]{r[i], r[i + 1]}));
        /* Gates: chunk x, chunk z, side, player flag. */
        gates.clear();
        int[] g = plan.m_128465_("gates");
        // Stride 4; the side is a direction data value, and the last int is 1 for a player gate.
        for (int i = 0; i + 3 < g.length; i += 4)
            gates.add(new int[]{g[i], g[i + 1], g[i + 2], g[i + 3]});

        /* Paths sent as a separate list count as existing ways too. */
        int[] oldPaths = plan.m_128465_("paths");
        // Pairs of tile coordinates, merged into the same set as finished roads and paths.
        for (int i = 0; i + 1 < oldPaths.length; i += 2)
            existingWays.add(RoadPlanner.key(new long[]{oldPaths[i], oldPaths[i + 1]}));

        /* Demolitions still queued. */
        demolishBoxes.clear();
        // Queued demolition boxes; drawn as a red wash, checked for undo by demolishHover, and
        // they block road removal in roadHover.
        demolishBoxes.addAll(boxes(plan.m_128465_("demolish")));

        /* Plots: box, state, id, owner and cancel area. */
        ListTag plotList = plan.m_128437_("plots", 10);
        // Entries whose box is not four ints are skipped.
        for (int i = 0; i < plotList.size(); i++) {
            CompoundTag p = plotList.m_128728_(i);
            int[] box = p.m_128465_("box");
            if (box.length == 4)
                plots.add(new Plot(p.m_128461_("step"), box, p.m_128451_("state"), p.m_128451_("id"),
                        p.m_128471_("player"), p.m_128461_("cancel")));
        }
        /* Placeable steps in server order, with their footprints. */
        plotSizes.clear();
        CompoundTag sizes = plan.m_128469_("plotDims");
        // The "plannable" list fixes the order of plotSizes, and so of the panel and dropdown; a
        // step without valid dimensions is left out, and init then drops it as a pick.
        ListTag order = plan.m_128437_("plannable", 8);
        for (int i = 0; i < order.size(); i++) {
            String step = order.m_128778_(i);
            int[] dims = sizes.m_128465_(step);
            if (dims.length == 2 && dims[0] > 0 && dims[1] > 0)
                plotSizes.put(step, dims);
        }

        /* Template per step, for the preview pictures. */
        plotTemplates.clear();
        CompoundTag templates = plan.m_128469_("plotTemplates");
        // Every template key is kept, even for steps that did not get into plotSizes; the panel
        // only asks for keys it lists.
        for (String step : templates.m_128431_())
            plotTemplates.put(step, templates.m_128469_(step));

        /* Work areas. */
        ListTag areaList = plan.m_128437_("areas", 10);
        for (int i = 0; i < areaList.size(); i++) {
            CompoundTag a = areaList.m_128728_(i);
            int[] box = a.m_128465_("box");
            if (box.length == 4)
                areas.add(new Area(a.m_128461_("name"), box));
        }

        // Each house box becomes its own building and is never merged with others.
        List<int[]> houses = boxes(plan.m_128465_("houses"));
        for (int[] house : houses) buildings.add(new Building(house));

        /* Built boxes outside the villager homes: touching ones form one building. */
        List<int[]> found = new ArrayList<>();
        // Built boxes that overlap any house are dropped so the home is not counted twice; the
        // rest are grouped by touch into buildings.
        for (int[] box : boxes(plan.m_128465_("built"))) {
            boolean inHouse = false;
            for (int[] house : houses) if (overlaps(box, house)) inHouse = true;
            if (!inHouse) found.add(box);
        }
        for (List<int[]> group : touching(found)) buildings.add(new Building(group));
        /* Points of interest: x, z, kind (0 bed, 1 job site, 2 bell). */
        int[] pois = plan.m_128465_("pois");
        // Profession names, taken in order, one for each job-site point.
        ListTag jobs = plan.m_128437_("jobs", 8);
        int job = 0;
        for (int i = 0; i + 2 < pois.length; i += 3) {
            // Stride 3: x, z and kind; a tail shorter than three is ignored.
            int x = pois[i], z = pois[i + 1], kind = pois[i + 2];
            if (kind == 2) {
                bells.add(new BlockPos(x, 0, z));
                continue;
            }
            // The profession is taken before the building lookup, so a job site outside every
            // building still uses up its name and later job sites keep their matching ones.
            String profession = kind == 1 && job < jobs.size() ? jobs.m_128778_(job++) : null;
            // A point belongs to the smallest building that contains it; a point in no building is
            // dropped.
            Building building = buildingAt(x, z);
            if (building == null) continue;
            // Beds are counted one by one; a profession is added once per building, however many
            // job sites share it.
            if (kind == 0) building.beds++;
            else if (profession != null && !building.jobs.contains(profession)) building.jobs.add(profession);
        }
    }

    /**
     * Cuts a flat array into {minX, minZ, maxX, maxZ} boxes of four ints each; a tail shorter than
     * four is ignored.
     */
    private static List<int[]> boxes(int[] b) {
        List<int[]> boxes = new ArrayList<>();
        for (int i = 0; i + 3 < b.length; i += 4) boxes.add(new int[]{b[i], b[i + 1], b[i + 2], b[i + 3]});
        return boxes;
    }

    private static boolean overlaps(int[] a, int[] c) {
        // Inclusive boxes overlap when their ranges meet on both axes; {0,0,3,3} and {3,3,5,5}
        // share the corner block and count.
        return a[0] <= c[2] && c[0] <= a[2] && a[1] <= c[3] && c[1] <= a[3];
    }

    /** Whether two boxes overlap or share an edge. */
    private static boolean touch(int[] a, int[] c) {
        boolean zOverlap = a[1] <= c[3] && c[1] <= a[3];
        boolean xOverlap = a[0] <= c[2] && c[0] <= a[2];
        // Side by side on x: the ranges meet on z and one box ends one block before the other
        // starts, as {0,0,3,3} and {4,1,6,2} do. Boxes meeting only at a corner, such as {0,0,3,3}
        // and {4,4,5,5}, do not touch.
        if (zOverlap && (a[2] + 1 == c[0] || c[2] + 1 == a[0])) return true;
        if (xOverlap && (a[3] + 1 == c[1] || c[3] + 1 == a[1])) return true;
        return zOverlap && xOverlap;
    }

    /** Groups rectangles that touch (also through others), each group becomes one building. */
    private static List<List<int[]>> touching(List<int[]> rects) {
        // Union-find over every pair, so the number of touch tests grows with n squared. Groups
        // come back in the order of their first member, and A touching B and B touching C puts all
        // three together even when A and C are apart.
        int n = rects.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (touch(rects.get(i), rects.get(j))) {
                    int a = root(parent, i), b = root(parent, j);
                    // Roots are linked, not the boxes themselves, so earlier merges stay intact.
                    if (a != b) parent[a] = b;
                }
        Map<Integer, List<int[]>> groups = new LinkedHashMap<>();
        for (int i = 0; i < n; i++)
            groups.computeIfAbsent(root(parent, i), k -> new ArrayList<>()).add(rects.get(i));
        return new ArrayList<>(groups.values());
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    /** Buildings, areas, plots, walls and fields: ground a plot cannot take. */
    private List<int[]> takenBoxes() {
        // grow with 0 makes a copy of the same size; walls and fields are added as they are, and
        // roads reach the grid separately through roadTiles.
        List<int[]> list = new ArrayList<>();
        for (Building building : buildings)
            for (int[] part : building.parts) list.add(grow(part, 0));
        for (Area area : areas) list.add(grow(area.box, 0));
        for (Plot plot : plots) list.add(grow(plot.box, 0));
        list.addAll(walls);
        list.addAll(fields);
        return list;
    }

    /** Road tile coordinates for the grid. */
    private List<int[]> roadTiles() {
        List<int[]> list = new ArrayList<>();
        // The state is dropped, so the grid gets every road tile, planned ones included.
        for (int[] road : roads) list.add(new int[]{road[0], road[1]});
        return list;
    }

    private static int[] grow(int[] box, int by) {
        // Widens a box by the given amount on every side: {2,2,5,5} grown by 1 is {1,1,6,6}.
        return new int[]{box[0] - by, box[1] - by, box[2] + by, box[3] + by};
    }

    private static boolean inside(int[] box, int x, int z) {
        // Both ends are inclusive, matching the box format used everywhere here.
        return x >= box[0] && x <= box[2] && z >= box[1] && z <= box[3];
    }

    @Nullable
    private Building buildingAt(int x, int z) {
        /* The smallest building containing the point wins. */
        Building best = null;
        // Ties keep the building found first, because only a strictly smaller area replaces the
        // current best.
        long bestSize = Long.MAX_VALUE;
        for (Building building : buildings) {
            if (!building.contains(x, z)) continue;
            long size = building.area();
            if (size < bestSize) {
                best = building;
                bestSize = size;
            }
        }
        return best;
    }

    /**
     * Paints the visible layers into the texture in a fixed order, each later layer over the
     * earlier ones: fit, water, walls and buildings, roads, plots, then work-area outlines. The
     * fit and grid-water loops write by cell index; everything else goes through set, which shifts
     * by the grid minimum and skips blocks outside the grid.
     */
    private void drawOverlay() {
        dirty = false;
        // Nothing is drawn until update has built both; dirty is cleared anyway.
        if (grid == null || fit == null) return;
        NativeImage image = overlay != null ? overlay.m_117991_() : null;
        // A new texture is made when there is none or the grid size has changed, and the old name
        // is released first.
        if (image == null || image.m_84982_() != grid.width || image.m_85084_() != grid.depth) {
            if (overlayId != null) Minecraft.m_91087_().m_91097_().m_118513_(overlayId);
            overlay = new DynamicTexture(grid.width, grid.depth, true);
            overlayId = Minecraft.m_91087_().m_91097_().m_118490_("workers_plan", overlay);
            image = overlay.m_117991_();
            if (image == null) return;
        }
        /* Fully transparent, not black: only the layers carry colour. */
        image.m_84997_(0, 0, grid.width, grid.depth, 0);
        // Only cells of kind 1 or 2 that are not taken get a fit colour. Index i maps to column i
        // % width and row i / width, so with width 64, i = 130 is pixel (2, 2).
        if (!hidden.contains(Layer.FIT))
            for (int i = 0; i < fit.length; i++) {
                byte kind = grid.kind[i];
                if ((kind == 1 || kind == 2) && !grid.taken[i])
                    image.m_84988_(i % grid.width, i / grid.width,
                            abgr(fit[i] == 2 ? FLAT : fit[i] == 1 ? SHAPE : NONE));
            }
        if (!hidden.contains(Layer.WATER)) {
            // Server water boxes first, then every grid cell of kind 3.
            for (int[] box : water) fill(image, box, WATER, 0);
            for (int i = 0; i < grid.kind.length; i++)
                if (grid.kind[i] == 3)
                    image.m_84988_(i % grid.width, i / grid.width, abgr(WATER));
        }
        if (!hidden.contains(Layer.BUILDINGS)) {
            for (int[] wall : walls) fill(image, wall, WALL, 0);
            // Walls first, then each building part in the colour colorOf picks for the whole
            // building.
            for (Building building : buildings)
                for (int[] part : building.parts)
                    fill(image, part, colorOf(building), 0);
        }
        if (!hidden.contains(Layer.ROADS)) {
            for (int[] road : roads) {
                int[] box = tileBox(road[0], road[1]);
                // State 1 is a road being built, 2 a road, 3 a path. Any other state is a planned
                // road, hatched with pattern 2, in the player colour when the tile is in
                // drawnRoads.
                switch (road[2]) {
                    case 1 -> fill(image, box, ROAD_BUILDING, 0);
                    case 2 -> fill(image, box, ROAD, 0);
                    case 3 -> fill(image, box, ROAD_PATH, 0);
                    /* Planned roads are hatched; your own in your colour. */
                    default -> fill(image, box,
                            drawnRoads.contains(RoadPlanner.key(new long[]{road[0], road[1]}))
                                    ? PLOT_PLAYER : ROAD_PLANNED, 2);
                }
            }
        }
        if (!hidden.contains(Layer.PLOTS))
            for (Plot plot : plots) {
                // Built plots get a solid fill and shaping plots a sparser hatch; every plot then
                // gets an outline, and the shaping colour takes precedence over the owner colour.
                if (plot.state() == 2) fill(image, plot.box(), PLOT_BUILT, 0);
                if (plot.state() == 1) fill(image, plot.box(), PLOT_SHAPING, 4);
                outline(image, plot.box(), plot.state() == 1 ? PLOT_SHAPING
                        : plot.player() ? PLOT_PLAYER : PLOT);
            }
        if (!hidden.contains(Layer.AREAS))
            for (Area area : areas) outline(image, area.box(), AREA);
        // Uploads the edited image so the next blit shows it.
        overlay.m_117985_();
    }

    private static int colorOf(Building building) {
        // Jobs win over beds: a building with both is shown as a workplace.
        return !building.jobs.isEmpty() ? WORK : building.beds > 0 ? HOME : BUILDING;
    }

    private void fill(NativeImage image, int[] box, int color, int pattern) {
        // With pattern 0 every block is set. Otherwise only diagonals where (x + z) mod (2 ·
        // pattern) is below pattern / 2 + 1 are set: pattern 2 colours 2 of every 4 diagonals, and
        // pattern 4 colours 3 of every 8.
        for (int x = box[0]; x <= box[2]; x++)
            for (int z = box[1]; z <= box[3]; z++)
                if (pattern <= 0 || Math.floorMod(x + z, pattern * 2) < pattern / 2 + 1)
                    set(image, x, z, color);
    }

    private void outline(NativeImage image, int[] box, int color) {
        // Top and bottom rows, then the left and right columns; the corners are written twice.
        for (int x = box[0]; x <= box[2]; x++) {
            set(image, x, box[1], color);
            set(image, x, box[3], color);
        }
        for (int z = box[1]; z <= box[3]; z++) {
            set(image, box[0], z, color);
            set(image, box[2], z, color);
        }
    }

    private void set(NativeImage image, int x, int z, int color) {
        if (grid == null || !grid.contains(x, z)) return;
        // World block to image pixel: with grid.minX = -32, block x = -30 lands in column 2.
        image.m_84988_(x - grid.minX, z - grid.minZ, abgr(color));
    }

    /** ARGB from the palette to NativeImage's ABGR byte order. */
    private static int abgr(int argb) {
        // Keeps alpha and green and swaps the red and blue bytes: 0xFF112233 becomes 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    private static int mapSize(GovernorTabContext ctx) {
        // The map is square: its side is the smaller of the tab height and the width left after
        // the legend and its gap. A tab 300 wide and 200 high gives min(200, 214) = 200.
        return Math.min(ctx.getHeight(), ctx.getWidth() - LEGEND_WIDTH - LEGEND_GAP);
    }

    private static int legendX(GovernorTabContext ctx) {
        // The legend starts just past the map's right edge plus the gap, and the size buttons
        // start there too.
        return ctx.getLeft() + mapSize(ctx) + LEGEND_GAP;
    }

    private static int rowY(GovernorTabContext ctx, int row) {
        /* A small gap wherever the layer changes. */
        int y = ctx.getTop() + ROW * 2;
        // Two rows are left free above the first legend row for the size buttons. Row 3, the first
        // water row, lands at top + 20 + 10 + 10 + 14 = top + 54.
        for (int i = 1; i <= row; i++)
            y += ROW + (ROWS[i].layer() != ROWS[i - 1].layer() ? 4 : 0);
        return y;
    }

    @Override
    public void render(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        // Per-frame order matters. update refreshes the overlay and the hover targets are reset.
        // The map draws and, through renderOverlay, fills the targets again from the cursor. The
        // legend adds its lines, and the tooltip or open list is drawn last. mouseClicked reads
        // the targets set here, so a click acts on what the last frame showed.
        update(ctx);
        hoverLines.clear();
        probeBox = null;
        ghost = null;
        removable = -1;
        demolishBox = null;
        demolishPlot = -1;
        cancelArea = null;
        undoBox = null;
        int mapSize = mapSize(ctx);
        if (map == null) map = new ClaimMapView();
        // The overlay callback runs inside the map's frame, which provides the block-to-screen
        // transform used by every outline.
        map.render(g, ctx.getFont(), ctx.getLeft(), ctx.getTop(), mapSize, mapSize,
                ctx.getClaimChunks(), List.of(),
                (graphics, frame) -> renderOverlay(graphics, ctx, frame, mouseX, mouseY),
                mouseX, mouseY);
        renderLegend(g, ctx, mouseX, mouseY);
        // The open list survives only while the cursor is over it; moving away closes it without a
        // pick.
        if (placeList != null) {
            if (placeList.m_5953_(mouseX, mouseY)) {
                /* The open list is drawn on top and hides the tooltip. */
                placeList.m_87963_(g, mouseX, mouseY, 0f);
                return;
            }
            placeList = null;
        }
        if (!hoverLines.isEmpty()) g.m_280666_(ctx.getFont(), hoverLines, mouseX, mouseY);
    }

    private void renderOverlay(GuiGraphics g, GovernorTabContext ctx, ClaimMapView.Frame frame,
                               int mouseX, int mouseY) {
        // Moves to the grid's origin on screen and scales so one texture pixel covers one block,
        // then draws the whole texture with blending on so the transparent pixels show the map
        // below.
        if (overlayId != null && grid != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(frame.screenX(grid.minX), frame.screenZ(grid.minZ), 0);
            g.m_280168_().m_85841_((float) frame.scale(), (float) frame.scale(), 1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            g.m_280163_(overlayId, 0, 0, 0f, 0f, grid.width, grid.depth, grid.width, grid.depth);
            RenderSystem.disableBlend();
            g.m_280168_().m_85849_();
        }
        // The centre and each bell get the same marker.
        if (center != null) marker(g, frame, center.m_123341_(), center.m_123343_());
        for (BlockPos bell : bells) marker(g, frame, bell.m_123341_(), bell.m_123343_());

        for (int[] gate : gates) {
            // Each gate is drawn as the strip gateBox gives for its chunk and side, in the player
            // or Governor colour.
            int[] box = gateBox(gate[0], gate[1], Direction.m_122407_(gate[2]));
            screenOutline(g, frame, box, gate[3] == 1 ? GATE_PLAYER : GATE_AUTO);
        }

        /* Queued demolitions: a red wash with an outline. */
        for (int[] box : demolishBoxes) {
            // Box maxima are inclusive, so the far screen edge is at max + 1; the wash is kept at
            // least one pixel wide and high when zoomed out.
            int x0 = (int) Math.round(frame.screenX(box[0]));
            int z0 = (int) Math.round(frame.screenZ(box[1]));
            int x1 = (int) Math.round(frame.screenX(box[2] + 1));
            int z1 = (int) Math.round(frame.screenZ(box[3] + 1));
            g.m_280509_(x0, z0, Math.max(x0 + 1, x1), Math.max(z0 + 1, z1), DEMOLISH_FILL);
            screenOutline(g, frame, box, DEMOLISH);
        }

        int mapSize = mapSize(ctx);
        // Hover work only happens with the cursor on the square map and over a block that the
        // frame covers.
        if (mouseX < ctx.getLeft() || mouseX >= ctx.getLeft() + mapSize
                || mouseY < ctx.getTop() || mouseY >= ctx.getTop() + mapSize) return;
        int x = frame.blockX(mouseX), z = frame.blockZ(mouseY);
        if (!frame.contains(x, z)) return;

        // Exactly one hover mode runs, in the order gate, road, place, plain inspection; each
        // returns, so their targets never mix in one frame.
        if (GATE_MODE.equals(planStep)) {
            gateHover(ctx, x, z);
            if (hoverGate != null) {
                Object[] parsed = parseGateKey(hoverGate);
                if (parsed != null) {
                    int[] box = gateBox(((ChunkPos) parsed[0]).f_45578_, ((ChunkPos) parsed[0]).f_45579_,
                            (Direction) parsed[1]);
                    // Red marks an existing gate that a right click would remove; green marks a
                    // free spot.
                    screenOutline(g, frame, box, hoverGateExists ? 0xFFD03030 : 0xFF50C040);
                }
            }
            return;
        }
        if (ROAD_MODE.equals(planStep)) {
            roadHover(x, z);
            for (long[] tile : roadPreview) screenOutline(g, frame, tileBox(tile[0], tile[1]), PLOT_PLAYER);
            return;
        }
        if (planStep != null) {
            /* The picked plot follows the cursor: outline and test result. */
            planHover(x, z);
            if (ghost != null) {
                // The fit colour is forced opaque for the outline; for a road placement the road
                // tile is outlined in the same colour.
                int color = 0xFF000000 | (ghost.fit() == 2 ? FLAT : ghost.fit() == 1 ? SHAPE : NONE);
                screenOutline(g, frame, ghost.box(), color);
                if (ghost.road() != null) screenOutline(g, frame, ghost.road(), color);
            }
            return;
        }
        /* Nothing picked: what is under the cursor, and the plot test. */
        hover(ctx, x, z);
        // Set by hoverPlot only when nothing is picked and the fit layer is visible.
        if (probeBox != null) {
            int x0 = (int) Math.round(frame.screenX(probeBox[0]));
            int z0 = (int) Math.round(frame.screenZ(probeBox[1]));
            int x1 = (int) Math.round(frame.screenX(probeBox[2] + 1));
            int z1 = (int) Math.round(frame.screenZ(probeBox[3] + 1));
            g.m_280637_(x0, z0, x1 - x0, z1 - z0, probeColor);
        }

    }

    /** An outline of a block-coordinate box on the zoomed map. */
    private static void screenOutline(GuiGraphics g, ClaimMapView.Frame frame, int[] box, int color) {
        // Corners are rounded one by one and the size is at least one pixel, so small boxes stay
        // visible when zoomed out.
        int x0 = (int) Math.round(frame.screenX(box[0]));
        int z0 = (int) Math.round(frame.screenZ(box[1]));
        int x1 = (int) Math.round(frame.screenX(box[2] + 1));
        int z1 = (int) Math.round(frame.screenZ(box[3] + 1));
        g.m_280637_(x0, z0, Math.max(1, x1 - x0), Math.max(1, z1 - z0), color);
    }

    /** Box of a gate: the 4 blocks deep strip along that side of the chunk. */
    private static int[] gateBox(int cx, int cz, Direction side) {
        // w = 3 with inclusive ends gives a 4-block strip; chunk (1, 2) on the north side yields
        // {16, 32, 31, 35}. Every side not named in the switch falls to the default, the
        // east-style strip at maxX.
        int minX = cx << 4, minZ = cz << 4, maxX = minX + 15, maxZ = minZ + 15, w = 3;
        switch (side) {
            case NORTH -> maxZ = minZ + w;
            case SOUTH -> minZ = maxZ - w;
            case WEST -> maxX = minX + w;
            default -> minX = maxX - w;
        }
        return new int[]{minX, minZ, maxX, maxZ};
    }

    /** "chunkLong:direction" back into its parts; null on garbage. */
    @Nullable
    private static Object[] parseGateKey(String key) {
        // Splits at the first colon: the number before it becomes the chunk, and the text after it
        // becomes the side. A missing or leading colon, an unknown side or a bad number all give
        // null.
        int colon = key.indexOf(':');
        if (colon <= 0) return null;
        try {
            Direction side = Direction.m_122402_(key.substring(colon + 1));
            if (side == null) return null;
            return new Object[]{new ChunkPos(Long.parseLong(key.substring(0, colon))), side};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Finds the gate spot under the cursor: inside the claim the nearest open
     *  border of the chunk, outside it the nearby edge of a claimed neighbour. */
    private void gateHover(GovernorTabContext ctx, int x, int z) {
        // All gate state is reset first, so a cursor that finds no border leaves hoverGate null
        // and clicks in gate mode do nothing.
        hoverGate = null;
        hoverGateExists = false;
        hoverGateAuto = false;
        hoverLines.add(planName(GATE_MODE));
        ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
        Direction best = null;
        // Inside the claim only sides whose neighbour chunk is unclaimed count, and the one
        // nearest the cursor wins: a point 2 blocks from an open north edge and 5 from an open
        // east edge picks north. A chunk whose four neighbours are all claimed has no candidate.
        if (ctx.getClaimChunks().contains(chunk)) {
            /* Inside the claim: the nearest side that borders unclaimed land. */
            int bestDistance = Integer.MAX_VALUE;
            for (var side : Direction.Plane.HORIZONTAL) {
                if (ctx.getClaimChunks().contains(new ChunkPos(
                        chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_()))) continue;
                int distance = borderDistance(chunk, side, x, z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = side;
                }
            }
        } else {
            /* Outside the claim: the facing edge of a claimed neighbour nearby. */
            int bestDistance = 9;
            ChunkPos inside = null;
            // Outside the claim, each claimed neighbour is tested on its side facing the cursor.
            // The border distance is negative there and is negated into blocks beyond that edge,
            // so 3 blocks south of a northern neighbour gives 3. Only 1 to 8 blocks qualify, and
            // the gate belongs to the neighbour chunk.
            for (var side : Direction.Plane.HORIZONTAL) {
                ChunkPos next = new ChunkPos(
                        chunk.f_45578_ + side.m_122429_(), chunk.f_45579_ + side.m_122431_());
                if (!ctx.getClaimChunks().contains(next)) continue;
                Direction facing = side.m_122424_();
                int distance = -borderDistance(next, facing, x, z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = facing;
                    inside = next;
                }
            }
            if (inside != null) chunk = inside;
        }
        if (best == null) {
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.gate_border",
                    "Point at the border of the claim (the wall)").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The key pairs the packed chunk with the side's text form; parseGateKey reads it back.
        hoverGate = chunk.m_45588_() + ":" + best;
        // gates stores the side as a direction data value, so the hovered side is compared the
        // same way.
        for (int[] gate : gates)
            if (gate[0] == chunk.f_45578_ && gate[1] == chunk.f_45579_
                    && gate[2] == best.m_122416_()) {
                hoverGateExists = true;
                hoverGateAuto = gate[3] == 0;
            }
        // A Governor gate can be claimed with a left click; mouseClicked sends action 14 for it as
        // it does for a new spot.
        if (hoverGateAuto)
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.gate_keep",
                    "Click: keep the Governor's gate here").m_130940_(ChatFormatting.GRAY));
        hoverLines.add((hoverGateExists
                ? Component.m_264568_("gui.workers.governor.plan.gate_remove",
                "Right click: take the gate away (wall again)")
                : Component.m_264568_("gui.workers.governor.plan.gate_place", "Click: a gate here"))
                .m_130940_(ChatFormatting.GRAY));
    }

    /** Blocks from a point to one of the four outer edges of its chunk. */
    private static int borderDistance(ChunkPos chunk, Direction side, int x, int z) {
        // 0 on the edge block itself, 15 on the opposite edge inside the chunk, and negative
        // beyond the edge.
        return switch (side) {
            case NORTH -> z - chunk.m_45605_();
            case SOUTH -> chunk.m_45609_() - z;
            case WEST -> x - chunk.m_45604_();
            default -> chunk.m_45608_() - x;
        };
    }

    /** Block box of a road tile (two blocks). */
    private static int[] tileBox(long tx, long tz) {
        // Road tiles are 2 x 2 blocks: tile (3, -1) covers {6, -2, 7, -1}.
        int x = (int) tx * 2, z = (int) tz * 2;
        return new int[]{x, z, x + 2 - 1, z + 2 - 1};
    }

    /**
     * Road mode: compute the preview of the line for the hovered tile and
     * collect click hints. Nothing is sent before a click.
     */
    private void roadHover(int x, int z) {
        // Before the first click the preview is the hovered tile alone, and a right click may
        // remove it. After that the preview is the whole line from roadStart, and the hint shows
        // its length.
        roadPreview = List.of();
        removableRoad = null;
        removableWay = null;
        long[] tile = RoadPlanner.tileOf(x, z);
        hoverLines.add(planName(ROAD_MODE));
        if (roadStart == null) {
            roadPreview = List.of(tile);
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.road_start",
                    "Click: start of the road").m_130940_(ChatFormatting.GRAY));
            /* An existing way or a road of your own can be removed, unless it
             * is queued for demolition. */
            String key = RoadPlanner.key(tile);
            int[] box = tileBox(tile[0], tile[1]);
            // A queued demolition over the tile blocks both removals; only the warning is shown.
            boolean queued = demolishBoxes.stream().anyMatch(q -> overlaps(q, box));
            if (queued)
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.demolish_queued",
                        "Is being taken away").m_130940_(ChatFormatting.RED));
            else if (existingWays.contains(key)) {
                removableWay = key;
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.way_remove",
                        "Right click: take this way away (dirt again)").m_130940_(ChatFormatting.GRAY));
            } else if (drawnRoads.contains(key)) {
                removableRoad = key;
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.road_remove",
                        "Right click: take this piece away").m_130940_(ChatFormatting.GRAY));
            }
            return;
        }
        roadPreview = line(roadStart, tile);
        // Two blocks per tile: a 5-tile preview reads "10 blocks".
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.road_length", "%s blocks",
                roadPreview.size() * 2).m_130940_(ChatFormatting.GRAY));
        hoverLines.add(Component.m_264568_("gui.workers.governor.plan.road_next",
                "Click: draw to here, right click: stop").m_130940_(ChatFormatting.GRAY));
    }

    /** Every tile of the line between two tiles, stepping one axis at a time. */
    private static List<long[]> line(long[] from, long[] to) {
        // Moves one tile on one axis per step, so neighbouring tiles share an edge and the path
        // holds |dx| + |dz| + 1 tiles, capped at MAX_DRAWN. From (0,0) to (3,1), z waits while
        // (doneX + 1)·1 ≤ (doneZ + 1)·3, giving (0,0), (1,0), (2,0), (3,0), (3,1). Equal ends give
        // one tile.
        List<long[]> tiles = new ArrayList<>();
        long dx = to[0] - from[0], dz = to[1] - from[1];
        long stepX = Long.signum(dx), stepZ = Long.signum(dz);
        long ax = Math.abs(dx), az = Math.abs(dz);
        long x = from[0], z = from[1], doneX = 0, doneZ = 0;
        tiles.add(new long[]{x, z});
        while ((doneX < ax || doneZ < az) && tiles.size() < MAX_DRAWN) {
            /* Whichever axis is behind its proportional share moves next. */
            if (doneZ < az && (doneX >= ax || (doneX + 1) * az > (doneZ + 1) * ax)) {
                z += stepZ;
                doneZ++;
            } else {
                x += stepX;
                doneX++;
            }
            tiles.add(new long[]{x, z});
        }
        return tiles;
    }

    /** Place mode: test the picked step where the cursor points. */
    private void planHover(int x, int z) {
        // An existing plot under the cursor comes first: its name and state, and a remove hint
        // only while it is still reserved. Otherwise the step's footprint is tested as a work
        // area, on the coast, or beside the nearest road.
        String step = planStep;
        if (step == null) return;
        for (Plot plot : plots)
            if (inside(plot.box(), x, z)) {
                hoverLines.add(planName(plot.step()));
                hoverLines.add(plotState(plot.state()).m_6881_().m_130940_(ChatFormatting.GRAY));
                if (plot.state() == 0) {
                    removable = plot.id();
                    hoverLines.add(removeHint(plot));
                }
                return;
            }
        int[] dims = plotSizes.get(step);
        if (dims == null) return;
        // The longer side of the footprint sets the search reach and is passed to areaHover as the
        // square's side.
        int blocks = Math.max(dims[0], dims[1]);
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.place_dims", "%1$s (%2$s x %3$s)",
                planName(step), dims[0], dims[1]));
        if (grid == null) return;
        if (VillageLayout.areaSize(step) > 0) {
            areaHover(step, x, z, blocks);
            return;
        }
        /* Coastal steps go to the shore, all others beside a road. */
        if (VillageLayout.isCoastal(step)) {
            coastHover(x, z, dims);
            return;
        }
        // floorDiv rounds negative blocks down, so block -3 is in tile -2, matching tileBox.
        int tx = Math.floorDiv(x, 2);
        int tz = Math.floorDiv(z, 2);
        // A 7 x 9 footprint gives 9 / 2 + 3 = 7 tiles; road tiles farther than that on either axis
        // are skipped before any box is built.
        int reach = blocks / 2 + 3;
        int[] bestRoad = null;
        Direction bestFacing = null;
        int[] bestBox = null;
        double bestDistance = Double.MAX_VALUE;
        for (int[] road : roads) {
            if (Math.abs(road[0] - tx) > reach || Math.abs(road[1] - tz) > reach) continue;
            /* Every side of the road tile; the nearest tile whose box holds the cursor wins. */
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // VillageLayout.rect gives the footprint beside the road tile on that side; only
                // boxes that contain the cursor stay in the race.
                int[] box = VillageLayout.rect(new long[]{road[0], road[1]}, facing, dims[0], dims[1]);
                if (!inside(box, x, z)) continue;
                // Squared distance from the cursor to the road tile's middle; only a strictly
                // smaller distance replaces the best, so ties keep the first road and side.
                double dx = RoadPlanner.middle(road[0]) - x, dz = RoadPlanner.middle(road[1]) - z;
                double distance = dx * dx + dz * dz;
                if (distance >= bestDistance) continue;
                bestDistance = distance;
                bestRoad = road;
                bestFacing = facing;
                bestBox = box;
            }
        }
        if (bestBox == null) {
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.place_road", "Point beside a road")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The winning box is probed against the grid. A fisher that fits but has no water within 4
        // blocks is turned into fit 0 with reason no_water.
        PlanGrid.Probe probe = grid.probe(bestBox[0], bestBox[1], bestBox[2], bestBox[3], limits);
        /* A fisher needs water nearby. */
        if (probe.fit() != 0 && step.equals(ProductionStep.FISHER.getKey())
                && !grid.waterNear(bestBox[0], bestBox[1], bestBox[2], bestBox[3], 4))
            probe = new PlanGrid.Probe((byte) 0, "no_water", 0, 0);
        // The ghost keeps the road tile's key and box, so the click can send the tile and the
        // outline can mark the road it hangs on.
        int[] roadBox = tileBox(bestRoad[0], bestRoad[1]);
        ghost = new Ghost(RoadPlanner.key(new long[]{bestRoad[0], bestRoad[1]}),
                bestFacing.m_122416_(), bestBox, roadBox, probe.fit());
        // Fit 2 reads green, 1 gold, 0 red; the result text takes the probe's cut and fill counts.
        ChatFormatting color = probe.fit() == 2 ? ChatFormatting.GREEN
                : probe.fit() == 1 ? ChatFormatting.GOLD : ChatFormatting.RED;
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.result." + probe.reason(),
                resultFallback(probe.reason()), probe.cut(), probe.fill()).m_130940_(color));
        // The click hint appears only when placing is possible, matching the fit test in
        // mouseClicked.
        if (probe.fit() != 0)
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.place_click", "Click: plan it here")
                    .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Coastal placement: for each facing the box is shifted back and forth by
     * up to {@link #COAST_SNAP} blocks until its land half fits and its water
     * half is mostly water; the smallest shift wins.
     */
    private void coastHover(int x, int z, int[] dims) {
        // Shifts are tried as 0, +1, -1, +2, -2 and so on, up to 8, along the facing's back axis.
        // A candidate needs a water share of at least 0.6 in its water half and a nonzero probe on
        // its land half. Once a facing finds a spot, later facings are tried only at strictly
        // smaller shifts, so ties keep the earlier facing.
        int[] best = null;
        Direction bestFacing = null;
        PlanGrid.Probe bestProbe = null;
        int bestShift = Integer.MAX_VALUE;
        for (var facing : Direction.Plane.HORIZONTAL) {
            var back = facing.m_122424_();
            boolean alongX = facing.m_122434_() == Direction.Axis.X;
            // Width and depth swap for facings along x: a 5 x 9 footprint facing east spans 9 on x
            // and 5 on z.
            int sx = alongX ? dims[1] : dims[0], sz = alongX ? dims[0] : dims[1];
            // The unshifted box is centred on the cursor: x0 = x - sx / 2.
            int x0 = x - sx / 2, z0 = z - sz / 2;
            test:
            for (int shift = 0; shift <= COAST_SNAP; shift++) {
                for (int sign : shift == 0 ? new int[]{1} : new int[]{1, -1}) {
                    if (shift >= bestShift) break test;
                    int bx = x0 + back.m_122429_() * shift * sign;
                    int bz = z0 + back.m_122431_() * shift * sign;
                    int[] box = {bx, bz, bx + sx - 1, bz + sz - 1};
                    /* The water half must be mostly water. */
                    int[][] halves = VillageLayout.coastSplit(box, facing);
                    // 0.6 of a 28-cell half means at least 17 water cells.
                    if (waterShare(halves[1]) < 0.6) continue;
                    PlanGrid.Probe probe = grid.probe(halves[0][0], halves[0][1],
                            halves[0][2], halves[0][3], limits);
                    if (probe.fit() == 0) continue;
                    best = box;
                    bestFacing = facing;
                    bestProbe = probe;
                    bestShift = shift;
                    break;
                }
            }
        }
        if (best == null) {
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.place_coast",
                    "Point at the shore: the fisher stands half on the land, half over the water")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        /* No road: the box itself is the place. */
        ghost = new Ghost(best[0] + "," + best[1], bestFacing.m_122416_(),
                best, null, bestProbe.fit());
        // Candidates with fit 0 were skipped, so only green or gold can appear here. The ghost has
        // no road box, which mouseClicked turns into the "|free" argument.
        ChatFormatting color = bestProbe.fit() == 2 ? ChatFormatting.GREEN : ChatFormatting.GOLD;
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.result." + bestProbe.reason(),
                resultFallback(bestProbe.reason()), bestProbe.cut(), bestProbe.fill()).m_130940_(color));
        hoverLines.add(Component.m_264568_("gui.workers.governor.plan.place_click", "Click: plan it here")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** Share of a box that covers water (by the grid cells). */
    private double waterShare(int[] box) {
        // Every block of the box is counted, including blocks outside the grid, but only grid
        // cells of kind 3 count as water; an empty box gives 0.
        int water = 0, all = 0;
        for (int x = box[0]; x <= box[2]; x++)
            for (int z = box[1]; z <= box[3]; z++) {
                all++;
                if (grid.contains(x, z) && grid.kind[grid.index(x, z)] == 3) water++;
            }
        return all == 0 ? 0 : water / (double) all;
    }

    private static String dimsText(int[] dims) {
        // Width and depth joined by a multiplication sign, as in 7×9.
        return dims[0] + "\u00d7" + dims[1];
    }

    /** Place mode for work areas: a square around the cursor, tested as field or forest. */
    private void areaHover(String step, int x, int z, int blocks) {
        // A square of blocks sides centred on the cursor; a side of 16 spans x - 8 to x + 7. A
        // farm step is tested as a field and every other area step as a forest, and a forest
        // result of few_trees is raised to fit 1. The ghost gets facing -1, so mouseClicked sends
        // only the step and the corner.
        int x0 = x - blocks / 2, z0 = z - blocks / 2;
        int[] box = {x0, z0, x0 + blocks - 1, z0 + blocks - 1};
        boolean field = step.equals(ProductionStep.FARM.getKey());
        PlanGrid.Probe probe = field ? grid.probeField(box[0], box[1], box[2], box[3])
                : grid.probeForest(box[0], box[1], box[2], box[3]);
        byte fit = probe.fit();
        /* Too few trees still works: the lumberjack plants saplings. */
        if (!field && probe.reason().equals("few_trees")) fit = 1;
        ghost = new Ghost(x0 + "," + z0, -1, box, null, fit);
        ChatFormatting color = fit == 2 ? ChatFormatting.GREEN
                : fit == 1 ? ChatFormatting.GOLD : ChatFormatting.RED;
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.result." + probe.reason(),
                resultFallback(probe.reason()), probe.cut()).m_130940_(color));
        if (!field && probe.reason().equals("few_trees"))
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.plant",
                    "The lumberjack plants saplings there").m_130940_(ChatFormatting.GRAY));
        if (fit != 0)
            hoverLines.add(Component.m_264568_("gui.workers.governor.plan.place_click", "Click: plan it here")
                    .m_130940_(ChatFormatting.GRAY));
    }

    private static void marker(GuiGraphics g, ClaimMapView.Frame frame, int x, int z) {
        // Finds the block's centre on screen, then draws a 5 x 5 black square with a 3 x 3 core in
        // the bell colour.
        int sx = (int) Math.floor(frame.screenX(x + 0.5)), sz = (int) Math.floor(frame.screenZ(z + 0.5));
        g.m_280509_(sx - 2, sz - 2, sx + 3, sz + 3, 0xFF000000);
        g.m_280509_(sx - 1, sz - 1, sx + 2, sz + 2, BELL);
    }

    /** Hover lines for the first visible layer under the cursor, else the ground tests. */
    private void hover(GovernorTabContext ctx, int x, int z) {
        // Checks the visible layers in a fixed order and stops at the first hit: plots, roads,
        // walls, buildings, work areas, water, then the ground tests. A hidden layer is skipped,
        // so whatever lies under it is reported instead.
        if (!hidden.contains(Layer.PLOTS))
            for (Plot plot : plots) {
                if (!inside(plot.box(), x, z)) continue;
                hoverLines.add(planName(plot.step()));
                hoverLines.add(plotState(plot.state()).m_6881_().m_130940_(ChatFormatting.GRAY));
                if (plot.player())
                    hoverLines.add(Component.m_264568_("gui.workers.governor.plan.plot.player", "Planned by you")
                            .m_130940_(ChatFormatting.GOLD));
                // The Governor's reason for the step is shown only for plots that are not built
                // yet.
                Component reason = stepReason(ctx, plot.step());
                if (reason != null && plot.state() != 2)
                    hoverLines.add(reason.m_6881_().m_130940_(ChatFormatting.GRAY));
                // Right-click target priority: cancel the build when the plot has a cancel area,
                // else remove a reserved plot, else demolish a built one. A shaping plot without a
                // cancel area offers none.
                if (!plot.cancel().isEmpty()) {
                    cancelArea = plot.cancel();
                    hoverLines.add(Component.m_264568_("gui.workers.governor.plan.cancel_hint",
                            "Right click: cancel the build").m_130940_(ChatFormatting.GRAY));
                } else if (plot.state() == 0) {
                    removable = plot.id();
                    hoverLines.add(removeHint(plot));
                } else if (plot.state() == 2) {
                    demolishHover(plot.box(), plot.id());
                }
                return;
            }
        if (!hidden.contains(Layer.ROADS)) {
            // Road tiles are found by exact tile match; the state picks both the translation key
            // and the fallback text.
            int tx = Math.floorDiv(x, 2), tz = Math.floorDiv(z, 2);
            for (int[] road : roads)
                if (road[0] == tx && road[1] == tz) {
                    hoverLines.add(Component.m_264568_("gui.workers.governor.plan.road." + road[2],
                            roadFallback(road[2])));
                    return;
                }
        }
        if (!hidden.contains(Layer.BUILDINGS)) {
            for (int[] wall : walls) {
                if (!inside(wall, x, z)) continue;
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.wall", "Wall"));
                return;
            }
            // Demolition uses the building's bounding box, which can include ground between its
            // parts.
            Building building = buildingAt(x, z);
            if (building != null) {
                if (!building.jobs.isEmpty()) {
                    hoverLines.add(Component.m_264568_("gui.workers.governor.plan.work", "Workplace"));
                    for (String job : building.jobs)
                        hoverLines.add(professionName(job).m_6881_().m_130940_(ChatFormatting.GRAY));
                } else if (building.beds > 0) {
                    hoverLines.add(Component.m_264568_("gui.workers.governor.plan.home", "Villager home"));
                    hoverLines.add(Component.m_264642_("gui.workers.governor.plan.beds", "Beds: %s", building.beds)
                            .m_130940_(ChatFormatting.GRAY));
                } else {
                    hoverLines.add(Component.m_264568_("gui.workers.governor.plan.building", "Building"));
                }
                demolishHover(building.bounds(), -1);
                return;
            }
        }
        if (!hidden.contains(Layer.AREAS)) {
            for (Area area : areas) {
                if (!inside(area.box(), x, z)) continue;
                hoverLines.add(Component.m_237115_(area.name()));
                return;
            }
        }
        if (!hidden.contains(Layer.WATER)) {
            // Water counts from the grid (kind 3) or from any server water box.
            boolean wet = grid != null && grid.contains(x, z) && grid.kind[grid.index(x, z)] == 3;
            for (int[] box : water)
                if (inside(box, x, z)) wet = true;
            if (wet) {
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.water", "Water"));
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.water_hint",
                        "A fisher can stand beside it").m_130940_(ChatFormatting.GRAY));
                return;
            }
        }
        /* Nothing else under the cursor: the ground tests. */
        if (grid != null && grid.contains(x, z)) {
            // Kind 0 marks a cell the grid could not read; the plot and field tests are skipped
            // there.
            if (grid.kind[grid.index(x, z)] == 0) {
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.unknown", "Not loaded: come closer")
                        .m_130940_(ChatFormatting.GRAY));
                return;
            }
            // The plot test runs only while the fit layer is shown, but the field and forest tests
            // below always run.
            if (!hidden.contains(Layer.FIT))
                hoverPlot(x, z);
            {
                /* A 9 x 9 field around the cursor. */
                int fx = x - 4, fz = z - 4;
                // A 9 x 9 field from x - 4 to x + 4, then a 16 x 16 forest from x - 8 to x + 7;
                // the field result is green or red, with no gold.
                PlanGrid.Probe field = grid.probeField(fx, fz, fx + 9 - 1, fz + 9 - 1);
                hoverLines.add(Component.m_264642_("gui.workers.governor.plan.field", "Field %s x %s", 9, 9));
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.result." + field.reason(),
                                resultFallback(field.reason()))
                        .m_130940_(field.fit() == 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
                /* And a 16 x 16 forest for the lumberjack. */
                int lx = x - 8, lz = z - 8;
                PlanGrid.Probe forest = grid.probeForest(lx, lz, lx + 16 - 1, lz + 16 - 1);
                hoverLines.add(Component.m_264642_("gui.workers.governor.plan.forest", "Forest %s x %s", 16, 16));
                hoverLines.add(Component.m_264642_("gui.workers.governor.plan.result." + forest.reason(),
                                resultFallback(forest.reason()), forest.cut())
                        .m_130940_(forest.fit() == 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
            }
        }
    }

    private void hoverPlot(int x, int z) {
        // A square of the chosen plot size centred on the cursor and probed with limits; its box
        // and fit colour are kept for renderOverlay. With size 9 and x = 10 it spans 6 to 14.
        int blocks = VillageLayout.PLOT_SIZES[size];
        int x0 = x - blocks / 2, z0 = z - blocks / 2;
        PlanGrid.Probe probe = grid.probe(x0, z0, x0 + blocks - 1, z0 + blocks - 1, limits);
        probeBox = new int[]{x0, z0, x0 + blocks - 1, z0 + blocks - 1};
        probeColor = 0xFF000000 | (probe.fit() == 2 ? FLAT : probe.fit() == 1 ? SHAPE : NONE);
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.test", "Plot %1$s x %1$s", blocks));
        hoverLines.add(Component.m_264642_("gui.workers.governor.plan.result." + probe.reason(),
                        resultFallback(probe.reason()), probe.cut(), probe.fill())
                .m_130940_(probe.fit() == 2 ? ChatFormatting.GREEN
                        : probe.fit() == 1 ? ChatFormatting.GOLD
                        : ChatFormatting.RED));
    }

    private static Component plotState(int state) {
        // 1 and 2 have their own wording; every other state, 0 included, reads as reserved.
        return switch (state) {
            case 1 -> Component.m_264568_("gui.workers.governor.plan.plot.shaping", "Shaping the land");
            case 2 -> Component.m_264568_("gui.workers.governor.plan.plot.built", "Built");
            default -> Component.m_264568_("gui.workers.governor.plan.plot.reserved", "Reserved");
        };
    }

    /** The reason the Governor gives for the step, if any. */
    @Nullable
    private static Component stepReason(GovernorTabContext ctx, String step) {
        // The first entry of the screen's step list with a matching type and a non-empty reason
        // wins; its arg goes in with the reason.
        ListTag steps = ctx.getData().m_128437_("steps", 10);
        for (int i = 0; i < steps.size(); i++) {
            CompoundTag entry = steps.m_128728_(i);
            if (entry.m_128461_("type").equals(step) && !entry.m_128461_("reason").isEmpty())
                return GovernorProduction.reasonText(entry.m_128461_("reason"), entry.m_128461_("arg"));
        }
        return null;
    }

    private static Component professionName(String id) {
        // A null result shows the raw id; otherwise the key is built from both parts, with
        // "minecraft" left out of it.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return Component.m_237113_(id);
        String namespace = key.m_135827_().equals("minecraft") ? "" : key.m_135827_() + ".";
        return Component.m_237115_("entity.minecraft.villager." + namespace + key.m_135815_());
    }

    private static void send(GovernorTabContext ctx, int action, String arg) {
        // Every map action goes to the server as the claim id, an action number and one string
        // argument. The plan lists change only when read runs on new data.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorProduction(ctx.getClaimId(), action, arg));
    }

    private static String roadFallback(int state) {
        // Text used when the road key has no translation; unknown states read as planned roads, as
        // in drawOverlay.
        return switch (state) {
            case 1 -> "Road, being built";
            case 2 -> "Road";
            case 3 -> "Path, gets paved";
            default -> "Planned road";
        };
    }

    private static String resultFallback(String reason) {
        // Fallback texts used when the result key has no translation; the %s slots take the
        // probe's cut and fill or its tree count. Any reason not listed reads as too steep.
        return switch (reason) {
            case "flat" -> "Fits, the ground is flat";
            case "shaping" -> "Fits after shaping: %s down, %s up";
            case "outside" -> "Too close to the claim border";
            case "unknown" -> "Not loaded: come closer";
            case "water" -> "Water in the way";
            case "no_water" -> "No water near: the fisher stands at the water";
            case "built" -> "Something built in the way";
            case "taken" -> "A road, plot or work area in the way";
            case "trees" -> "Trees in the way";
            case "not_tillable" -> "No dirt or grass";
            case "field" -> "Fits";
            case "wet" -> "Too much water";
            case "few_trees" -> "Too few trees (%s)";
            case "forest" -> "Fits: %s trees";
            default -> "Too steep to shape";
        };
    }

    /**
     * Each row shows a swatch (an outline for layers drawn as outlines, otherwise a filled square
     * with a black border) and text cut to the legend width; hidden layers turn grey.
     */
    private void renderLegend(GuiGraphics g, GovernorTabContext ctx, int mouseX, int mouseY) {
        Font font = ctx.getFont();
        int x = legendX(ctx);
        for (int i = 0; i < ROWS.length; i++) {
            Row row = ROWS[i];
            int y = rowY(ctx, i);
            /* Hidden layers are greyed out. */
            boolean off = hidden.contains(row.layer());
            int color = off ? 0xFFA0A0A0 : 0xFF000000 | row.color();
            if (row.outline()) {
                g.m_280637_(x, y, 8, 8, color);
            } else {
                g.m_280509_(x, y, x + 8, y + 8, 0xFF000000);
                g.m_280509_(x + 1, y + 1, x + 7, y + 7, color);
            }
            String text = Component.m_264568_("gui.workers.governor.plan.legend." + row.key(),
                    row.fallback()).getString();
            // The text starts 11 pixels right of the swatch, so it is cut 11 pixels shorter than
            // the legend.
            g.m_280056_(font, font.m_92834_(text, LEGEND_WIDTH - 11), x + 11, y,
                    off ? GRAY : TEXT, false);
            /* The whole row width is the hit area. */
            if (mouseX >= x && mouseX < x + LEGEND_WIDTH && mouseY >= y - 1 && mouseY < y + ROW - 1) {
                // The hit area runs from one pixel above the row to ROW - 1 below it, the same
                // range mouseClicked tests.
                hoverLines.add(Component.m_237113_(text));
                hoverLines.add(Component.m_264568_("gui.workers.governor.plan.tooltip.legend",
                        "Click to hide or show").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    @Override
    public boolean mouseScrolled(GovernorTabContext ctx, double mouseX, double mouseY, double delta) {
        // Only an open dropdown takes scroll here; the side panel gets its scroll through its own
        // widget.
        return placeList != null && placeList.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Steps run in priority order and the first that handles the click ends it: open dropdown,
     * gate mode, road mode, right-click cancel, undo or demolish, removing a reserved plot,
     * placing the ghost, then the legend toggles.
     */
    @Override
    public boolean mouseClicked(GovernorTabContext ctx, double mouseX, double mouseY, int button) {
        /* An open list takes the click first; any other click closes it, and a
         * click on its box ends there. */
        if (placeList != null) {
            ScrollDropDownMenu<String> menu = placeList;
            // Compares the menu's anchor rectangle with the rest of its open list. A click in the
            // list picks; a click on the anchor only closes the list; any other click closes it
            // and goes on to the steps below.
            boolean onBox = mouseX >= menu.m_252754_() && mouseX < menu.m_252754_() + menu.m_5711_()
                    && mouseY >= menu.m_252907_() && mouseY < menu.m_252907_() + menu.m_93694_();
            if (!onBox && menu.m_5953_(mouseX, mouseY)) {
                menu.onMouseClick(mouseX, mouseY);
                return true;
            }
            placeList = null;
            if (onBox) return true;
        }

        int mapSize = mapSize(ctx);
        boolean onMap = mouseX >= ctx.getLeft() && mouseX < ctx.getLeft() + mapSize
                && mouseY >= ctx.getTop() && mouseY < ctx.getTop() + mapSize;
        /* Gate mode: a click places a gate, a right click removes one. */
        if (GATE_MODE.equals(planStep) && onMap) {
            // Without a hovered gate a map click in gate mode is still consumed, so it never
            // reaches the place or demolish steps.
            if (hoverGate != null) {
                /* Only a new gate or the Governor's own can be set. */
                if (button == 0 && (!hoverGateExists || hoverGateAuto))
                    send(ctx, 14, hoverGate);
                else if (button == 1 && hoverGateExists)
                    send(ctx, 15, hoverGate);
            }
            return true;
        }
        if (ROAD_MODE.equals(planStep) && onMap) {
            // Right click first stops a line in progress; only with no start does it remove an
            // existing way (13) or, failing that, a road piece of the player's (9).
            if (button == 1) {
                /* Stop drawing, or remove the way or road under the cursor. */
                if (roadStart != null) roadStart = null;
                else if (removableWay != null)
                    send(ctx, 13, removableWay);
                else if (removableRoad != null)
                    send(ctx, 9, removableRoad);
                return true;
            }
            if (button == 0 && !roadPreview.isEmpty()) {
                /* The line ends in this tile and becomes the next start: one
                 * click per LINE, not per tile. */
                long[] end = roadPreview.get(roadPreview.size() - 1);
                // The first click only sets the start. Later clicks send all tiles joined by ';',
                // so a 5-tile line is one action 8 with five keys, and its end tile becomes the
                // next line's start.
                if (roadStart != null) {
                    StringBuilder arg = new StringBuilder();
                    for (long[] tile : roadPreview) {
                        if (!arg.isEmpty()) arg.append(';');
                        arg.append(RoadPlanner.key(tile));
                    }
                    send(ctx, 8, arg.toString());
                }
                roadStart = end;
                return true;
            }
        }
        /* Without a place mode a right click cancels a build, takes back a
         * queued demolition or queues one. */
        if (onMap && button == 1 && planStep == null) {
            // Cancel comes before undo, and undo before a new demolition; demolishHover sets only
            // one of the last two.
            if (cancelArea != null) {
                send(ctx, 11, cancelArea);
                return true;
            }
            if (undoBox != null) {
                send(ctx, 12,
                        undoBox[0] + "," + undoBox[1] + "," + undoBox[2] + "," + undoBox[3]);
                return true;
            }
            if (demolishBox != null) {
                // Box {10, 20, 15, 25} of plot 4 becomes "10,20,15,25|4"; a building that is no
                // plot sends the box alone.
                String arg = demolishBox[0] + "," + demolishBox[1] + ","
                        + demolishBox[2] + "," + demolishBox[3]
                        + (demolishPlot >= 0 ? "|" + demolishPlot : "");
                send(ctx, 10, arg);
                return true;
            }
        }
        // Also reached in place mode, where planHover sets removable for a reserved plot under the
        // cursor.
        if (onMap && button == 1 && removable >= 0) {
            send(ctx, 7, Integer.toString(removable));
            return true;
        }
        /* Place the ghost: a work area, a free (coastal) piece or one beside a road. */
        if (planStep != null && onMap && button == 0 && ghost != null && ghost.fit() != 0) {
            // A work area sends "step|x,z", a coastal piece "step|x,z|facing|free", and a road
            // placement "step|tileKey|facing".
            String arg = ghost.facing() < 0 ? planStep + "|" + ghost.tile()
                    : ghost.road() == null ? planStep + "|" + ghost.tile() + "|"
                    + ghost.facing() + "|free"
                    : planStep + "|" + ghost.tile() + "|" + ghost.facing();
            send(ctx, 6, arg);
            return true;
        }

        int x = legendX(ctx);
        // Clicks left or right of the legend column are not handled here.
        if (mouseX < x || mouseX >= x + LEGEND_WIDTH) return false;
        for (int i = 0; i < ROWS.length; i++) {
            int y = rowY(ctx, i);
            if (mouseY < y - 1 || mouseY >= y + ROW - 1) continue;
            Layer layer = ROWS[i].layer();
            // remove returns false when the layer was visible, so it is added: one click toggles
            // it. dirty makes the next update repaint the texture with the change.
            if (!hidden.remove(layer)) hidden.add(layer);
            dirty = true;
            return true;
        }
        return false;
    }
}
