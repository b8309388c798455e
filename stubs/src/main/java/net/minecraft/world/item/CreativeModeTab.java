// Stand-in for Minecraft's CreativeModeTab: only named through its registry keys.
package net.minecraft.world.item;

public class CreativeModeTab {
}
