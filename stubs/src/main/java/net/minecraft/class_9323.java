// Stand-in for Minecraft's class_9323 (ComponentMap): the components set on an item stack.
package net.minecraft;

import java.util.Map;

public final class class_9323 {
	private final Map<class_9331<?>, Object> components;

	class_9323(Map<class_9331<?>, Object> components) {
		this.components = Map.copyOf(components);
	}

	public int method_57835() {
		return components.size();
	}

	@Override
	public String toString() {
		return components.toString();
	}
}
