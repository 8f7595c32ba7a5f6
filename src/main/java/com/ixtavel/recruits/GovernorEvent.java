/*
 * Event carrying a claim's governor, the claim and its server level, for listeners on the Forge
 * bus. Its TaxCollected subtype adds what one tax collection produced: the owner, the tax level,
 * the amount, the number of inhabitants and the reputation penalty. All of these are fixed at
 * construction and read back through plain getters.
 */
package com.ixtavel.recruits;

import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/** Events about a claim's governor, posted on the Forge bus. */
public class GovernorEvent extends Event {

    private final GovernorEntity governor;
    private final RecruitsClaim claim;
    private final ServerLevel level;

    public GovernorEvent(GovernorEntity governor, RecruitsClaim claim, ServerLevel level) {
        this.governor = governor;
        this.claim = claim;
        this.level = level;
    }

    public GovernorEntity getGovernor() {
        return governor;
    }

    public RecruitsClaim getClaim() {
        return claim;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The governor collected the claim's tax. */
    public static class TaxCollected extends GovernorEvent {
        private final UUID owner;
        /**
         * The four values are stored exactly as given and no range is checked, so a listener sees
         * whatever the poster computed, zero included.
         */
        private final int taxLevel, tax, inhabitants, penalty;

        public TaxCollected(GovernorEntity governor, RecruitsClaim claim, ServerLevel level, UUID owner,
                            int taxLevel, int tax, int inhabitants, int penalty) {
            super(governor, claim, level);
            this.owner = owner;
            this.taxLevel = taxLevel;
            this.tax = tax;
            this.inhabitants = inhabitants;
            this.penalty = penalty;
        }

        public UUID getOwner() { return owner; }
        public int getTaxLevel() { return taxLevel; }
        public int getTax() { return tax; }
        public int getInhabitants() { return inhabitants; }
        /** The reputation penalty the tax cost with the claim's villages. */
        public int getPenalty() { return penalty; }
    }
}
