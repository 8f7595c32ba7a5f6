/*
 * A noble's quest as one mutable class whose fields change meaning by Type. target is an item
 * matcher, an entity id or a UUID string depending on the kind. Item helpers count and remove
 * matching stacks from a player's inventory. Display helpers build icons, titles and descriptions
 * per type. Two serialisations exist: toNBT and fromNBT keep everything including takers, while
 * toBytes and fromBytes send a reduced field set in a fixed order.
 */
package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A request a village noble gives. Kill monsters anywhere, fetch items, or deliver
 * a message to another village.
 */
public class NobleQuest {

    /**
     * Constants are stored by ordinal, in NBT as an int and on the network as a byte, so
     * reordering or inserting constants changes the meaning of saved and in-flight quests.
     */
    public enum Type {
        DELIVERY,    // deliver <count> <item>
        MONSTER_HUNT, // kill <count> <mobType> anywhere
        BOUNTY,      // kill the named target
        RAIDER_HUNT, // kill <count> raiders anywhere
        WAR_HUNT,    // kill <count> troops or members of the enemy
        MESSENGER,   // bring a message, optionally with items, to another village
        GUARD,       // keep recruits in the village through the night
        RAID_DEFENSE, // help the village win an active raid
        ANIMALS,      // bring <count> <animalType> on a lead
        TRIBUTE;      // donate <count> coins to the village

        public static Type byId(int id) {
            Type[] v = values();
            // Out-of-range ids fall back to DELIVERY; for example, -1 or 10 both give DELIVERY.
            return (id >= 0 && id < v.length) ? v[id] : DELIVERY;
        }

        public boolean isKill() {
            // Only these four kinds count as kill quests; GUARD and RAID_DEFENSE are not included.
            return this == MONSTER_HUNT || this == BOUNTY || this == RAIDER_HUNT || this == WAR_HUNT;
        }
    }

    public UUID id;
    public Type type;

    // DELIVERY: registry id of the item, or an item-tag when prefixed with '#'.
    // MONSTER_HUNT / ANIMALS: entity type id. BOUNTY: may hold the target's UUID string.
    public String target;
    public String targetName = "";

    /** Target faction; a non-empty value on a BOUNTY makes it a faction bounty. */
    public String targetFaction = "";
    /** MESSENGER: the items to carry along. Empty = no items required. */
    public String item = "";

    /** Destination village (MESSENGER). */
    public String targetVillage = "";
    /** Where the destination village stands. */
    public int targetX;
    public int targetZ;

    /**
     * How much the quest asks for: items, kills, animals or coins depending on Type.
     */
    public int count;
    public int rewardReputation;
    /**
     * Defaults to 1, and fromNBT keeps 1 when the tag has no rewardCurrency key.
     */
    public int rewardCurrency = 1;
    public boolean urgent;
    /**
     * Kept only in NBT; toBytes does not send it, so client copies keep 0.
     */
    public long expiresDay; // game day after which the quest expires

    /** UUIDs that took this quest. Saved to NBT, not sent to clients. */
    public final Set<UUID> takenBy = new HashSet<>();

    public NobleQuest(Type type, String target, int count, int rewardReputation) {
        // Each new quest gets a fresh random id; copy, fromNBT and fromBytes set the id
        // themselves.
        this.id = UUID.randomUUID();
        this.type = type;
        this.target = target;
        this.count = count;
        this.rewardReputation = rewardReputation;
    }

    /**
     * Used by copy and the deserialisers. Fields keep their initialisers until set, so target
     * stays null until assigned.
     */
    private NobleQuest() {
    }

