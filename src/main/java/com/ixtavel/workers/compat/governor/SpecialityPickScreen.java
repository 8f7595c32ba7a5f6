/*
 * Client screen that lets the player choose the item for one speciality slot of a claim, either
 * from four quick-pick kind buttons or from a search list. Both paths end in choose, which sends
 * the slot index and the item's registry id to the server as production action 16 and then returns
 * to the parent screen. The search widget is created on the first init and only moved on later
 * inits, so its state survives a resize. Mouse clicks, scrolling and key presses go to the search
 * widget first, and only unhandled input falls through to the default screen handling.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.widgets.ItemSearchWidget;
import com.ixtavel.workers.network.MessageGovernorProduction;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Screen to pick the item of one claim speciality slot: quick picks for four
 * gather kinds, then the item search.
 */
@OnlyIn(Dist.CLIENT)
public class SpecialityPickScreen extends Screen {
    /** key, english fallback, display item. */
    private static final Object[][] QUICK = {
            {"mining", "Mining", Items.f_42416_},
            {"wood", "Wood", Items.f_41837_},
            {"farming", "Farming", Items.f_42405_},
            {"fishing", "Fishing", Items.f_42526_}};
    /**
     * Height of each quick-pick button; the rows and the search widget's position are derived from
     * it.
     */
    private static final int QUICK_HEIGHT = 16;
    private final Screen parent;
    private final UUID claim;
    private final int slot;
    private ItemSearchWidget search;

    public SpecialityPickScreen(Screen parent, UUID claim, int slot) {
        super(Component.m_264568_("gui.workers.governor.special.pick", "Choose a speciality"));
        this.parent = parent;
        this.claim = claim;
        this.slot = slot;
    }

    private int left() {
        // Centres a 108-pixel column: two 53-pixel buttons with a 2-pixel gap.
        return (this.f_96543_ - 108) / 2;
    }

    private int top() {
        int height = 226;
        // Centres a 226-pixel-high layout, clamped to 4 pixels from the top on short windows.
        return Math.max(4, (this.f_96544_ - height) / 2);
    }

    @Override
    protected void m_7856_() {
        int left = left();
        int y = top() + 14;
        int half = 53;
        for (int i = 0; i < QUICK.length; i++) {
            String key = (String) QUICK[i][0];
            Item item = (Item) QUICK[i][2];
            // Two columns and two rows: entry 3 sits in column 1 at left + 55 and row 1 at y + 18.
            int bx = left + (i % 2) * (half + 2);
            int by = y + (i / 2) * (QUICK_HEIGHT + 2);
            ExtendedButton button = new ExtendedButton(bx, by, half, QUICK_HEIGHT,
                    Component.m_264568_("gui.workers.governor.special.kind." + key, (String) QUICK[i][1]),
                    b -> choose(item));
            button.m_257544_(Tooltip.m_257550_(new ItemStack(item).m_41786_()));
            m_142416_(button);
        }
        // Moves below both button rows plus an 8-pixel gap before the search widget.
        y += QUICK_HEIGHT * 2 + 8;
        if (search == null) {
            search = new ItemSearchWidget(this.f_96547_, left, y, item -> true);
        } else {
            search.setPosition(left, y);
        }
        m_142416_(search.getBox());
        m_264313_(search.getBox());
        // Places the done button below the search widget's area; done closes back to the parent.
        int bottom = y + 18 + 126 + 6;
        m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, bottom, 100, 20).m_253136_());
    }

    private void choose(Item item) {
        if (item == null || item == Items.f_41852_) return;
        // The id is the full registry name, which the server side parses and checks again before
        // storing it.
        String id = BuiltInRegistries.f_257033_.m_7981_(item).toString();
        // action 16: set the speciality of a slot, payload "slot|item id"
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorProduction(claim, 16, slot + "|" + id));
        // Closing returns to the parent screen rather than leaving the GUI.
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top(), 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        search.render(g, mouseX, mouseY);
        search.renderTooltip(g, mouseX, mouseY,
                Component.m_264568_("gui.workers.governor.special.pick_hint", "Click: make it a speciality of the claim"));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        ItemStack stack = search.getItemAt(mouseX, mouseY);
        // Only a left click on a result picks it; anything else goes to the normal widget
        // handling.
        if (stack != null && button == 0) {
            choose(stack.m_41720_());
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (search.mouseScrolled(mouseX, mouseY, delta)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (search.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Reopens the parent instead of closing all screens, so the pick flow returns to where it
        // started.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while this screen is open.
        return false;
    }
}
