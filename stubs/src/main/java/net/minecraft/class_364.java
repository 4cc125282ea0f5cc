// Stand-in for Minecraft's class_364 (Element): something on a screen that takes mouse, key and character input.
package net.minecraft;

public interface class_364 {
	default boolean method_25402(class_11909 click, boolean doubled) {
		return false;
	}

	default boolean method_25406(class_11909 click) {
		return false;
	}

	default boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		return false;
	}

	default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	default boolean method_25404(class_11908 input) {
		return false;
	}

	default boolean method_25400(char character, int modifiers) {
		return false;
	}

	default boolean method_25405(double mouseX, double mouseY) {
		return false;
	}

	/**
	 * A default no-op here; Minecraft's Element leaves this and isFocused abstract.
	 */
	default void method_25365(boolean focused) {
	}

	default boolean method_25370() {
		return false;
	}
}
