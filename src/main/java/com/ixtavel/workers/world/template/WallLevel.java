/*
 * Names a wall tier as a material plus a non-negative number, with text key "material_number".
 * parse reads that key back, and ofFileName pulls a level out of a template file name. Both
 * rewrite "wood" to "wooden" and lower-case the material. ORDER sorts listed materials by their
 * place in MATERIALS, then anything else alphabetically, then by number.
 */
package com.ixtavel.workers.world.template;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public record WallLevel(String material, int number) {

    public static final List<String> MATERIALS = List.of("wooden", "stone");
    public static final String DEFAULT_MATERIAL = "wooden";

    /**
     * Materials not in MATERIALS share the rank after the last listed one, so wooden_5 comes
     * before stone_0, and stone_9 comes before any unlisted material.
     */
    public static final Comparator<WallLevel> ORDER = Comparator
            .comparingInt((WallLevel l) -> materialRank(l.material()))
            .thenComparing(WallLevel::material)
            .thenComparingInt(WallLevel::number);

    public String key() {
        return material + "_" + number;
    }

    private static int materialRank(String material) {
        int i = MATERIALS.indexOf(material);
        return i < 0 ? MATERIALS.size() : i;
    }

    @Nullable
    public static WallLevel parse(@Nullable String key) {
        if (key == null) return null;
        // The split is at the last underscore, so a material may contain underscores: "dark_oak_3"
        // gives material "dark_oak" and number 3.
        int split = key.lastIndexOf('_');
        // Rejects a leading underscore, meaning an empty material, and a trailing one, meaning an
        // empty number.
        if (split <= 0 || split == key.length() - 1) return null;
        try {
            int number = Integer.parseInt(key.substring(split + 1));
            return number < 0 ? null : new WallLevel(normalize(key.substring(0, split)), number);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public static WallLevel ofFileName(String name) {
        String[] tokens = name.toLowerCase(Locale.ROOT).split("_");
        int kind = -1;
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("wall") || tokens[i].equals("gate")) {
                kind = i;
                break;
            }
        }
        if (kind < 0) return null;

        Integer number = null;
        for (int i = tokens.length - 1; i > kind; i--) {
            try {
                // The scan stops at the first token that parses, so a negative value like "-1"
                // ends the search and the name is rejected below.
                number = Integer.parseInt(tokens[i]);
                break;
            } catch (NumberFormatException ignored) {
            }
        }
        if (number == null || number < 0) return null;

        String material = kind > 0 ? tokens[kind - 1] : DEFAULT_MATERIAL;
        // A token that BiomeStyle recognizes names a style rather than a material, so the default
        // is used instead.
        if (material.isEmpty() || BiomeStyle.fromKey(material) != null) material = DEFAULT_MATERIAL;
        return new WallLevel(normalize(material), number);
    }

    private static String normalize(String material) {
        String m = material.toLowerCase(Locale.ROOT);
        return m.equals("wood") ? DEFAULT_MATERIAL : m;
    }
}
