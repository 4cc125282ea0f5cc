// Stand-in for Minecraft's class_1792 (Item): a kind of item with its default display name; the instances live in the item registry.
package net.minecraft;

public class class_1792 {
	private final String displayName;

	class_1792(String displayName) {
		this.displayName = displayName;
	}

	String displayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return String.valueOf(class_7923.field_41178.method_10221(this));
	}
}
