/*
 * Tests how installed items turn into grant IDs and how those grants unlock a process model.
 * Installers match by exact item or by item tag. Every unlock rule that matches a model must have
 * all its required grants. Where no rule matches, the default policy decides. The rules come from
 * one file loaded at server start, and the fuel tag is bound by hand around the server's lifetime.
 */
package dev.garlavik.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;
import dev.garlavik.internal.validation.TestModels;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Installers grant by item and by tag; unlock rules and the default policy decide. */
class UnlockPolicyTest {
    /**
     * The two grant IDs defined in the rule file, used to build the expected sets.
     */
    private static final ResourceLocation SMELT = ResourceLocation.fromNamespaceAndPath("test", "smelt");
    private static final ResourceLocation FUEL = ResourceLocation.fromNamespaceAndPath("test", "fuel");

    @Test
    void installedItemsGrantAndEveryMatchingRuleMustBeSatisfied() {
        Path config = GameHost.configDir("unlock");
        // One installer matches the furnace item and the other matches anything in the test:fuels
        // tag. The two unlock rules match by recipe type and by process family.
        GameHost.rule(config, "unlock.toml", """
                version = 1
                [[grants]]
                id = "test:smelt"
                [[grants]]
                id = "test:fuel"
                [[installers]]
                id = "test:furnace"
                item = "minecraft:furnace"
                grants = ["test:smelt"]
                [[installers]]
                id = "test:fuel_installer"
                item_tag = "test:fuels"
                grants = ["test:fuel"]
                [[unlock_rules]]
                id = "test:smelting"
                recipe_type = "minecraft:smelting"
                requires = ["test:smelt"]
                [[unlock_rules]]
                id = "test:family"
                process_family = "garlavik_test:family"
                requires = ["test:fuel"]
                """);
        // Binds test:fuels to coal alone before the server starts, so the tag-based installer has
        // something to match.
        BuiltInRegistries.f_257033_.bindTags(Map.of(
                TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("test", "fuels")),
                List.of(GameHost.item("minecraft:coal"))));
        MinecraftServer server = GameHost.startServer(List.of());
        try {
            ConfiguredRuleSnapshot rules = ConfiguredRuleService.snapshot(server);
            ItemStack furnace = new ItemStack(GameHost.item("minecraft:furnace"));
            ItemStack coal = new ItemStack(GameHost.item("minecraft:coal"));
            ItemStack charcoal = new ItemStack(GameHost.item("minecraft:charcoal"));
            // Charcoal is not in test:fuels, so the fuel installer grants nothing here and only
            // the furnace's grant remains.
            assertEquals(Set.of(SMELT), ConfiguredUnlockPolicy.grants(rules, List.of(furnace, ItemStack.f_41583_, charcoal)));
            // The order of the stacks does not matter, and each grant appears once in the set.
            assertEquals(Set.of(SMELT, FUEL), ConfiguredUnlockPolicy.grants(rules, List.of(coal, furnace)));

            // Both rules match this smelting model: one satisfied rule is not enough.
            VerifiedProcessModel model = TestModels.model(TestModels.key("ore"), 1, TestModels.key("ingot"), 1);
            assertFalse(ConfiguredUnlockPolicy.allows(rules, model, Set.of(SMELT)));
            // With both grants present, every matching rule is satisfied.
            assertTrue(ConfiguredUnlockPolicy.allows(rules, model, Set.of(SMELT, FUEL)));

            // Where no rule matches, the default policy decides.
            assertTrue(ConfiguredUnlockPolicy.allows(ConfiguredRuleSnapshot.empty().withDefaultAllow(true), model, Set.of()));
        } finally {
            GameHost.stopServer(server);
            // Resets the tag bindings in finally, so test:fuels does not stay bound after this
            // test, whether it passed or failed.
            BuiltInRegistries.f_257033_.bindTags(Map.of());
        }
    }
}
