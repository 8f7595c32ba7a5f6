package com.ixtavel.recruits;

import com.ixtavel.recruits.world.RecruitsClaim;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/** Events about the siege of a claim, posted on the Forge bus. */
public class SiegeEvent extends Event {

    private final RecruitsClaim claim;
    private final ServerLevel level;

    public SiegeEvent(RecruitsClaim claim, ServerLevel level) {
        this.claim = claim;
        this.level = level;
    }

    public RecruitsClaim getClaim() {
        return claim;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The siege conquered the claim; getClaim() already has the new owner. */
    public static class Success extends SiegeEvent {
        public Success(RecruitsClaim claim, ServerLevel level) {
            super(claim, level);
        }
    }
}
