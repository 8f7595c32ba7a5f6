// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData: data kept per world and
// written by DimensionDataStorage when it is dirty. Subclasses write themselves in m_7176_ (or in
// save, the same member under its Mojang name).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public CompoundTag m_7176_(CompoundTag tag) {
        return save(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return tag;
    }

    public void m_77762_() {
        m_77760_(true);
    }

    public void setDirty() {
        m_77762_();
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return dirty;
    }
}
