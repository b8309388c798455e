// Stand-in for Forge's NetworkEvent: only its Context, handed to packet consumers.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
