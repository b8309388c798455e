// Stand-in for Forge's SimpleChannel: a packet is encoded to bytes, decoded and handed to its consumer in the same process, as the in-process client would receive it.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        // serverAccepted is dropped, so no version is checked for the server side, while Forge
        // tests both predicates when a connection is made.
        this.clientAccepted = clientAccepted;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Sends to the target's client: the packet goes through its bytes, then to its consumer. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // The client predicate is tested at each send and a refusal throws, while Forge tests it
        // once at connection time. The target is never read, so the packet reaches this process
        // whatever player it names.
        if (!clientAccepted.test(version.get())) {
            throw new IllegalStateException("Client refuses protocol " + version.get() + " of channel " + name);
        }
        @SuppressWarnings("unchecked")
        MessageBuilder<M> sending = (MessageBuilder<M>) byType.get(message.getClass());
        if (sending == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on channel " + name);
        }
        if (sending.direction != NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalStateException("Message " + message.getClass() + " is not sent to clients");
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.writeByte(sending.index);
        sending.encoder.accept(message, out);
        FriendlyByteBuf in = new FriendlyByteBuf(out.array());
        receive(byIndex.get(in.readByte() & 0xFF), in);
    }

    private <M> void receive(MessageBuilder<M> receiving, FriendlyByteBuf in) {
        M decoded = receiving.decoder.apply(in);
        NetworkEvent.Context context = new NetworkEvent.Context();
        receiving.consumer.accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The consumer runs on the main thread, here the calling one. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byIndex.putIfAbsent(index, this) != null) {
                throw new IllegalStateException("Message index " + index + " used twice on channel " + channel.name);
            }
            channel.byType.put(type, this);
        }
    }
}
