/*
 * Exercises the provider through the paths a player, AE2, the world and a rules reload take. Each
 * test opens a ProviderWorld with the bundled smelting rule and one smelting recipe, and closes it
 * at the end. The tests cover locking until a furnace is installed, how pushed inputs become
 * stored output on a later tick, and save, load and break recovery. They also cover refusing saved
 * data of a newer version and re-locking live providers when the rules are reloaded.
 */
package dev.garlavik.blockentity;

import static dev.garlavik.ProviderWorld.POS;
import static dev.garlavik.ProviderWorld.diagnostics;
import static dev.garlavik.ProviderWorld.smeltingPattern;
import static dev.garlavik.ProviderWorld.stack;
import static dev.garlavik.ProviderWorld.stored;
import static dev.garlavik.internal.validation.ValidationDiagnostic.AVAILABLE;
import static dev.garlavik.internal.validation.ValidationDiagnostic.LOCKED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import dev.garlavik.GameHost;
import dev.garlavik.ProviderWorld;
import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.config.ConfiguredRuleService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.Test;

/** The provider as a player, AE2, the world and /reload use it. */
class ProviderBlockEntityTest {
    /**
     * A second position, built from POS by m_7918_(4, 0, 0), for a second provider in the same
     * level.
     */
    private static final BlockPos OTHER = POS.m_7918_(4, 0, 0);

    /**
     * Builds the input list for one pushPattern call, a KeyCounter holding the given amount of raw
     * iron.
     */
    private static KeyCounter rawIron(long amount) {
        KeyCounter inputs = new KeyCounter();
        inputs.add(ProviderWorld.key("minecraft:raw_iron"), amount);
        return inputs;
    }

    @Test
    void patternsStayLockedUntilAFurnaceIsInstalledExceptInTheCreativeBlock() {
        try (ProviderWorld world = new ProviderWorld()) {
            SingularPatternProviderBlockEntity provider = world.place(POS, false);
            world.install(POS, smeltingPattern());
            // The pattern stays in slot 0 while locked; a locked pattern is only kept out of
            // getAvailablePatterns.
            assertFalse(provider.getInternalInventory().getStackInSlot(0).m_41619_());
            assertEquals(List.of(LOCKED), diagnostics(provider));
            assertEquals(List.of(), provider.getAvailablePatterns());

            // The furnace is shift-clicked from hotbar slot 2 and lands in installer slot 0.
            world.shiftClick(2, stack("minecraft:furnace"));
            assertEquals(GameHost.item("minecraft:furnace"), provider.getInstallerInventory().getStackInSlot(0).m_41720_());
            // The status changes only on a tick, so without this line the diagnostic would still
            // read LOCKED.
            world.tick();
            assertEquals(List.of(AVAILABLE), diagnostics(provider));
            assertEquals(1, provider.getAvailablePatterns().size());

            // One installer slot is configured: a second furnace stays with the player.
            world.shiftClick(3, stack("minecraft:furnace"));
            // With one installer slot configured, installer slot 1 stays empty and the player's
            // slot 3 is still filled.
            assertTrue(provider.getInstallerInventory().getStackInSlot(1).m_41619_());
            assertFalse(world.player.m_150109_().m_8020_(3).m_41619_());

            // The creative block shows the pattern as available with no furnace and without any
            // tick.
            SingularPatternProviderBlockEntity creative = world.place(OTHER, true);
            world.install(OTHER, smeltingPattern());
            assertEquals(List.of(AVAILABLE), diagnostics(creative));
            assertEquals(1, creative.getAvailablePatterns().size());
        }
    }

    @Test
    void pushedInputsAreTakenAndTheOutputsReachGridStorageOnALaterTick() {
        try (ProviderWorld world = new ProviderWorld()) {
            // The creative block is used here so that no furnace is needed before pushing.
            SingularPatternProviderBlockEntity provider = world.place(POS, true);
            world.install(POS, smeltingPattern());
            IPatternDetails pattern = provider.getAvailablePatterns().get(0);

            // The pattern takes one raw iron, so a push of two is refused and takes nothing.
            assertFalse(provider.pushPattern(pattern, new KeyCounter[] {rawIron(2)}));
            assertTrue(provider.pushPattern(pattern, new KeyCounter[] {rawIron(1)}));
            assertTrue(provider.isBusy());
            // While the provider is busy with the first push, a second push of the right amount is
            // refused.
            assertFalse(provider.pushPattern(pattern, new KeyCounter[] {rawIron(1)}));
            assertEquals(0, stored(provider, "minecraft:iron_ingot"));

            // The output reaches grid storage only on this tick, after which the provider is free
            // again.
            world.tick();
            assertEquals(1, stored(provider, "minecraft:iron_ingot"));
            assertFalse(provider.isBusy());
        }
    }

