/*
 * Client-side hooks: during client setup it queues registration of a factory that builds a
 * ProviderBindingScreen for the provider-binding menu type. It also hands an incoming binding
 * snapshot packet to the local player's open ProviderBindingMenu, if there is one.
 */
package dev.garlavik.client;

import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.menu.ProviderBindingMenu;
import dev.garlavik.network.ProviderBindingSnapshotPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only event-bus hooks for screen registration and packet presentation.
 */
@Mod.EventBusSubscriber(modid = "applied_causality", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class GarlaVikClient {
    private GarlaVikClient() {
    }

    @SubscribeEvent
    public static void registerMenuScreens(FMLClientSetupEvent event) {
        // Registration is deferred through enqueueWork rather than run in the handler itself, and
        // the factory lambda simply forwards menu, inventory and title to the screen constructor.
        event.enqueueWork(() -> MenuScreens.<ProviderBindingMenu, ProviderBindingScreen>m_96206_(
                GarlaVikContent.PROVIDER_BINDING_MENU.get(),
                (menu, inventory, title) -> new ProviderBindingScreen(menu, inventory, title)));
    }

    public static void applyProviderBindingSnapshot(ProviderBindingSnapshotPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The snapshot is dropped silently when there is no local player or f_36096_ is not a
        // ProviderBindingMenu, for instance if it arrives after that menu was replaced.
        if (player != null && player.f_36096_ instanceof ProviderBindingMenu menu) {
            menu.applySnapshot(packet);
        }
    }
}
