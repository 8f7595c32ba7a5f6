package com.ixtavel.workers.client;

import com.ixtavel.workers.world.VillagerPriceTable;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

/** What the client knows of the server's workers data. */
public class WorkersClientManager {
    /** The villager price table as the server sent it; empty until then. */
    public static Map<Item, VillagerPriceTable.Entry> villagerPrices = new HashMap<>();
}
