/*
 * Drives the binding flow end to end, from a server menu opened on a placed provider to the client
 * screen and back. The test sets the shared Minecraft client's player and game mode and opens the
 * menu. It fills slot 1 with a smelting pattern and slot 2 with a furnace, then ticks so the
 * server's snapshot reaches the client menu. Clicks at window coordinates page through the
 * candidates, bind one, reopen the screen and clear the binding. The finally block resets the
 * shared client fields so later tests do not see this player.
 */
package dev.garlavik.menu;

import static dev.garlavik.ProviderWorld.POS;
import static dev.garlavik.ProviderWorld.smeltingPattern;
import static dev.garlavik.ProviderWorld.stack;
import static dev.garlavik.internal.validation.ValidationDiagnostic.AVAILABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;
import dev.garlavik.ProviderWorld;
import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.client.ProviderBindingScreen;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The binding menu, its snapshot packet and the screen's paging, bind and clear buttons. */
class BindingScreenTest {
    /**
     * Renders with mouse at 0,0 and partial tick 0 into recording graphics; drawn() lists entries
     * as "text x y string", which the asserts search.
     */
    private static GuiGraphics render(ProviderBindingScreen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0);
        return graphics;
    }

    /**
     * A closed menu must show on all three: the server player's menu, the client player's menu and
     * the client's current screen.
     */
    private static void assertClosed(ProviderWorld world) {
        assertNull(world.player.f_36096_);
        assertNull(Minecraft.m_91087_().f_91074_.f_36096_);
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void rightClickOpensTheScreenWhoseButtonsBindAndClearThroughTheServerMenu() {
        Minecraft minecraft = Minecraft.m_91087_();
        try (ProviderWorld world = new ProviderWorld()) {
            minecraft.f_91074_ = new LocalPlayer(new Level(world.server.m_129894_()));
            minecraft.f_91072_ = new MultiPlayerGameMode(world.player);
            SingularPatternProviderBlockEntity provider = world.place(POS, false);
            ProviderBindingMenu serverMenu = world.open(POS);
            var screen = assertInstanceOf(ProviderBindingScreen.class, minecraft.f_91080_);
            var clientMenu = assertInstanceOf(ProviderBindingMenu.class, minecraft.f_91074_.f_36096_);
            // The client menu must share the server menu's f_38840_ to pair the two.
            assertEquals(serverMenu.f_38840_, clientMenu.f_38840_);
            assertTrue(render(screen).drawn().contains("text 8 6 Singular Pattern Provider"));

            // The server's snapshot reaches the client menu through the channel; four smelting
            // recipes fit the pattern, one more than a page of candidates shows.
            world.server.m_129894_().replaceRecipes(Stream.of("a", "b", "c", "d").map(id -> new SmeltingRecipe(
                    ResourceLocation.withDefaultNamespace(id), Ingredient.of(GameHost.item("minecraft:raw_iron")),
                    stack("minecraft:iron_ingot"))).toList());
            world.shiftClick(1, smeltingPattern());
            world.shiftClick(2, stack("minecraft:furnace"));
            // The tick, then the player's m_8119_ call, run before the client menu is read; the
            // diagnostic and targets checked below come from that snapshot.
            world.tick();
            world.player.m_8119_();
            assertEquals(AVAILABLE, clientMenu.diagnostic(0));
            // The client list must match the provider's list in order, because the click below
            // picks the candidate by index.
            assertEquals(provider.findBindingTargets(0), clientMenu.bindingTargets(0));
            assertTrue(render(screen).drawn().contains("text 8 107 Status: Available"));

            // The next-page arrow, then the first candidate row (left 85, top 2 in the 427 by 240
            // window), binds slot 0 to the fourth candidate, and the accepted button closes the menu.
            var target = clientMenu.bindingTargets(0).get(3);
            // Four candidates with three to a page leave only the fourth on page two, in its first
            // row, so these two clicks pick index 3.
            screen.m_6375_(320, 135, 0);
            screen.m_6375_(100, 65, 0);
            assertEquals(Optional.of(target), provider.currentBindingTarget(0));
            assertClosed(world);

            // Opened again, the screen shows the binding, and its clear button clears it.
            world.open(POS);
            screen = assertInstanceOf(ProviderBindingScreen.class, minecraft.f_91080_);
            clientMenu = assertInstanceOf(ProviderBindingMenu.class, minecraft.f_91074_.f_36096_);
            assertEquals(Optional.of(target), clientMenu.selectedBinding(0));
            // The test expects the bound id shown cut short, ending in "...".
            assertTrue(render(screen).drawn().contains("text 8 117 Bound: applied_causality:vanilla_s..."));
            // The clear button sits at 150,135; it removes the binding on the provider and closes
            // the menu.
            screen.m_6375_(150, 135, 0);
            assertEquals(Optional.empty(), provider.currentBindingTarget(0));
            assertClosed(world);
        } finally {
            // Reset in finally, so a failed assertion also leaves the shared client without this
            // player, game mode or screen.
            minecraft.f_91074_ = null;
            minecraft.f_91072_ = null;
            minecraft.m_91152_(null);
        }
    }
}
