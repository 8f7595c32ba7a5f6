/*
 * Carries recruit groups from server to client: toBytes writes a count, then each group's id,
 * owning player id, name and removed flag. fromBytes reads these back in the same order into a new
 * list, and executeClientSide installs that list on the client. The no-argument constructor leaves
 * groups null until fromBytes fills it.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.world.RecruitsGroup;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the player's recruit groups. */
public class MessageToClientUpdateGroups implements Message<MessageToClientUpdateGroups> {

    private Collection<RecruitsGroup> groups;

    public MessageToClientUpdateGroups() {}

    public MessageToClientUpdateGroups(Collection<RecruitsGroup> groups) {
        this.groups = groups;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // Replaces the whole client-side collection rather than merging, so any group absent from
        // the message is gone on the client.
        ClientManager.groups = groups;
    }

    @Override
    public MessageToClientUpdateGroups fromBytes(FriendlyByteBuf buf) {
        List<RecruitsGroup> list = new ArrayList<>();
        // The count written first drives the loop; a count of zero or less gives an empty list.
        for (int i = buf.readInt(); i > 0; i--) {
            // Java evaluates the arguments left to right, so these reads must follow the write
            // order in toBytes: group id, then owning player id, then name.
            RecruitsGroup group = new RecruitsGroup(buf.m_130259_(), buf.m_130259_(), buf.m_130277_());
            group.removed = buf.readBoolean();
            list.add(group);
        }
        groups = list;
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        // groups must be non-null here, and the count goes first so fromBytes knows how many
        // records follow.
        buf.writeInt(groups.size());
        for (RecruitsGroup group : groups) {
            buf.m_130077_(group.getUUID());
            buf.m_130077_(group.getPlayerUUID());
            buf.m_130070_(group.getName());
            buf.writeBoolean(group.removed);
        }
    }
}
