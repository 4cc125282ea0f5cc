// Stand-in for Minecraft's class_9779 (RenderTickCounter): the frame timing handed to the HUD render.
package net.minecraft;

public interface class_9779 {
}
