// Stand-in for the host's net.minecraft.world.level.storage.loot.LootParams: what one loot roll is given:
// the level, named values and the luck.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public float getLuck() {
        return luck;
    }

    @Nullable
    @SuppressWarnings("unchecked")

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter(param, value) */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** withLuck(luck) */
        public Builder m_287239_(float luck) {
            this.luck = luck;
            return this;
        }

        /** create(paramSet) */
        public LootParams m_287235_(LootContextParamSet set) {
            // The set is ignored in this stub; the game's create checks the params against it and
            // throws IllegalArgumentException on a missing required or a disallowed one.
            return new LootParams(level, params, luck);
        }
    }
}
