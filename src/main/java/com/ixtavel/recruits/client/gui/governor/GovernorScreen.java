/*
 * Draws a Governor's sheet from a GovernorSnapshot and turns its buttons into network messages;
 * the snapshot itself is never altered here. rebuild() is the hub: it keeps the list scroll
 * offsets and drops the old page widgets. It then builds the office row and, when the snapshot has
 * a claim, the tab row and the widgets of the open page. update(), the tab buttons and the group
 * drop-down all call it. Text and the claim map are drawn each frame by renderForeground, which
 * dispatches on the same tab field the build step used. The open page is kept in static fields so
 * a new screen opens on it, and addon pages take part through IGovernorTab with a
 * GovernorTabContext made at build time.
 */
package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.api.governor.GovernorTabContext;
import com.ixtavel.recruits.client.api.governor.GovernorTabs;
import com.ixtavel.recruits.client.api.governor.IGovernorTab;
import com.ixtavel.recruits.client.governor.GovernorSnapshot;
import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.recruits.client.gui.commandscreen.GovernorCategory;
import com.ixtavel.recruits.client.gui.component.UnitIcons;
import com.ixtavel.recruits.client.gui.widgets.PanelList;
import com.ixtavel.recruits.client.gui.widgets.ScrollDropDownMenu;
import com.ixtavel.recruits.client.gui.widgets.SelectedClaimWidget;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.governor.GovernorUnitType;
import com.ixtavel.recruits.network.MessageGovernorAssignGroup;
import com.ixtavel.recruits.network.MessageGovernorReleaseRecruit;
import com.ixtavel.recruits.network.MessageGovernorRemovePost;
import com.ixtavel.recruits.network.MessageGovernorSetAutoPosts;
import com.ixtavel.recruits.network.MessageGovernorSetBudget;
import com.ixtavel.recruits.network.MessageGovernorSetClaim;
import com.ixtavel.recruits.network.MessageGovernorSetQuestMode;
import com.ixtavel.recruits.network.MessageGovernorSetTax;
import com.ixtavel.recruits.world.NobleReputation;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The Governor's sheet.
 *
 * Tabs: INFO (where it all stands), GARRISON (the men and their budget),
 * ORDER (the posts), VILLAGE (taxes and quests, only for a claim with a
 * village) and one page per addon module that asks to be seen.
 *
 * The screen computes nothing itself; it draws the snapshot it was given
 * and is rebuilt whenever a fresh one arrives.
 */
@OnlyIn(Dist.CLIENT)
public class GovernorScreen extends RecruitsScreenBase {

    // layout ////////////////////////////////////////////////////////////////
    private static final int WIDTH = 310;
    /**
     * The sheet is 310 by 274 pixels; the positions below are offsets from guiLeft and guiTop
     * inside that box.
     */
    private static final int HEIGHT = 274;
    /**
     * The tab buttons sit 6 below HEADER (y 30 to 48), between the separator lines that
     * renderBackground draws at HEADER+1 and HEADER+27.
     */
    private static final int HEADER = 24;      // title and tab row
    /**
     * Page content starts here: the GARRISON budget row, the ORDER toggle, the VILLAGE lines, the
     * INFO column and the module area are all placed from CONTENT.
     */
    private static final int CONTENT = 58;     // top of the page content

    /**
     * Text colours without an alpha byte; the filled rectangles elsewhere OR in 0xFF000000
     * themselves.
     */
    private static final int TEXT = 0x404040;
    private static final int RED = 0xB02020;
    private static final int GREEN = 0x207020;

    /**
     * The pages of the sheet.
     */
    private enum Tab {INFO, GARRISON, ORDER, VILLAGE, MODULE}

    /**
     * Static, so the chosen page outlives the screen and a new GovernorScreen starts on it;
     * rebuild may fall back to INFO for one instance without changing this field.
     */
    private static Tab lastTab = Tab.INFO;

    /** Which module page was open, so that reopening the sheet restores it. */
    @Nullable
    private static ResourceLocation lastModule;

    /**
     * Replaced wholesale by update(). Button lambdas read this field when clicked, not when built,
     * so they always act on the latest snapshot.
     */
    private GovernorSnapshot snapshot;
    /**
     * The page of this instance; rebuild forces it back to INFO when its page cannot be shown for
     * the current snapshot.
     */
    private Tab tab;
    /** The open addon page and its render context, rebuilt with the widgets. */
    @Nullable
    private IGovernorTab moduleTab;
    @Nullable
    private GovernorTabContext moduleContext;

    // GARRISON: the assign-group row below the unit list
    @Nullable
    private RecruitsGroup selectedGroup;
    @Nullable
    private ScrollDropDownMenu<RecruitsGroup> groupDropDown;

    @Nullable
    private PanelList<UnitEntry> unitList;
    // The offset of each list, remembered over rebuilds so that no refresh,
    // however it is asked for, starts the list from the top again.
    private double unitScroll;
    // ORDER: the list of all posts
    @Nullable
    private PanelList<PostEntry> postList;
    private double postScroll;
    /**
     * Created lazily the first time the INFO page draws and closed in m_7861_, so it survives
     * rebuilds and tab changes.
     */
    @Nullable
    private ClaimMapView mapView;

    /**
     * Who this sheet is about, fixed when it is opened.
     */
    @Nullable
    private final UUID governorId;

    /**
     * The office row: the Governor's claim, with buttons to change or remove it.
     */
    @Nullable
    private SelectedClaimWidget claimWidget;

    /**
     * governorId is taken once from the first snapshot; later snapshots replace snapshot but not
     * governorId, which matches() relies on. moduleTab is whatever GovernorTabs.get returns for
     * the remembered id; if that is null or not visible, rebuild drops to INFO.
     */
    public GovernorScreen(GovernorSnapshot snapshot) {
        super(Component.m_237115_("gui.recruits.governor.title"), WIDTH, HEIGHT);
        this.snapshot = snapshot;
        this.governorId = snapshot.self;
        this.tab = lastTab;
        if (lastTab == Tab.MODULE && lastModule != null) {
            this.moduleTab = GovernorTabs.get(lastModule);
        }
    }

    @Nullable
    public UUID getClaimId() {
        return snapshot.claim;
    }

    public GovernorSnapshot getSnapshot() {
        return snapshot;
    }

    /** Whether a snapshot belongs to this sheet: the same Governor, or the same claim when it has none. */
    public boolean matches(GovernorSnapshot other) {
        // Two ways to match: the same Governor UUID, or an incoming snapshot with no Governor for
        // the claim this sheet shows now. E.g. a sheet for Governor G accepts any snapshot with
        // self G, whatever its claim; a snapshot with self null for claim C is accepted by a sheet
        // whose current claim is C.
        if (governorId != null && governorId.equals(other.self))
            return true;
        return other.self == null && snapshot.claim != null && snapshot.claim.equals(other.claim);

    }

