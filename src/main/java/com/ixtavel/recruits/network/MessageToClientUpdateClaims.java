/*
 * Sends all claims, the faction relations and the currency item to the client in the form their
 * managers save them. The constructor saves each manager into a fresh CompoundTag. On the client,
 * those tags are loaded back into RecruitsClaimManager and RecruitsDiplomacyManager, and
 * ClientManager's claim list, diplomacy map and currency are replaced. Each message therefore
 * replaces the whole client copy rather than updating part of it.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.world.RecruitsClaimManager;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** S→C: all claims, the factions' relations and the currency, as saved by their managers. */
public class MessageToClientUpdateClaims implements Message<MessageToClientUpdateClaims> {

    private CompoundTag claims;
    private CompoundTag diplomacy;
    private ItemStack currency;

    public MessageToClientUpdateClaims() {}

    public MessageToClientUpdateClaims(RecruitsClaimManager claims, RecruitsDiplomacyManager diplomacy, ItemStack currency) {
        // The claim manager is saved through m_7176_ into a new tag.
        this.claims = claims.m_7176_(new CompoundTag());
        // A null diplomacy manager is sent as an empty tag, which the client still loads into a
        // RecruitsDiplomacyManager.
        this.diplomacy = diplomacy == null ? new CompoundTag() : diplomacy.m_7176_(new CompoundTag());
        this.currency = currency;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // The claims are copied into a new ArrayList, so ClientManager gets its own list built
        // from the loaded manager.
        ClientManager.recruitsClaims = new ArrayList<>(RecruitsClaimManager.load(claims).getAllClaims());
        ClientManager.diplomacyMap = RecruitsDiplomacyManager.load(diplomacy).getRelations();
        ClientManager.currency = currency;
    }

    @Override
    public MessageToClientUpdateClaims fromBytes(FriendlyByteBuf buf) {
        claims = buf.m_130260_();
        diplomacy = buf.m_130260_();
        // The currency item is read last, matching where toBytes writes it.
        currency = buf.readItem();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130079_(claims);
        buf.m_130079_(diplomacy);
        buf.writeItem(currency);
    }
}
