/*
 * Runs a far-trading merchant through one trading trip: it packs currency and surplus goods at its
 * home market, travels to foreign markets, trades lot by lot with each market's resident merchant,
 * walks back, unpacks and reports the result to the owner. The current phase and the trip's
 * counters live in the MerchantTrip held by the merchant, so a trip resumes after the goal stops
 * and starts again; the fields here only hold per-visit timers, the move target and the host's
 * storages. m_8036_ decides whether to start through shouldStartTrip, and m_8056_ then creates the
 * trip from pendingHome. m_8037_ calls one phase method per tick, and each phase method moves
 * trip.phase forward. Targets come from MarketDirectory, filtered and scored with MerchantMemory,
 * and all carried trip goods use inventory slots from FIRST_INV_SLOT onward.
 */
package com.ixtavel.workers.entities.ai;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.world.MarketDirectory;
import com.ixtavel.workers.world.MerchantMemory;
import com.ixtavel.workers.world.MerchantTradeRules;
import com.ixtavel.workers.world.MerchantTrip;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkersMerchantTrade;
import com.ixtavel.workers.world.WorkersRemoteTravel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Vom Heimatmarkt zu fremden Märkten - durch die Welt und wieder zurück.
 * <p>
 * Phasen: PACK -> TO_MARKET -> AT_MARKET -> RETURN -> UNPACK -> fertig.
 * Auf dem Markt wird gehandelt, bis die Aufenthaltszeit abläuft oder der Tag
 * endet. Märkte, die nicht mehr zusagen, werden gemieden.
 */
public class MerchantTripGoal extends Goal {

    /**
     * shouldStartTrip counts its calls and runs the costlier checks only on every 600th one.
     */
    private static final int CHECK_INTERVAL = 600;
    /**
     * Horizontal distances above this go through WorkersRemoteTravel.depart in travel, and
     * canArriveToday uses the same limit to choose between a walking estimate and getTravelTicks.
     */
    private static final int WALK_DISTANCE = 64;
    /** Bleibt der direkte Weg in dieser Zeit erfolglos, wird der Handelsreisende gesetzt */
    private static final int WALK_TIMEOUT = 1200;
    /**
     * arriveAtMarket picks the stay from 1200 to 2400 ticks inclusive, while canArriveToday
     * reserves both values summed (3600) as a fixed budget.
     */
    private static final int STAY_MIN = 1200;
    private static final int STAY_MAX = 2400;
    /** Kein neuer Besuch nach diesem Tagestick - genug Zeit zum Heimweg */
    private static final int DAY_END = 12000;
    /**
     * Divides the distance in the target score, so every 16 blocks costs one point; 1,600 extra
     * blocks cost 100 points, as much as the probe bonus for an unknown market.
     */
    private static final int ARRIVAL_SPREAD = 16;
    /**
     * Half-size of the box findEscort searches, also passed to WorkersRemoteTravel.depart.
     */
    private static final int ESCORT_RANGE = 16;
    /**
     * Ticks between trade attempts at a foreign market; the host's visitor reservation lasts twice
     * this.
     */
    private static final int TRADE_COOLDOWN = 50;
    /**
     * Consecutive ticks spent at a chest before packing or unpacking goes ahead.
     */
    private static final int INTERACT_TIME = 20;
    /** Höchstens so viele Stapel Währung werden eingepackt */
    private static final int MAX_CURRENCY_STACKS = 2;
    /** Erster Inventar-Slot, den die Reise nutzt */
    private static final int FIRST_INV_SLOT = 6;
    /** Angenommene Gehgeschwindigkeit in Blöcken pro Sekunde */
    private static final double WALK_SPEED = 4.0D;

    /**
     * The merchant this goal drives; the trip itself is read and written through its getTrip and
     * setTrip.
     */
    private final MerchantEntity merchant;
    /**
     * Call counter for shouldStartTrip, reset to 0 after each full check whether or not a trip
     * starts.
     */
    private int checkCooldown;
    /**
     * Shared by packing and unpacking; it is reset to 0 on every switch into UNPACK so the next
     * chest visit starts over, and a nonzero value lets interactAt go on without checking distance
     * again.
     */
    private int interactTimer;
    /**
     * Counted down on every AT_MARKET tick that reaches the trade step; arriveAtMarket sets it to
     * the full interval, so the first trade waits TRADE_COOLDOWN ticks.
     */
    private int tradeCooldown;
    /**
     * Trades made at the current market; leaveMarket turns it into the memory entry's emptyVisits
     * counter.
     */
    private int tradesThisVisit;
    /**
     * Set only when shouldStartTrip returns true and used once, then cleared, by m_8056_.
     */
    @Nullable
    private MarketArea pendingHome;
    /**
     * Last position handed to the path call; moveTo only issues a new path when the target changes
     * or m_26571_ reports true. It is cleared in travel, m_8056_ and m_8041_ so the next moveTo
     * always sends a path.
     */
    @Nullable
    private BlockPos moveTarget;
    /**
     * The host's storages, looked up once on arrival and used by tradeOnce to count the host's
     * stock; emptied again in leaveMarket.
     */
    private List<StorageArea> hostStorages = new ArrayList<>();