    /** A fresh snapshot has arrived: replace what stood there and redraw. */
    public void update(GovernorSnapshot snapshot) {
        // The field is set before rebuild because rebuild and every build method read
        // this.snapshot.
        this.snapshot = snapshot;
        rebuild();
    }

    @Override
    protected void m_7856_() {
        // The base step runs first; rebuild then creates all widgets, which is where the
        // remembered scroll offsets are first applied.
        super.m_7856_();
        rebuild();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Nulled after closing, so a later INFO render on this instance would create a new view.
        if (mapView != null) {
            mapView.close();
            mapView = null;
        }

        // Let every page let go of what it borrowed.
        for (IGovernorTab tab : GovernorTabs.getAll()) {
            tab.onClose();
        }
    }

    private void setTab(Tab tab) {
        // Both the instance field and the static lastTab are set, so the choice outlives the
        // screen; everything is then rebuilt for the new page.
        this.tab = tab;
        lastTab = tab;
        rebuild();
    }

    private void setModuleTab(IGovernorTab tab) {
        // The module is remembered by tabId for a later GovernorTabs.get. moduleTab must be set
        // before setTab, because rebuild checks it against the visible list.
        this.moduleTab = tab;
        lastModule = tab.tabId();
        setTab(Tab.MODULE);
    }

    /** Where a module keeps its own data in the snapshot: its sub-namespace. */
    private CompoundTag moduleData(IGovernorTab tab) {
        // Each module's compound is keyed by moduleId().toString() inside snapshot.modules; the
        // same compound goes to isVisible and into the page's context.
        return snapshot.modules.m_128469_(tab.moduleId().toString());

    }


    /** The module pages that ask to be seen for this sheet */
    private List<IGovernorTab> visibleModuleTabs() {
        // Asks each registered tab, in GovernorTabs.getAll order, whether it shows for its own
        // data; this order is also the order of the module buttons.
        List<IGovernorTab> visible = new ArrayList<>();
        for (IGovernorTab tab : GovernorTabs.getAll()) {
            if (tab.isVisible(moduleData(tab))) {
                visible.add(tab);
            }
        }
        return visible;
    }

    // build /////////////////////////////////////////////////////////////////

    private void rebuild() {
        // Offsets are read from the old lists before the fields are cleared; the new lists get
        // them back after setEntries, so a refresh keeps the user's place.
        if (unitList != null)
            unitScroll = unitList.m_93517_();
        if (postList != null)
            postScroll = postList.m_93517_();

        m_169413_();
        // Page widget fields are cleared so input and render code, which null-check them, ignore
        // pages that are not built this time.
        groupDropDown = null;
        unitList = null;
        postList = null;
        moduleContext = null;
        // The office row is built on every page, and also when there is no claim.
        buildClaimWidget();

        if (!snapshot.hasClaim()) {
            // Without an office there is nothing to govern: no budget, no
            // units, no map. Only the office widget is shown.
            return;

        }
        // A remembered VILLAGE page needs snapshot.village; without it INFO is shown. Only the
        // instance field changes, so lastTab still names VILLAGE for the next sheet.
        if (tab == Tab.VILLAGE && !snapshot.village)
            tab = Tab.INFO;


        List<IGovernorTab> modules = visibleModuleTabs();
        // A module page stays only while that exact tab object is among the visible ones;
        // otherwise INFO is shown.
        if (tab == Tab.MODULE && (moduleTab == null || !modules.contains(moduleTab)))
            tab = Tab.INFO;


        // The tabs share the row; their width shrinks with their number.
        int tabCount = 3
                + (snapshot.village ? 1 : 0) + modules.size();
        // Buttons share 298 px with 4-px gaps, capped at 70. Three or four tabs give 70 each; five
        // give (298 - 16) / 5 = 56; six give (298 - 20) / 6 = 46.
        int tabWidth = Math.min(70, (WIDTH - 12 - 4 * (tabCount - 1)) / tabCount);
        // x is threaded through addTabButton, which returns where the next button starts.
        int x = guiLeft + 6;
        x = addTabButton(x, tabWidth, Tab.INFO, Component.m_237115_("gui.recruits.governor.tab.info"), null);
        x = addTabButton(x, tabWidth, Tab.GARRISON, Component.m_237115_("gui.recruits.governor.tab.garrison"), null);
        x = addTabButton(x, tabWidth, Tab.ORDER, Component.m_237115_("gui.recruits.governor.tab.order"), null);
        if (snapshot.village)
            x = addTabButton(x, tabWidth, Tab.VILLAGE, Component.m_237115_("gui.recruits.governor.tab.village"), null);
        for (IGovernorTab module : modules) {
            x = addTabButton(x, tabWidth, Tab.MODULE, module.getTitle(), module);
        }

        // INFO builds no widgets; its text and map are drawn each frame by renderInfo.
        switch (tab) {
            case INFO: {
                break;
            }
            case GARRISON:
                buildGarrison();
                break;
            case ORDER:
                buildOrder();
                break;
            case VILLAGE:
                buildVillage();
                break;
            case MODULE:
                buildModule();
                break;
        }
    }

    private void buildModule() {
        // Without an open module or a claim nothing is built; moduleContext stays null, and input
        // and render skip the page.
        if (moduleTab == null || snapshot.claim == null)
            return;


        // The module gets the content area x guiLeft+8, y guiTop+58, 294 wide and 208 high (274 -
        // 58 - 8), its own data compound, the claim chunks and this screen's widget-adding method.
        moduleContext = new GovernorTabContext(this, snapshot.claim, moduleData(moduleTab),
                snapshot.chunks, guiLeft + 8, guiTop + CONTENT, WIDTH - 16,
                HEIGHT - CONTENT - 8, f_96547_, this::m_142416_);

        // init runs on every rebuild with a fresh context, so a module builds its widgets again
        // each time a snapshot arrives.
        moduleTab.init(moduleContext);

    }

    /**
     * The office row: the Governor's claim with a button to give it up,
     * or a button to select one.
     */
    private void buildClaimWidget() {
        // The row is 170 wide and right-aligned 8 px from the edge: x = guiLeft + 310 - 8 - 170 =
        // guiLeft + 132. That is past the name drawn at guiLeft+8 and cut to 116 px.
        int w = 170;
        int x = guiLeft + WIDTH - 8 - w;
        int y = guiTop + 4;
        // Cleared first so a rebuild without a Governor leaves no old widget in the field.
        claimWidget = null;
        // Without a Governor there is no office to show.
        if (governorId == null) {
            return;
        }

        if (snapshot.hasClaim()) {
            // The x button sends MessageGovernorSetClaim with a null claim for this Governor; the
            // widget's other action opens the claim list to pick another.
            claimWidget = new SelectedClaimWidget(f_96547_, x, y, w, 20, Component.m_237113_("x"),
                    () -> Main.SIMPLE_CHANNEL.sendToServer(
                            new MessageGovernorSetClaim(governorId, null)),
                    this::openClaimList);

            // While the Governor is inside the claim, the status shows the chunk count; otherwise
            // it shows the travelling text.
            Component status = snapshot.selfInClaim
                    ? Component.m_237110_("gui.recruits.governor.office.in_office",
                    snapshot.chunkCount)
                    : Component.m_237115_("gui.recruits.governor.office.travelling");

            // The faction comes from the claims known on the client and may be null.
            claimWidget.setClaim(snapshot.claimName, status.getString(), findFaction());
            // The button gives up the claim.
            claimWidget.setButtonTooltip(Component.m_237115_("gui.recruits.governor.office.tooltip_remove"));
            claimWidget.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.office.tooltip_change")));
            m_142416_(claimWidget);
        } else {
            // No claim yet: offer to select one.
            ExtendedButton choose = new ExtendedButton(x, y, w, 20,
                    Component.m_237115_("gui.recruits.governor.office.select"), b -> openClaimList());


            choose.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.office.tooltip_select")));
            m_142416_(choose);
        }
    }

