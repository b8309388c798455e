// Stand-in for AE2's CraftingSubmitResult: the outcomes of submitting a job to a CPU.
package appeng.crafting.execution;

import javax.annotation.Nullable;

import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.crafting.CraftingLink;

/**
 * Error codes are plain strings here; AE2 uses its CraftingSubmitErrorCode enum.
 */
public record CraftingSubmitResult(boolean successful, @Nullable String errorCode, @Nullable CraftingLink link)
        implements ICraftingSubmitResult {
    public static final ICraftingSubmitResult CPU_BUSY = new CraftingSubmitResult(false, "CPU_BUSY", null);
    public static final ICraftingSubmitResult MISSING_INGREDIENT =
            new CraftingSubmitResult(false, "MISSING_INGREDIENT", null);

    public static ICraftingSubmitResult successful(CraftingLink link) {
        return new CraftingSubmitResult(true, null, link);
    }
}
