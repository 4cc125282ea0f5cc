// Stand-in for Minecraft's class_7923 (Registries): the item registry, holding a few plain items (air, stone, diamond, diamond sword, apple).
package net.minecraft;

public final class class_7923 {
	public static final class_7922<class_1792> field_41178 = new class_7922<>(class_2960.method_60655("minecraft", "air"));

	static {
		item("air", "Air");
		item("stone", "Stone");
		item("diamond", "Diamond");
		item("diamond_sword", "Diamond Sword");
		item("apple", "Apple");
	}

	private class_7923() {
	}

	private static void item(String path, String displayName) {
		field_41178.register(class_2960.method_60655("minecraft", path), new class_1792(displayName));
	}
}