    /** A copy without taker state. */
    public NobleQuest copy() {
        NobleQuest q = new NobleQuest();
        // The copy shares the id, so it still refers to the same quest, while takenBy is left
        // empty.
        q.id = id;
        q.type = type;
        q.target = target;
        q.targetName = targetName;
        q.targetFaction = targetFaction;
        q.item = item;
        q.targetVillage = targetVillage;
        q.targetX = targetX;
        q.targetZ = targetZ;
        q.count = count;
        q.rewardReputation = rewardReputation;
        q.rewardCurrency = rewardCurrency;
        q.urgent = urgent;
        q.expiresDay = expiresDay;
        return q;
    }

    /** Key built from kind, target and item — not the same instance. */
    public String getKey() {
        // Different quests with the same content share a key; for example, a DELIVERY of
        // "minecraft:bread" with no item gives "DELIVERY|minecraft:bread|".
        return type.name() + "|" + target + "|" + item;
    }

    /** A bounty with a target faction. */
    public boolean isFactionBounty() {
        // Null and empty both mean no faction, and the check only applies to BOUNTY.
        return type == Type.BOUNTY && targetFaction != null && !targetFaction.isEmpty();
    }

    @Nullable
    public UUID getTargetUUID() {
        try {
            // A target that is not UUID-shaped, such as an entity or item id, makes
            // UUID.fromString throw IllegalArgumentException, and null is returned.
            return UUID.fromString(target);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // --- What items a quest needs (delivery, and messenger when carrying goods) ---

    /** Does this quest require handing items over? */
    public boolean needsItems() {
        // A messenger quest needs items only when item is set; a DELIVERY always needs them.
        return type == Type.DELIVERY || (type == Type.MESSENGER && !item.isEmpty());
    }

    /** Registry id or '#tag' matcher for whatever items this quest wants. */
    public String getItemTarget() {
        // MESSENGER keeps its goods in item because target and targetName serve other uses there;
        // every other kind matches against target.
        return type == Type.MESSENGER ? item : target;
    }

    public boolean matchesDeliveryItem(ItemStack stack) {
        return matchesItem(getItemTarget(), stack);
    }

    /** Does the stack match an item registry id or an item-tag ('#' prefix)? */
    public static boolean matchesItem(@Nullable String target, ItemStack stack) {
        // Empty stacks and a missing target never match, so an unset matcher can't accept
        // everything.
        if (stack.m_41619_() || target == null || target.isEmpty()) return false;
        if (target.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(target.substring(1));
            // An unparsable tag id after the '#' is treated as no match rather than an error.
            if (tagId == null) return false;
            return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tagId));
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A plain id must equal the item's full registry key string, namespace included, such as
        // "minecraft:bread".
        return key != null && key.toString().equals(target);
    }

    public int countDeliveryItems(Player player) {
        int n = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Sums full stack sizes across every matching stack in f_35974_, so spread-out items
            // all count.
            if (matchesDeliveryItem(stack)) n += stack.m_41613_();
        }
        return n;
    }

