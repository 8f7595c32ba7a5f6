package com.ixtavel.workers.entities;

import com.ixtavel.workers.entities.ai.MerchantTripGoal;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.world.MerchantMemory;
import com.ixtavel.workers.world.MerchantTrip;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A worker that trades at its home market. The first free market within reach that it may work
 * becomes its home; while it stands there without a trip or a customer it is idle at the market.
 * A far trader also travels to foreign markets (MerchantTripGoal). Its trades, the trip under way
 * and its memory of markets are saved with it; the far-trader flag is synced to the client.
 */
public class MerchantEntity extends AbstractWorkerEntity {

    private static final EntityDataAccessor<Boolean> FAR_TRADER = SynchedEntityData.m_135353_(MerchantEntity.class, EntityDataSerializers.f_135035_);
    /** Ticks between two looks at the home market. */
    private static final int MARKET_CHECK_INTERVAL = 20;
    private static final int MARKET_RANGE = 128;

    @Nullable
    public MarketArea currentMarketArea;
    @Nullable
    public UUID marketAreaUUID;
    /** At the home market, on no trip and with no customer. */
    public boolean idleAtMarket;
    /** The customer the merchant trades with now, if any. */
    @Nullable
    public Villager activeTradingVillager;
    private List<WorkersMerchantTrade> trades = new ArrayList<>();
    @Nullable
    private MerchantTrip trip;
    private MerchantMemory memory = new MerchantMemory();
    private boolean creative;
    @Nullable
    private UUID visitor;
    private long visitorUntil;

    public MerchantEntity(EntityType<? extends MerchantEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(FAR_TRADER, false);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(5, new MerchantTripGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel && this.m_6084_() && this.f_19797_ % MARKET_CHECK_INTERVAL == 0) {
            updateMarket();
        }
    }

    /** Finds the home market (the bound one, else the first free one it may work) and whether it idles there. */
    private void updateMarket() {
        if (this.currentMarketArea != null && !this.currentMarketArea.m_6084_()) this.currentMarketArea = null;
        if (this.currentMarketArea == null) {
            for (MarketArea market : this.findWorkAreas(MarketArea.class, MARKET_RANGE)) {
                boolean bound = market.m_20148_().equals(this.marketAreaUUID);
                boolean free = this.marketAreaUUID == null && market.canWorkHere(this)
                        && (market.assignedMerchantUUID == null || market.assignedMerchantUUID.equals(this.m_20148_()));
                if (bound || free) {
                    this.currentMarketArea = market;
                    this.marketAreaUUID = market.m_20148_();
                    market.assignedMerchantUUID = this.m_20148_();
                    market.setMerchantName(this.m_7755_().getString());
                    break;
                }
            }
        }
        this.idleAtMarket = this.currentMarketArea != null && this.trip == null && this.activeTradingVillager == null
                && this.currentMarketArea.getArea().m_82381_(this.m_20191_());
    }

    @Override
    @Nullable
    public AbstractWorkAreaEntity getCurrentWorkArea() {
        return this.currentMarketArea;
    }

    // far trading

    public boolean isFarTrader() {
        return this.f_19804_.m_135370_(FAR_TRADER);
    }

    public void setFarTrader(boolean farTrader) {
        this.f_19804_.m_135381_(FAR_TRADER, farTrader);
    }

    /** A creative merchant trades from an endless stock. */
    public boolean isCreative() {
        return this.creative;
    }

    @Nullable
    public MerchantTrip getTrip() {
        return this.trip;
    }

    public void setTrip(@Nullable MerchantTrip trip) {
        this.trip = trip;
    }

    public MerchantMemory getMemory() {
        return this.memory;
    }

    // visitors: a travelling merchant trading here

    public void setVisitor(UUID visitor, long untilGameTime) {
        this.visitor = visitor;
        this.visitorUntil = untilGameTime;
    }

    public boolean hasVisitor() {
        return this.visitor != null && this.m_9236_().m_46467_() < this.visitorUntil;
    }

    public boolean isVisitor(UUID merchant) {
        return this.hasVisitor() && this.visitor.equals(merchant);
    }

    // trades

    public List<WorkersMerchantTrade> getTrades() {
        return this.trades;
    }

    public void setTrades(List<WorkersMerchantTrade> trades) {
        this.trades = new ArrayList<>(trades);
    }

    /**
     * Stores the trade under the key: a trade already stored under it takes the new values but keeps
     * its identity and its count of trades. Returns the stored trade.
     */
    @Nullable
    public WorkersMerchantTrade upsertTrade(String sourceKey, WorkersMerchantTrade trade) {
        trade.sourceKey = sourceKey;
        trade.source = WorkersMerchantTrade.Source.GOVERNOR;
        for (int i = 0; i < this.trades.size(); i++) {
            WorkersMerchantTrade stored = this.trades.get(i);
            if (sourceKey.equals(stored.sourceKey)) {
                trade.uuid = stored.uuid;
                trade.currentTrades = stored.currentTrades;
                this.trades.set(i, trade);
                return trade;
            }
        }
        this.trades.add(trade);
        return trade;
    }

    public void removeTradesBySource(String sourceKey) {
        this.trades.removeIf(trade -> sourceKey.equals(trade.sourceKey));
    }

    /** No trade list screen exists, so the trade editor that asks for it is closed. */
    public void openTradeGUI(Player player) {
        player.m_6915_();
    }

    // persistence

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128379_("FarTrader", this.isFarTrader());
        nbt.m_128379_("Creative", this.creative);
        if (this.marketAreaUUID != null) nbt.m_128362_("MarketArea", this.marketAreaUUID);
        nbt.m_128365_("Trades", WorkersMerchantTrade.listToNbt(this.trades));
        if (this.trip != null) nbt.m_128365_("Trip", this.trip.toNbt());
        nbt.m_128365_("Memory", this.memory.toNbt());
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        this.setFarTrader(nbt.m_128471_("FarTrader"));
        this.creative = nbt.m_128471_("Creative");
        this.marketAreaUUID = nbt.m_128403_("MarketArea") ? nbt.m_128342_("MarketArea") : null;
        this.trades = WorkersMerchantTrade.listFromNbt(nbt.m_128469_("Trades"));
        this.trip = nbt.m_128441_("Trip") ? MerchantTrip.fromNbt(nbt.m_128469_("Trip")) : null;
        this.memory = MerchantMemory.fromNbt(nbt.m_128469_("Memory"));
    }
}
