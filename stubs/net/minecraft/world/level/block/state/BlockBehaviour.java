// Stand-in for the host's net.minecraft.world.level.block.state.BlockBehaviour: the base of blocks, holding
// their physical properties.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** getExplosionResistance() */
    public float m_7325_() {
        return properties.explosionResistance;
    }

    public static class Properties {
        public boolean hasCollision = true;
        public boolean isAir;
        public boolean replaceable;
        /** Below zero for a block that cannot be broken. */
        public float destroyTime = 1.0F;
        public float explosionResistance;
        /** Drops only when broken with the right tool. */
        public boolean requiresTool;

        /** requiresCorrectToolForDrops() */
        public Properties m_60999_() {
            requiresTool = true;
            return this;
        }

        /** of() */
        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties noCollision() {
            hasCollision = false;
            return this;
        }

        /** Air: no collision, replaceable. */
        public Properties air() {
            isAir = true;
            replaceable = true;
            return noCollision();
        }
    }
}
