// Stand-in for AE2's ICraftingSubmitResult: whether a job went to a CPU, and its link.
package appeng.api.networking.crafting;

import javax.annotation.Nullable;

import appeng.crafting.CraftingLink;

public interface ICraftingSubmitResult {
    boolean successful();

    @Nullable
    String errorCode();

    @Nullable
    CraftingLink link();
}
