// Stand-in for Forge's ModLoader: the loaded mods' containers in load order, and posting to their buses.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();

    private final Map<String, FMLJavaModLoadingContext> mods = new LinkedHashMap<>();

    public static ModLoader get() {
        return INSTANCE;
    }

    /** Host: adds a mod's container after the others; a mod added again replaces its container. */
    public synchronized void addMod(FMLJavaModLoadingContext context) {
        mods.remove(context.getModId());
        mods.put(context.getModId(), context);
    }

    /** Posts the event on every mod's bus, in mod order. */
    public <T extends Event & IModBusEvent> void postEventWrapContainerInModOrder(T event) {
        for (FMLJavaModLoadingContext context : mods.values().toArray(FMLJavaModLoadingContext[]::new)) {
            context.getModEventBus().post(event);
        }
    }
}
