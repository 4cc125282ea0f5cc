// Stand-in for Minecraft's class_11876 (the standard cursors): the text beam and the pointing hand.
package net.minecraft;

public final class class_11876 {
	public static final class_11875 field_62453 = new class_11875("ibeam");
	public static final class_11875 field_62455 = new class_11875("pointing_hand");

	private class_11876() {
	}
}
