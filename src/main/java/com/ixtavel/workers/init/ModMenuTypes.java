/*
 * Registers two menu types whose client factories read a UUID and then a compound from the opening
 * buffer. Each factory finds the matching entity near the player by class and UUID and builds the
 * menu around it with the decoded order or trade. When no such entity is found, the factory
 * returns null instead of a menu.
 */
package com.ixtavel.workers.init;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.inventory.MerchantAddEditVillagerTradeContainer;
import com.ixtavel.workers.inventory.WorkshopEditOrderContainer;
import com.ixtavel.workers.world.CraftOrder;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The workers' menu types. The client makes its copy of a menu from what the server wrote when it
 * opened it: the entity's UUID, then the order or trade as NBT.
 */
public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, WorkersMain.MOD_ID);

    public static final RegistryObject<MenuType<WorkshopEditOrderContainer>> WORKSHOP_EDIT_ORDER_CONTAINER_TYPE =
            MENU_TYPES.register("workshop_edit_order_container", () -> IForgeMenuType.create((windowId, inv, data) -> {
                // The two reads follow the order in which the server wrote the buffer; swapped,
                // the UUID bytes would be read as NBT.
                UUID uuid = data.m_130259_();
                CompoundTag order = data.m_130260_();
                // The search box is the player's box grown 64 blocks each way for workshops, and
                // 32 for merchants below, the same reach MessageUpdateMerchantTrade uses.
                WorkshopArea area = find(inv.f_35978_, WorkshopArea.class, uuid, 64);
                return area == null ? null : new WorkshopEditOrderContainer(windowId, area, inv, CraftOrder.fromNbt(order));
            }));

    public static final RegistryObject<MenuType<MerchantAddEditVillagerTradeContainer>> MERCHANT_ADD_EDIT_VILLAGER_TRADE_CONTAINER_TYPE =
            MENU_TYPES.register("merchant_add_edit_villager_trade_container", () -> IForgeMenuType.create((windowId, inv, data) -> {
                UUID uuid = data.m_130259_();
                CompoundTag trade = data.m_130260_();
                MerchantEntity merchant = find(inv.f_35978_, MerchantEntity.class, uuid, 32);
                return merchant == null ? null : new MerchantAddEditVillagerTradeContainer(windowId, merchant, WorkersMerchantTrade.fromNbt(trade), inv);
            }));

    /**
     * Scans only entities of the given class inside the grown box and returns any one whose UUID
     * matches, or null; since entity UUIDs are unique, at most one is expected.
     */
    private static <T extends Entity> T find(Player player, Class<T> type, UUID uuid, double range) {
        return player.m_20193_().m_6443_(type, player.m_20191_().m_82400_(range), e -> e.m_20148_().equals(uuid))
                .stream().findAny().orElse(null);
    }
}