    @Nullable
    private RecruitsFaction findFaction() {
        // Without a claim there is nothing to look up.
        if (snapshot.claim == null) {
            return null;
        }
        // the faction owning the Governor's claim
        for (RecruitsClaim claim : ClientManager.recruitsClaims) {
            // A linear scan comparing UUIDs; null entries are skipped, and null is returned when
            // no known claim matches.
            if (claim != null && snapshot.claim.equals(claim.getUUID())) {
                return claim.getOwnerFaction();

            }
        }
        return null;

    }

    /**
     * Opens the claim list to choose the Governor's claim.
     */
    private void openClaimList() {
        // Returns without effect when there is no Governor or either field the new screen needs is
        // null.
        if (governorId == null || f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }


        // The claim list receives this sheet, the Governor's id and the current snapshot.
        f_96541_.m_91152_(new SelectClaimScreen(this, f_96541_.f_91074_, governorId, snapshot));

    }

    private int addTabButton(int x, int width, Tab target, Component title,
                             @Nullable IGovernorTab module) {
        // Buttons sit at HEADER+6, 18 high. A module button goes through setModuleTab, which
        // records the module before switching; the fixed tabs call setTab with their target.
        ExtendedButton button = new ExtendedButton(x, guiTop + HEADER + 6, width, 18, title, b -> {
            if (module != null) {
                setModuleTab(module);
            } else {
                setTab(target);
            }
        });
        // The flag is false only for the open page's button: for a module button when MODULE is
        // open with this very module, for the others when tab equals target.
        button.f_93623_ = module != null ? tab != Tab.MODULE || moduleTab != module : tab != target;
        // A module tab carries its name. If that does not fit the button,
        // the tooltip does.
        if (f_96547_.m_92852_(title) > width - 6) {
            button.m_257544_(Tooltip.m_257550_(title));

        }

        m_142416_(button);
        // The next button starts 4 px after this one.
        return x + width + 4;
    }

    // GARRISON

    private int budgetY() {
        return guiTop + CONTENT;

    }

    private int unitListTop() {
        // The list starts 54 below CONTENT, under the budget row and the three text lines
        // renderGarrison draws at budgetY+20, +32 and +44.
        return guiTop + CONTENT + 54;
    }

    private int unitListBottom() {
        // Ends 28 above the bottom, leaving room for the group row at HEIGHT-22.
        return guiTop + HEIGHT - 28;
    }

