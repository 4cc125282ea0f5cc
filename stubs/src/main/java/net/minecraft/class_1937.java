// Stand-in for Minecraft's class_1937 (World): a world knows its dimension (the host sets it).
package net.minecraft;

public abstract class class_1937 {
	private static final class_2960 DIMENSION_REGISTRY = class_2960.method_60655("minecraft", "dimension");

	/**
	 * Changeable here; Minecraft fixes it per world.
	 */
	private volatile class_5321<class_1937> dimension = new class_5321<>(DIMENSION_REGISTRY, class_2960.method_60655("minecraft", "overworld"));

	public class_5321<class_1937> method_27983() {
		return dimension;
	}

	public void setDimension(class_2960 id) {
		dimension = new class_5321<>(DIMENSION_REGISTRY, id);
	}
}
