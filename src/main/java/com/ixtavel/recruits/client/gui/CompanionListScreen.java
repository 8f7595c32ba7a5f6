/*
 * Shows a messenger's list of the player's companions, lets the player pick one, open that
 * companion's orders screen on this client, and then either send the messenger off with the orders
 * or leave. m_7856_ asks the server for the list once through MessageRequestCompanionList, and
 * setCompanions sorts the records it is given and turns them into list entries. A click in the
 * list sets selected, and the Orders button sends MessageOpenRemoteCompanion for it. openOrders
 * builds the orders screen, adds a send button to it and points its back action at this list. The
 * ordersCompanion field and the static openOrdersScreen reference track that screen until
 * sendMessenger or m_7379_ ends it.
 */
package com.ixtavel.recruits.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.governor.GovernorSnapshot;
import com.ixtavel.recruits.client.gui.companion.ICompanionSelection;
import com.ixtavel.recruits.client.gui.companion.RecruitsCompanionEntry;
import com.ixtavel.recruits.client.gui.companion.RecruitsCompanionList;
import com.ixtavel.recruits.client.gui.governor.GovernorScreen;
import com.ixtavel.recruits.client.gui.widgets.ListScreenBase;
import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.entities.ScoutEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.recruits.network.MessageOpenRemoteCompanion;
import com.ixtavel.recruits.network.MessageRequestCompanionList;
import com.ixtavel.recruits.network.MessageSendRemoteOrders;
import com.ixtavel.recruits.world.CompanionRecord;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The messenger's list of the player's companions. From here a companion's orders screen can be
 * opened remotely, and the messenger can be sent off with the orders.
 */
@OnlyIn(Dist.CLIENT)
public class CompanionListScreen extends ListScreenBase implements ICompanionSelection {

    /**
     * Sliced in renderBackground: v 0 to 16 is the header, v 16 to 34 is the row strip drawn once
     * per unit, the footer starts at v 34, and a 12 by 12 icon sits at u = xSize.
     */
    protected static final ResourceLocation TEXTURE = new ResourceLocation("recruits", "textures/gui/select_player.png");

    protected static final Component TITLE = Component.m_237115_("gui.recruits.messenger.companions.title");
    protected static final Component BUTTON_ORDERS = Component.m_237115_("gui.recruits.messenger.companions.orders");
    protected static final Component BUTTON_SEND = Component.m_237115_("gui.recruits.messenger.companions.send");
    protected static final Component BUTTON_BACK = Component.m_237115_("gui.recruits.button.back");
    protected static final Component TOOLTIP_ORDERS = Component.m_237115_("gui.recruits.messenger.companions.tooltip.orders");
    protected static final Component TOOLTIP_SEND = Component.m_237115_("gui.recruits.messenger.companions.tooltip.send");
    protected static final Component TEXT_LOADING = Component.m_237115_("gui.recruits.messenger.companions.loading");
    protected static final Component TEXT_EMPTY = Component.m_237115_("gui.recruits.messenger.companions.empty");

    /**
     * Pixel heights shared by m_7856_ and renderBackground. UNIT_SIZE is one background strip,
     * which is separate from CELL_HEIGHT, the height of one list entry.
     */
    protected static final int HEADER_SIZE = 16;
    protected static final int FOOTER_SIZE = 32;
    protected static final int SEARCH_HEIGHT = 16;
    protected static final int UNIT_SIZE = 18;
    protected static final int CELL_HEIGHT = 36;
    /** The list never gets fewer rows than this, however small the screen is. */
    protected static final int MIN_LIST_UNITS = 4;

    protected final MessengerEntity messenger;
    protected final Player player;
    protected RecruitsCompanionList companionList;
    protected EditBox searchBox;
    /**
     * Null until the first filter is applied, so the first string compared in
     * checkSearchStringUpdate always differs and reaches the list.
     */
    protected String lastSearch;
    /**
     * Number of background strips, set in m_7856_. It also gives the list's bottom edge, the
     * button row and the height that the loading text is centred in.
     */
    protected int units;

    /** Null until the server has answered our request. */
    @Nullable
    private List<CompanionRecord> companions;

    /**
     * Taken from the list after each click. setCompanions does not reset it, so it can still hold
     * a record from an earlier list.
     */
    @Nullable
    private CompanionRecord selected;

    /** The companion whose orders screen was opened from this list, until the messenger is sent or the list is left. */
    @Nullable
    private UUID ordersCompanion;

