package com.ixtavel.recruits.client;

import com.ixtavel.recruits.world.NobleVillageInfo;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** What the client holds of the server's state for its screens. */
public class ClientManager {

    /** The village info of the noble the player last talked to. */
    @Nullable
    public static NobleVillageInfo nobleInfo;
    /** The server's currency item. */
    @Nullable
    public static ItemStack currency;
    /** The claim the player stands in. */
    @Nullable
    public static RecruitsClaim currentClaim;
    /** All claims known to the client. */
    public static Collection<RecruitsClaim> recruitsClaims = new ArrayList<>();
    /** The player's recruit groups. */
    public static Collection<RecruitsGroup> groups = new ArrayList<>();
    /** How each faction (by team name) stands with the others. */
    public static Map<String, Map<String, RecruitsDiplomacyManager.DiplomacyStatus>> diplomacyMap = new HashMap<>();
}
