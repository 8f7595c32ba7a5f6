/*
 * Gives the owner of the current claim a command-screen category for placing and removing governor
 * posts. The category is offered only when a snapshot is cached for a claim the player owns, that
 * snapshot is ruling, and the player is in the overworld. Opening it asks the server for the
 * claim's data. createButtons lays out a sorted post list with delete buttons on the left, and a
 * grid of post buttons on the right that act on the block or entity under the crosshair. Every
 * change goes to the server as a message. The list shows only what the snapshot held when the
 * buttons were built, and its scroll offset lives in a static field so it survives rebuilds.
 */
package com.ixtavel.recruits.client.gui.commandscreen;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.governor.GovernorClientHandler;
import com.ixtavel.recruits.client.governor.GovernorSnapshot;
import com.ixtavel.recruits.client.gui.CommandScreen;
import com.ixtavel.recruits.client.gui.group.RecruitsCommandButton;
import com.ixtavel.recruits.client.gui.widgets.PanelList;
import com.ixtavel.recruits.governor.ClaimHarbour;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.network.MessageGovernorAddPost;
import com.ixtavel.recruits.network.MessageGovernorRemovePost;
import com.ixtavel.recruits.network.MessageGovernorRequestData;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The "Governor" category of the command screen. The owner of the current
 * claim sets its posts here; a post is set at the block the crosshair is on.
 * Only the owner of the claim sees this category.
 */
@OnlyIn(Dist.CLIENT)
public class GovernorCategory implements ICommandCategory {

    private static final MutableComponent TOOLTIP_GOVERNOR = Component.m_237115_("gui.recruits.command.tooltip.governor");

    /**
     * Also sets the height of TextRow, which is this value minus 1.
     */
    private static final int ROW_HEIGHT = 12;

    private static final int ENTRY_HEIGHT = 17;
    private static final int LIST_HEIGHT = 156;
    private static final int LIST_ALPHA = 200;

    /** List scroll offset, kept between openings of the screen. */
    private static double scroll;

    /**
     * Is null whenever no snapshot was found in the last createButtons call; tick and
     * mouseScrolled check for that.
     */
    @Nullable private PanelList<PostEntry> postList;

    @Override
    public Component getToolTipName() {
        return TOOLTIP_GOVERNOR;
    }

    @Override
    public ItemStack getIcon() {
        return new ItemStack(Items.f_42777_);
    }

    /** The snapshot of the open claim, when this category may be used. */
    @Nullable
    public static GovernorSnapshot getSnapshot(Player player) {
        // Gives null unless there is a current claim with owner info whose UUID is the player's.
        // Otherwise it returns whatever snapshot is cached for that claim.
        RecruitsClaim claim = ClientManager.currentClaim;
        if (claim == null || claim.getPlayerInfo() == null || !player.m_20148_().equals(claim.getPlayerInfo().getUUID())) {
            return null;
        }
        return GovernorClientHandler.get(claim.getUUID());
    }

    @Override
    public boolean isAvailable(CommandScreen screen, Player player) {
        GovernorSnapshot snapshot = getSnapshot(player);
        // Being the owner is not enough: the snapshot must also be ruling and the player's level
        // must be the overworld.
        return snapshot != null && snapshot.ruling && player.m_20193_().m_46472_() == Level.f_46428_;
    }