    /**
     * Kept so updateButtons can set f_93623_ on them. Both stay null until the first m_7856_, and
     * updateButtons checks for that.
     */
    private Button ordersButton;
    private Button sendButton;

    /** The orders screen last opened from this list, see {@link #isRemoteOrders(Screen)}. */
    private static WeakReference<Screen> openOrdersScreen = new WeakReference<>(null);

    public CompanionListScreen(MessengerEntity messenger, Player player) {
        super(TITLE, 236, 0);
        this.messenger = messenger;
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Requests the list only while none has arrived, so running this again keeps the records
        // already received.
        if (companions == null) {
            Main.SIMPLE_CHANNEL.sendToServer(new MessageRequestCompanionList(messenger.m_20148_()));
        }

        // Both margins are 10% of the height. With f_96544_ = 240 they are 24 each, and units =
        // max(4, (240 - 16 - 32 - 24 - 24 - 16) / 18) = max(4, 128 / 18) = 7. With a height of 150
        // the result would be 3, so the minimum of 4 applies.
        int listTop = (int) (f_96544_ * 0.1);
        int bottomY = (int) (f_96544_ * 0.1);
        guiLeft += 2;
        guiTop = listTop;

        //shrink the list to the screen height, but never below the minimum
        units = Math.max(MIN_LIST_UNITS, (f_96544_ - HEADER_SIZE - FOOTER_SIZE - listTop - bottomY - SEARCH_HEIGHT) / UNIT_SIZE);

        // An existing list is reused, so its entries and filter survive a rerun; it only gets the
        // bounds a new list would get. With guiTop 24 and 7 units, the list runs from y 56 to y
        // 166.
        if (companionList != null) {
            companionList.m_93437_(f_96543_, f_96544_, guiTop + HEADER_SIZE + SEARCH_HEIGHT, guiTop + HEADER_SIZE + units * UNIT_SIZE);
        } else {
            companionList = new RecruitsCompanionList(f_96543_, f_96544_, guiTop + HEADER_SIZE + SEARCH_HEIGHT, guiTop + HEADER_SIZE + units * UNIT_SIZE, CELL_HEIGHT);
        }

        // The old box's text is read before it is replaced, so typed search text carries over to
        // the new box.
        String search = searchBox != null ? searchBox.m_94155_() : "";
        searchBox = new EditBox(f_96547_, guiLeft + 8, guiTop + HEADER_SIZE, 220, SEARCH_HEIGHT, Component.m_237113_(""));
        searchBox.m_94199_(16);
        searchBox.m_94202_(0xFFFFFF);
        searchBox.m_94144_(search);
        searchBox.m_94151_(this::checkSearchStringUpdate);

        m_7787_(searchBox);
        m_7787_(companionList);
        m_264313_(searchBox);

        // Five pixels below the last strip. The three 72 wide buttons start at x offsets 7, 82 and
        // 157, which leaves 3 pixel gaps.
        int buttonY = guiTop + HEADER_SIZE + 5 + units * UNIT_SIZE;
        ordersButton = new ExtendedButton(guiLeft + 7, buttonY, 72, 20, BUTTON_ORDERS,
                button -> {
                    // Only sends when a record is selected. updateButtons also requires canOrder
                    // before this button is active.
                    if (selected != null) {
                        Main.SIMPLE_CHANNEL.sendToServer(new MessageOpenRemoteCompanion(messenger.m_20148_(), selected.uuid));
                    }
                });
        ordersButton.m_257544_(Tooltip.m_257550_(TOOLTIP_ORDERS));
        m_142416_(ordersButton);

        sendButton = new ExtendedButton(guiLeft + 82, buttonY, 72, 20, BUTTON_SEND, button -> sendMessenger());
        sendButton.m_257544_(Tooltip.m_257550_(TOOLTIP_SEND));
        m_142416_(sendButton);

        m_142416_(new ExtendedButton(guiLeft + 157, buttonY, 72, 20, BUTTON_BACK,
                button -> this.m_7379_()));

        updateButtons();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        if (searchBox != null) {
            searchBox.m_94120_();
        }
    }

