// Stand-in for Minecraft's class_11909 (Click): a mouse click at a GUI position with its button (0 left, 1 right, 2 middle).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int comp_4800) {
	public int method_74245() {
		return comp_4800;
	}
}
