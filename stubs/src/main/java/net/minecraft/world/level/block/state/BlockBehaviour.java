// Stand-in for Minecraft's BlockBehaviour: the block properties this mod sets.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        private float strength;
        private boolean requiresCorrectTool;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** strength */
        public Properties m_60978_(float strength) {
            // Minecraft sets destroy time and blast resistance here; this stub keeps one value.
            this.strength = strength;
            return this;
        }

        /** requiresCorrectToolForDrops */
        public Properties m_60999_() {
            this.requiresCorrectTool = true;
            return this;
        }
    }
}