    /**
     * Registers the LOOK and MOVE flags through m_7021_.
     */
    public MerchantTripGoal(MerchantEntity merchant) {
        this.merchant = merchant;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK, Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(merchant.m_20193_() instanceof ServerLevel level)) {
            return false;
        }
        if (merchant.getTrip() != null) {
            return merchant.shouldWork();
        }
        return shouldStartTrip(level);
    }

    @Override
    public boolean m_8045_() {
        // Keeps running while the merchant holds a trip and shouldWork is true; endTrip clearing
        // the trip is how a finished trip stops the goal.
        return merchant.getTrip() != null && merchant.shouldWork();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_6767_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // The follow state is replaced only when it is 0; any other value set beforehand stays.
        if (merchant.getFollowState() == 0) {
            merchant.setFollowState(6);
        }
        // A trip is created only if none exists, so a resumed trip keeps its phase and counters;
        // pendingHome is cleared in every case so a stale home cannot start a later trip.
        if (merchant.getTrip() == null && pendingHome != null) {
            MerchantTrip trip = new MerchantTrip(pendingHome.m_20148_(), pendingHome.m_20183_());
            merchant.setTrip(trip);
        }
        pendingHome = null;
        interactTimer = 0;
        tradeCooldown = 0;
        moveTarget = null;
    }

    @Override
    public void m_8041_() {
        // Clearing moveTarget makes the next moveTo send a fresh path even to the same position.
        merchant.m_21573_().m_26573_();
        moveTarget = null;
    }

    @Override
    public void m_8037_() {
        if (!(merchant.m_20193_() instanceof ServerLevel level)) {
            return;
        }
        // Without a trip nothing happens; otherwise exactly one phase method runs per tick.
        MerchantTrip trip = merchant.getTrip();
        if (trip == null) {
            return;
        }
        switch (trip.phase) {
            case PACK -> tickPack(level, trip);
            case TO_MARKET -> tickToMarket(level, trip);
            case AT_MARKET -> tickAtMarket(level, trip);
            case RETURN -> tickReturn(level, trip);
            case UNPACK -> tickUnpack(level, trip);
        }
    }

    private boolean shouldStartTrip(ServerLevel level) {
        // Cheap flag checks come first, and the call counter only advances while they pass.
        if (!merchant.isFarTrader() || merchant.isCreative() || !merchant.shouldWork()) {
            return false;
        }
        if (++checkCooldown < CHECK_INTERVAL) {
            return false;
        }
        checkCooldown = 0;

        MarketArea home = merchant.currentMarketArea;
        // The merchant must stand idle at a known home market with no visitor, so a trip never
        // starts in the middle of serving someone.
        if (home == null || !merchant.idleAtMarket || merchant.hasVisitor()) {
            return false;
        }
        if (!isWorkTime(level)) {
            return false;
        }
        if (!hasSomethingToDo(level, home)) {
            return false;
        }
        // With a null trip chooseTarget treats every tradable item as both buyable and sellable,
        // so this only asks whether some reachable market fits the merchant's offers at all.
        if (chooseTarget(level, merchant.m_20183_(), null) == null) {
            return false;
        }
        // The home is kept for m_8056_, which creates the trip right after this returns true.
        pendingHome = home;
        return true;
    }

    /** Hat daheim überhaupt etwas zu tun – sonst lohnt die Abreise nicht */
    private boolean hasSomethingToDo(ServerLevel level, MarketArea home) {
        // Spendable currency is what the market containers hold minus the reserve; for example 40
        // held and a reserve of 16 leave 24.
        List<StorageArea> storages = home.findStorages(level, merchant);
        int currency = home.countItemInContainers(VillagerPriceTable.getCurrencyStack(), false)
                - home.getCurrencyReserve();

        // A buy trade counts when its stock falls short of storageAmount and at least one lot is
        // affordable, for example stock 50 against 64 wanted with a lot price of 5 and 24
        // spendable; a sell trade counts when stock exceeds storageAmount and some of it sits in
        // the market containers, the only place packing takes from.
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            if (!isTradable(trade)) {
                continue;
            }
            int stock = countStock(home, storages, trade.tradeItem);
            if (trade.isVillagerBuy()) {
                VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(trade.tradeItem.m_41720_());
                if (lot != null && trade.storageAmount - stock > 0 && currency >= lot.price()) {
                    return true;
                }
            } else if (stock - trade.storageAmount > 0 && home.countItemInContainers(trade.tradeItem, false) > 0) {
                return true;
            }
        }
        return false;
    }

    // region Phasen

    private void tickPack(ServerLevel level, MerchantTrip trip) {
        // If the home market entity is gone, the trip ends without anything being unpacked.
        MarketArea home = findMarket(level, trip.homeMarket);
        if (home == null) {
            endTrip(level, trip, null);
            return;
        }
        // Rescanning refreshes containerMap so the nearest chest and the counts below match the
        // world.
        home.scanContainers();
        BlockPos chest = findNearestContainer(home);
        // Walks to the nearest chest and waits there INTERACT_TIME ticks before packing; a market
        // with no containers skips the wait.
        if (chest != null && !interactAt(chest)) {
            return;
        }

        List<StorageArea> storages = home.findStorages(level, merchant);
        boolean buys = false;
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            if (!isTradable(trade) || !trade.isVillagerBuy()
                    || VillagerPriceTable.getLot(trade.tradeItem.m_41720_()) == null) {
                continue;
            }
            // The shortfall per buy trade, keyed by trade uuid in buyLeft; trades without a price
            // lot are skipped because nothing could be paid for them.
            int left = trade.storageAmount - countStock(home, storages, trade.tradeItem);
            if (left > 0) {
                trip.buyLeft.put(trade.uuid, left);
                buys = true;
            }
        }

        ItemStack currency = VillagerPriceTable.getCurrencyStack();
        if (buys) {
            int need = 0;
            for (WorkersMerchantTrade trade : merchant.getTrades()) {
                Integer left = trip.buyLeft.get(trade.uuid);
                VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(trade.tradeItem.m_41720_());
                if (left != null && lot != null) {
                    // Rounds the shortfall up to whole lots: 10 items wanted with lots of 4 for 3
                    // gives (10+3)/4 = 3 lots, costing 9.
                    need += (left + lot.items() - 1) / lot.items() * lot.price();
                }
            }
            int available = home.countItemInContainers(currency, false) - home.getCurrencyReserve();
            // The budget is the smallest of need, spendable currency and two full stacks; with
            // need 9, 24 spendable and a stack size of 64 it is 9.
            int budget = Math.min(need, Math.min(available, MAX_CURRENCY_STACKS * currency.m_41741_()));
            if (budget > 0) {
                // Currency is packed with keepFree 0, so it may use any empty slot.
                takeFromMarket(home, currency, budget, 0);
            }
        }

        // While buying, sell goods may not take the last two empty slots, so that many slots stay
        // empty for later purchases to land in.
        int keepFree = buys ? MAX_CURRENCY_STACKS : 0;
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            if (!isTradable(trade) || trade.isVillagerBuy()
                    || VillagerPriceTable.getLot(trade.tradeItem.m_41720_()) == null) {
                continue;
            }
            int surplus = countStock(home, storages, trade.tradeItem) - trade.storageAmount;
            int inMarket = home.countItemInContainers(trade.tradeItem, false);
            // Only the surplus that actually sits in the market containers can be taken, since
            // takeFromMarket draws from those alone.
            int amount = Math.min(surplus, inMarket);
            if (amount > 0) {
                takeFromMarket(home, trade.tradeItem, amount, keepFree);
            }
        }
        home.scanContainers();
        // The currency counted here is later subtracted from what comes back to give the report's
        // delta.
        trip.currencyPacked = countCarried(currency);

        // With nothing carried to sell and no affordable purchase, the merchant unpacks straight
        // away, returning anything already taken.
        if (!hasWorkLeft(trip)) {
            // Nichts zu tun - lieber gleich auspacken als leer losziehen
            trip.phase = MerchantTrip.Phase.UNPACK;
            interactTimer = 0;
            return;
        }
        // Now that trip is passed, only items actually carried or still in buyLeft count for
        // choosing a market, so the result can be null even though the start check found a target.
        MarketDirectory.Entry target = chooseTarget(level, merchant.m_20183_(), trip);
        if (target == null) {
            trip.phase = MerchantTrip.Phase.UNPACK;
            interactTimer = 0;
            return;
        }
        // The home market is marked as travelling under the merchant's name until endTrip clears
        // the flag.
        home.setMerchantName(merchant.m_7755_().getString());
        home.setMerchantTravelling(true);
        headTo(level, trip, target);
    }

    private void tickToMarket(ServerLevel level, MerchantTrip trip) {
        // Once the working day is over the merchant turns home, even while still on the way out.
        if (!isWorkTime(level)) {
            goHome(level, trip);
            return;
        }
        // walkStart 0 means unset; after a remote departure travel leaves it at 0, so the walk
        // timeout counts from the first tick handled here.
        if (trip.walkStart == 0L) {
            trip.walkStart = level.m_46467_();
        }
        MarketArea market = trip.targetMarket != null ? findMarket(level, trip.targetMarket) : null;
        // If the market entity can no longer be found, the stored target position is used instead.
        BlockPos center = market != null ? BlockPos.m_274446_(market.getArea().m_82399_()) : trip.targetPos;

        boolean arrived = isNear(center, 4.0);
        // After 1200 ticks without getting within 4 blocks, the merchant and its escort are placed
        // next to the target.
        if (!arrived && level.m_46467_() - trip.walkStart > WALK_TIMEOUT) {
            teleportWithEscort(level, center);
            arrived = true;
        }
        if (!arrived) {
            moveTo(center);
            return;
        }
        merchant.m_21573_().m_26573_();
        // A vanished market is still added to visited so chooseTarget will not pick it again on
        // this trip.
        if (market == null) {
            // Markt gibt es nicht mehr - trotzdem als besucht merken
            if (trip.targetMarket != null) {
                trip.visited.add(trip.targetMarket);
            }
            nextOrHome(level, trip);
            return;
        }
        arriveAtMarket(level, trip, market);
    }

    private void tickAtMarket(ServerLevel level, MerchantTrip trip) {
        MarketArea market = trip.targetMarket != null ? findMarket(level, trip.targetMarket) : null;
        // The visit ends when the market is gone, the working day is over or stayUntil is reached.
        if (market == null || !isWorkTime(level) || level.m_46467_() >= trip.stayUntil) {
            leaveMarket(level, trip);
            return;
        }

        MerchantEntity host = getHost(level, market);
        // Without a usable host or permission to trade, the merchant waits at the market centre;
        // the stay timer keeps running, so such a visit ends with no trades.
        if (host == null || !canTradeAt(market)) {
            // Kein Handelspartner vor Ort - in der Marktmitte warten
            BlockPos center = BlockPos.m_274446_(market.getArea().m_82399_());
            if (!isNear(center, 4.0)) {
                moveTo(center);
            } else {
                merchant.m_21573_().m_26573_();
            }
            return;
        }

        // The reservation runs 100 ticks from now and is renewed on every tick the merchant is
        // here.
        host.setVisitor(merchant.m_20148_(), level.m_46467_() + TRADE_COOLDOWN * 2);
        host.m_21563_().m_24960_(merchant, 30.0F, 30.0F);
        // The merchant first closes to within 3 blocks of the host, and only then does the trade
        // countdown run.
        if (merchant.m_20270_(host) > 3.0F) {
            moveTo(host.m_20183_());
            return;
        }
        merchant.m_21573_().m_26573_();
        merchant.m_21563_().m_24960_(host, 30.0F, 30.0F);

        // Pre-decrement: starting from 50 after arrival, the first attempt comes on the 50th tick
        // in reach.
        if (--tradeCooldown > 0) {
            return;
        }
        tradeCooldown = TRADE_COOLDOWN;
        // At most one lot changes hands per interval; a success also raises the trade count in the
        // memory entry for this market.
        if (tradeOnce(level, trip, host, market)) {
            tradesThisVisit++;
            MerchantMemory.Entry entry = merchant.getMemory().get(market.m_20148_());
            if (entry != null) {
                entry.trades++;
            }
            spawnTradeEffects(level, host);
        }
    }

    private void tickReturn(ServerLevel level, MerchantTrip trip) {
        if (trip.walkStart == 0L) {
            trip.walkStart = level.m_46467_();
        }
        MarketArea home = findMarket(level, trip.homeMarket);
        // Falls back to the stored home position when the home entity cannot be found, and uses
        // the same timeout jump as the outbound walk.
        BlockPos center = home != null ? BlockPos.m_274446_(home.getArea().m_82399_()) : trip.homePos;
        boolean arrived = isNear(center, 4.0);
        if (!arrived && level.m_46467_() - trip.walkStart > WALK_TIMEOUT) {
            teleportWithEscort(level, center);
            arrived = true;
        }
        if (!arrived) {
            moveTo(center);
            return;
        }
        merchant.m_21573_().m_26573_();
        trip.phase = MerchantTrip.Phase.UNPACK;
        interactTimer = 0;
    }

    /**
     * If the home market has vanished, the trip ends and the carried goods stay in the inventory.
     */
    private void tickUnpack(ServerLevel level, MerchantTrip trip) {
        MarketArea home = findMarket(level, trip.homeMarket);
        if (home == null) {
            endTrip(level, trip, null);
            return;
        }
        home.scanContainers();
        BlockPos chest = findNearestContainer(home);
        if (chest != null && !interactAt(chest)) {
            return;
        }
        // Currency is counted before depositing, so the report's delta reflects what came back.
        int currencyBack = countCarried(VillagerPriceTable.getCurrencyStack());

        SimpleContainer inventory = merchant.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // Currency and every item of any villager trade are returned, even trades that are
            // disabled; whatever the containers cannot take stays in the slot with its count cut
            // to the remainder.
            if (!stack.m_41619_() && isTripItem(stack)) {
                int rest = home.depositItemToContainers(stack, stack.m_41613_());
                if (rest <= 0) {
                    inventory.m_6836_(i, ItemStack.f_41583_);
                } else {
                    stack.m_41764_(rest);
                }
            }
        }
        inventory.m_6596_();
        home.scanContainers();

        // The trip ends even when some goods did not fit.
        endTrip(level, trip, home);
        if (!trip.visited.isEmpty()) {
            // A report goes out only if at least one market was visited; 9 packed and 21 back
            // gives a delta of 12, shown as +12.
            sendReport(trip, currencyBack - trip.currencyPacked);
        }
    }

    // endregion

    // region Reise

    private void headTo(ServerLevel level, MerchantTrip trip, MarketDirectory.Entry target) {
        // Records the target's uuid, position and name on the trip, then starts the outbound
        // phase.
        trip.setTarget(target.uuid(), target.pos(), target.name());
        trip.phase = MerchantTrip.Phase.TO_MARKET;
        travel(level, trip, target.pos());
    }

    private void goHome(ServerLevel level, MerchantTrip trip) {
        trip.phase = MerchantTrip.Phase.RETURN;
        // walkStart is cleared so the return walk gets its own timeout window.
        trip.walkStart = 0L;
        travel(level, trip, trip.homePos);
    }

    /** Kurze Wege werden gelaufen, lange per Fernreise zurückgelegt. */
    private void travel(ServerLevel level, MerchantTrip trip, BlockPos destination) {
        // Pending movement is dropped before deciding how to travel.
        merchant.m_21573_().m_26573_();
        moveTarget = null;
        // The destination is measured at the merchant's own height, so only the horizontal gap
        // counts.
        double distance = Math.sqrt(merchant.m_20183_()
                .m_123331_(new BlockPos(destination.m_123341_(), merchant.m_146904_(), destination.m_123343_())));
        // Long distances try a remote departure with the nearby escort; on success walkStart stays
        // 0, and on failure or a short distance the walk starts counting now.
        if (distance > WALK_DISTANCE) {
            trip.walkStart = 0L;
            List<AbstractRecruitEntity> escort = findEscort(level);
            if (WorkersRemoteTravel.depart(level, merchant, escort, destination, ESCORT_RANGE,
                    WorkersRemoteTravel.getTravelTicks(distance))) {
                return;
            }
        }
        trip.walkStart = level.m_46467_();
    }

    private void arriveAtMarket(ServerLevel level, MerchantTrip trip, MarketArea market) {
        trip.phase = MerchantTrip.Phase.AT_MARKET;
        trip.visited.add(market.m_20148_());
        // The stay ends 1200 ticks from now plus a random 0 to 1200, so between 1200 and 2400
        // ticks.
        trip.stayUntil = level.m_46467_() + STAY_MIN + merchant.m_217043_().m_188503_(STAY_MAX - STAY_MIN + 1);
        tradesThisVisit = 0;
        tradeCooldown = TRADE_COOLDOWN;

        MerchantEntity host = getHost(level, market);
        // The host's storages are looked up once here, so host stock counts in tradeOnce use the
        // storages present on arrival.
        hostStorages = host != null ? market.findStorages(level, host) : new ArrayList<>();
        // The traveller and the host learn about each other's markets on every arrival.
        learnMarket(level, market, host);
    }

    private void leaveMarket(ServerLevel level, MerchantTrip trip) {
        if (trip.targetMarket != null) {
            // A visit with any trade clears emptyVisits; a visit without one increments it, which
            // keeps chooseTarget away from that market for 24000 ticks after its last visit.
            MerchantMemory.Entry entry = merchant.getMemory().get(trip.targetMarket);
            if (entry != null) {
                if (tradesThisVisit > 0) {
                    entry.emptyVisits = 0;
                } else {
                    entry.emptyVisits++;
                }
            }
        }
        hostStorages = new ArrayList<>();
        nextOrHome(level, trip);
    }

    private void nextOrHome(ServerLevel level, MerchantTrip trip) {
        // A further market is sought only during working time and while something is left to do;
        // otherwise the merchant heads home.
        MarketDirectory.Entry next = isWorkTime(level) && hasWorkLeft(trip)
                ? chooseTarget(level, merchant.m_20183_(), trip) : null;
        if (next != null) {
            headTo(level, trip, next);
        } else {
            goHome(level, trip);
        }
    }

    /** Reise beenden: Markt freigeben, alte Erinnerungen vergessen. */
    private void endTrip(ServerLevel level, MerchantTrip trip, @Nullable MarketArea home) {
        // home may be null when the home market has vanished; then only the merchant's own state
        // is cleared.
        if (home != null) {
            home.setMerchantTravelling(false);
        }
        // Old memory entries are pruned at the end of every trip, using the current game time.
        merchant.getMemory().forgetOld(level.m_46467_());
        // Clearing the trip makes m_8045_ return false, which ends the goal.
        merchant.setTrip(null);
        merchant.m_21573_().m_26573_();
    }

    // endregion

    // region Auswahl & Handel

    /**
     * Wohin jetzt? Bekannte Märkte, die heute noch erreichbar sind, mit
     * passenden Geschäften. Favoriten sind immer passend, Stale-Einträge werden
     * probiert. Der Heimatmarkt und schon besuchte sind raus.
     */
    @Nullable
    private MarketDirectory.Entry chooseTarget(ServerLevel level, BlockPos from, @Nullable MerchantTrip trip) {
        // With a null trip every tradable item counts; with a trip, buys need a positive buyLeft
        // and sells need carried stock.
        long now = level.m_46467_();
        String dimension = level.m_46472_().m_135782_().toString();

        Set<String> sellItems = new HashSet<>();
        Set<String> buyItems = new HashSet<>();
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            if (!isTradable(trade)) {
                continue;
            }
            String id = itemId(trade.tradeItem);
            if (trade.isVillagerBuy()) {
                if (trip == null || trip.buyLeft.getOrDefault(trade.uuid, 0) > 0) {
                    buyItems.add(id);
                }
            } else if (trip == null || countCarried(trade.tradeItem) > 0) {
                sellItems.add(id);
            }
        }

        // Without a team the merchant counts as team "" for the trade rules.
        String team = merchant.m_5647_() != null ? merchant.m_5647_().m_5758_() : "";
        MarketDirectory.Entry best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (MarketDirectory.Entry entry : MarketDirectory.getMarkets(level.m_7654_())) {
            // Skipped are other dimensions, markets closed to foreign merchants or without a
            // merchant, the merchant's own and home markets, markets already visited on this trip,
            // and markets the trade rules forbid.
            if (!entry.dimension().equals(dimension) || !entry.acceptForeign()
                    || entry.merchant() == null || entry.uuid().equals(merchant.marketAreaUUID)
                    || trip != null && (trip.visited.contains(entry.uuid()) || entry.uuid().equals(trip.homeMarket))
                    || !MerchantTradeRules.canTrade(merchant.getOwnerUUID(), team, entry.owner(), entry.team())) {
                continue;
            }
            MerchantMemory.Entry known = merchant.getMemory().get(entry.uuid());
            if (known != null && known.avoid) {
                continue;
            }
            // A market left without trades is skipped until 24000 ticks after its last visit.
            if (known != null && known.emptyVisits > 0 && now - known.lastVisit < 24000L) {
                continue;
            }

            double distance = horizontalDistance(from, entry.pos());
            // Ankunft und Aufenthalt müssen vor Tagesende passen
            if (!canArriveToday(level.m_46468_(), distance)) {
                continue;
            }

            // Known fresh entries need the host to buy something sold here or to sell something
            // wanted, unless the market is a favorite; unknown or stale entries get a probe score
            // of 100.
            boolean favorite = known != null && known.favorite;
            double score;
            if (known != null && !known.isStale(now)) {
                boolean match = containsAny(known.buys, sellItems) || containsAny(known.sells, buyItems);
                if (!match && !favorite) {
                    continue;
                }
                score = (favorite ? 10_000 : 0) + (match ? 1_000 : 0);
            } else {
                // Unbekannt oder veraltet: Favoriten gehen immer, sonst Probefahrt
                score = (favorite ? 10_000 : 0) + 100;
            }
            // For example, a matching favorite 320 blocks away scores 10000+1000-20 = 10980, and
            // an unknown market 160 blocks away scores 100-10 = 90; the highest score wins.
            score -= distance / ARRIVAL_SPREAD; // näher ist besser
            if (score > bestScore) {
                bestScore = score;
                best = entry;
            }
        }
        return best;
    }

    public static boolean canArriveToday(long dayTime, double distance) {
        // Worked example: at time of day 6000 a 40-block walk takes 40/4*20 = 200 ticks, and
        // 6000+200+3600 = 9800 fits under 12000; starting at 8500 gives 12300, which does not.
        long timeOfDay = dayTime % 24000L;
        long travel = distance <= WALK_DISTANCE
                ? (long) (distance / WALK_SPEED * 20.0)
                : WorkersRemoteTravel.getTravelTicks(distance);
        return timeOfDay + travel + STAY_MIN + STAY_MAX <= DAY_END;
    }

    private static boolean isWorkTime(ServerLevel level) {
        // Work time requires m_46461_ to be true and the time of day to be before DAY_END.
        return level.m_46461_() && level.m_46468_() % 24000L < DAY_END;
    }

    /**
     * Ein Geschäft abschließen, falls möglich - zuerst Verkaufsgeschäfte (Erlös
     * für den Einkauf direkt im Beutel), dann Einkaufsgeschäfte. Getauscht wird
     * immer auf beiden Seiten tatsächlich, die Zähler spiegeln die Realität.
     */
    private boolean tradeOnce(ServerLevel level, MerchantTrip trip, MerchantEntity host, MarketArea market) {
        // Returns on the first completed trade; the caller runs this at most once per
        // TRADE_COOLDOWN.
        ItemStack currency = VillagerPriceTable.getCurrencyStack();
        List<WorkersMerchantTrade> hostTrades = host.getTrades();

        // 1) Verkaufen: meine Ware gegen Währung
        for (WorkersMerchantTrade mine : merchant.getTrades()) {
            if (!isTradable(mine) || mine.isVillagerBuy()) {
                continue;
            }
            VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(mine.tradeItem.m_41720_());
            if (lot == null || countCarried(mine.tradeItem) < lot.items()) {
                continue;
            }
            // A sale needs a host villager-buy trade for the same item that still wants at least
            // one lot, counted over the host market and its storages.
            for (WorkersMerchantTrade theirs : hostTrades) {
                if (!isTradable(theirs) || !theirs.isVillagerBuy()
                        || !sameItem(theirs.tradeItem, mine.tradeItem)) {
                    continue;
                }
                int wanted = theirs.storageAmount - countStock(market, hostStorages, theirs.tradeItem);
                if (wanted < lot.items()) {
                    continue;
                }
                // The host must have spendable currency above its reserve for one lot, room in its
                // market containers for the goods, and the traveller room for the payment.
                if (market.countItemInContainers(currency, false) - market.getCurrencyReserve() < lot.price()
                        || getMarketSpaceFor(market, mine.tradeItem) < lot.items()
                        || getSpaceFor(currency) < lot.price()) {
                    continue;
                }
                // Both sides really change hands: goods move into the host market and currency
                // comes back to the traveller.
                removeCarried(mine.tradeItem, lot.items());
                market.depositItemToContainers(mine.tradeItem, lot.items());
                market.shrinkItemFromContainers(currency, lot.price(), false);
                addCarried(currency, lot.price());
                trip.sold.merge(itemId(mine.tradeItem), lot.items(), Integer::sum);
                return true;
            }
        }

        // 2) Einkaufen: Wunschwaren gegen meine Währung
        for (WorkersMerchantTrade mine : merchant.getTrades()) {
            if (!isTradable(mine) || !mine.isVillagerBuy()) {
                continue;
            }
            int left = trip.buyLeft.getOrDefault(mine.uuid, 0);
            if (left <= 0) {
                continue;
            }
            // Zuerst normale Angebote des Gastgebers, sofern günstiger als der Dorfpreis
            double value = VillagerPriceTable.getValue(mine.tradeItem.m_41720_());
            if (value <= 0) {
                continue;
            }
            for (WorkersMerchantTrade theirs : hostTrades) {
                // Only the host's own offers, enabled and priced in the currency, are considered
                // here.
                if (theirs.isVillagerTrade || !theirs.enabled || theirs.tradeItem.m_41619_()
                        || !sameItem(theirs.tradeItem, mine.tradeItem)
                        || !theirs.currencyItem.m_150930_(currency.m_41720_())) {
                    continue;
                }
                int amount = theirs.tradeItem.m_41613_();
                int price = theirs.currencyItem.m_41613_();
                // The unit price must be strictly below the village value: with a value of 1.5, 8
                // items for 10 (1.25 each) are bought, while 8 for 12 (1.5 each) are not.
                if (amount <= 0 || (double) price / amount >= value) {
                    continue; // zu teuer
                }
                // A maxTrades of -1 means no cap; otherwise the offer's counter must be below it.
                if (theirs.maxTrades != -1 && theirs.currentTrades >= theirs.maxTrades) {
                    continue;
                }
                if (market.countItemInContainers(theirs.tradeItem, false) < amount
                        || countCarried(currency) < price
                        || getSpaceFor(theirs.tradeItem) < amount
                        || getMarketSpaceFor(market, currency) < price) {
                    continue;
                }
                market.shrinkItemFromContainers(theirs.tradeItem, amount, false);
                market.depositItemToContainers(currency, price);
                removeCarried(currency, price);
                addCarried(theirs.tradeItem, amount);
                countHostTrade(host, theirs);
                // buyLeft may go below zero when an offer's amount exceeds the shortfall, which
                // every later check then treats as done.
                trip.buyLeft.put(mine.uuid, left - amount);
                trip.bought.merge(itemId(mine.tradeItem), amount, Integer::sum);
                return true;
            }
            // Sonst über die Dorfhandel-Angebote des Gastgebers zum Dorfpreis
            VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(mine.tradeItem.m_41720_());
            if (lot == null) {
                continue;
            }
            for (WorkersMerchantTrade theirs : hostTrades) {
                if (!isTradable(theirs) || theirs.isVillagerBuy()
                        || !sameItem(theirs.tradeItem, mine.tradeItem)) {
                    continue;
                }
                // The host sells at the village price only the part of its stock above its own
                // storageAmount, and at least one lot of it must also sit in the market
                // containers.
                int inBarn = countStock(market, hostStorages, theirs.tradeItem) - theirs.storageAmount;
                if (inBarn < lot.items() || market.countItemInContainers(theirs.tradeItem, false) < lot.items()
                        || countCarried(currency) < lot.price()
                        || getSpaceFor(theirs.tradeItem) < lot.items()
                        || getMarketSpaceFor(market, currency) < lot.price()) {
                    continue;
                }
                market.shrinkItemFromContainers(theirs.tradeItem, lot.items(), false);
                market.depositItemToContainers(currency, lot.price());
                removeCarried(currency, lot.price());
                addCarried(theirs.tradeItem, lot.items());
                trip.buyLeft.put(mine.uuid, left - lot.items());
                trip.bought.merge(itemId(mine.tradeItem), lot.items(), Integer::sum);
                return true;
            }
        }
        return false;
    }

    private static void countHostTrade(MerchantEntity host, WorkersMerchantTrade trade) {
        // Raises the counter on the host's own list entry with the same uuid and writes the list
        // back through setTrades.
        List<WorkersMerchantTrade> list = host.getTrades();
        for (WorkersMerchantTrade stored : list) {
            if (stored.uuid.equals(trade.uuid)) {
                stored.currentTrades++;
                break;
            }
        }
        host.setTrades(list);
    }

    /** Der Händler des Marktes als Handelspartner, sofern er verfügbar ist */
    @Nullable
    private MerchantEntity getHost(ServerLevel level, MarketArea market) {
        // A host qualifies only if it is alive, a MerchantEntity other than this merchant, at home
        // on exactly this market with no trip of its own, not serving a villager, and idle or
        // already receiving this visitor.
        if (market.assignedMerchantUUID == null) {
            return null;
        }
        Entity entity = level.m_8791_(market.assignedMerchantUUID);
        if (!(entity instanceof MerchantEntity host) || !host.m_6084_() || host == merchant) {
            return null;
        }
        // Der Gastgeber muss daheim an genau diesem Markt stehen
        if (host.getTrip() != null || host.currentMarketArea == null
                || !host.currentMarketArea.m_20148_().equals(market.m_20148_())) {
            return null;
        }
        if (host.activeTradingVillager != null) {
            return null; // Markt ist gerade belegt
        }
        // Nur ein untätiger Gastgeber oder einer, der diesen Besucher schon empfängt
        if (!host.idleAtMarket && !host.isVisitor(merchant.m_20148_())) {
            return null;
        }
        return host;
    }

    private boolean canTradeAt(MarketArea market) {
        // The market must accept foreign merchants, and the trade rules must allow the traveller's
        // owner and team to deal with the market's owner and team.
        if (!market.getAcceptForeignMerchants()) {
            return false;
        }
        String team = merchant.m_5647_() != null ? merchant.m_5647_().m_5758_() : "";
        return MerchantTradeRules.canTrade(merchant.getOwnerUUID(), team,
                market.getPlayerUUID(), market.getTeamStringID());
    }

    /** Beidseitiges Kennenlernen: der Reisende merkt sich den Markt, der
     *  Gastgeber den Heimatmarkt des Reisenden. */
    private void learnMarket(ServerLevel level, MarketArea market, @Nullable MerchantEntity host) {
        long now = level.m_46467_();
        String dimension = level.m_46472_().m_135782_().toString();

        // Without a host the market is still remembered, with empty offer lists.
        List<String> buys = new ArrayList<>();
        List<String> sells = new ArrayList<>();
        if (host != null) {
            collectOffers(host.getTrades(), buys, sells);
        }
        merchant.getMemory().learn(market.m_20148_(), market.getMarketName(), market.m_20183_(),
                dimension, market.getPlayerName(), buys, sells, now);

        MerchantTrip trip = merchant.getTrip();
        if (host != null && trip != null) {
            // The host learns the traveller's home from the directory entry; if the directory has
            // no such entry the host learns nothing.
            MarketDirectory.Entry home = MarketDirectory.getMarket(level.m_7654_(), trip.homeMarket);
            if (home == null) {
                return;
            }
            List<String> myBuys = new ArrayList<>();
            List<String> mySells = new ArrayList<>();
            collectOffers(merchant.getTrades(), myBuys, mySells);
            host.getMemory().learn(home.uuid(), home.name(), home.pos(), home.dimension(),
                    home.ownerName(), myBuys, mySells, now);
        }
    }

    /** Sammelt die Item-IDs, die in den Angeboten gekauft bzw. verkauft werden. */
    private static void collectOffers(List<WorkersMerchantTrade> trades, List<String> buys, List<String> sells) {
        // Villager trades go into buys or sells by direction; the host's own offers count as sells
        // only when priced in the currency, and duplicates are dropped.
        Item currency = VillagerPriceTable.getCurrency();
        for (WorkersMerchantTrade trade : trades) {
            if (!trade.enabled || trade.tradeItem.m_41619_()) {
                continue;
            }
            String id = itemId(trade.tradeItem);
            if (trade.isVillagerTrade) {
                List<String> list = trade.isVillagerBuy() ? buys : sells;
                if (!list.contains(id)) {
                    list.add(id);
                }
            } else if (trade.currencyItem.m_150930_(currency) && !sells.contains(id)) {
                sells.add(id);
            }
        }
    }

    private void spawnTradeEffects(ServerLevel level, MerchantEntity host) {
        // Particles over both merchants' heads, one sound at the traveller and a main-hand swing
        // mark each completed trade.
        level.m_8767_(ParticleTypes.f_123748_, merchant.m_20185_(), merchant.m_20186_() + 1.8,
                merchant.m_20189_(), 6, 0.3, 0.3, 0.3, 0.0);
        level.m_8767_(ParticleTypes.f_123748_, host.m_20185_(), host.m_20186_() + 1.8,
                host.m_20189_(), 6, 0.3, 0.3, 0.3, 0.0);
        level.m_5594_(null, merchant.m_20183_(), SoundEvents.f_12508_,
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        merchant.m_6674_(InteractionHand.MAIN_HAND);
    }

    private void sendReport(MerchantTrip trip, int currencyDelta) {
        Component currency = VillagerPriceTable.getCurrencyStack().m_41786_();
        // Non-negative deltas get a leading plus sign, negative ones already carry a minus.
        String delta = (currencyDelta >= 0 ? "+" : "") + currencyDelta;
        merchant.notifyOwnerAlways(Component.m_237110_("chat.workers.text.merchantTripReport",
                merchant.m_7755_().getString(), trip.visited.size(), delta, currency,
                listItems(trip.sold), listItems(trip.bought)));
    }

    private static Component listItems(Map<String, Integer> counts) {
        // An empty map yields "-"; otherwise entries read like "3x name, 5x name", falling back to
        // the raw id text when no item is found.
        if (counts.isEmpty()) {
            return Component.m_237113_("-");
        }
        MutableComponent out = Component.m_237119_();
        boolean first = true;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            Item item = id != null ? BuiltInRegistries.f_257033_.m_7745_(id) : null;
            if (!first) {
                out.m_130946_(", ");
            }
            out.m_130946_(entry.getValue() + "x ");
            out.m_7220_(item != null ? item.m_41466_() : Component.m_237113_(entry.getKey()));
            first = false;
        }
        return out;
    }

    // endregion

    // region Begleittruppe & Welt

    private List<AbstractRecruitEntity> findEscort(ServerLevel level) {
        // Escort members are living recruits within the 16-block box whose protect flag is set and
        // whose protect UUID is this merchant's.
        return level.m_6443_(AbstractRecruitEntity.class,
                merchant.m_20191_().m_82400_(ESCORT_RANGE),
                recruit -> recruit.m_6084_() && recruit.getShouldProtect()
                        && merchant.m_20148_().equals(recruit.getProtectUUID()));
    }

    /** Hängt der Weg, wird der Handelsreisende in einen freien Block neben dem
     *  Ziel gesetzt - zusammen mit der eigenen Truppe. */
    private void teleportWithEscort(ServerLevel level, BlockPos center) {
        // The escort is collected before the merchant moves, since the search is centred on its
        // current position.
        List<AbstractRecruitEntity> escort = findEscort(level);
        // The merchant goes to a block centre found within radius 2 of the target, and each
        // recruit's m_20201_() to one within radius 3 of the merchant's new spot.
        BlockPos pos = WorkersRemoteTravel.findSpawnPos(level, center, 2, merchant.m_217043_());
        merchant.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        for (AbstractRecruitEntity recruit : escort) {
            BlockPos near = WorkersRemoteTravel.findSpawnPos(level, pos, 3, merchant.m_217043_());
            recruit.m_20201_().m_6021_(near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 0.5);
        }
        merchant.m_21573_().m_26573_();
    }

    private static boolean isTradable(WorkersMerchantTrade trade) {
        // Only enabled, non-empty villager trades whose item is not the currency itself take part
        // in trips.
        return trade.isVillagerTrade && trade.enabled && !trade.tradeItem.m_41619_()
                && !trade.tradeItem.m_150930_(VillagerPriceTable.getCurrency());
    }

    private boolean hasWorkLeft(MerchantTrip trip) {
        // Open purchases count only while currency is carried; carried stock of any sell trade
        // always counts.
        boolean hasCurrency = countCarried(VillagerPriceTable.getCurrencyStack()) > 0;
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            if (!isTradable(trade)) {
                continue;
            }
            if (trade.isVillagerBuy()) {
                // Ohne Geld zählen Einkaufsreste nicht
                if (hasCurrency && trip.buyLeft.getOrDefault(trade.uuid, 0) > 0) {
                    return true;
                }
            } else if (countCarried(trade.tradeItem) > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isTripItem(ItemStack stack) {
        // Anything matching a villager trade counts as a trip item, even on disabled trades, so
        // such goods are unpacked too.
        if (stack.m_150930_(VillagerPriceTable.getCurrency())) {
            return true;
        }
        for (WorkersMerchantTrade trade : merchant.getTrades()) {
            if (trade.isVillagerTrade && sameItem(trade.tradeItem, stack)) {
                return true;
            }
        }
        return false;
    }

    private static int countStock(MarketArea market, List<StorageArea> storages, ItemStack template) {
        // Stock adds the market containers to every container in the given storages.
        int stock = market.countItemInContainers(template, false);
        for (StorageArea storage : storages) {
            for (Container container : storage.storageMap.values()) {
                for (int i = 0; i < container.m_6643_(); i++) {
                    ItemStack stack = container.m_8020_(i);
                    if (sameItem(template, stack)) {
                        stock += stack.m_41613_();
                    }
                }
            }
        }
        return stock;
    }

    private static boolean sameItem(ItemStack template, ItemStack stack) {
        // An empty template or stack never matches.
        if (template.m_41619_() || stack.m_41619_()) {
            return false;
        }
        // Mit NBT zählt exakt, ohne reicht dieselbe Item-Sorte
        return template.m_41782_() ? ItemStack.m_150942_(template, stack) : stack.m_150930_(template.m_41720_());
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }

    /**
     * Counts only slots from FIRST_INV_SLOT on, the same range every carry helper uses.
     */
    private int countCarried(ItemStack template) {
        int count = 0;
        SimpleContainer inventory = merchant.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (sameItem(template, stack)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Takes from matching stacks in slot order until the amount is met; if too little is carried
     * it removes what there is, so callers check countCarried first.
     */
    private void removeCarried(ItemStack template, int amount) {
        SimpleContainer inventory = merchant.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_() && amount > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (sameItem(template, stack)) {
                int take = Math.min(amount, stack.m_41613_());
                stack.m_41774_(take);
                amount -= take;
                if (stack.m_41619_()) {
                    inventory.m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        inventory.m_6596_();
    }

    /**
     * Adds in chunks of at most one stack; once merchant.addItem accepts nothing more it stops,
     * and any part that does not fit is not added, which is why callers check getSpaceFor first.
     */
    private void addCarried(ItemStack template, int amount) {
        while (amount > 0) {
            int put = Math.min(amount, template.m_41741_());
            ItemStack rest = merchant.addItem(template.m_255036_(put));
            int added = put - rest.m_41613_();
            if (added <= 0) {
                return;
            }
            amount -= added;
        }
    }

    /**
     * An empty slot counts as a full stack of the template and a matching stack counts its
     * remaining room: one empty slot plus a stack of 40 out of 64 gives 64+24 = 88.
     */
    private int getSpaceFor(ItemStack template) {
        int space = 0;
        SimpleContainer inventory = merchant.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) {
                space += template.m_41741_();
            } else if (ItemStack.m_150942_(stack, template)) {
                space += stack.m_41741_() - stack.m_41613_();
            }
        }
        return space;
    }

    private int countFreeSlots() {
        int free = 0;
        SimpleContainer inventory = merchant.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_41619_()) {
                free++;
            }
        }
        return free;
    }

    /**
     * Fills partly used matching stacks first, then opens new slots only while more than keepFree
     * remain empty, capped by what the market holds. Example with 100 wanted, stack size 64, 24
     * room in partial stacks, 3 empty slots and keepFree 2: it moves 24, then 64, then stops with
     * 12 left.
     */
    private void takeFromMarket(MarketArea market, ItemStack template, int amount, int keepFree) {
        int max = template.m_41741_();
        while (amount > 0) {
            // Schon angefangene Stacks dieser Sorte werden erst gefüllt
            int free = countFreeSlots();
            int partial = getSpaceFor(template) - free * max;
            int put;
            if (partial > 0) {
                put = Math.min(amount, partial);
            } else if (free > keepFree) {
                put = Math.min(amount, max);
            } else {
                return;
            }
            put = Math.min(put, market.countItemInContainers(template, false));
            if (put <= 0) {
                return;
            }
            market.shrinkItemFromContainers(template, put, false);
            addCarried(template, put);
            amount -= put;
        }
    }

    /**
     * Room in the market containers, counted the same way as getSpaceFor.
     */
    private static int getMarketSpaceFor(MarketArea market, ItemStack template) {
        int space = 0;
        for (Container container : market.containerMap.values()) {
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack stack = container.m_8020_(i);
                if (stack.m_41619_()) {
                    space += template.m_41741_();
                } else if (ItemStack.m_150942_(stack, template)) {
                    space += stack.m_41741_() - stack.m_41613_();
                }
            }
        }
        return space;
    }

    @Nullable
    private static MarketArea findMarket(ServerLevel level, UUID uuid) {
        // An entity that is not a MarketArea, or for which m_213877_ is true, gives null.
        Entity entity = level.m_8791_(uuid);
        return entity instanceof MarketArea market && !market.m_213877_() ? market : null;
    }

    @Nullable
    private BlockPos findNearestContainer(MarketArea market) {
        // Picks the container position with the smallest m_203193_ value from the merchant's
        // position; null when containerMap is empty.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : market.containerMap.keySet()) {
            double dist = pos.m_203193_(merchant.m_20182_());
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    private boolean interactAt(BlockPos pos) {
        // Proximity is only checked before the interaction starts, so once the timer runs a slight
        // drift does not send the merchant walking again.
        if (!isNear(pos, 3.0) && interactTimer == 0) {
            moveTo(pos);
            return false;
        }
        merchant.m_21573_().m_26573_();
        merchant.m_21563_().m_24964_(Vec3.m_82512_(pos));
        // The merchant swings every 5 ticks, and true is returned on the 20th call, which also
        // resets the timer for the next interaction.
        if (++interactTimer < INTERACT_TIME) {
            if (interactTimer % 5 == 0) {
                merchant.m_6674_(InteractionHand.MAIN_HAND);
            }
            return false;
        }
        interactTimer = 0;
        return true;
    }

    private boolean isNear(BlockPos pos, double blocks) {
        return merchant.getHorizontalDistanceTo(Vec3.m_82512_(pos)) < blocks;
    }

    private void moveTo(BlockPos pos) {
        // A new path at speed 0.8 is only requested for a new target or when m_26571_ reports
        // true, not on every tick.
        if (!pos.equals(moveTarget) || merchant.m_21573_().m_26571_()) {
            moveTarget = pos;
            merchant.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.8);
        }
    }

    /**
     * Ignores height, matching how travel measures the same gap.
     */
    private static double horizontalDistance(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean containsAny(Collection<String> a, Collection<String> b) {
        for (String value : a) {
            if (b.contains(value)) {
                return true;
            }
        }
        return false;
    }

    // endregion
}
