/*
 * Event carrying a claim and the server level it belongs to, posted on the Forge bus; the nested
 * Removed subtype reports that the claim was removed, and ClaimEvents answers it by sending the
 * claims to every client again.
 */
package com.ixtavel.recruits;

import com.ixtavel.recruits.world.RecruitsClaim;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/** Events about a claim, posted on the Forge bus. */
public class ClaimEvent extends Event {

    private final RecruitsClaim claim;
    private final ServerLevel level;

    public ClaimEvent(RecruitsClaim claim, ServerLevel level) {
        this.claim = claim;
        this.level = level;
    }

    public RecruitsClaim getClaim() {
        return claim;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The claim was removed. */
    public static class Removed extends ClaimEvent {
        public Removed(RecruitsClaim claim, ServerLevel level) {
            super(claim, level);
        }
    }
}
