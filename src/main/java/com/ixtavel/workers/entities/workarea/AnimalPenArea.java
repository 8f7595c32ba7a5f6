/*
 * An animal pen: the animal farmer keeps one kind of animal in its box. He breeds them up to
 * maxAnimals, may slaughter the surplus, and with special on he gathers what the animals give:
 * eggs, milk or wool.
 */
package com.ixtavel.workers.entities.workarea;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class AnimalPenArea extends AbstractWorkAreaEntity {

    /** The kinds of animals, each with the item it is bred with. */
    public enum AnimalType {
        CHICKEN("chicken", "wheat_seeds"),
        COW("cow", "wheat"),
        SHEEP("sheep", "wheat"),
        PIG("pig", "carrot");

        private final String entity;
        private final String breedItem;

        AnimalType(String entity, String breedItem) {
            this.entity = entity;
            this.breedItem = breedItem;
        }

        public Item getBreedItem() {
            return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", breedItem));
        }
    }

    private AnimalType animalType = AnimalType.COW;
    private int maxAnimals = 16;
    private boolean breed = true;
    private boolean slaughter;
    private boolean special = true;

    public AnimalPenArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Whether the animal is of the pen's kind. */
    public boolean isCorrectAnimal(Animal animal) {
        return BuiltInRegistries.f_256780_.m_7981_(animal.m_6095_()).equals(new ResourceLocation("minecraft", animalType.entity));
    }

    public AnimalType getAnimalType() {
        return animalType;
    }

    public int getMaxAnimals() {
        return maxAnimals;
    }

    public boolean getBreed() {
        return breed;
    }

    public boolean getSlaughter() {
        return slaughter;
    }

    public boolean getSpecial() {
        return special;
    }

    @Override
    public Item getRenderItem() {
        return Items.f_42655_;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("AnimalType")) {
            animalType = AnimalType.valueOf(tag.m_128461_("AnimalType"));
            maxAnimals = tag.m_128451_("MaxAnimals");
            breed = tag.m_128471_("Breed");
            slaughter = tag.m_128471_("Slaughter");
            special = tag.m_128471_("Special");
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("AnimalType", animalType.name());
        tag.m_128405_("MaxAnimals", maxAnimals);
        tag.m_128379_("Breed", breed);
        tag.m_128379_("Slaughter", slaughter);
        tag.m_128379_("Special", special);
    }
}