    /**
     * Sends the true variant, then clears ordersCompanion and the screen reference. After that,
     * isRemoteOrders no longer matches the old orders screen, and a later m_7379_ does not send
     * the false variant.
     */
    private void sendMessenger() {
        Main.SIMPLE_CHANNEL.sendToServer(new MessageSendRemoteOrders(messenger.m_20148_(), true));
        ordersCompanion = null;
        openOrdersScreen = new WeakReference<>(null);
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Whether the given screen is the orders screen last opened from this list. */
    public static boolean isRemoteOrders(@Nullable Screen screen) {
        // Compares identity, so only the exact instance stored by openOrders matches. The result
        // is false for null and once the reference is cleared or collected.
        return screen != null && screen == openOrdersScreen.get();
    }

    /** A send button for a remotely opened orders screen. */
    private Button sendButton() {
        // Each call makes a new button, so every orders screen owns its own send field.
        Button button = new ExtendedButton(0, 0, 90, 20, BUTTON_SEND, button1 -> sendMessenger());
        button.m_257544_(Tooltip.m_257550_(TOOLTIP_SEND));
        return button;
    }

    /**
     * Places the send button of a remote orders screen to the right of its frame, or above the
     * frame's right edge when it would leave the screen, and adds it if it is not added yet.
     */
    private static void keepSendButton(RecruitsScreenBase screen, Button send, Consumer<Button> add) {
        // Example: with guiLeft 100, xSize 176 and f_96543_ 400, the 90 wide button goes at x 280
        // and 280 + 90 fits. With a width of 360 it would not fit, so x becomes 100 + 176 - 90 =
        // 186 and y moves up by 22, clamped at 0.
        int x = screen.guiLeft + screen.xSize + 4;
        int y = screen.guiTop;
        if (x + send.m_5711_() > screen.f_96543_) {
            //no room to the right: place it above the frame's right edge
            x = screen.guiLeft + screen.xSize - send.m_5711_();
            y = Math.max(0, screen.guiTop - send.m_93694_() - 2);
        }
        send.m_264152_(x, y);
        // This runs from both m_7856_ and every m_86600_, so the m_6702_ check keeps the same
        // button from being added again while its position is refreshed each time.
        if (!screen.m_6702_().contains(send)) {
            add.accept(send);
        }
    }

    @Override
    public void m_7379_() {
        // Sends the false variant only when an orders screen was opened and the messenger was not
        // sent, then moves on to MessengerMainScreen.
        if (ordersCompanion != null) {
            Main.SIMPLE_CHANNEL.sendToServer(new MessageSendRemoteOrders(messenger.m_20148_(), false));
            ordersCompanion = null;
        }
        Minecraft.m_91087_().m_91152_(new MessengerMainScreen(messenger, player));
    }

    /** Adopts a fresh list from the server, sorted: same dimension first, then by distance. */
    public void setCompanions(List<CompanionRecord> list) {
        // Sorts a copy, leaving the caller's list untouched. Booleans sort false before true, so
        // records in the player's dimension come first, then by squared distance to the player.
        // Example: C at 100 and B at 900 in the same dimension, A elsewhere at 10, gives C, B, A.
        List<CompanionRecord> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((CompanionRecord record) -> !sameDimension(record))
                .thenComparingDouble(record -> record.pos.m_123331_(player.m_20183_())));
        companions = sorted;

        List<RecruitsCompanionEntry> entries = new ArrayList<>();
        for (CompanionRecord record : sorted) {
            // Title, info and canOrder are worked out once here. Distances shown in entries stay
            // as they were when the list arrived, until the next setCompanions.
            entries.add(new RecruitsCompanionEntry(this, record, title(record), info(record), canOrder(record)));
        }

        // Entries only reach a list that already exists; the sorted records are stored either way.
        if (companionList != null) {
            companionList.setEntries(entries);
        }
        // Re-checks the selection against the new data.
        updateButtons();
    }