    @Override
    public void onOpen(CommandScreen screen, Player player) {
        RecruitsClaim claim = ClientManager.currentClaim;
        // Runs the same owner test as getSnapshot but needs no snapshot, so the first data request
        // can go out before any data has arrived.
        if (claim != null && claim.getPlayerInfo() != null && player.m_20148_().equals(claim.getPlayerInfo().getUUID())) {
            Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorRequestData(claim.getUUID()));
        }
    }

    @Override
    public void createButtons(CommandScreen screen, int x, int y, List<RecruitsGroup> groups, Player player) {
        GovernorSnapshot snapshot = getSnapshot(player);
        // Cleared first, so if there is no snapshot, tick and mouseScrolled do not keep using a
        // list from an earlier build.
        this.postList = null;
        if (snapshot == null) {
            return;
        }

        // Sorts a copy so the snapshot's own list is not reordered. Posts are ordered by type
        // index, then by number; two posts of one type numbered 2 and 1 show as 1, then 2.
        List<GovernorPost> posts = new ArrayList<>(snapshot.posts);
        posts.sort(Comparator.<GovernorPost>comparingInt(p -> p.getType().getIndex()).thenComparingInt(GovernorPost::getNumber));

        // The post list at the left, the buttons as a grid at the right.
        int listX = x - 225;
        int listY = y - 75;
        int listW = 170;
        // A gold header row above the list names the claim.
        screen.m_142416_(new TextRow(listX, listY, listW + 8, Component.m_237110_("gui.recruits.governor.posts_of", snapshot.claimName), 0xFFFFD700));
        int top = listY + ROW_HEIGHT + 2;

        // The list starts 2 px below the header and is 156 px tall, with 17 px rows drawn at the
        // set alpha over a translucent black background.
        this.postList = new PanelList<>(listX, top, listW, LIST_HEIGHT, ENTRY_HEIGHT);
        this.postList.setAlpha(LIST_ALPHA);
        this.postList.setBackgroundColor(0x60000000);
        List<PostEntry> entries = new ArrayList<>();
        for (GovernorPost post : posts) {
            entries.add(new PostEntry(this.postList, snapshot, post));
        }
        this.postList.setEntries(entries);
        // Restores the offset that tick and mouseScrolled saved, once the entries are in place.
        this.postList.m_93410_(scroll);
        screen.m_142416_(this.postList);

        if (posts.isEmpty()) {
            // When there are no posts, a grey "none" row is drawn over the top of the empty list.
            screen.m_142416_(new TextRow(listX, top, listW + 8, Component.m_237115_("gui.recruits.governor.order.none"), 0xFFAAAAAA));
        }

        // The post buttons act on what the crosshair aims at and are only
        // enabled when that lies in the claim.
        BlockPos target = screen.rayBlockPos;
        // A target counts as in the claim only when its chunk is one of the snapshot's chunks.
        // Because of the &&, the container check runs only for such targets.
        boolean inClaim = target != null && snapshot.chunks.contains(new ChunkPos(target));
        boolean isContainer = inClaim && isContainer(player.m_20193_(), target);
        // An upkeep can also be a living container entity in the claim; then
        // the entity itself is posted.
        Entity upkeepEntity = screen.rayEntity instanceof Container && screen.rayEntity.m_6084_()
                && snapshot.chunks.contains(new ChunkPos(screen.rayEntity.m_20183_())) ? screen.rayEntity : null;

        // The buttons form two columns 85 px apart and four rows 30 px apart, from y - 40 to y +
        // 50.
        int colA = x + 90;
        int colB = x + 175;
        addPostButton(screen, snapshot, colA, y - 40, GovernorPost.Type.MELEE, target, inClaim);
        addPostButton(screen, snapshot, colB, y - 40, GovernorPost.Type.RANGED, target, inClaim);
        addPostButton(screen, snapshot, colA, y - 10, GovernorPost.Type.RESERVE, target, inClaim);
        addPostButton(screen, snapshot, colB, y - 10, GovernorPost.Type.PATROL, target, inClaim);
        // Treasury and upkeep need a container.
        addPostButton(screen, snapshot, colA, y + 20, GovernorPost.Type.TREASURY, target, isContainer);
        // When the crosshair is on a live container entity inside the claim, that entity's button
        // takes the cell of the block upkeep button.
        if (upkeepEntity != null) {
            addUpkeepEntityButton(screen, snapshot, colB, y + 20, upkeepEntity);
        } else {
            addPostButton(screen, snapshot, colB, y + 20, GovernorPost.Type.UPKEEP, target, isContainer);
        }
        addHarbourButton(screen, snapshot, colA, y + 50, player.m_20193_(), target);
    }

    /** The harbour is marked by the surface water in the targeted column. */
    private void addHarbourButton(CommandScreen screen, GovernorSnapshot snapshot, int x, int y, Level level,
                                  @Nullable BlockPos target) {
        GovernorPost.Type type = GovernorPost.Type.HARBOUR;
        // Only the target's x and z are used: the water is searched for in that column, so the
        // target's height does not matter.
        BlockPos water = target == null ? null :
                ClaimHarbour.surfaceWater(level, target.m_123341_(), target.m_123343_());
        // The button is enabled only when that water lies in a claim chunk. A press while no water
        // was found sends nothing.
        boolean near = water != null && snapshot.chunks.contains(new ChunkPos(water));
        RecruitsCommandButton button = new RecruitsCommandButton(x, y, type.getDisplayName(), press -> {
            if (water != null) {
                Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorAddPost(snapshot.claim, type, water));
            }
        });
        button.m_257544_(Tooltip.m_257550_(Component.m_264568_("gui.recruits.governor.tooltip.post.harbour",
                "Where the ships of this claim lie: look at the water in the claim. A captain with this claim as his home harbour moors here; a dockyard close to it mends his ship. Without a harbour post the best spot is chosen on its own.")));
        button.f_93623_ = near;
        screen.m_142416_(button);
    }

    /** An entity upkeep post: the entity itself is posted. */
    private void addUpkeepEntityButton(CommandScreen screen, GovernorSnapshot snapshot, int x, int y, Entity entity) {
        GovernorPost.Type type = GovernorPost.Type.UPKEEP;
        RecruitsCommandButton button = new RecruitsCommandButton(x, y, type.getDisplayName(), press ->
                Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorAddPost(snapshot.claim, type, entity.m_20183_(), entity.m_20148_())));
        // The tooltip names the entity. No active flag is set here because upkeepEntity was
        // already checked to be alive and inside the claim.
        button.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.recruits.governor.tooltip.post.upkeep_entity", entity.m_7755_())));
        screen.m_142416_(button);
    }

    private void addPostButton(CommandScreen screen, GovernorSnapshot snapshot, int x, int y, GovernorPost.Type type,
                               @Nullable BlockPos target, boolean active) {
        RecruitsCommandButton button = new RecruitsCommandButton(x, y, type.getDisplayName(), press -> {
            // The target is checked for null here as well, since the lambda runs on press and does
            // not rely on the active flag.
            if (target == null) {
                return;
            }
            // Other posts use the block above the target; a container post
            // uses the container's own position.
            BlockPos pos = type.isContainer() ? target : target.m_7494_();
            Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorAddPost(snapshot.claim, type, pos));
        });
        // Each tooltip key is built from the post type's key.
        button.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.tooltip.post." + type.getKey())));
        button.f_93623_ = active;
        screen.m_142416_(button);
    }

    /** A block entity with an inventory, or a chest block. */
    private static boolean isContainer(Level level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        // Either test is enough: a block entity that is a Container, or a chest block.
        return entity instanceof Container || level.m_8055_(pos).m_60734_() instanceof ChestBlock;
    }

    @Override
    public void tick(CommandScreen screen, Player player) {
        if (this.postList != null) {
            // Saves the offset every tick, so the next rebuild of the buttons scrolls back to the
            // same place.
            scroll = this.postList.m_93517_();
        }
    }

    @Override
    public boolean mouseScrolled(CommandScreen screen, double mouseX, double mouseY, double delta) {
        // The wheel is taken only while the pointer is over the list. Returning false otherwise
        // lets the screen handle the scroll itself.
        if (this.postList != null && this.postList.m_5953_(mouseX, mouseY)) {
            this.postList.m_6050_(mouseX, mouseY, delta);
            scroll = this.postList.m_93517_();
            return true;
        }
        return false;
    }

    /** A color per post kind. */
    public static int colorOf(GovernorPost.Type type) {
        // All colours are opaque ARGB. The switch has no default branch, so adding a post type
        // will not compile until it gets a case here.
        return switch (type) {
            case MELEE -> 0xFFE04040;
            case RANGED -> 0xFF40C040;
            case RESERVE -> 0xFF4080FF;
            case PATROL -> 0xFFFFFF40;
            case TREASURY -> 0xFFFFB000;
            case UPKEEP -> 0xFFB06030;
            case HARBOUR -> 0xFF30C8E0;
        };
    }

    /** One row per post: color mark, label with coordinates and a delete button. */
    private static class PostEntry extends PanelList.Entry<PostEntry> {
        private final PanelList<PostEntry> list;
        private final GovernorPost post;
        private final GovernorSnapshot snapshot;
        private final ExtendedButton delete;

        PostEntry(PanelList<PostEntry> list, GovernorSnapshot snapshot, GovernorPost post) {
            this.list = list;
            this.post = post;
            this.snapshot = snapshot;
            // Created at (0, 0) because renderContent moves it into place on every draw. Pressing
            // it sends a remove request for this post's id.
            this.delete = new ExtendedButton(0, 0, 11, 11, Component.m_237113_("x"),
                    button -> Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorRemovePost(snapshot.claim, post.getId())));
            this.delete.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.recruits.governor.tooltip.delete_post")));
            this.children.add(this.delete);
        }

        @Override
        protected PanelList<PostEntry> getList() {
            return this.list;
        }

        @Override
        protected void renderContent(GuiGraphics g, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            // Centres 8 px text in the row; a 17 px entry gives an offset of (17 - 8) / 2 = 4.
            int textY = top + (height - 8) / 2;

            // Color mark of the post kind.
            g.m_280509_(left + 2, top + 2, left + 8, top + height - 2, this.list.withAlpha(0xFF000000 | colorOf(this.post.getType())));

            String text = this.post.getLabel().getString() + " " + this.post.getCoordinateString();
            // The text is trimmed to width - 26 so it fits between the 11 px colour mark and the
            // delete button 13 px from the right edge.
            g.m_280056_(font, font.m_92834_(text, width - 26), left + 11, textY, this.list.withAlpha(PanelList.TEXT_COLOR), false);

            // Name of the assigned recruit, or unassigned.
            if (hovered && this.post.getType().isGuardPost()) {
                String assigned = this.snapshot.assignedNames.get(this.post.getId());
                MutableComponent component = assigned != null ? Component.m_237113_(assigned) :
                        Component.m_237115_("gui.recruits.governor.order.unassigned");
                g.m_280557_(font, component, mouseX, mouseY);
            }

            this.delete.m_252865_(left + width - 13);
            // Centres the 11 px button vertically; a 17 px row gives (17 - 11) / 2 = 3.
            this.delete.m_253211_(top + (height - 11) / 2);
        }
    }

    /**
     * A single label row with a dark translucent background, used for the list header and the
     * empty-list message.
     */
    private static class TextRow extends AbstractWidget {
        private final int color;

        TextRow(int x, int y, int width, Component text, int color) {
            super(x, y, width, ROW_HEIGHT - 1, text);
            this.color = color;
            // Inactive, so the row never reacts to clicks.
            this.f_93623_ = false;
        }

        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                    this.m_252907_() + this.f_93619_, 0xA0000000);
            // The text is inset 3 px from the left and 2 px from the top.
            guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, this.m_6035_(), this.m_252754_() + 3, this.m_252907_() + 2, this.color, false);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            this.m_168802_(output);
        }
    }
}
