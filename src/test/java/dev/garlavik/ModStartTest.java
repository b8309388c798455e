/*
 * Checks in one test what starting the mod sets up. GameHost.start writes the common config and
 * seeds the bundled default rule files byte for byte. It registers the provider block under the
 * mod id and gives every new Grid a budget service. In a world, it also loads the rules at server
 * start, locks a pattern that has no furnace, answers the diagnostics command, and reloads the
 * rules on a server data load.
 */
package dev.garlavik;

import static dev.garlavik.ProviderWorld.POS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.me.Grid;

import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.budget.BulkDispatchBudgetService;
import dev.garlavik.internal.budget.IBulkDispatchBudget;
import dev.garlavik.internal.config.ConfiguredRuleService;
import dev.garlavik.internal.validation.ValidationDiagnostic;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The stand-in host starts the mod as Forge does (its mixins applied), and the start hooks every part. */
class ModStartTest {
    @Test
    void theStartHooksEveryPart() throws IOException {
        // Only the first start in this class loader creates startConfig; a later call just starts
        // the game again, so the paths below refer to that first folder.
        GameHost.start();
        assertTrue(Files.exists(GameHost.startConfig.resolve("garlavik-common.toml")));
        // The start seeds the three default rule files, whatever mods are loaded.
        for (String name : List.of("smelting.toml", "mekanism-crushing.toml", "ae2-inscriber.toml")) {
            try (var bundled = getClass().getResourceAsStream("/applied_causality/config_defaults/garlavik/rules/" + name)) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(GameHost.startConfig.resolve("garlavik/rules/" + name)));
            }
        }
        assertSame(GarlaVikContent.SINGULAR_PATTERN_PROVIDER.get(), ForgeRegistries.BLOCKS.getValue(
                ResourceLocation.fromNamespaceAndPath(GameHost.MOD_ID, "singular_pattern_provider")));
        // A freshly built Grid already holds the service, so the registration covers every grid
        // rather than one particular grid.
        assertInstanceOf(BulkDispatchBudgetService.class, new Grid().getService(IBulkDispatchBudget.class));

        // Closing the world stops its server, so the server never outlives the block.
        try (ProviderWorld world = new ProviderWorld()) {
            // The rules are loaded at server start; installing a pattern sends a snapshot on the channel,
            // and the frozen adapters resolve it (locked: no furnace installed).
            assertEquals(1, ConfiguredRuleService.generation(world.server));
            // false selects the normal, non-creative block, which needs an installer.
            world.place(POS, false);
            var provider = world.install(POS, ProviderWorld.smeltingPattern());
            assertEquals(ValidationDiagnostic.LOCKED, ProviderWorld.diagnostics(provider).get(0));
            List<String> said = new ArrayList<>();
            // The command output is collected into said, and only the return value, 2, is
            // asserted.
            assertEquals(2, world.server.commands().m_230957_(
                    new CommandSourceStack(message -> said.add(message.getString()), world.level, 2), "/garlavik diagnostics rules"));
            // SERVER_DATA_LOAD is the cause that reloads the rules, taking the generation from 1
            // to 2.
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
            assertEquals(2, ConfiguredRuleService.generation(world.server));
        }
    }
}
