/*
 * Drives the diagnostics command through a Commands dispatcher on one world that holds a locked
 * smelting provider, and collects every message sent to a command source into a list. An operator
 * at permission level 2 reads the provider page, then two error cases, then the rules and recipe
 * type pages. A config reload then makes the rules listing too long for one page, and last a level
 * 0 source gets no page at all. In every case checked, a call that shows a page returns the number
 * of lines it sent, and a call that reports an error or is refused returns 0.
 */
package dev.garlavik.internal.provider;

import static dev.garlavik.ProviderWorld.POS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;
import dev.garlavik.ProviderWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.Test;

/** /garlavik diagnostics, typed by an operator and by a player below level 2; pages of at most 12 lines. */
class DiagnosticsCommandTest {
    @Test
    void providerDiagnosticsPrintAPageOrAnErrorAndNeedLevelTwo() {
        try (ProviderWorld world = new ProviderWorld()) {
            world.place(POS, false);
            world.install(POS, ProviderWorld.smeltingPattern());
            Commands commands = new Commands();
            List<String> said = new ArrayList<>();
            // The sink turns each message into its plain string so the assertions compare text;
            // level 2 passes the command's permission check, unlike the level 0 source built at
            // the end.
            CommandSourceStack operator = new CommandSourceStack(message -> said.add(message.getString()), world.level, 2);

            // The provider page is a header plus four body lines: the provider's mode, slot 0, and
            // that slot's source rule and final state; 1 + 4 gives the returned 5.
            assertEquals(5, commands.m_230957_(operator, "/garlavik diagnostics provider 0 64 0"));
            assertEquals(List.of("Diagnostics page 1/1",
                    "Normal Provider: configured Unlock Rules and Installer grants apply",
                    "Slot 0: LOCKED; recipe minecraft:iron_ingot_from_smelting_raw_iron; type minecraft:smelting;"
                            + " trust source adapter applied_causality:vanilla_smelting",
                    "  Normal source rule applied_causality:smelting_needs_furnace [missing grants [applied_causality:smelting]]",
                    "  Normal LOCKED"), said);

            // Clearing keeps the list indexes of the next assertions starting at 0.
            said.clear();
            // Page 1/1 above means page 2 does not exist, so this call sends the out of range
            // line; the call after it finds no provider at 5 64 5 and sends the second line.
            assertEquals(0, commands.m_230957_(operator, "/garlavik diagnostics provider 0 64 0 2"));
            assertEquals(0, commands.m_230957_(operator, "/garlavik diagnostics provider 5 64 5"));
            assertEquals(List.of("Diagnostics page out of range", "No Applied Causality Provider at BlockPos{x=5, y=64, z=5}"), said);

            // The rules and recipe type pages, on the same tree.
            said.clear();
            // The rules call and the type call each send two lines, a header and one body line, so
            // the rules summary lands at index 1 and the type line at index 3.
            assertEquals(2, commands.m_230957_(operator, "/garlavik diagnostics rules"));
            assertEquals(2, commands.m_230957_(operator, "/garlavik diagnostics type minecraft:blasting 1"));
            assertEquals("Rules generation 1: 0 configured Recipe Types, 1 Unlock Rules, 1 Installers; normal default DENY_ALL",
                    said.get(1));
            assertEquals("Recipe Type minecraft:blasting is not configured", said.get(3));
            // Page 0 is refused like page 2 was, returning 0.
            assertEquals(0, commands.m_230957_(operator, "/garlavik diagnostics rules 0"));

            // Twelve installers with empty item tags, after a reload: a page holds at most 12 lines.
            StringBuilder toml = new StringBuilder("version = 1\n");
            // Each installer gets its own id and an item tag that holds no items, and each grants
            // the smelting grant, so all twelve are listed.
            for (int i = 0; i < 12; i++) {
                toml.append("[[installers]]\nid = \"test:installer_" + i + "\"\nitem_tag = \"test:empty_" + i
                        + "\"\ngrants = [\"applied_causality:smelting\"]\n");
            }
            // The file is written first and the tags event is posted after it, so the rules are
            // read again from the new file.
            GameHost.rule(world.config, "tags.toml", toml.toString());
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
            said.clear();
            // The 13 lines are the header plus 12 body lines, a full page, so the listing
            // continues onto page 2.
            assertEquals(13, commands.m_230957_(operator, "/garlavik diagnostics rules"));
            assertEquals("Diagnostics page 1/2", said.get(0));
            // Page 2 sends a header and one body line; it starts at index 13, right after the 13
            // lines of page 1.
            assertEquals(2, commands.m_230957_(operator, "/garlavik diagnostics rules 2"));
            assertEquals("Diagnostics page 2/2", said.get(13));

            said.clear();
            // The same sink, but at level 0, below the operator's level 2.
            CommandSourceStack player = new CommandSourceStack(message -> said.add(message.getString()), world.level, 0);
            assertEquals(0, commands.m_230957_(player, "/garlavik diagnostics provider 0 64 0"));
            // Passing said as the failure message shows whatever the refused player did receive.
            assertTrue(said.stream().noneMatch(line -> line.startsWith("Diagnostics")), said.toString());
        }
    }
}
