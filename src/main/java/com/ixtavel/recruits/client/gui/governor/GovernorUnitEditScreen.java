/*
 * Holds a working copy of one unit type's quota and six loadout item ids, read from a
 * GovernorSnapshot in the constructor, and lets the buttons change only that copy. Nothing reaches
 * the server until save runs. Save sends one MessageGovernorSetQuota if the quota changed and one
 * MessageGovernorSetLoadout per changed slot. Both save and the back button end in m_7379_, which
 * hands the parent GovernorScreen to f_96541_.m_91152_. The foreground draws the working values
 * every frame, so a button press shows at once with no refresh step.
 */
package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.governor.GovernorSnapshot;
import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.recruits.client.gui.component.UnitIcons;
import com.ixtavel.recruits.governor.GovernorUnitType;
import com.ixtavel.recruits.network.MessageGovernorSetLoadout;
import com.ixtavel.recruits.network.MessageGovernorSetQuota;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Edits the quota and the six loadout slots of one unit type. The changes are kept here and sent
 * with Save; a slot is set to the item in the player's hand, an empty hand clears it.
 */
@OnlyIn(Dist.CLIENT)
public class GovernorUnitEditScreen extends RecruitsScreenBase {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 150;
    /**
     * Bounds the copy loop, the button row, the icon row and the per-slot messages, so every
     * snapshot.loadout row must hold at least this many entries.
     */
    private static final int SLOTS = 6;
    private static final int TEXT = 0x404040;

    private final GovernorScreen parent;
    private final GovernorSnapshot snapshot;
    private final GovernorUnitType type;
    /**
     * The minus button stops this at zero, while the plus button has no upper bound.
     */
    private int quota;
    /**
     * Holds one item id per slot, with "" for an empty slot; kept separate from the snapshot so
     * save can compare each slot.
     */
    private final String[] loadout = new String[SLOTS];

    public GovernorUnitEditScreen(GovernorScreen parent, GovernorSnapshot snapshot, GovernorUnitType type) {
        super(type.getDisplayName(), WIDTH, HEIGHT);
        this.parent = parent;
        this.snapshot = snapshot;
        this.type = type;
        // These snapshot values are the baseline that save compares against to decide what to
        // send.
        this.quota = snapshot.quota[type.getIndex()];
        for (int slot = 0; slot < SLOTS; slot++) {
            // Copied into this screen's own array, so edits leave snapshot.loadout unchanged for
            // the comparison in save.
            loadout[slot] = snapshot.loadout[type.getIndex()][slot];
        }
    }

    public GovernorScreen getParent() {
        return parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int y = guiTop + 34;
        // Minus button: a quota of 3 becomes 2, and 0 stays 0.
        m_142416_(new ExtendedButton(guiLeft + 90, y, 20, 16, Component.m_237113_("-"), b -> quota = Math.max(0, quota - 1)));
        m_142416_(new ExtendedButton(guiLeft + 150, y, 20, 16, Component.m_237113_("+"), b -> quota++));

        for (int slot = 0; slot < SLOTS; slot++) {
            final int index = slot;
            // Buttons sit 30 pixels apart from x offset 10 (10, 40, ... 160); the lambda uses the
            // final copy index because it cannot capture the changing loop variable.
            ExtendedButton button = new ExtendedButton(guiLeft + 10 + slot * 30, guiTop + 80, 22, 22, Component.m_237119_(),
                    b -> loadout[index] = handItem());
            button.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.unit.tooltip_slot")));
            m_142416_(button);
        }

        m_142416_(new ExtendedButton(guiLeft + 10, guiTop + HEIGHT - 28, 85, 20,
                Component.m_237115_("gui.recruits.governor.unit.save"), b -> save()));
        m_142416_(new ExtendedButton(guiLeft + WIDTH - 95, guiTop + HEIGHT - 28, 85, 20,
                Component.m_237115_("gui.recruits.button.back"), b -> m_7379_()));
    }

    /** The id of the item in the player's main hand, or "" for an empty hand. */
    private String handItem() {
        // If f_96541_.f_91074_ is null, ItemStack.f_41583_ is used in its place, which leads to ""
        // and clears the slot.
        ItemStack stack = f_96541_.f_91074_ == null ? ItemStack.f_41583_ : f_96541_.f_91074_.m_21205_();
        if (stack.m_41619_()) return "";
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key also gives "", the same result as an empty hand.
        return id == null ? "" : id.toString();
    }

    /** Sends what differs from the snapshot, then goes back. */
    private void save() {
        // Sends only real changes: a snapshot quota of 5 followed by +1 then -1 sends no quota
        // message.
        if (quota != snapshot.quota[type.getIndex()]) {
            Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetQuota(snapshot.claim, type, quota));
        }
        for (int slot = 0; slot < SLOTS; slot++) {
            // Uses equals, so every slot must hold a non-null string; a slot changed from "" to an
            // id and back again sends nothing.
            if (!loadout[slot].equals(snapshot.loadout[type.getIndex()][slot])) {
                Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetLoadout(snapshot.claim, type, slot, loadout[slot]));
            }
        }
        // Leaves straight after sending, without waiting for any answer from the server.
        m_7379_();
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.renderBackground(g, mouseX, mouseY, delta);
        // Fills the panel light gray, then draws a black outline over the same rectangle.
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, 0xFFC6C6C6);
        g.m_280637_(guiLeft, guiTop, WIDTH, HEIGHT, 0xFF000000);
    }

    @Override
    public void renderForeground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        UnitIcons.render(g, UnitIcons.of(type), guiLeft + 8, guiTop + 6);
        g.m_280614_(f_96547_, f_96539_, guiLeft + 34, guiTop + 12, TEXT, false);

        g.m_280614_(f_96547_, Component.m_237115_("gui.recruits.governor.unit.quota"), guiLeft + 10, guiTop + 38, TEXT, false);
        // Centred at x offset 130, midway between the minus button's right edge at 110 and the
        // plus button at 150.
        g.m_280137_(f_96547_, String.valueOf(quota), guiLeft + 130, guiTop + 38, 0xFFFFFF);
        // The unit count comes from the snapshot taken when the screen opened and does not change
        // while it is open.
        g.m_280614_(f_96547_, Component.m_237110_("gui.recruits.governor.unit.present", snapshot.counts[type.getIndex()]),
                guiLeft + 10, guiTop + 54, TEXT, false);

        g.m_280614_(f_96547_, Component.m_237115_("gui.recruits.governor.unit.loadout"), guiLeft + 10, guiTop + 68, TEXT, false);
        for (int slot = 0; slot < SLOTS; slot++) {
            // If the id is empty, or m_135820_ gives null, nothing is drawn and the slot button
            // stays blank. Otherwise the icon goes 3 pixels inside its 22-pixel button, at x
            // offset 13 + 30 * slot.
            ResourceLocation id = ResourceLocation.m_135820_(loadout[slot]);
            Item item = loadout[slot].isEmpty() || id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item != null) g.m_280480_(new ItemStack(item), guiLeft + 13 + slot * 30, guiTop + 83);
        }
    }
}
