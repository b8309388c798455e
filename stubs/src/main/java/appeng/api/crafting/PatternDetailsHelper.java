// Stand-in for AE2's PatternDetailsHelper: processing patterns to and from their items.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AEProcessingPattern;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    /** The pattern a processing pattern item encodes, null for any other item or an invalid encoding. */
    @Nullable
    public static IPatternDetails decodePattern(ItemStack stack, Level level) {
        AEItemKey key = AEItemKey.of(stack);
        if (key == null || key.getItem() != AEItems.PROCESSING_PATTERN.m_5456_()) {
            return null;
        }
        try {
            return new AEProcessingPattern(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ItemStack encodeProcessingPattern(GenericStack[] sparseInputs, GenericStack[] sparseOutputs) {
        ItemStack stack = new ItemStack(AEItems.PROCESSING_PATTERN);
        stack.m_41751_(AEProcessingPattern.encode(sparseInputs, sparseOutputs));
        return stack;
    }
}
