package com.ixtavel.recruits.entities.ai.commander.battle;

/**
 * How much the commander dares: the ratio of strength from which he attacks and below which he
 * withdraws. Sent over the network and saved as its ordinal.
 */
public enum CommanderRisk {
    CAUTIOUS(1.5, 0.8),
    NORMAL(1.2, 0.6),
    RISKY(0.9, 0.4);

    public final double attackFrom;
    public final double withdrawBelow;

    CommanderRisk(double attackFrom, double withdrawBelow) {
        this.attackFrom = attackFrom;
        this.withdrawBelow = withdrawBelow;
    }

    /** An index out of range gives NORMAL. */
    public static CommanderRisk fromIndex(int index) {
        CommanderRisk[] values = values();
        return index >= 0 && index < values.length ? values[index] : NORMAL;
    }
}
