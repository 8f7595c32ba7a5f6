package com.ixtavel.recruits.governor;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** A post in a governor's claim: a typed position that a recruit can be assigned to. */
public class GovernorPost {

    /**
     * The indices are saved by toNBT and read by fromIndex; changing one turns saved posts into a
     * different type.
     */
    public enum Type {
        /** Guard post for melee troops */
        MELEE(0, "melee"),
        /** Guard post for ranged troops */
        RANGED(1, "ranged"),
        /** Reserve */
        RESERVE(2, "reserve"),
        /** Patrol point */
        PATROL(3, "patrol"),
        /** Treasury container */
        TREASURY(4, "treasury"),
        /** Upkeep container */
        UPKEEP(5, "upkeep"),
        /** Harbour */
        HARBOUR(6, "harbour");

        private final int index;
        private final String key;

        Type(int index, String key) {
            this.index = index;
            this.key = key;
        }

        public int getIndex() {
            return index;
        }

        public String getKey() {
            return key;
        }

        /** Can get troops assigned as guards. */
        public boolean isGuardPost() {
            // Only melee and ranged posts ever take guards or count as free.
            return this == MELEE || this == RANGED;
        }

        /** Is a container post. */
        public boolean isContainer() {
            return this == TREASURY || this == UPKEEP;
        }

        public Component getDisplayName() {
            // the harbour name falls back to a fixed text when no translation exists
            if (this == HARBOUR) {
                return Component.m_264568_("gui.recruits.governor.post." + key, "Harbour");
            }
            return Component.m_237115_("gui.recruits.governor.post." + key);
        }

        /**
         * An unknown index loads as RESERVE instead of failing.
         */
        public static Type fromIndex(int index) {
            for (Type type : values()) {
                if (type.index == index) return type;
            }
            return RESERVE;
        }
    }

    private final UUID id;
    private final Type type;
    private final BlockPos pos;
    /** Running number within the type — "Melee 1", "Melee 2" */
    private final int number;
    /** Entity linked to this post, if any. */
    @Nullable
    private final UUID entity;

    /**
     * The assigned recruit, or null when the post is unassigned.
     */
    @Nullable
    private UUID assigned;
    /** Assigned automatically rather than by hand */
    private boolean auto;

    public GovernorPost(Type type, BlockPos pos, int number) {
        // New posts get a fresh random id and start unassigned and not auto.
        this(UUID.randomUUID(), type, pos, number, null, null);
    }

    public GovernorPost(Type type, BlockPos pos, int number, @Nullable UUID entity) {
        this(UUID.randomUUID(), type, pos, number, null, entity);
    }

    private GovernorPost(UUID id, Type type, BlockPos pos, int number, @Nullable UUID assigned, @Nullable UUID entity) {
        this.id = id;
        this.type = type;
        this.pos = pos.m_7949_();
        this.number = number;
        this.assigned = assigned;
        this.entity = entity;
    }

    /** Entity linked to this post, or null. */
    @Nullable
    public UUID getEntity() {
        return entity;
    }

    public UUID getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** Standing point — block center, not the corner. */
    public Vec3 getStandPos() {
        // For example, the post at (10, 64, -3) stands at (10.5, 64.5, -2.5).
        return Vec3.m_82539_(pos);
    }

    public int getNumber() {
        return number;
    }

    @Nullable
    public UUID getAssigned() {
        return assigned;
    }

    public void setAssigned(@Nullable UUID assigned) {
        this.assigned = assigned;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    /** A guard post without an assigned recruit. */
    public boolean isFree() {
        return type.isGuardPost() && assigned == null;
    }

    /** Label for the GUI. */
    public Component getLabel() {
        Component typeName = type.getDisplayName();
        // the treasury is shown without a number
        if (type == Type.TREASURY) {
            return typeName;
        }
        // The number is added after a space; number 2 gives the type name followed by " 2".
        return Component.m_237113_(typeName.getString() + " " + number);
    }

    /** Coordinates for command feedback. */
    public String getCoordinateString() {
        return "(" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ")";
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128405_("type", type.getIndex());
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        tag.m_128405_("number", number);
        // Optional fields are written only when set; fromNBT reads their absence as null or false.
        if (assigned != null) {
            tag.m_128362_("assigned", assigned);
        }
        if (entity != null) {
            tag.m_128362_("entity", entity);
        }
        if (auto) {
            tag.m_128379_("auto", true);
        }
        return tag;
    }

    public static GovernorPost fromNBT(CompoundTag tag) {
        // A tag without an id gets a new random id on every load, so references to that post by id
        // do not persist.
        UUID id = tag.m_128403_("id") ? tag.m_128342_("id") : UUID.randomUUID();
        Type type = Type.fromIndex(tag.m_128451_("type"));
        BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        int number = tag.m_128451_("number");
        UUID assigned = tag.m_128403_("assigned") ? tag.m_128342_("assigned") : null;
        UUID entity = tag.m_128403_("entity") ? tag.m_128342_("entity") : null;
        GovernorPost post = new GovernorPost(id, type, pos, number, assigned, entity);
        // Auto is true only when the tag says so.
        post.auto = tag.m_128471_("auto");
        return post;
    }
}
