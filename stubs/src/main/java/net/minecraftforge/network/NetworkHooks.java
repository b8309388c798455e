// Stand-in for Forge's NetworkHooks: opens a menu on the server and its screen on the in-process client.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.registries.ForgeRegistries;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    /**
     * Builds the server menu under the player's next container id, then sends the menu type's
     * registry id, the id, the title and the extra data as bytes; the client builds its menu from
     * them through the type's factory and opens the registered screen.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        player.m_9217_();
        int containerId = player.f_8940_;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        FriendlyByteBuf packet = new FriendlyByteBuf();
        packet.m_130085_(ForgeRegistries.MENU_TYPES.getKey(menu.m_6772_()));
        packet.m_130130_(containerId);
        packet.m_130070_(provider.m_5446_().getString());
        byte[] data = extraData.array();
        packet.m_130130_(data.length);
        for (byte b : data) {
            packet.writeByte(b);
        }
        player.f_36096_ = menu;
        openOnClient(new FriendlyByteBuf(packet.array()), provider);
    }

    private static void openOnClient(FriendlyByteBuf packet, MenuProvider provider) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        ResourceLocation typeId = packet.m_130281_();
        MenuType<?> type = ForgeRegistries.MENU_TYPES.getValue(typeId);
        int containerId = packet.m_130242_();
        packet.m_130277_();
        byte[] data = new byte[packet.m_130242_()];
        for (int i = 0; i < data.length; i++) {
            data[i] = packet.readByte();
        }
        open(minecraft, type, containerId, provider, new FriendlyByteBuf(data));
    }

    private static <T extends AbstractContainerMenu> void open(Minecraft minecraft, MenuType<T> type, int containerId,
            MenuProvider provider, FriendlyByteBuf data) {
        var title = provider.m_5446_();
        MenuScreens.getScreenFactory(type, minecraft, containerId, title).ifPresent(factory -> {
            T menu = type.create(containerId, minecraft.f_91074_.m_150109_(), data);
            var screen = factory.m_96214_(menu, minecraft.f_91074_.m_150109_(), title);
            minecraft.f_91074_.f_36096_ = menu;
            minecraft.m_91152_(screen);
        });
    }
}
