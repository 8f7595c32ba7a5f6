/*
 * Server handler that acts only when the sender has a WorkshopEditOrderContainer open. It looks up
 * the recipe id in the server's recipe manager, applies the recipe to that menu for the sender and
 * broadcasts the menu changes. An unknown id or any other open menu does nothing.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.inventory.WorkshopEditOrderContainer;

import de.maxhenkel.workers.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** Applies the recipe with the given id to the open workshop order edit menu. */
public class MessageSetWorkshopRecipe implements Message<MessageSetWorkshopRecipe> {

    private ResourceLocation recipe;

    public MessageSetWorkshopRecipe() {
    }

    public MessageSetWorkshopRecipe(ResourceLocation recipe) {
        this.recipe = recipe;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        // The target is the sender's open menu, not an entity found by UUID, so no range or
        // ownership check happens here.
        if (player.f_36096_ instanceof WorkshopEditOrderContainer container) {
            // The menu is broadcast only after applyRecipe, so the client receives the slots as
            // the recipe left them.
            player.m_20194_().m_129894_().m_44043_(recipe).ifPresent(found -> {
                container.applyRecipe(found, player);
                container.m_38946_();
            });
            return;
        }
    }

    @Override
    public MessageSetWorkshopRecipe fromBytes(FriendlyByteBuf buf) {
        // Reads the recipe id in the form toBytes writes it.
        recipe = buf.m_130281_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(recipe);
    }
}
