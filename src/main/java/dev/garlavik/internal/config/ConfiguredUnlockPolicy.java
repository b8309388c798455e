/*
 * Decides whether a verified process may run under a rule snapshot, given the grants supplied by
 * installed items. The grants method turns installed stacks into grant ids by testing each stack
 * against every installer. allows then checks those ids against every unlock rule that matches the
 * process, and falls back to the snapshot's defaultAllow when none match.
 */
package dev.garlavik.internal.config;

import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

public final class ConfiguredUnlockPolicy {
    private ConfiguredUnlockPolicy() {}

    /**
     * Returns the union of the grants of every installer that matches any stack, skipping stacks
     * where m_41619_ is true. Duplicates collapse, and the returned set is immutable.
     */
    public static Set<ResourceLocation> grants(ConfiguredRuleSnapshot rules,
                                               List<ItemStack> installed) {
        Objects.requireNonNull(rules);
        Set<ResourceLocation> result = new HashSet<>();
        for (ItemStack stack : installed) {
            if (stack.m_41619_()) continue;
            for (ConfiguredRuleSnapshot.Installer installer : rules.installers().values()) {
                if (matchesInstaller(installer, stack)) {
                    result.addAll(installer.grants());
                }
            }
        }
        return Set.copyOf(result);
    }

    public static boolean matchesInstaller(ConfiguredRuleSnapshot.Installer installer,
                                           ItemStack stack) {
        // An item id match is tried first, then tag membership; since Installer holds exactly one
        // of item or itemTag, only one of the two tests can apply.
        if (stack.m_41619_()) return false;
        if (installer.item() != null
                && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(installer.item())) {
            return true;
        }
        return installer.itemTag() != null
                && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, installer.itemTag()));
    }

    public static boolean allows(ConfiguredRuleSnapshot rules,
                                 VerifiedProcessModel model,
                                 Set<ResourceLocation> installedGrants) {
        Objects.requireNonNull(rules);
        Objects.requireNonNull(model);
        Objects.requireNonNull(installedGrants);
        // Every matching rule must be fully satisfied, so one failing rule denies even when
        // another matched rule passes. E.g. if rules requiring [a] and [a, b] both match and the
        // grants are {a}, the second returns false. A matching rule with empty requires allows the
        // process even when defaultAllow is false.
        boolean matched = false;
        for (ConfiguredRuleSnapshot.UnlockRule rule : rules.unlockRules().values()) {
            if (matches(rule, model)) {
                matched = true;
                if (!installedGrants.containsAll(rule.requires())) return false;
            }
        }
        return matched || rules.defaultAllow();
    }

    public static boolean matches(ConfiguredRuleSnapshot.UnlockRule rule,
                                  VerifiedProcessModel model) {
        // A null rule field matches anything, so a rule whose six matcher fields are all null
        // matches every process.
        return (rule.recipeId() == null || rule.recipeId().equals(model.recipeId()))
                && (rule.recipeType() == null
                        || rule.recipeType().equals(model.recipeTypeId()))
                && (rule.sourceMod() == null
                        || rule.sourceMod().equals(model.sourceModId()))
                && (rule.processShape() == null
                        || rule.processShape().equals(model.processShape().id()))
                && (rule.processFamily() == null
                        || rule.processFamily().equals(model.processFamily()))
                && (rule.machineProfile() == null
                        || rule.machineProfile().equals(model.machineProfile()));
    }
}