    /**
     * Opens the companion's orders screen locally: for a governor from its snapshot, otherwise on a
     * client-side copy of the companion built from its synced data. The screen gets a send button,
     * and leaving it returns to this list.
     */
    public void openOrders(UUID companion, ResourceLocation type, byte[] synced, @Nullable CompoundTag governor) {
        // Governors get a GovernorScreen from the snapshot, and a snapshot without self opens
        // nothing. Each wrapper re-places its send button on every m_7856_ and m_86600_, and its
        // back action returns to this very list instance, which keeps its entries, search and
        // ordersCompanion.
        Screen screen;
        if (governor != null) {
            //governors are opened from their snapshot
            GovernorSnapshot snapshot = GovernorSnapshot.fromNBT(governor);
            screen = snapshot.self == null ? null : new GovernorScreen(snapshot) {
                private final Button send = sendButton();

                @Override
                protected void m_7856_() {
                    super.m_7856_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_86600_() {
                    super.m_86600_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_7379_() {
                    //back returns to the companion list
                    Minecraft.m_91087_().m_91152_(CompanionListScreen.this);
                }
            };
        } else {
            Entity copy = copyOf(companion, type, synced);
            screen = copy == null ? null : ordersScreen(copy);
        }
        // When no screen can be built, nothing changes: ordersCompanion and the stored reference
        // keep their old values.
        if (screen == null) {
            return;
        }
        // Set before switching, so this list's send button can be enabled the next time
        // updateButtons runs, and a later m_7379_ sends the false variant.
        ordersCompanion = companion;
        openOrdersScreen = new WeakReference<>(screen);
        Minecraft.m_91087_().m_91152_(screen);
    }

    @Nullable
    private static Entity copyOf(UUID companion, ResourceLocation type, byte[] synced) {
        // Returns null when f_91073_ is null, when the type is not registered, or when m_20615_
        // builds nothing.
        Minecraft minecraft = Minecraft.m_91087_();
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(type);
        if (minecraft.f_91073_ == null || entityType == null) {
            return null;
        }

        Entity entity = entityType.m_20615_(minecraft.f_91073_);
        if (entity == null) {
            return null;
        }

        //the copy gets the companion's UUID, so orders sent from its screen target the real companion
        entity.m_20084_(companion);
        // An empty array leaves the copy with its default synced data. The bytes are read as the
        // body of a ClientboundSetEntityDataPacket, and its item list is applied to the copy's
        // data.
        if (synced.length > 0) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(synced));
            try {
                entity.m_20088_().m_135356_(new ClientboundSetEntityDataPacket(buf).f_133144_());
            } catch (RuntimeException e) {
                // A read failure is only logged. The copy is still returned with whatever data was
                // applied.
                Main.LOGGER.warn("Recruits: could not read the synced data of companion {}", companion, e);
            } finally {
                // Released in finally so the wrapped buffer is freed on both success and failure.
                buf.release();
            }
        }
        return entity;
    }

