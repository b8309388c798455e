package dev.garlavik.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.config.ConfigTracker;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** garlavik-common.toml reaches the rules, and a config reload re-prepares them on the server's tick. */
class CommonConfigTest {
    @Test
    void aConfigReloadRePreparesTheRulesWithTheNewValues() throws IOException {
        Path config = GameHost.configDir("common");
        MinecraftServer server = GameHost.startServer(List.of());
        try {
            // The defaults: DENY_ALL and one installer slot.
            ConfiguredRuleSnapshot rules = ConfiguredRuleService.snapshot(server);
            assertFalse(rules.defaultAllow());
            assertEquals(1, rules.installerSlots());

            Files.writeString(config.resolve("garlavik-common.toml"), "defaultUnlockPolicy = \"ALLOW_ALL\"\ninstallerSlots = 3\n");
            // Forge's file watcher posts the reload on its own thread: the server adopts it on its next tick.
            ConfigTracker.INSTANCE.reloadConfigs();
            assertSame(rules, ConfiguredRuleService.snapshot(server));
            Game.tick(server);
            rules = ConfiguredRuleService.snapshot(server);
            assertEquals(2, rules.generation());
            assertTrue(rules.defaultAllow());
            assertEquals(3, rules.installerSlots());
        } finally {
            Files.delete(config.resolve("garlavik-common.toml"));
            ConfigTracker.INSTANCE.reloadConfigs();
            GameHost.stopServer(server);
        }
    }
}
