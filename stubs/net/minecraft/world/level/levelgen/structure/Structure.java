// Stand-in for the host's net.minecraft.world.level.levelgen.structure.Structure: a kind of generated structure and
// the tags it is in.
package net.minecraft.world.level.levelgen.structure;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Structure {
    private final Set<TagKey<Structure>> tags;

    public Structure(Set<TagKey<Structure>> tags) {
        this.tags = tags;
    }

    public boolean is(TagKey<Structure> tag) {
        return tags.contains(tag);
    }
}
