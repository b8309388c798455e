// Stand-in for Forge's ConfigTracker: loads registered configs and, for a changed file, reloads them.
package net.minecraftforge.fml.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    /** Host: tracks a registered config and loads it from the config folder at once. */
    public void trackConfig(ModConfig config) {
        configs.add(config);
        config.getSpec().load(config.getFullPath());
    }

    /**
     * Host: what Forge's file watcher does on a change, on a thread of its own: re-read each file, post
     * Reloading on its mod's bus; returns when that is done.
     */
    public void reloadConfigs() {
        Thread watcher = new Thread(() -> {
            for (ModConfig config : configs) {
                config.getSpec().load(config.getFullPath());
                config.getContainer().getModEventBus().post(new ModConfigEvent.Reloading(config));
            }
        }, "config file watcher");
        watcher.start();
        try {
            watcher.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
