// Stand-in for AE2's AEProcessingPattern: a processing pattern decoded from its item's tag.
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

public class AEProcessingPattern implements IPatternDetails {
    public static final String INPUTS_TAG = "in";
    public static final String OUTPUTS_TAG = "out";

    private final AEItemKey definition;
    private final IInput[] inputs;
    private final GenericStack[] outputs;

    /** Throws IllegalArgumentException where the definition holds no valid processing pattern. */
    public AEProcessingPattern(AEItemKey definition) {
        this.definition = definition;
        CompoundTag tag = definition.getTag();
        if (tag == null) {
            throw new IllegalArgumentException("pattern has no encoded data");
        }
        List<GenericStack> sparseInputs = read(tag.m_128437_(INPUTS_TAG, Tag.TAG_COMPOUND));
        List<GenericStack> sparseOutputs = read(tag.m_128437_(OUTPUTS_TAG, Tag.TAG_COMPOUND));
        if (sparseInputs.isEmpty() || sparseOutputs.isEmpty()) {
            throw new IllegalArgumentException("pattern has no inputs or no outputs");
        }
        // Equal input keys are condensed into one input, as AE2 does: a template of one unit, with
        // the amount as its multiplier.
        Map<AEKey, Long> condensed = new LinkedHashMap<>();
        for (GenericStack stack : sparseInputs) {
            condensed.merge(stack.what(), stack.amount(), Long::sum);
        }
        this.inputs = condensed.entrySet().stream()
                .map(entry -> new Input(new GenericStack(entry.getKey(), 1), entry.getValue()))
                .toArray(IInput[]::new);
        this.outputs = sparseOutputs.toArray(GenericStack[]::new);
    }

    private static List<GenericStack> read(ListTag list) {
        List<GenericStack> stacks = new ArrayList<>();
        for (Tag entry : list) {
            GenericStack stack = GenericStack.readTag((CompoundTag) entry);
            // Empty slots are dropped here, so slot positions are lost; AE2's pattern keeps its
            // sparse input and output lists with their gaps.
            if (stack != null) {
                if (stack.amount() <= 0) {
                    throw new IllegalArgumentException("non-positive amount in pattern");
                }
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /** The tag a processing pattern item carries for these inputs and outputs. */
    public static CompoundTag encode(GenericStack[] sparseInputs, GenericStack[] sparseOutputs) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(INPUTS_TAG, write(sparseInputs));
        tag.m_128365_(OUTPUTS_TAG, write(sparseOutputs));
        return tag;
    }

    private static ListTag write(GenericStack[] stacks) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) {
            list.add(GenericStack.writeTag(stack));
        }
        return list;
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs;
    }

    @Override
    public GenericStack[] getOutputs() {
        return outputs;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && definition.equals(pattern.definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    private record Input(GenericStack template, long multiplier) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {template};
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return template.what().equals(input);
        }

        @Override
        @Nullable
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
