// Stand-in for AE2's IPatternDetails: only the members this mod calls.
package appeng.api.crafting;

import javax.annotation.Nullable;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.world.level.Level;

public interface IPatternDetails {
    AEItemKey getDefinition();

    IInput[] getInputs();

    GenericStack[] getOutputs();

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        boolean isValid(AEKey input, Level level);

        @Nullable
        AEKey getRemainingKey(AEKey template);
    }
}
