// Stand-in for Minecraft's class_11875 (a mouse cursor shape): applying it to the window sets the window's cursor.
package net.minecraft;

public final class class_11875 {
	public static final class_11875 field_62449 = new class_11875("default");

	private final String name;

	class_11875(String name) {
		this.name = name;
	}

	public void method_74032(class_1041 window) {
		window.setCursor(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