    /** The orders screen for the given companion copy, or null if it has none. */
    @Nullable
    private Screen ordersScreen(Entity companion) {
        // The checks run in this order and the first match wins. Any other type gives null, which
        // openOrders treats as nothing to open.
        if (companion instanceof AbstractLeaderEntity leader) {
            return new PatrolLeaderScreen(leader, player) {
                private final Button send = sendButton();

                @Override
                protected void m_7856_() {
                    super.m_7856_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_86600_() {
                    super.m_86600_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_7379_() {
                    //back returns to the companion list
                    Minecraft.m_91087_().m_91152_(CompanionListScreen.this);
                }
            };
        }
        if (companion instanceof SiegeEngineerEntity siegeEngineer) {
            return new SiegeEngineerScreen(siegeEngineer, player) {
                private final Button send = sendButton();

                @Override
                protected void m_7856_() {
                    super.m_7856_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_86600_() {
                    super.m_86600_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_7379_() {
                    //back returns to the companion list
                    Minecraft.m_91087_().m_91152_(CompanionListScreen.this);
                }
            };
        }
        if (companion instanceof ScoutEntity scout) {
            return new ScoutScreen(scout, player) {
                private final Button send = sendButton();

                @Override
                protected void m_7856_() {
                    super.m_7856_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_86600_() {
                    super.m_86600_();
                    keepSendButton(this, send, widget -> this.m_142416_((Button) widget));
                }

                @Override
                public void m_7379_() {
                    //back returns to the companion list
                    Minecraft.m_91087_().m_91152_(CompanionListScreen.this);
                }
            };
        }
        return null;
    }

    private boolean sameDimension(CompanionRecord record) {
        // Compares the record's dimension with the location of the player's current level
        // dimension.
        return record.dimension.equals(player.m_9236_().m_46472_().m_135782_());
    }

    /** Only companions in the player's dimension whose type has an orders screen can be ordered. */
    private boolean canOrder(CompanionRecord record) {
        if (!sameDimension(record)) {
            return false;
        }
        // Governors are listed here too, although openOrders handles them through their snapshot
        // rather than ordersScreen.
        return record.type.equals(ModEntityTypes.PATROL_LEADER.getId())
                || record.type.equals(ModEntityTypes.CAPTAIN.getId())
                || record.type.equals(ModEntityTypes.SIEGE_ENGINEER.getId())
                || record.type.equals(ModEntityTypes.SCOUT.getId())
                || record.type.equals(ModEntityTypes.GOVERNOR.getId());
    }

    private String title(CompanionRecord record) {
        // The name is shown with the type in parentheses only when it is set and differs from the
        // translated type. Example: "North Gate" of type "Scout" gives "North Gate (Scout)", while
        // an empty name or "Scout" itself gives just "Scout".
        String type = I18n.m_118938_(Util.m_137492_("entity", record.type), new Object[0]);
        return !record.name.isEmpty() && !record.name.equals(type) ? record.name + " (" + type + ")" : type;
    }

    private String info(CompanionRecord record) {
        // In the same dimension, the distance is the truncated square root of the squared
        // distance, so 2500 shows as 50. Otherwise the dimension path is shown.
        String where = sameDimension(record)
                ? I18n.m_118938_("gui.recruits.messenger.companions.distance", (int) Math.sqrt(record.pos.m_123331_(player.m_20183_())))
                : record.dimension.m_135815_();
        String key = "gui.recruits.messenger.companions.status." + record.status;
        // Status is appended only when it is non-empty and I18n.m_118936_ accepts its key.
        return !record.status.isEmpty() && I18n.m_118936_(key) ? where + ", " + I18n.m_118938_(key) : where;
    }

    private void updateButtons() {
        if (ordersButton == null || sendButton == null) {
            return;
        }
        // Orders needs a selected record that canOrder accepts. Send needs an orders screen opened
        // from this list and not yet closed by sending or leaving.
        ordersButton.f_93623_ = selected != null && canOrder(selected);
        sendButton.f_93623_ = ordersCompanion != null;
    }

    private void checkSearchStringUpdate(String search) {
        // Lower-cased with Locale.ROOT so the filter does not depend on the user's locale. The
        // list is only re-filtered when the text actually changes.
        search = search.toLowerCase(Locale.ROOT);
        if (!search.equals(lastSearch)) {
            companionList.setFilter(search);
            lastSearch = search;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The list sees the click first, so its selection is up to date before it is read below.
        if (companionList != null) {
            companionList.m_6375_(mouseX, mouseY, button);
        }
        boolean result = super.m_6375_(mouseX, mouseY, button);

        // Only a list selection updates selected, so a click elsewhere keeps the previous choice.
        if (companionList != null && companionList.m_7222_() != null) {
            selected = ((RecruitsCompanionEntry) companionList.m_7222_()).getCompanion();
            updateButtons();
        }
        return result;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        RenderSystem.setShaderTexture(0, TEXTURE);
        guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop, 0, 0, xSize, HEADER_SIZE);
        // One strip per unit, so the frame grows with units to match the list bounds set in
        // m_7856_.
        for (int i = 0; i < units; ++i) {
            guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop + HEADER_SIZE + UNIT_SIZE * i, 0, HEADER_SIZE, xSize, UNIT_SIZE);
        }
        guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop + HEADER_SIZE + UNIT_SIZE * units, 0, HEADER_SIZE + 18, xSize, FOOTER_SIZE);
        guiGraphics.m_280218_(TEXTURE, guiLeft + 10, guiTop + HEADER_SIZE + 6 - 2, xSize, 0, 12, 12);
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Centred on the whole screen width, not on the frame.
        guiGraphics.m_280614_(f_96547_, m_96636_(), (f_96543_ / 2) - (f_96547_.m_92852_(TITLE) / 2), guiTop + 5, 4210752, false);

        if (!companionList.isEmpty()) {
            companionList.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        } else {
            // A null companions field means the server has not answered yet, which tells the
            // loading text apart from an empty result.
            Component text = companions == null ? TEXT_LOADING : TEXT_EMPTY;
            // Multiplication and division run left to right, so the text is centred in units * 18
            // / 2. With 7 units that is 63 pixels below the header.
            guiGraphics.m_280653_(f_96547_, text, f_96543_ / 2, guiTop + HEADER_SIZE + units * UNIT_SIZE / 2 - f_96547_.f_92712_ / 2, -1);
        }
        searchBox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public Component m_96636_() {
        return TITLE;
    }

    // --- ICompanionSelection ---

    @Override
    @Nullable
    public CompanionRecord getSelected() {
        return selected;
    }

    @Override
    public ListScreenListBase<RecruitsCompanionEntry> getCompanionList() {
        return companionList;
    }

    @Override
    @Nullable
    public UUID getOrdersCompanion() {
        // Non-null while an orders screen opened from this list has been neither sent nor left.
        return ordersCompanion;
    }
}
