/*
 * What the index knows of one template file: its path under the template folder, who may build
 * it, its type, the problem that makes it unusable (null when it is fine), its size and what it
 * offers. The name is the file name without ".nbt"; the style is the biome named by the first
 * word of the name or by a folder of the path.
 */
package com.ixtavel.workers.world.template;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * @param faction  the faction that may build it, null for every faction
 * @param claim    the claim it was stored for, null for every claim
 * @param problem  the translation key of the rule it breaks, null when it is usable
 * @param homeAreas the worker home areas in it
 */
public record TemplateInfo(String path, @Nullable String faction, @Nullable UUID claim, BuildingType type,
                           @Nullable String problem, int width, int height, int depth, int beds, int homeAreas,
                           Set<String> jobs, long lastModified) {

    public String name() {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".nbt") ? name.substring(0, name.length() - 4) : name;
    }

    public boolean isValid() {
        return type != null && problem == null;
    }

    /** The people it houses: worker homes count before beds. */
    public int capacity() {
        return homeAreas > 0 ? homeAreas : beds;
    }

    @Nullable
    public BiomeStyle style() {
        BiomeStyle style = BiomeStyle.fromKey(name().split("_")[0]);
        for (String folder : path.split("/")) {
            if (style == null) {
                style = BiomeStyle.fromKey(folder);
            }
        }
        return style;
    }

    /** Whether the faction may build it in the claim. */
    public boolean fits(@Nullable String faction, UUID claimId) {
        return (this.faction == null || this.faction.equals(faction)) && (claim == null || claim.equals(claimId));
    }
}
