/*
 * Registers the mod's entity types through a Forge DeferredRegister. Each builder lambda runs only
 * when the register fires, and builds the type from its entity class with the CREATURE category, a
 * 0.6 by 1.95 hitbox, and an id of the mod id plus the same name used to register it. Several
 * registry names share one class: recruit, recruit_shieldman and horseman use RecruitEntity, while
 * bowman, crossbowman and nomad use BowmanEntity. GovernorUnitType finds its types by these names
 * under the "recruits" namespace, so the names must stay unchanged.
 */
package com.ixtavel.recruits.init;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.entities.BowmanEntity;
import com.ixtavel.recruits.entities.CaptainEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.entities.RecruitEntity;
import com.ixtavel.recruits.entities.ScoutEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The recruits mod's entity types; their attributes are each class's setAttributes(). The governor's unit
 * types that fight from afar are bowmen, the others plain recruits.
 */
public class ModEntityTypes {
    /**
     * Entries are only created when this register is attached and fires, so the RegistryObject
     * fields are empty before that.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, Main.MOD_ID);

    public static final RegistryObject<EntityType<BowmanEntity>> BOWMAN = ENTITY_TYPES.register("bowman",
            () -> EntityType.Builder.m_20704_(BowmanEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "bowman").toString()));

    /**
     * The registry name siege_engineer is the id GovernorUnitType.SIEGE_ENGINEER looks up.
     */
    public static final RegistryObject<EntityType<SiegeEngineerEntity>> SIEGE_ENGINEER = ENTITY_TYPES.register("siege_engineer",
            () -> EntityType.Builder.m_20704_(SiegeEngineerEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "siege_engineer").toString()));

    /**
     * GovernorHiring.findSources collects live entities of this class near a claim as nobles,
     * never as free units.
     */
    public static final RegistryObject<EntityType<VillagerNobleEntity>> VILLAGER_NOBLE = ENTITY_TYPES.register("villager_noble",
            () -> EntityType.Builder.m_20704_(VillagerNobleEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "villager_noble").toString()));

    /**
     * The registry name is patrol_leader, although the class is CommanderEntity.
     */
    public static final RegistryObject<EntityType<CommanderEntity>> PATROL_LEADER = ENTITY_TYPES.register("patrol_leader",
            () -> EntityType.Builder.m_20704_(CommanderEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "patrol_leader").toString()));

    public static final RegistryObject<EntityType<ScoutEntity>> SCOUT = ENTITY_TYPES.register("scout",
            () -> EntityType.Builder.m_20704_(ScoutEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "scout").toString()));

    /**
     * GovernorHiring.findSources leaves GovernorEntity out of the free units, even when unowned.
     */
    public static final RegistryObject<EntityType<GovernorEntity>> GOVERNOR = ENTITY_TYPES.register("governor",
            () -> EntityType.Builder.m_20704_(GovernorEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "governor").toString()));

    public static final RegistryObject<EntityType<CaptainEntity>> CAPTAIN = ENTITY_TYPES.register("captain",
            () -> EntityType.Builder.m_20704_(CaptainEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "captain").toString()));

    public static final RegistryObject<EntityType<MessengerEntity>> MESSENGER = ENTITY_TYPES.register("messenger",
            () -> EntityType.Builder.m_20704_(MessengerEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "messenger").toString()));

    public static final RegistryObject<EntityType<RecruitEntity>> RECRUIT = ENTITY_TYPES.register("recruit",
            () -> EntityType.Builder.m_20704_(RecruitEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "recruit").toString()));

    /**
     * Same class as RECRUIT: GovernorUnitType.of tells the two apart only by the registry name
     * recruit_shieldman.
     */
    public static final RegistryObject<EntityType<RecruitEntity>> RECRUIT_SHIELDMAN = ENTITY_TYPES.register("recruit_shieldman",
            () -> EntityType.Builder.m_20704_(RecruitEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "recruit_shieldman").toString()));

    /**
     * A BowmanEntity registered under crossbowman, matched by GovernorUnitType.CROSSBOWMAN, which
     * counts as ranged.
     */
    public static final RegistryObject<EntityType<BowmanEntity>> CROSSBOWMAN = ENTITY_TYPES.register("crossbowman",
            () -> EntityType.Builder.m_20704_(BowmanEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "crossbowman").toString()));

    /**
     * A RecruitEntity under the name horseman, which GovernorUnitType.HORSEMAN treats as melee.
     */
    public static final RegistryObject<EntityType<RecruitEntity>> HORSEMAN = ENTITY_TYPES.register("horseman",
            () -> EntityType.Builder.m_20704_(RecruitEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "horseman").toString()));

    /**
     * A BowmanEntity under nomad, which GovernorUnitType.NOMAD treats as ranged.
     */
    public static final RegistryObject<EntityType<BowmanEntity>> NOMAD = ENTITY_TYPES.register("nomad",
            () -> EntityType.Builder.m_20704_(BowmanEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(Main.MOD_ID, "nomad").toString()));
}