    @Test
    void saveAndLoadKeepTheStateAndABrokenBlockDropsARecoveryItemThatRestoresIt() {
        try (ProviderWorld world = new ProviderWorld()) {
            SingularPatternProviderBlockEntity provider = world.place(POS, false);
            world.install(POS, smeltingPattern(), stack("minecraft:furnace"));
            world.tick();
            var target = provider.findBindingTargets(0).get(0);
            // Slot 0 is bound to the first target found, and one raw iron is pushed so that an
            // output is pending when the block is saved.
            assertTrue(provider.trySetProcessBinding(0, target.adapterId(), target.recipeId()));
            assertTrue(provider.pushPattern(provider.getAvailablePatterns().get(0), new KeyCounter[] {rawIron(1)}));

            // Saved with the chunk and loaded into another level.
            CompoundTag saved = provider.m_187480_();
            Level reloaded = new Level(world.server);
            reloaded.m_7731_(POS, provider.m_58900_(), 3);
            // The saved tag is loaded into a new block entity in a fresh level, and that entity
            // keeps the binding, the furnace and the pending recovery state.
            var loaded = (SingularPatternProviderBlockEntity) BlockEntity.m_155241_(POS, provider.m_58900_(), saved);
            reloaded.m_151523_(loaded);
            assertEquals(java.util.Optional.of(target), loaded.currentBindingTarget(0));
            assertEquals(GameHost.item("minecraft:furnace"), loaded.getInstallerInventory().getStackInSlot(0).m_41720_());
            assertTrue(loaded.hasFallbackRecovery());
            // Ticked twice before the check; after that, the pending ingot has reached the loaded
            // provider's grid.
            reloaded.m_8793_(() -> true);
            reloaded.m_8793_(() -> true);
            assertEquals(1, stored(loaded, "minecraft:iron_ingot"));

            // Broken while its output is pending: the recovery item replaces the block item.
            world.player.f_8941_.m_9280_(POS);
            List<ItemStack> drops = new ArrayList<>();
            for (Entity entity : world.level.m_8583_()) {
                drops.add(((ItemEntity) entity).m_32055_());
            }
            // Exactly three drops are expected: the provider item carrying a BlockEntityTag, the
            // furnace, and a pattern equal to a freshly encoded smelting pattern. drops.toString()
            // is the failure message.
            assertEquals(3, drops.size(), drops.toString());
            ItemStack recovery = drops.stream()
                    .filter(drop -> drop.m_150930_(GarlaVikContent.SINGULAR_PATTERN_PROVIDER_ITEM.get())).findFirst().orElseThrow();
            assertTrue(recovery.m_41783_().m_128441_("BlockEntityTag"));
            assertTrue(drops.stream().anyMatch(drop -> drop.m_150930_(GameHost.item("minecraft:furnace"))));
            assertTrue(drops.stream().anyMatch(drop -> ItemStack.m_150942_(drop, smeltingPattern())));

            ((BlockItem) recovery.m_41720_()).m_40576_(new BlockPlaceContext(world.level, world.player,
                    InteractionHand.MAIN_HAND, recovery, new BlockHitResult(OTHER)));
            // Placing the recovery item at OTHER creates a provider that still has the pending
            // output, and it delivers one ingot to its grid after two ticks.
            var restored = (SingularPatternProviderBlockEntity) world.level.m_7702_(OTHER);
            assertTrue(restored.hasFallbackRecovery());
            world.tick();
            world.tick();
            assertEquals(1, stored(restored, "minecraft:iron_ingot"));
        }
    }

    @Test
    void savedDataOfAnUnknownVersionIsRefused() {
        try (ProviderWorld world = new ProviderWorld()) {
            SingularPatternProviderBlockEntity provider = world.place(POS, false);
            CompoundTag saved = provider.m_187480_();
            // The version lives in the "applied_causality" compound. One above DATA_VERSION makes
            // loading throw IllegalArgumentException instead of reading the tag.
            saved.m_128469_("applied_causality").m_128405_("dataVersion", SingularPatternProviderBlockEntity.DATA_VERSION + 1);
            assertThrows(IllegalArgumentException.class, () -> BlockEntity.m_155241_(POS, provider.m_58900_(), saved));
        }
    }

    @Test
    void aServerDataReloadRereadsTheRulesAndRefreshesEveryProvider() {
        try (ProviderWorld world = new ProviderWorld()) {
            world.place(POS, false);
            world.place(OTHER, false);
            var first = world.install(POS, smeltingPattern(), stack("minecraft:furnace"));
            var second = world.install(OTHER, smeltingPattern(), stack("minecraft:furnace"));
            // One tick with furnaces installed makes both providers AVAILABLE before the rules
            // change.
            world.tick();
            assertEquals(List.of(AVAILABLE), diagnostics(first));
            assertEquals(List.of(AVAILABLE), diagnostics(second));

            // The smelting rule now needs a grant that no installer gives.
            GameHost.rule(world.config, "smelting.toml", """
                    version = 1
                    [[grants]]
                    id = "test:blast"
                    [[unlock_rules]]
                    id = "test:smelting"
                    recipe_type = "minecraft:smelting"
                    requires = ["test:blast"]
                    """);
            // A CLIENT_PACKET_RECEIVED cause does not reload the rules, so the generation stays at
            // 1 and the providers are left as they were.
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
            assertEquals(1, ConfiguredRuleService.generation(world.server));
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
            assertEquals(2, ConfiguredRuleService.generation(world.server));
            // Both providers read LOCKED right after the SERVER_DATA_LOAD post, with no tick in
            // between, so the reload itself refreshes every provider.
            assertEquals(List.of(LOCKED), diagnostics(first));
            assertEquals(List.of(LOCKED), diagnostics(second));
            assertEquals(List.of(), first.getAvailablePatterns());
        }
    }
}