    private void buildGarrison() {
        int budgetY = budgetY();
        // Layout from bx: -10 spans bx to bx+24, -1 bx+26 to +44, +1 bx+82 to +100, +10 bx+102 to
        // +126. The gap from +44 to +82 has its centre at bx+63, where renderGarrison centres the
        // budget.
        int bx = guiLeft + 110;
        m_142416_(new ExtendedButton(bx, budgetY, 24, 14, Component.m_237113_("-10"),
                b -> sendBudget(snapshot.budget - 10)));

        // Each button reads snapshot.budget at click time, so it adds to the latest value the
        // server sent.
        m_142416_(new ExtendedButton(bx + 26, budgetY, 18, 14, Component.m_237113_("-1"),
                b -> sendBudget(snapshot.budget - 1)));
        m_142416_(new ExtendedButton(bx + 82, budgetY, 18, 14, Component.m_237113_("+1"),
                b -> sendBudget(snapshot.budget + 1)));
        m_142416_(new ExtendedButton(bx + 102, budgetY, 24, 14, Component.m_237113_("+10"),
                b -> sendBudget(snapshot.budget + 10)));

        int top = unitListTop();
        // 284 px wide and unitListBottom - top = 134 px high with 34-px rows, so about four rows
        // show at once.
        unitList = new PanelList<>(
                guiLeft + 8, top, WIDTH - 26,
                unitListBottom() - top, 34);

        List<UnitEntry> entries = new ArrayList<>();
        // Fixed types first, then the units the modules list.
        for (GovernorUnitType type : GovernorUnitType.values()) {
            entries.add(new UnitEntry(type));
        }
        // Each module may list units under "units" as compound tags (NBT type 10); they follow the
        // fixed types in the compound's key order.
        for (String module : snapshot.modules.m_128431_()) {
            ListTag units = snapshot.modules.m_128469_(module).m_128437_("units", 10);
            for (int i = 0; i < units.size(); i++) {
                entries.add(new UnitEntry(units.m_128728_(i)));
            }
        }

        unitList.setEntries(entries);
        // Restores the offset saved by rebuild, after the entries are in place.
        unitList.m_93410_(unitScroll);
        m_142416_(unitList);

        // The row below: pick a group and assign it to the garrison.
        int groupY = guiTop + HEIGHT - 22;
        // Groups flagged removed are left out of the drop-down.
        List<RecruitsGroup> groups = new ArrayList<>();
        for (RecruitsGroup group : ClientManager.groups) {
            if (!group.removed)
                groups.add(group);
        }

        // A selection no longer among the listed groups is dropped, which also makes the assign
        // button inactive.
        if (selectedGroup != null && !groups.contains(selectedGroup))
            selectedGroup = null;


        // Choosing a group stores it and rebuilds, so the new drop-down shows it selected and the
        // assign flag is recomputed.
        groupDropDown = new ScrollDropDownMenu<>(selectedGroup, guiLeft + 110, groupY, 110, 14,
                groups, RecruitsGroup::getName, group -> {
            selectedGroup = group;
            rebuild();
        });

        ExtendedButton assign = new ExtendedButton(guiLeft + 224, groupY, 78, 14,
                Component.m_237115_("gui.recruits.governor.assign_group"), b -> {
            // Sends the claim and the group UUID; the null test repeats the button's flag at click
            // time.
            if (selectedGroup != null)
                Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorAssignGroup(snapshot.claim, selectedGroup.getUUID()));

        });
        assign.f_93623_ = selectedGroup != null;
        assign.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.tooltip.assign_group")));
        m_142416_(assign);
    }

    private void sendBudget(int budget) {
        // Negative budgets are sent as 0: with budget 5, pressing -10 gives -5 and sends 0.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetBudget(snapshot.claim, Math.max(0, budget)));
    }



    /** Opens the unit editor for a unit type. */
    private void openUnitEdit(GovernorUnitType type) {
        if (f_96541_ == null)
            return; // nothing to do while this screen has no window
        // The editor receives this screen and the current snapshot along with the type.
        f_96541_.m_91152_(new GovernorUnitEditScreen(this, snapshot, type));

    }

    /**
     * The item stack for an item id, empty if the id is missing or unknown.
     */
    private static ItemStack stackOf(@Nullable String id) {
        // Empty for a null or empty id, for an id the parse returns null for, and when the
        // registry lookup yields null.
        if (id == null || id.isEmpty())
            return ItemStack.f_41583_;
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.m_135820_(id);
        if (rl == null)
            return ItemStack.f_41583_;


        net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);

        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * A unit in the roll: one of the fixed types, with icon, loadout, count
     * and EDIT, or a unit listed by a module, with its name, status and
     * a release button when it has a UUID.
     */

    private class UnitEntry extends PanelList.Entry<UnitEntry> {
        /**
         * Only one of type and unit is set, by the constructor used. edit holds EDIT for a fixed
         * type, RELEASE for a module unit with a uuid, and null otherwise.
         */
        @Nullable
        private final GovernorUnitType type;
        @Nullable
        private final CompoundTag unit;
        @Nullable
        private final ExtendedButton edit;

        UnitEntry(GovernorUnitType type) {
            this.type = type;
            this.unit = null;
            // The EDIT button opens the editor for this type; its position is set on each draw.
            this.edit = new ExtendedButton(0, 0, 56, 16,
                    Component.m_237115_("gui.recruits.governor.unit.edit"),
                    b -> openUnitEdit(type));

            this.edit.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                    "gui.recruits.governor.tooltip.unit_edit", type.getDisplayName())));
            this.children.add(edit);

        }

        UnitEntry(CompoundTag unit) {
            this.type = null;
            this.unit = unit;
            // Only units with a uuid entry can be released; the id is read once here and captured
            // by the button.
            if (unit.m_128403_("uuid")) {
                UUID id = unit.m_128342_("uuid");
                this.edit = new ExtendedButton(0, 0, 56, 16,
                        Component.m_237115_("gui.recruits.governor.unit.release"),
                        b -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorReleaseRecruit(id)));
                this.edit.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                        "gui.recruits.governor.tooltip.unit_release", unit.m_128461_("name"))));

                this.children.add(edit);
            } else {
                // Without a uuid the row only shows name and status.
                this.edit = null;
            }
        }

        private void renderModuleUnit(GuiGraphics gui, CompoundTag unit, int top, int left,
                                      int width, int height) {
            // The type string becomes the icon's entity id. The icon is centred for 21 px, e.g.
            // (34 - 21) / 2 = 6 below the top of a 34-px row.
            net.minecraft.resources.ResourceLocation type = net.minecraft.resources.ResourceLocation
                    .m_135820_(unit.m_128461_("type"));
            UnitIcons.render(gui, UnitIcons.ofEntityId(type), left + 4,
                    top + (height - 21) / 2);
            // The name is cut to width - 36, starting 30 px in past the icon.
            gui.m_280056_(f_96547_, f_96547_.m_92834_(unit.m_128461_("name"), width - 36),
                    left + 30, top + 5, PanelList.TEXT_COLOR, false);

            net.minecraft.network.chat.Component status = null;
            // status holds a JSON text component; any parse failure leaves it null and the second
            // line is not drawn.
            try {
                status = net.minecraft.network.chat.Component.Serializer
                        .m_130701_(unit.m_128461_("status"));
            } catch (Exception ignored) {
            }

            if (status != null) {
                gui.m_280056_(f_96547_, f_96547_.m_92834_(status.getString(), width - 36),
                        left + 30, top + 18, PanelList.TEXT_GRAY, false);
            }
        }


        @Override
        protected PanelList<UnitEntry> getList() {
            // Returns the screen's current unitList field.
            return unitList;
        }

        @Override
        protected void renderContent(GuiGraphics gui, int index, int top, int left, int width,
                                     int height, int mouseX, int mouseY, boolean hovered,
                                     float partialTick) {
            if (type == null) {
                if (unit != null) {
                    // With a release button the text width shrinks by 62, so name and status stop
                    // short of the button at width - 60.
                    renderModuleUnit(gui, unit, top, left, width - (edit != null ? 62 : 0), height);
                }
                if (edit != null) {
                    edit.m_252865_(left + width - 60);
                    // Vertically centred: (34 - 16) / 2 = 9 below the row top.
                    edit.m_253211_(top + (height - 16) / 2);
                }
                return;
            }

            if (edit == null) {
                return;
            }
            // Fixed types draw their icon and display name; the loadout row goes underneath at
            // top+13.
            UnitIcons.render(gui, UnitIcons.of(type), left + 4, top + (height - 21) / 2);
            gui.m_280614_(f_96547_, type.getDisplayName(), left + 30, top + 3, PanelList.TEXT_COLOR, false);


            // the unit type loadout row (six stacks, 17 px apart)
            boolean any = false;
            for (int slot = 0; slot < 6; slot++) {
                // loadout is indexed by the type index and then the slot, holding item ids; slot x
                // is left + 30 + slot * 17, so slot 5 sits at left+115.
                ItemStack stack = stackOf(snapshot.loadout[type.getIndex()][slot]);
                int ix = left + 30 + slot * 17;
                int iy = top + 13;
                if (stack.m_41619_()) {
                    // An empty slot is drawn as a pale square.
                    gui.m_280509_(ix + 3, iy + 3, ix + 13, iy + 13, 0x40FFFFFF);

                } else {
                    gui.m_280480_(stack, ix, iy);
                    any = true;
                }
            }
            // With all six slots empty, the note goes right after the row at left + 30 + 6 * 17 +
            // 4 = left+136.
            if (!any) {
                gui.m_280614_(f_96547_, Component.m_237115_("gui.recruits.governor.unit.no_template"),
                        left + 30 + 102 + 4, top + 17, PanelList.TEXT_GRAY, false);

            }

            // Present against wanted, red while short.
            int present = snapshot.counts[type.getIndex()];
            int wanted = snapshot.quota[type.getIndex()];
            String count = present + " / " + wanted;
            // Right-aligned to end at width - 66, 6 px before the button at width - 60; e.g. 3
            // present against 5 wanted shows "3 / 5" in red.
            int countX = left + width - 66 - f_96547_.m_92895_(count);
            gui.m_280056_(f_96547_, count, countX, top + (height - 8) / 2,
                    present < wanted ? PanelList.TEXT_RED : PanelList.TEXT_COLOR, false);



            // Set on every draw, since the row's top changes as the list scrolls.
            edit.m_252865_(left + width - 60);
            edit.m_253211_(top + (height - 16) / 2);
        }
    }

    // ORDER

    /**
     * The posts, sorted by type and then by number.
     */
    private List<GovernorPost> sortedPosts() {
        // A copy, so snapshot.posts keeps its order. Posts of type index 0 numbered 2 and 1 and
        // one of index 1 come out as (0,1), (0,2), (1,…).
        List<GovernorPost> posts = new ArrayList<>(snapshot.posts);
        posts.sort(Comparator.comparingInt((GovernorPost post) -> post.getType().getIndex())
                .thenComparingInt(GovernorPost::getNumber));
        return posts;
    }

    private void buildOrder() {
        // The toggle at CONTENT+2 is 18 high; its label follows snapshot.autoPosts, and a click
        // sends the opposite of the value current at click time.
        int top = guiTop + CONTENT;
        // The switch for automatic posts above the list.
        ExtendedButton auto = new ExtendedButton(guiLeft + 8, top + 2, WIDTH - 26, 18, Component.m_264568_(snapshot.autoPosts
                ? "gui.recruits.governor.order.auto_on"
                : "gui.recruits.governor.order.auto_off", snapshot.autoPosts
                ? "Automatic posts: on" : "Automatic posts: off"),
                b -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetAutoPosts(snapshot.claim, !snapshot.autoPosts)));

        auto.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.recruits.governor.tooltip.auto_posts",
                "The Governor sets posts himself: archers on the walls, soldiers behind the gates, patrol points on the streets. He moves them when the garrison changes. Your own posts stay as they are.")));
        m_142416_(auto);

        // The list runs from CONTENT+24 down to 8 above the bottom: 274 - 8 - 58 - 24 = 184 px
        // with 24-px rows, about seven and a half rows.
        int rosterTop = top + 24;

        postList = new PanelList<>(
                guiLeft + 8, rosterTop, WIDTH - 26,
                guiTop + HEIGHT - 8 - rosterTop, 24);
        List<PostEntry> entries = new ArrayList<>();
        for (GovernorPost post : sortedPosts()) {
            entries.add(new PostEntry(post));
        }
        postList.setEntries(entries);
        // Restores the offset saved by rebuild.
        postList.m_93410_(postScroll);
        m_142416_(postList);
    }

    /**
     * One shared component for the mark on every automatic post.
     */
    private static final Component AUTO_MARK = Component.m_237113_("A");

    /**
     * A row in the post list; automatic posts carry an A on their swatch.
     */
    private class PostEntry extends PanelList.Entry<PostEntry> {
        private final GovernorPost post;
        private final ExtendedButton delete;

        PostEntry(GovernorPost post) {
            this.post = post;
            // The delete button sends the snapshot's claim, read at click time, and this post's
            // id.
            this.delete = new ExtendedButton(0, 0, 14, 14, Component.m_237113_("x"),
                    b -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorRemovePost(snapshot.claim, post.getId())));

            delete.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.tooltip.delete_post")));
            children.add(delete);

        }

        @Override
        protected PanelList<PostEntry> getList() {
            return postList;
        }

        @Override
        protected void renderContent(GuiGraphics gui, int index, int top, int left, int width,
                                     int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // A black 12-px-wide box, then the colour one pixel inside it; OR-ing 0xFF000000 makes
            // the type colour opaque.
            int color = GovernorCategory.colorOf(post.getType());
            // A colour swatch with a black edge.
            gui.m_280509_(left + 4, top + 4, left + 16, top + height - 4, 0xFF000000);
            gui.m_280509_(left + 5, top + 5, left + 15, top + height - 5, 0xFF000000 | color);

            int textY = top + (height - 8) / 2;
            gui.m_280614_(f_96547_, post.getLabel(), left + 22, textY, PanelList.TEXT_COLOR, false);
            // Columns: label at +22, coordinates at +100, and for guard posts the assigned name at
            // +180.
            gui.m_280056_(f_96547_, post.getCoordinateString(), left + 100, textY, PanelList.TEXT_GRAY, false);

            if (post.isAuto()) {
                // The mark sits on the swatch at left+7.
                gui.m_280614_(f_96547_, AUTO_MARK, left + 7, textY, 0xFFFFFF, true);
            }

            // Guard posts show who is assigned, red while nobody is.
            if (post.getType().isGuardPost()) {
                // assignedNames is keyed by post id; a post with no entry shows the unassigned
                // text in red.
                String assigned = snapshot.assignedNames.get(post.getId());
                String text = assigned != null
                        ? assigned
                        : Component.m_237115_("gui.recruits.governor.order.unassigned").getString();
                // The name starts 180 px in and is cut to width - 200. This leaves room for the
                // delete button at width - 18.
                text = f_96547_.m_92834_(text, width - 200);
                gui.m_280056_(f_96547_, text, left + 180, textY,
                        assigned != null ? PanelList.TEXT_GREEN : PanelList.TEXT_RED, false);


            }

            // At width - 18 and centred: (24 - 14) / 2 = 5 below the row top.
            delete.m_252865_(left + width - 18);
            delete.m_253211_(top + (height - 14) / 2);
        }
    }

    // VILLAGE

    private int villageTaxY() {
        // guiTop+120, below the four info lines that renderVillage draws from CONTENT+2 to
        // CONTENT+38.
        return guiTop + CONTENT + 62;
    }

    private int villageQuestY() {
        // guiTop+190, below the tax buttons, the note and the reputation line.
        return guiTop + CONTENT + 132;
    }

    /**
     * The tax level buttons (0 to 3) and the quest mode buttons of the village.
     */
    private void buildVillage() {
        int top = villageTaxY();
        // Buttons 70 wide with 4-px gaps from guiLeft+10; level 3 spans guiLeft+232 to
        // guiLeft+302.
        for (int level = 0; level <= 3; level++) {
            final int taxLevel = level;
            ExtendedButton button = new ExtendedButton(guiLeft + 10 + level * 74, top, 70, 18, Component.m_237115_("gui.recruits.governor.tax." + level),
                    b -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetTax(snapshot.claim, taxLevel)));


            // False for the button of the level now in force.
            button.f_93623_ = snapshot.taxLevel != level;
            // The tooltip shows level * taxBase, e.g. level 2 with base 3 gives 6, and
            // taxPenalty[level], so taxPenalty is read at indices 0 to 3.
            button.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.recruits.governor.tooltip.tax",
                    Integer.valueOf(level * snapshot.taxBase), Integer.valueOf(snapshot.taxPenalty[level]))));

            m_142416_(button);
        }


        int questTop = villageQuestY();
        // Quest modes 0 to 3 use the same row layout as the tax buttons.
        for (int mode = 0; mode < 4; mode++) {
            final int questMode = mode;
            ExtendedButton button = new ExtendedButton(guiLeft + 10 + mode * 74, questTop, 70, 18,
                    Component.m_237115_("gui.recruits.governor.quest_mode." + mode),
                    b -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetQuestMode(snapshot.claim, questMode)));

            // False for the mode now in force.
            button.f_93623_ = snapshot.questMode != mode;
            button.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.tooltip.quest_mode." + mode)));



            m_142416_(button);
        }
    }

    // input /////////////////////////////////////////////////////////////////


    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The drop-down comes first, so its open list takes clicks before any widget under it.
        if (groupDropDown != null && groupDropDown.m_5953_(mouseX, mouseY)) {
            groupDropDown.onMouseClick(mouseX, mouseY);

            return true;
        }
        // A module page may take the click before the widgets get it.
        if (tab == Tab.MODULE && moduleTab != null && moduleContext != null
                && moduleTab.mouseClicked(moduleContext, mouseX, mouseY, button)) {
            return true;
        }


        // Only clicks neither the drop-down nor the module page took reach the base handling.
        return super.m_6375_(mouseX, mouseY, button);


    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Movement is always forwarded to the drop-down, then passed on.
        if (groupDropDown != null)
            groupDropDown.onMouseMove(mouseX, mouseY);
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes to the drop-down, then the module page, then the base handling; the first
        // that accepts it ends the chain.
        if (groupDropDown != null && groupDropDown.m_6050_(mouseX, mouseY, delta))
            return true;
        if (tab == Tab.MODULE && moduleTab != null && moduleContext != null
                && moduleTab.mouseScrolled(moduleContext, mouseX, mouseY, delta)) {
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    // render ////////////////////////////////////////////////////////////////

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        int x = guiLeft;
        int y = guiTop;
        // A black outer edge, white from 1 in, dark gray from 3 in to the far edge, then the light
        // fill from 3 to 3: white shows on the top and left, gray on the bottom and right.
        guiGraphics.m_280509_(x, y, x + WIDTH, y + HEIGHT, 0xFF000000);
        guiGraphics.m_280509_(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(x + 3, y + 3, x + WIDTH - 1, y + HEIGHT - 1, 0xFF555555);
        guiGraphics.m_280509_(x + 3, y + 3, x + WIDTH - 3, y + HEIGHT - 3, 0xFFC6C6C6);

        // separator lines above and below the tab row
        guiGraphics.m_280509_(x + 4, y + HEADER + 27, x + WIDTH - 4, y + HEADER + 28, 0xFF8B8B8B);
        // At guiTop+25 and guiTop+51, around the tab buttons at 30 to 48.
        guiGraphics.m_280509_(x + 4, y + HEADER + 1, x + WIDTH - 4, y + HEADER + 2, 0xFF8B8B8B);
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The sheet's own name, else the Governor's, at the top left.
        String name = !snapshot.selfName.isEmpty() ? snapshot.selfName : snapshot.governorName;
        // Cut to 116 px so it ends before the office row at guiLeft+132.
        guiGraphics.m_280056_(f_96547_, f_96547_.m_92834_(name, 116), guiLeft + 8, guiTop + 10, TEXT, false);

        // Without a claim no tab row exists, so only the hint is drawn and no page is dispatched.
        if (!snapshot.hasClaim()) {
            renderNoOffice(guiGraphics);

            return;


        }

        switch (tab) {
            case INFO: {
                renderInfo(guiGraphics, mouseX, mouseY);


                break;
            }

            case GARRISON: {
                renderGarrison(guiGraphics);
                break;
            }

            case ORDER: {
                renderOrder(guiGraphics);
                break;
            }

            case VILLAGE: {
                renderVillage(guiGraphics);
                break;
            }

            case MODULE: {
                if (moduleTab != null && moduleContext != null) {
                    moduleTab.render(guiGraphics, moduleContext, mouseX, mouseY);
                }
                break;
            }
        }

        // The drop-down is drawn last, over everything else.
        if (groupDropDown != null)
            groupDropDown.m_87963_(guiGraphics, mouseX, mouseY, delta);

    }

    private void renderNoOffice(GuiGraphics g) {
        int x = guiLeft + 8;
        int y = guiTop + HEADER + 14;
        line(g, Component.m_237115_("gui.recruits.governor.office.none"), x, y, RED);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(
                Component.m_237115_("gui.recruits.governor.office.hint"), WIDTH - 16);

        for (int i = 0; i < lines.size(); i++) {
            g.m_280649_(f_96547_, lines.get(i), x, y + 16 + i * 10, TEXT, false);
        }

    }

    private void line(GuiGraphics g, Component text, int x, int y, int color) {
        g.m_280614_(f_96547_, text, x, y, color, false);
    }

    /** One line, cut with an ellipsis if it is too wide. Returns the next y. */
    private int fitLine(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
        String s = text.getString();
        // E.g. with 146 px allowed and a 160-px string, it is cut to 146 less the ellipsis width
        // and the ellipsis appended. The next y is always 12 further, cut or not.
        if (f_96547_.m_92895_(s) > maxWidth) {
            s = f_96547_.m_92834_(s, maxWidth - f_96547_.m_92895_("\u2026")) + "\u2026";
        }

        g.m_280056_(f_96547_, s, x, y, color, false);
        return y + 12;
    }

    /** Text wrapped to at most maxLines lines. Returns the next y. */
    private int wrapLines(GuiGraphics g, Component text, int x, int y, int maxWidth,
                          int color, int maxLines) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, maxWidth);
        // At most maxLines lines are drawn: five wrapped lines with a limit of 2 draw two and
        // return y + 22.
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.m_280649_(f_96547_, lines.get(i), x, y, color, false);
            y += 10;
        }
        return y + 2;
    }

    /** How the garrison cap comes about: the level bonus, or what the next levels add. */
    private Component garrisonLimitText() {
        // The bonus is what the cap holds above its base: cap 12 with base 8 gives a bonus of 4,
        // shown with the level. At 0 or below, the text names what further levels add.
        int bonus = snapshot.cap - snapshot.capBase;
        if (bonus > 0)
            return Component.m_237110_("gui.recruits.governor.info.cap_bonus",
                    snapshot.cap, snapshot.capBase, bonus, snapshot.governorLevel);
        return Component.m_237110_("gui.recruits.governor.info.cap_next",
                snapshot.cap, snapshot.bonusFromLevel, snapshot.bonusPerLevel);

    }

    /** What the Governor is doing about hiring. */
    private Component recruitStatusText() {
        // A missing or empty status is shown as idle; the key picks the translation, with the
        // argument passed through.
        String key = snapshot.recruitStatus == null || snapshot.recruitStatus.isEmpty()
                ? "idle"
                : snapshot.recruitStatus;


        Object arg = snapshot.recruitStatusArg;
        // For hiring and hired the argument is a unit type index and is shown as that type's name;
        // a non-number argument stays as the raw string.
        if (key.equals("hiring") || key.equals("hired")) {
            try {
                arg = GovernorUnitType.fromIndex(Integer.parseInt(snapshot.recruitStatusArg))
                        .getDisplayName();
            } catch (NumberFormatException ignored) {
            }
        }


        return Component.m_237110_("gui.recruits.governor.recruit_status." + key, arg);
    }

    private int recruitStatusColor() {
        // Hiring, hired and quota_met are green; idle and no_quota use plain text colour; any
        // other key is red.
        return switch (snapshot.recruitStatus == null ? "" : snapshot.recruitStatus) {
            case "hiring", "hired", "quota_met" -> GREEN;
            case "idle", "no_quota" -> TEXT;
            default -> RED;
        };


    }

    private void renderInfo(GuiGraphics g, int mouseX, int mouseY) {
        int x = guiLeft + 8;
        int y = guiTop + CONTENT + 2;
        // The text column is 146 px wide, from guiLeft+8 to guiLeft+154, leaving room for the
        // 140-px map at guiLeft+162.
        int textWidth = WIDTH - 164;

        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.claim",
                snapshot.claimName, snapshot.chunkCount), x, y, textWidth, TEXT);
        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.owner",
                snapshot.ownerName), x, y, textWidth, TEXT);
        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.faction",
                snapshot.factionName), x, y, textWidth, TEXT);


        Component status;
        // A ruling Governor outside the claim is shown travelling; a ruling one otherwise, ruling;
        // else snapshot.status picks the key. The line is green only while ruling.
        if (snapshot.ruling && snapshot.self != null && !snapshot.selfInClaim) {
            status = Component.m_237115_("gui.recruits.governor.status.travelling");
        } else if (snapshot.ruling) {
            status = Component.m_237115_("gui.recruits.governor.status.ruling");
        } else {
            status = Component.m_237115_("gui.recruits.governor.status." + snapshot.status);
        }
        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.governor",
                snapshot.governorName, status), x, y, textWidth, snapshot.ruling ? GREEN : RED);

        // The level line appears only for a level above 0.
        if (snapshot.governorLevel > 0) {
            y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.level",
                    snapshot.governorLevel), x, y, textWidth, TEXT);

        }
        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.garrison",
                snapshot.garrisonTotal, snapshot.getTotalQuota(), snapshot.cap), x, y, textWidth, TEXT);

        y = wrapLines(g, garrisonLimitText(), x, y, textWidth, 0x606060, 2);


        Component coins;
        // Order: no treasury, treasury missing, a negative coin count shown as "?", else the
        // number.
        if (!snapshot.hasTreasury) {
            coins = Component.m_237115_("gui.recruits.governor.info.no_treasury");
        } else if (snapshot.treasuryMissing) {
            coins = Component.m_237115_("gui.recruits.governor.info.treasury_missing");
        } else if (snapshot.coins < 0) {
            coins = Component.m_237113_("?");
        } else {
            coins = Component.m_237113_(String.valueOf(snapshot.coins));
        }
        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.treasury", coins),
                x, y, textWidth, TEXT);
        y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.spent",
                snapshot.spentToday, snapshot.budget), x, y, textWidth, TEXT);
        // The purse line appears only for a positive amount.
        if (snapshot.purse > 0) {
            y = fitLine(g, Component.m_237110_("gui.recruits.governor.info.purse",
                    snapshot.purse), x, y, textWidth, TEXT);
        }

        y = wrapLines(g, recruitStatusText(), x, y + 2, textWidth, recruitStatusColor(), 3);
        if (snapshot.village) {
            // A negative nextNobleAt shows the maximum text with the noble count alone; otherwise
            // nobles, inhabitants and the threshold for the next.
            Component nobles = snapshot.nextNobleAt < 0
                    ? Component.m_237110_("gui.recruits.governor.info.nobles_max",
                    Integer.valueOf(snapshot.nobles))
                    : Component.m_237110_("gui.recruits.governor.info.nobles",
                    Integer.valueOf(snapshot.nobles), Integer.valueOf(snapshot.inhabitants),
                    Integer.valueOf(snapshot.nextNobleAt));

            y = fitLine(g, nobles, x, y, textWidth, TEXT);
        }

        // The suggested next step, if there is one.
        Component next = nextStep();
        // Drawn in pale yellow, up to three lines, 2 px below the line above.
        if (next != null) {
            y = wrapLines(g, Component.m_237110_("gui.recruits.governor.info.next", next),
                    x, y + 2, textWidth, 0xFFE0A0, 3);

        }

        // The warnings below.
        y += 2;
        // Each warning takes up to two lines and stacks below the previous one.
        if (!snapshot.hasTreasury || snapshot.treasuryMissing) {
            y = wrapLines(g, Component.m_237115_("gui.recruits.governor.warn.treasury"),
                    x, y, textWidth, RED, 2);
        }

        if (snapshot.upkeepMissing) {
            y = wrapLines(g, Component.m_237115_("gui.recruits.governor.warn.upkeep"),
                    x, y, textWidth, RED, 2);
        }

        if (snapshot.underSiege) {
            y = wrapLines(g, Component.m_237115_("gui.recruits.governor.warn.siege"),
                    x, y, textWidth, RED, 2);
        }
        if (!snapshot.ruling) {
            // The last warning's y is not kept, as nothing follows in this column.
            wrapLines(g, Component.m_237115_("gui.recruits.governor.warn.not_ruling"),
                    x, y, textWidth, RED, 2);
        }

        // Made once and reused each frame until the screen closes.
        if (mapView == null)
            mapView = new ClaimMapView();
        // The map's right edge is 8 px from the sheet's edge: guiLeft + 310 - 8 - 140.
        int mapX = guiLeft + WIDTH - 8 - 140;
        int mapY = guiTop + CONTENT + 2;

        // The map draws the claim chunks and posts and returns the post under the pointer, or
        // null.
        GovernorPost hovered = mapView.render(g, f_96547_, mapX, mapY, 140,
                140, snapshot.chunks, snapshot.posts, mouseX, mouseY);


        // The legend of post types below the map.
        renderMapLegend(g, mapX, mapY + 140 + 4);

        // The tooltip gives the label, the coordinates in gray and, when someone is assigned,
        // their name in green.
        if (hovered != null) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(hovered.getLabel());
            tooltip.add(Component.m_237113_(hovered.getCoordinateString())
                    .m_130940_(ChatFormatting.GRAY));

            String assigned = snapshot.assignedNames.get(hovered.getId());
            if (assigned != null) {
                tooltip.add(Component.m_237113_(assigned).m_130940_(ChatFormatting.GREEN));
            }
            g.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        }
    }

    /**
     * The next step to suggest, only while the Governor rules: treasury,
     * budget, coins and upkeep first, then the first line a module suggests,
     * then the quota.
     */
    @Nullable
    private Component nextStep() {
        // Suggestions appear only while ruling. Checks run in order and the first hit wins; coins
        // must be exactly 0, as a negative count means unknown.
        if (!snapshot.ruling)
            return null;
        if (!snapshot.hasTreasury || snapshot.treasuryMissing)
            return Component.m_237115_("gui.recruits.governor.next.treasury");
        if (snapshot.budget <= 0)
            return Component.m_237115_("gui.recruits.governor.next.budget");
        if (snapshot.coins == 0)
            return Component.m_237115_("gui.recruits.governor.next.coins");
        if (snapshot.upkeepMissing)
            return Component.m_237115_("gui.recruits.governor.next.upkeep");


        // Module keys are read in the compound's own order; the first "next" line that parses to a
        // component is returned.
        for (String module : snapshot.modules.m_128431_()) {
            String json = snapshot.modules.m_128469_(module).m_128461_("next");
            if (json.isEmpty())
                continue;
            try {
                Component line = Component.Serializer.m_130701_(json);
                if (line != null)
                    return line;
            } catch (Exception ignored) {
                // A module line that fails to parse is skipped.
            }
        }
        // Checked last, so a module's suggestion comes before the quota hint.
        if (snapshot.getTotalQuota() <= 0)
            return Component.m_237115_("gui.recruits.governor.next.quota");
        return null;
    }

    private void renderMapLegend(GuiGraphics g, int x, int y) {
        GovernorPost.Type[] types = GovernorPost.Type.values();
        for (int i = 0; i < types.length; i++) {
            // Two columns 70 apart with 10-px rows: type 3 goes to x+70, y+10.
            int lx = x + (i % 2) * 70;
            int ly = y + (i / 2) * 10;
            g.m_280509_(lx, ly + 1, lx + 6, ly + 7, 0xFF000000 | GovernorCategory.colorOf(types[i]));
            Component name = types[i].getDisplayName();
            // Names are cut to 60 px so they fit their column beside the 6-px swatch.
            g.m_280056_(f_96547_, f_96547_.m_92834_(name.getString(), 60), lx + 9, ly, TEXT, false);

        }
    }

    private void renderGarrison(GuiGraphics g) {
        int left = guiLeft + 8;
        int budgetY = budgetY();
        // The label sits 3 px down so it lines up with the 14-px buttons of the budget row.
        line(g, Component.m_237115_("gui.recruits.governor.budget"), left, budgetY + 3, TEXT);
        // The sum between the buttons stands centered.
        g.m_280137_(f_96547_, String.valueOf(snapshot.budget), guiLeft + 110 + 63, budgetY + 3, 0xFFFFFF);
        // The spent amount is drawn 68 px from the right edge, past the +10 button ending at
        // guiLeft+236.
        line(g, Component.m_237110_("gui.recruits.governor.garrison.spent",
                snapshot.spentToday), guiLeft + WIDTH - 68, budgetY + 3, TEXT);

        // Three lines fill the space between the budget row and the unit list at budgetY+54.
        int y = budgetY + 20;
        line(g, Component.m_237110_("gui.recruits.governor.garrison.header",
                snapshot.garrisonTotal, snapshot.getTotalQuota(), snapshot.cap), left, y, TEXT);
        fitLine(g, recruitStatusText(), left, y + 12, WIDTH - 16, recruitStatusColor());
        fitLine(g, garrisonLimitText(), left, y + 24, WIDTH - 16, 0x606060);

        // The label at HEIGHT-19 lines up with the 14-px drop-down and button at HEIGHT-22.
        line(g, Component.m_237115_("gui.recruits.governor.assign"),
                left, guiTop + HEIGHT - 19, TEXT);
    }

    private void renderOrder(GuiGraphics g) {
        // The list is still built, empty; this draws the hint over it, wrapped to 278 px.
        if (snapshot.posts.isEmpty()) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237115_("gui.recruits.governor.order.empty"), WIDTH - 32);
            int y = guiTop + CONTENT + 20;
            for (FormattedCharSequence lineText : lines) {
                // Centred on the sheet's middle at guiLeft+155.
                g.m_280364_(f_96547_, lineText, guiLeft + WIDTH / 2, y, 0xFFFFFF);
                y += 10;
            }
        }
    }

    private void renderVillage(GuiGraphics g) {
        int x = guiLeft + 8;
        int y = guiTop + CONTENT + 2;
        // A claim can hold several villages; their inhabitants are counted together.

        Component villages = snapshot.villages > 1
                ? Component.m_237110_("gui.recruits.governor.village.inhabitants_villages",
                Integer.valueOf(snapshot.inhabitants), Integer.valueOf(snapshot.villages))
                : Component.m_237110_("gui.recruits.governor.village.inhabitants",
                Integer.valueOf(snapshot.inhabitants));


        line(g, villages, x, y, TEXT);
        line(g, Component.m_237110_("gui.recruits.governor.village.tax_level",
                Component.m_237115_("gui.recruits.governor.tax." + snapshot.taxLevel)),
                x, y + 12, TEXT);
        line(g, Component.m_237110_("gui.recruits.governor.village.tax_today",
                snapshot.taxToday), x, y + 24, TEXT);
        // Integer maths with whole tens only: 27 inhabitants at level 2 with base 3 gives 27 / 10
        // * 2 * 3 = 12.
        line(g, Component.m_237110_("gui.recruits.governor.village.expected",
                (snapshot.inhabitants / 10 * snapshot.taxLevel * snapshot.taxBase)), x, y + 36, TEXT);

        line(g, Component.m_237115_("gui.recruits.governor.village.taxes"),
                x, villageTaxY() - 12, TEXT);
        line(g, Component.m_237115_("gui.recruits.governor.village.note").m_130940_(ChatFormatting.ITALIC), x, villageTaxY() + 22, TEXT);
        // The reputation with the village, when it is active.
        int ry = villageTaxY() + 38;
        if (snapshot.repActive) {
            // The tier index is clamped into the enum: -1 gives the first tier, any value past the
            // end the last.
            NobleReputation.Tier tier = NobleReputation.Tier.values()[Math.max(0,
                    Math.min(NobleReputation.Tier.values().length - 1, snapshot.repTier))];
            line(g, Component.m_237110_("gui.recruits.governor.village.reputation",
                    NobleReputation.format(snapshot.reputation), tier.getName().m_6881_().m_130940_(tier.getColor())), x, ry, TEXT);
        }

        line(g, Component.m_237115_("gui.recruits.governor.village.quests"), x, villageQuestY() - 12, TEXT);

        // Quest text starts 24 below the quest buttons; the elsewhere note follows at the y the
        // active quest returns.
        int qy = villageQuestY() + 24;
        if (snapshot.questText != null) {
            Component progress = snapshot.questDone
                    ? Component.m_237115_("gui.recruits.governor.village.quest_done")
                    : Component.m_237110_("gui.recruits.governor.village.quest_progress",
                    Integer.valueOf(snapshot.questProgress), Integer.valueOf(snapshot.questCount));


            qy = wrapLines(g, Component.m_237110_("gui.recruits.governor.village.quest_active",
                    snapshot.questText, progress), x, qy, WIDTH - 16, TEXT, 2);

            // Shown when the active quest is not here, in gray below it.
            if (!snapshot.questHere) {
                wrapLines(g, Component.m_237115_("gui.recruits.governor.village.quest_elsewhere"),
                        x, qy, WIDTH - 16, 0x707070, 2);
            }
        } else {
            wrapLines(g, Component.m_237115_("gui.recruits.governor.village.quest_none"),
                    x, qy, WIDTH - 16, 0x707070, 2);
        }
    }
}
