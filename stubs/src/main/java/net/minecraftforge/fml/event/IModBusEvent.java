// Stand-in for Forge's IModBusEvent: marks events posted on the mod buses.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
