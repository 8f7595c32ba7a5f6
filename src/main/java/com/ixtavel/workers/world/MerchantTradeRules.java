/*
 * Keeps no state and reads the diplomacy manager that FactionEvents holds statically on every
 * call, so its answers follow diplomacy changes as they happen. The owner checks come first and
 * need no manager; team relations and embargoes are consulted only when a manager exists.
 */
package com.ixtavel.workers.world;

import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;

import java.util.UUID;

import javax.annotation.Nullable;

// Decides whether a visiting merchant may trade at another owner's market.
//
// Both owners must be known and different. If the Recruits diplomacy manager is present,
// enemy relations between two different teams and embargoes refuse trade.
public class MerchantTradeRules {

    /**
     * May these two merchants trade with each other?
     *
     * @param hostTeam null or empty means the market's owner stands alone.
     */
    public static boolean canTrade(@Nullable UUID visitorOwner, @Nullable String visitorTeam,
                                    @Nullable UUID hostOwner, @Nullable String hostTeam) {
        // Without both owners there is no one to trade with.
        if (visitorOwner == null || hostOwner == null) return false;

        // A visitor never trades at its own owner's market.
        if (visitorOwner.equals(hostOwner)) return false;

        RecruitsDiplomacyManager diplomacy = FactionEvents.recruitsDiplomacyManager;
        // With no manager, any two distinct owners may trade.
        if (diplomacy == null) return true;

        // Null and empty team strings both mean the owner has no team.
        boolean visitorInTeam = visitorTeam != null && !visitorTeam.isEmpty();
        boolean hostInTeam = hostTeam != null && !hostTeam.isEmpty();

        // Faction layer — only when both sides are in different teams
        if (visitorInTeam && hostInTeam && !visitorTeam.equals(hostTeam)) {
            // Both directions are read, so either side naming the other an enemy is enough to
            // refuse.
            if (diplomacy.getRelation(visitorTeam, hostTeam) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) return false;
            if (diplomacy.getRelation(hostTeam, visitorTeam) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) return false;
        }

        // An embargo between the host's team and the visitor's owner refuses trade.
        if (hostInTeam && diplomacy.hasEmbargo(visitorOwner, hostTeam)) return false;
        // An embargo between the visitor's team and the host's owner refuses trade as well.
        if (visitorInTeam && diplomacy.hasEmbargo(hostOwner, visitorTeam)) return false;

        // Teammates and teamless owners reach here unless an embargo applied.
        return true;
    }
}
