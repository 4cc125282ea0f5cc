// Stand-in for Minecraft's class_1041 (Window): the scaled GUI size and the mouse cursor shape last set.
package net.minecraft;

public final class class_1041 {
	/**
	 * Fixed until setScaledSize; Minecraft computes it.
	 */
	private volatile int scaledWidth = 640;
	private volatile int scaledHeight = 360;
	private volatile class_11875 cursor = class_11875.field_62449;

	public int method_4486() {
		return scaledWidth;
	}

	public int method_4502() {
		return scaledHeight;
	}

	public void setScaledSize(int width, int height) {
		scaledWidth = width;
		scaledHeight = height;
	}

	public class_11875 cursor() {
		return cursor;
	}

	void setCursor(class_11875 newCursor) {
		cursor = newCursor;
	}
}
