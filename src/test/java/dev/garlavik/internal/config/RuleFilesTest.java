/*
 * Tests how the rule files reach the server's rule snapshot. The bundled defaults are copied into
 * a fresh config directory, and per-file markers stop them from being copied again. A server start
 * loads the rule files at generation 1, or fails with every diagnostic collected. A reload
 * triggered by a tags-updated event either adopts a new snapshot at the next generation or keeps
 * the old one and records why. Each test uses its own config directory from the test host.
 */
package dev.garlavik.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** The bundled default rules are seeded once; a server start and a reload read the rule files. */
class RuleFilesTest {
    /**
     * Rule IDs in the bundled defaults use the applied_causality namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("applied_causality", path);
    }

    /**
     * Reads a default rule file from the test class path as UTF-8, so seeded copies can be
     * compared with it byte for byte.
     */
    private static String bundled(String name) throws IOException {
        try (InputStream in = RuleFilesTest.class.getResourceAsStream(
                "/applied_causality/config_defaults/garlavik/rules/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void defaultsAreSeededOnceAndNeverAgainAfterTheirMarker() throws IOException {
        Path config = GameHost.configDir("seed");
        // The first install into an empty directory writes all three defaults and their markers.
        ConfiguredRuleDefaults.install(config);
        Path rules = config.resolve("garlavik/rules");
        // Each seeded file must match its bundled resource exactly.
        for (String name : List.of("smelting.toml", "mekanism-crushing.toml", "ae2-inscriber.toml")) {
            assertEquals(bundled(name), Files.readString(rules.resolve(name)));
        }

        // A deleted default stays deleted and an edited one stays edited; a file present without
        // its marker is kept and marked.
        Files.delete(rules.resolve("smelting.toml"));
        Files.writeString(rules.resolve("ae2-inscriber.toml"), "version = 1\n");
        // Only the crushing default loses its marker, so it alone tests a file that exists without
        // a marker. The other two still have their markers and test deletion and editing.
        Files.delete(config.resolve("garlavik/.mekanism_crushing_seeded_v1"));
        Files.writeString(rules.resolve("mekanism-crushing.toml"), "version = 1\n");
        // The second install must not restore, overwrite or remove anything that the first
        // install's markers cover.
        ConfiguredRuleDefaults.install(config);
        assertFalse(Files.exists(rules.resolve("smelting.toml")));
        assertEquals("version = 1\n", Files.readString(rules.resolve("ae2-inscriber.toml")));
        assertEquals("version = 1\n", Files.readString(rules.resolve("mekanism-crushing.toml")));
        assertTrue(Files.exists(config.resolve("garlavik/.mekanism_crushing_seeded_v1")));
    }

    @Test
    void serverStartLoadsTheSeededRulesAtGenerationOne() {
        ConfiguredRuleDefaults.install(GameHost.configDir("start-load"));
        MinecraftServer server = GameHost.startServer(List.of());
        try {
            // The first load at server start is generation 1.
            assertEquals(1, ConfiguredRuleService.generation(server));
            ConfiguredRuleSnapshot rules = ConfiguredRuleService.snapshot(server);
            // ae2 is loaded and Mekanism is not, so the crushing file is skipped.
            assertEquals(Set.of(id("furnace_installer"), id("ae2_inscriber_installer")), rules.installers().keySet());
            // Only the inscriber file defines a recipe-type entry among the loaded files.
            assertEquals(Set.of(ResourceLocation.fromNamespaceAndPath("ae2", "inscriber")), rules.recipeTypes().keySet());
            assertEquals(Set.of(id("smelting_needs_furnace"), id("ae2_inscriber_needs_inscriber")), rules.unlockRules().keySet());
        } finally {
            GameHost.stopServer(server);
        }
        // Stopping the server resets its generation to 0.
        assertEquals(0, ConfiguredRuleService.generation(server));
    }

    @Test
    void faultyInitialRulesStopTheServerStartWithEveryDiagnostic() {
        Path config = GameHost.configDir("start-bad");
        // This file names an item that does not exist and grants one ID that no file defines. The
        // first is reported against a.toml and the second only in the cross-file check under
        // <rules>.
        GameHost.rule(config, "a.toml", """
                version = 1
                [[grants]]
                id = "test:smelt"
                [[installers]]
                id = "test:furnace"
                item = "minecraft:no_such_item"
                grants = ["test:smelt", "test:undefined"]
                """);
        // test:smelt is already defined in a.toml, so this second definition is a duplicate.
        GameHost.rule(config, "b.toml", "version = 1\n[[grants]]\nid = \"test:smelt\"\n");
        // A version written as 1.0 is rejected as a rule value, the same as malformed TOML.
        GameHost.rule(config, "c.toml", "version = 1.0\n");
        // The content is valid, but the file name is rejected for its capital letter.
        GameHost.rule(config, "Upper.toml", "version = 1\n");
        // Mekanism is not loaded: this file is skipped, unknown recipe type and all.
        GameHost.rule(config, "d.toml", """
                version = 1
                requires_mod = "mekanism"
                [[grants]]
                id = "test:crush"
                [[unlock_rules]]
                id = "test:crushing"
                recipe_type = "mekanism:crushing"
                requires = ["test:crush"]
                """);

        // The start is expected to throw instead of leaving a server running on partial rules.
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> GameHost.startServer(List.of()));
        // d.toml has no entry, because files whose required mod is missing are skipped before
        // validation. The message joins each file's diagnostic with "; " and ends with the
        // cross-file check.
        assertEquals("Invalid initial Applied Causality rules: "
                + "Upper.toml: Invalid rule filename or file type; "
                + "a.toml: Unknown Installer item: minecraft:no_such_item; "
                + "b.toml: Duplicate rule ID; "
                + "c.toml: Invalid TOML or rule value; "
                + "<rules>: Installer refers to an undefined Grant ID: test:undefined", failure.getMessage());
        // A failed start leaves no current server behind.
        assertNull(ServerLifecycleHooks.getCurrentServer());
    }

    @Test
    void aFaultyReloadKeepsTheRulesAndRecordsTheRejection() {
        Path config = GameHost.configDir("reload");
        ConfiguredRuleDefaults.install(config);
        MinecraftServer server = GameHost.startServer(List.of());
        try {
            ConfiguredRuleSnapshot adopted = ConfiguredRuleService.snapshot(server);
            // An ID with no namespace fails validation, so the whole reload is rejected.
            GameHost.rule(config, "extra.toml", "version = 1\n[[grants]]\nid = \"no_namespace\"\n");
            // Posting this event is what triggers a rule reload in these tests.
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
            // A rejected reload keeps the same snapshot object, not a rebuilt copy.
            assertSame(adopted, ConfiguredRuleService.snapshot(server));
            assertEquals(List.of("extra.toml: Invalid TOML or rule value"), ConfiguredRuleService.lastRejectedDiagnostics(server));

            GameHost.rule(config, "extra.toml", "version = 1\n[[grants]]\nid = \"test:extra\"\n");
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
            // Generation 2 shows that the rejected reload did not advance the counter; only the
            // successful one did.
            assertEquals(2, ConfiguredRuleService.generation(server));
            assertTrue(ConfiguredRuleService.snapshot(server).grants().contains(ResourceLocation.fromNamespaceAndPath("test", "extra")));
            // A successful reload clears the diagnostics left by the earlier rejection.
            assertEquals(List.of(), ConfiguredRuleService.lastRejectedDiagnostics(server));
        } finally {
            GameHost.stopServer(server);
        }
    }
}
