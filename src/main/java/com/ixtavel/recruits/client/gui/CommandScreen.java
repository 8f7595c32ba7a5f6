package com.ixtavel.recruits.client.gui;

import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.gui.commandscreen.GovernorCategory;
import com.ixtavel.recruits.client.gui.commandscreen.ICommandCategory;
import com.ixtavel.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The command screen: a row of category icons at the top, and the buttons of the chosen
 * category. It opens over the world and remembers what the crosshair was on when it opened.
 */
@OnlyIn(Dist.CLIENT)
public class CommandScreen extends Screen {

    /** The categories, in the order of their icons. */
    public static final List<ICommandCategory> CATEGORIES = new ArrayList<>(List.of(new GovernorCategory()));

    /** How far the crosshair target is looked for, in blocks. */
    private static final double RAY_RANGE = 100.0D;
    private static final double RAY_STEP = 0.05D;

    /** The chosen category, kept between openings. */
    private static int selected;

    /** The block the crosshair was on when the screen opened. */
    @Nullable
    public BlockPos rayBlockPos;
    /** The entity the crosshair was on when the screen opened, if one was closer than the block. */
    @Nullable
    public Entity rayEntity;

    private final Player player;

    public CommandScreen(Player player) {
        super(Component.m_237115_("gui.recruits.command.title"));
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        findTarget();
        // Every category is asked for its data, as one becomes available only once its data has arrived.
        for (ICommandCategory category : CATEGORIES) category.onOpen(this, player);
        refreshButtons();
    }

    /** Widened so that the categories can add their widgets. */
    @Override
    public <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        return super.m_142416_(widget);
    }

    /** The chosen category, or the first available one when that is not available. */
    @Nullable
    private ICommandCategory current() {
        if (selected < CATEGORIES.size() && CATEGORIES.get(selected).isAvailable(this, player)) return CATEGORIES.get(selected);
        for (int i = 0; i < CATEGORIES.size(); i++) {
            if (CATEGORIES.get(i).isAvailable(this, player)) {
                selected = i;
                return CATEGORIES.get(i);
            }
        }
        return null;
    }

    /** Builds the category icons and the chosen category's buttons anew. */
    public void refreshButtons() {
        m_169413_();
        ICommandCategory category = current();
        List<ICommandCategory> available = new ArrayList<>();
        for (ICommandCategory c : CATEGORIES) {
            if (c.isAvailable(this, player)) available.add(c);
        }
        int x = f_96543_ / 2 - available.size() * 12;
        for (ICommandCategory c : available) {
            CategoryButton button = new CategoryButton(x, 8, c);
            button.f_93623_ = c != category;
            m_142416_(button);
            x += 24;
        }
        if (category != null) {
            List<RecruitsGroup> groups = new ArrayList<>(ClientManager.groups);
            category.createButtons(this, f_96543_ / 2, f_96544_ - 110, groups, player);
        }
    }

    private void select(ICommandCategory category) {
        selected = CATEGORIES.indexOf(category);
        category.onOpen(this, player);
        refreshButtons();
    }

    @Override
    public void m_86600_() {
        ICommandCategory category = current();
        if (category != null) category.tick(this, player);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        ICommandCategory category = current();
        if (category != null && category.mouseScrolled(this, mouseX, mouseY, delta)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Walks along the player's view to the first block that is not air, and the nearest entity before it. */
    private void findTarget() {
        rayBlockPos = null;
        rayEntity = null;
        Level level = player.m_20193_();
        Vec3 from = player.m_146892_();
        Vec3 dir = Vec3.m_82498_(player.m_146909_(), player.m_146908_());
        double reach = RAY_RANGE;
        for (double t = 0; t <= RAY_RANGE; t += RAY_STEP) {
            Vec3 at = from.m_82549_(dir.m_82490_(t));
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (!level.m_8055_(pos).m_60795_()) {
                rayBlockPos = pos;
                reach = t;
                break;
            }
        }
        Vec3 to = from.m_82549_(dir.m_82490_(reach));
        double best = reach * reach;
        for (Entity entity : level.m_6249_(player, new AABB(from, to).m_82400_(1.0D), e -> true)) {
            Vec3 hit = entity.m_20191_().m_82371_(from, to).orElse(null);
            if (hit != null && hit.m_82557_(from) < best) {
                best = hit.m_82557_(from);
                rayEntity = entity;
            }
        }
    }

    /** The icon of a category; a click chooses it. */
    private class CategoryButton extends ExtendedButton {
        private final ItemStack icon;

        CategoryButton(int x, int y, ICommandCategory category) {
            super(x, y, 20, 20, category.getToolTipName(), b -> select(category));
            this.icon = category.getIcon();
            m_257544_(Tooltip.m_257550_(category.getToolTipName()));
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, f_93623_ ? 0x80000000 : 0xC0FFFFFF);
            graphics.m_280480_(icon, m_252754_() + 2, m_252907_() + 2);
        }
    }
}
