/*
 * Handles a client request to move a whole group of the sender's recruits into a claim's garrison,
 * on the server side. After the draft and access checks, it counts the free garrison slots and
 * gathers the sender's recruits near the claim that belong to the group. Recruits that can serve
 * fill the free slots first. Any slots still free are offered to governor modules for the
 * remaining recruits. It then re-broadcasts group and unit info, reports the result in chat and
 * sends a governor update.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPackets;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsGroup;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** C→S: assign a whole group to the claim's garrison, capped by free slots. */
public class MessageGovernorAssignGroup implements Message<MessageGovernorAssignGroup> {

    private UUID claim;
    private UUID group;

    /**
     * Leaves claim and group null until fromBytes reads them.
     */
    public MessageGovernorAssignGroup() {}

    public MessageGovernorAssignGroup(UUID claim, UUID group) {
        this.claim = claim;
        this.group = group;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;
        if (GovernorPackets.refuseInDraft(player, claim)) return;

        ClaimGovernorData data = GovernorPackets.access(player, claim, true);
        RecruitsClaim recruitsClaim = GovernorManager.getClaim(claim);
        if (data == null || recruitsClaim == null) return;

        RecruitsGroup recruitsGroup = RecruitEvents.recruitsGroupsManager.getGroup(group);
        // The group must exist and its player UUID must equal the sender's id, so a request cannot
        // move someone else's group.
        if (recruitsGroup == null || !player.m_20148_().equals(recruitsGroup.getPlayerUUID())) return;

        ServerLevel level = player.m_284548_();
        // Free slots are the cap minus the sender's current garrison count. For example, a cap of
        // 10 with 7 already stationed gives 3. If the result is zero or negative, both loops below
        // stop on their first element and nothing moves.
        int free = GovernorManager.getGarrisonCap(recruitsClaim) - GovernorManager.countGarrison(level, recruitsClaim, player.m_20148_());
        // Only recruits in the claim box (built with 64) are picked up. Each must pass m_6084_, be
        // owned by the sender, not already be in a garrison, and carry this group's id.
        List<AbstractRecruitEntity> members = level.m_6443_(AbstractRecruitEntity.class, GovernorManager.getClaimBox(level, recruitsClaim, 64), r -> r.m_6084_() && r.isOwned()
                && !r.isGarrison() && player.m_20148_().equals(r.getOwnerUUID()) && group.equals(r.getGroup()));

        // Recruits that can serve join directly; the rest join only if a module takes them over.
        List<AbstractRecruitEntity> servants = new ArrayList<>();
        List<AbstractRecruitEntity> rest = new ArrayList<>();
        for (AbstractRecruitEntity member : members) (GovernorGarrison.canServe(member) ? servants : rest).add(member);

        int moved = 0;
        for (AbstractRecruitEntity recruit : servants) {
            // Servants go first, so they take slots before any unit is offered to modules.
            if (moved >= free) break;
            GovernorGarrison.joinGarrison(level, recruit, recruitsClaim.getUUID());
            moved++;
        }
        int handed = 0;
        for (AbstractRecruitEntity unit : rest) {
            // The two counts share the slots. With 3 free slots and 2 servants moved, only one
            // remaining unit can still be handed over.
            if (moved + handed >= free) break;
            // A one-element array lets the lambda record acceptance, since it cannot assign a
            // local variable.
            boolean[] taken = {false};
            GovernorModules.forEach("onUnitHandedOver", module -> {
                // The first module that accepts the unit wins, and later modules are not asked. A
                // unit no module accepts stays where it is and uses no slot.
                if (taken[0]) return;
                GovernorContext ctx = GovernorAccess.forClaim(player.f_8924_.m_129783_(), recruitsClaim.getUUID(), module.id());
                if (ctx != null && module.onUnitHandedOver(ctx, unit)) taken[0] = true;
            });
            if (taken[0]) {
                GovernorGarrison.joinGarrison(level, unit, recruitsClaim.getUUID());
                handed++;
            }
        }

        // Broadcasts run after all joins, so the client sees the new garrison membership.
        RecruitEvents.recruitsGroupsManager.broadCastGroupsToPlayer(player);
        RecruitEvents.recruitsPlayerUnitManager.broadCastUnitInfoToPlayer(player);
        player.m_213846_(Component.m_237110_("chat.recruits.governor.assigned", moved + handed, recruitsGroup.getName()));
        // The full-garrison notice depends only on servants left out. Units no module took do not
        // trigger it.
        if (moved < servants.size()) player.m_213846_(Component.m_237110_("chat.recruits.governor.garrison_full", GovernorManager.getGarrisonCap(recruitsClaim)));
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorAssignGroup fromBytes(FriendlyByteBuf buf) {
        // Reads claim then group, the same order toBytes writes them.
        claim = buf.m_130259_();
        group = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.m_130077_(group);
    }
}
