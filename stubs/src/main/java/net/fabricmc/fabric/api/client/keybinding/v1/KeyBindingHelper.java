// Stand-in for Fabric API's KeyBindingHelper: registers a mod's key bindings and keeps them, as Minecraft's options keep all bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
	private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

	private KeyBindingHelper() {
	}

	public static class_304 registerKeyBinding(class_304 keyBinding) {
		REGISTERED.removeIf(existing -> existing.method_1431().equals(keyBinding.method_1431()));
		REGISTERED.add(keyBinding);
		class_304.method_1426();
		return keyBinding;
	}

	public static List<class_304> registeredKeyBindings() {
		return List.copyOf(REGISTERED);
	}
}
