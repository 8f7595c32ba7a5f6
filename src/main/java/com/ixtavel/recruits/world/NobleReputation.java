package com.ixtavel.recruits.world;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Pure helpers around noble reputation (-100..+100): tier thresholds, effective
 * reputation (player and faction mix), price factor and merchant tier gating.
 */
public final class NobleReputation {

    private NobleReputation() {}

    public static final int MIN = -100;
    public static final int MAX = 100;

    public static final int HOSTILE_MAX = -50;
    public static final int RESPECTED_MIN = 25;
    public static final int HONORED_MIN = 75;

    /** Share of the player's personal reputation in the effective mix when in a faction
     *  (faction reputation takes the rest). */
    public static final double MEMBER_PLAYER_WEIGHT = 0.75;

    /** Same, for the faction leader. */
    public static final double LEADER_PLAYER_WEIGHT = 0.5;

    /** Price factor per reputation point: +100 = 30% cheaper, -100 = 30% more expensive. */
    public static final double PRICE_FACTOR_PER_POINT = 0.003;

    /** Default minimum of jobless villagers (see {@link #getMinJobless}). */
    public static final int DEFAULT_MIN_JOBLESS = 3;

    public enum Tier {
        HOSTILE("hostile", 0, ChatFormatting.DARK_RED),
        NEUTRAL("neutral", 1, ChatFormatting.GRAY),
        RESPECTED("respected", 2, ChatFormatting.GREEN),
        HONORED("honored", 3, ChatFormatting.GOLD);

        private final String key;
        private final int maxTradeLevel;
        private final ChatFormatting color;

        Tier(String key, int maxTradeLevel, ChatFormatting color) {
            this.key = key;
            this.maxTradeLevel = maxTradeLevel;
            this.color = color;
        }

        public int getMaxTradeLevel() {
            return maxTradeLevel;
        }

        public ChatFormatting getColor() {
            return color;
        }

        public Component getName() {
            return Component.m_237115_("gui.recruits.noble.tier." + key).m_130940_(color);
        }
    }

    public static int clamp(int value) {
        // This keeps values within -100..+100 inclusive.
        return Mth.m_14045_(value, MIN, MAX);
    }

    public static Tier getTier(int reputation) {
        // The boundaries are: -50 and below is hostile, -49 to 24 neutral, 25 to 74 respected, and
        // 75 and above honored.
        if (reputation <= HOSTILE_MAX) return Tier.HOSTILE;
        if (reputation < RESPECTED_MIN) return Tier.NEUTRAL;
        if (reputation < HONORED_MIN) return Tier.RESPECTED;
        return Tier.HONORED;
    }

    /** Effective reputation as seen by a player: pure player reputation outside a faction,
     *  weighted mix otherwise - the faction counts half for leaders, a quarter for other members. */
    public static int getEffective(int playerReputation, int factionReputation,
                                   boolean hasFaction, boolean leader) {
        if (!hasFaction) return clamp(playerReputation);
        double w = leader ? LEADER_PLAYER_WEIGHT : MEMBER_PLAYER_WEIGHT;
        // Example: a member with player 40 and faction -20 gets 0.75*40 + 0.25*-20 = 25, and a
        // leader gets 0.5*40 + 0.5*-20 = 10.
        return clamp((int) Math.round(w * playerReputation + (1 - w) * factionReputation));
    }

    /** Price factor: positive reputation makes trades cheaper, negative more expensive. */
    public static int getPrice(int basePrice, int reputation) {
        // A non-positive base price gives 0 whatever the reputation.
        if (basePrice <= 0) return 0;
        // Reputation is clamped first, so the factor stays within 0.7..1.3. A base of 10 costs 7
        // at +100 and 13 at -100.
        double factor = 1.0 - PRICE_FACTOR_PER_POINT * clamp(reputation);
        // A positive base price never rounds down to 0.
        return Math.max(1, (int) Math.round(basePrice * factor));
    }

    /** Price effect as a percentage: +50 reputation = -15. */
    public static int getPricePercent(int reputation) {
        // A negative result means cheaper, and -100 reputation gives +30.
        return (int) Math.round(-PRICE_FACTOR_PER_POINT * clamp(reputation) * 100);
    }

    /** Trade levels are only locked for a hostile reputation - otherwise the price
     *  carries the effect. */
    public static boolean isTradeLevelUnlocked(int reputation, int tradeLevel) {
        return getTier(reputation) != Tier.HOSTILE;
    }

    /** @deprecated Tiers no longer gate trade levels - always returns {@link Tier#NEUTRAL}. */
    @Deprecated
    public static Tier getRequiredTier(int tradeLevel) {
        return Tier.NEUTRAL;
    }

    /** Level factor per tier: 0 when hostile, 0.75 for negative neutral reputation,
     *  up to 2 when honored. */
    public static double getLevelFactor(int reputation) {
        return switch (getTier(reputation)) {
            case HOSTILE -> 0.0;
            // Reputation from -49 to -1 gets 0.75, and from 0 to 24 gets 1.0.
            case NEUTRAL -> reputation < 0 ? 0.75 : 1.0;
            case RESPECTED -> 1.5;
            case HONORED -> 2.0;
        };
    }

    /** Spare chance per tier: 10% when respected, 25% when honored, none otherwise. */
    public static double getSpareChance(int reputation) {
        return switch (getTier(reputation)) {
            case RESPECTED -> 0.10;
            case HONORED -> 0.25;
            default -> 0.0;
        };
    }

    /** Minimum of jobless villagers for the given reputation - fewer at higher tiers. */
    public static int getMinJobless(int reputation) {
        return switch (getTier(reputation)) {
            case HONORED -> 1;
            case RESPECTED -> 2;
            default -> DEFAULT_MIN_JOBLESS;
        };
    }

    /** Faction share of a player's reputation change: half of it. */
    public static int getFactionDelta(int playerDelta) {
        // Integer division truncates toward zero: 5 gives 2, -5 gives -2, and 1 or -1 give 0.
        return playerDelta / 2;
    }

    /** Signed display: "+30" for positive, "-10" for negative, "0" for zero. */
    public static String format(int reputation) {
        return reputation > 0 ? "+" + reputation : String.valueOf(reputation);
    }
}
