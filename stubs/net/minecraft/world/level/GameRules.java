// Stand-in for the host's net.minecraft.world.level.GameRules: named boolean and int rules with their default values.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * Only three rules are defined here, each kept as an int where nonzero means true; vanilla keeps a
 * typed value for every rule.
 */
public class GameRules {
    public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", 1);
    public static final Key<BooleanValue> f_46124_ = new Key<>("doPatrolSpawning", 1);
    public static final Key<IntegerValue> f_46143_ = new Key<>("randomTickSpeed", 3);

    private final Map<String, Integer> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        return values.getOrDefault(key.id, key.defaultValue) != 0;
    }

    public int m_46215_(Key<IntegerValue> key) {
        return values.getOrDefault(key.id, key.defaultValue);
    }

    /** Sets a rule, as the /gamerule command would. */
    public void set(Key<?> key, int value) {
        values.put(key.id, value);
    }

    public static final class Key<T> {
        final String id;
        final int defaultValue;

        Key(String id, int defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }
    }

    public static class BooleanValue {}

    public static class IntegerValue {}
}