    /** Removes up to the required amount of matching items and returns them. */
    public List<ItemStack> removeDeliveryItems(Player player) {
        List<ItemStack> taken = new ArrayList<>();
        // Stacks are split in inventory order until count is covered. For example, with count 5
        // and matching stacks of 3 and 4, it takes all 3, then 2 of the 4, leaving 2 behind. If
        // the player holds fewer, it takes what exists and returns a shorter total.
        int remaining = count;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (remaining <= 0) break;
            if (!matchesDeliveryItem(stack)) continue;
            int k = Math.min(remaining, stack.m_41613_());
            taken.add(stack.m_41620_(k));
            remaining -= k;
        }
        // m_6596_ is called once after the stacks were changed in place by m_41620_.
        player.m_150109_().m_6596_();
        return taken;
    }

    // --- Display helpers ---

    public static ItemStack getItemIcon(@Nullable String target) {
        // Missing targets get a fixed fallback icon; an unparsable or unknown id gets a different
        // one below.
        if (target == null || target.isEmpty()) return new ItemStack(Items.f_42516_);
        if (target.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(target.substring(1));
            if (tagId != null && ForgeRegistries.ITEMS.tags() != null) {
                var tag = ForgeRegistries.ITEMS.tags().getTag(TagKey.m_203882_(Registries.f_256913_, tagId));
                // A tag shows its first member, if any; an empty or unknown tag falls through to
                // the fixed icon.
                for (Item item : tag) return new ItemStack(item);
            }
            return new ItemStack(Items.f_42009_);
        }
        ResourceLocation id = ResourceLocation.m_135820_(target);
        Item item = id != null ? ForgeRegistries.ITEMS.getValue(id) : null;
        // An id that resolves to the Items.f_41852_ entry is treated like an unknown id.
        return item != null && item != Items.f_41852_ ? new ItemStack(item) : new ItemStack(Items.f_42127_);
    }

    public ItemStack getIcon() {
        // Switch expressions over Type have no default, so adding a constant fails compilation
        // here, in getTitle and in getDescription until a case is added.
        return switch (type) {
            case DELIVERY -> getItemIcon(target);
            case MONSTER_HUNT -> new ItemStack(Items.f_42383_);
            case RAIDER_HUNT -> new ItemStack(Items.f_42425_);
            case WAR_HUNT -> new ItemStack(Items.f_42388_);
            case BOUNTY -> new ItemStack(Items.f_42430_);
            case MESSENGER -> item.isEmpty() ? new ItemStack(Items.f_42516_) : getItemIcon(item);
            case GUARD -> new ItemStack(Items.f_42740_);
            case RAID_DEFENSE -> new ItemStack(Items.f_42777_);
            case ANIMALS -> new ItemStack(Items.f_42655_);
            case TRIBUTE -> new ItemStack(Items.f_42616_);
        };
    }

    public static Component getItemName(@Nullable String target) {
        if (target == null || target.isEmpty()) return Component.m_237113_("?");
        if (target.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(target.substring(1));
            // Tags are named through a translation key built from the tag path; for
            // "#minecraft:logs" the key ends in "tag.logs".
            String path = tagId != null ? tagId.m_135815_() : target;
            return Component.m_237115_("gui.recruits.noble.quest.tag." + path);
        }
        ResourceLocation id = ResourceLocation.m_135820_(target);
        Item item = id != null ? ForgeRegistries.ITEMS.getValue(id) : null;
        // Unknown ids are shown as the raw string instead of "?".
        return item != null && item != Items.f_41852_ ? item.m_41466_() : Component.m_237113_(target);
    }

    public Component getTargetDisplayName() {
        return switch (type) {
            case DELIVERY -> getItemName(target);
            case MESSENGER -> item.isEmpty() ? Component.m_237113_(targetName) : getItemName(item);
            // target is read as an entity type id; an unknown id shows the raw string.
            case MONSTER_HUNT, ANIMALS -> EntityType.m_20632_(target)
                    .map(EntityType::m_20676_).orElse(Component.m_237113_(target));
            case RAIDER_HUNT -> Component.m_264568_("gui.recruits.noble.quest.raiders", "Raiders");
            // BOUNTY, WAR_HUNT, GUARD, RAID_DEFENSE and TRIBUTE land here and show targetName, or
            // "?" when it is null or empty.
            default -> Component.m_237113_(targetName != null && !targetName.isEmpty() ? targetName : "?");
        };
    }

    public Component getTitle() {
        return switch (type) {
            case DELIVERY -> Component.m_264642_("gui.recruits.noble.quest.title.delivery", "%s %s", count, getTargetDisplayName());
            case MONSTER_HUNT -> Component.m_264642_("gui.recruits.noble.quest.title.monster_hunt", "Hunt %s %s", count, getTargetDisplayName());
            case RAIDER_HUNT -> Component.m_264642_("gui.recruits.noble.quest.title.raider_hunt", "Hunt %s raiders", count);
            // WAR_HUNT's title names the enemy through targetName, not the count.
            case WAR_HUNT -> Component.m_264642_("gui.recruits.noble.quest.title.war_hunt", "War: %s", targetName);
            case BOUNTY -> Component.m_264642_("gui.recruits.noble.quest.title.bounty", "Bounty: %s", getTargetDisplayName());
            case MESSENGER -> Component.m_264642_("gui.recruits.noble.quest.title.messenger", "Messenger: %s", targetName);
            case GUARD -> Component.m_264568_("gui.recruits.noble.quest.title.guard", "Guard the night");
            case RAID_DEFENSE -> Component.m_264568_("gui.recruits.noble.quest.title.raid_defense", "Stop the raid");
            case ANIMALS -> Component.m_264642_("gui.recruits.noble.quest.title.animals", "%s %s", count, getTargetDisplayName());
            case TRIBUTE -> Component.m_264568_("gui.recruits.noble.quest.title.tribute", "Tribute");
        };
    }

    public Component getDescription() {
        return switch (type) {
            case DELIVERY -> Component.m_237110_("gui.recruits.noble.quest.delivery", count, getTargetDisplayName());
            case MONSTER_HUNT -> Component.m_264642_("gui.recruits.noble.quest.monster_hunt_anywhere",
                    "Monsters threaten the land. Kill %s %s, anywhere.", count, getTargetDisplayName());
            case RAIDER_HUNT -> Component.m_264642_("gui.recruits.noble.quest.raider_hunt",
                    "Raiders roam the land. Kill %s of them (pillagers, vindicators, evokers, ravagers ...), anywhere.", count);
            case WAR_HUNT -> Component.m_264642_("gui.recruits.noble.quest.war_hunt",
                    "We are at war with %s. Kill %s of their troops or members.", targetName, count);
            // The non-empty targetFaction checked by isFactionBounty picks the leader wording.
            case BOUNTY -> isFactionBounty()
                    ? Component.m_237110_("gui.recruits.noble.quest.bounty_leader", getTargetDisplayName())
                    : Component.m_237110_("gui.recruits.noble.quest.bounty", getTargetDisplayName());
            case MESSENGER -> item.isEmpty()
                    ? Component.m_264642_("gui.recruits.noble.quest.messenger",
                    "Bring my message to %s (village at %s, %s). Hand it in there.", targetName, targetX, targetZ)
                    : Component.m_264642_("gui.recruits.noble.quest.messenger_items",
                    "Bring %s %s to %s (village at %s, %s). Hand them in there.",
                    count, getItemName(item), targetName, targetX, targetZ);
            case GUARD -> Component.m_264642_("gui.recruits.noble.quest.guard",
                    "Keep at least %s of your recruits in the village through the night.",
                    NobleQuestRegistry.guardRecruits(this));
            case RAID_DEFENSE -> Component.m_264568_("gui.recruits.noble.quest.raid_defense",
                    "Raiders attack the village! Help us win the raid.");
            case ANIMALS -> Component.m_264642_("gui.recruits.noble.quest.animals",
                    "Bring %s %s to me on a lead.", count, getTargetDisplayName());
            case TRIBUTE -> Component.m_264642_("gui.recruits.noble.quest.tribute",
                    "The village needs money for its bell and its well. Donate %s coins.", count);
        };
    }

    // --- NBT persistence ---

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        // Stored by ordinal; fromNBT maps it back through Type.byId.
        tag.m_128405_("type", type.ordinal());
        // Null strings are written as empty, so after a reload they come back as "" rather than
        // null.
        tag.m_128359_("target", target == null ? "" : target);
        tag.m_128359_("targetName", targetName == null ? "" : targetName);
        tag.m_128359_("targetFaction", targetFaction == null ? "" : targetFaction);
        tag.m_128359_("item", item == null ? "" : item);
        tag.m_128359_("targetVillage", targetVillage == null ? "" : targetVillage);
        tag.m_128405_("targetX", targetX);
        tag.m_128405_("targetZ", targetZ);
        tag.m_128405_("count", count);
        tag.m_128405_("reward", rewardReputation);
        tag.m_128405_("rewardCurrency", rewardCurrency);
        tag.m_128379_("urgent", urgent);
        tag.m_128356_("expiresDay", expiresDay);
        // Each taker is wrapped in its own compound with a "uuid" key, which fromNBT expects.
        ListTag taken = new ListTag();
        for (UUID takerId : takenBy) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("uuid", takerId);
            taken.add(t);
        }
        tag.m_128365_("takenBy", taken);
        return tag;
    }

    public static NobleQuest fromNBT(CompoundTag tag) {
        NobleQuest quest = new NobleQuest();
        // A tag without an id gets a new random one, so the quest's identity changes on that load.
        quest.id = tag.m_128403_("id") ? tag.m_128342_("id") : UUID.randomUUID();
        quest.type = Type.byId(tag.m_128451_("type"));
        quest.target = tag.m_128461_("target");
        quest.targetName = tag.m_128461_("targetName");
        quest.targetFaction = tag.m_128461_("targetFaction");
        quest.item = tag.m_128461_("item");
        quest.targetVillage = tag.m_128461_("targetVillage");
        quest.targetX = tag.m_128451_("targetX");
        quest.targetZ = tag.m_128451_("targetZ");
        quest.count = tag.m_128451_("count");
        quest.rewardReputation = tag.m_128451_("reward");
        // m_128441_ tells an absent key from a stored 0, so a real 0 reward is kept.
        quest.rewardCurrency = tag.m_128441_("rewardCurrency") ? tag.m_128451_("rewardCurrency") : 1;
        quest.urgent = tag.m_128471_("urgent");
        quest.expiresDay = tag.m_128454_("expiresDay");
        // 10 selects compound entries, matching how toNBT writes takenBy.
        ListTag taken = tag.m_128437_("takenBy", 10);
        for (int i = 0; i < taken.size(); i++) {
            CompoundTag t = taken.m_128728_(i);
            // Entries without a uuid are skipped rather than failing the load.
            if (t.m_128403_("uuid")) quest.takenBy.add(t.m_128342_("uuid"));
        }
        return quest;
    }

    // --- Network sync (taker state is not sent) ---

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        // Written as one byte and read back with readByte; byId sends anything outside the ordinal
        // range to DELIVERY.
        buf.writeByte(type.ordinal());
        buf.m_130070_(target == null ? "" : target);
        buf.m_130070_(targetName == null ? "" : targetName);
        buf.m_130070_(targetFaction == null ? "" : targetFaction);
        buf.m_130070_(item == null ? "" : item);
        // targetVillage, expiresDay and takenBy are not sent, so client copies keep "", 0 and an
        // empty set.
        buf.m_130130_(targetX);
        buf.m_130130_(targetZ);
        buf.m_130130_(count);
        buf.m_130130_(rewardReputation);
        buf.m_130130_(rewardCurrency);
        buf.writeBoolean(urgent);
    }

    public static NobleQuest fromBytes(FriendlyByteBuf buf) {
        NobleQuest quest = new NobleQuest();
        // The read order must mirror toBytes exactly: id, type, four strings, then five ints and
        // the urgent flag.
        quest.id = buf.m_130259_();
        quest.type = Type.byId(buf.readByte());
        quest.target = buf.m_130277_();
        quest.targetName = buf.m_130277_();
        quest.targetFaction = buf.m_130277_();
        quest.item = buf.m_130277_();
        quest.targetX = buf.m_130242_();
        quest.targetZ = buf.m_130242_();
        quest.count = buf.m_130242_();
        quest.rewardReputation = buf.m_130242_();
        quest.rewardCurrency = buf.m_130242_();
        quest.urgent = buf.readBoolean();
        return quest;
    }
}
