// Stand-in for Minecraft's class_4185 (ButtonWidget): a button that runs its press action when clicked with the left button, or on Enter or Space while focused.
package net.minecraft;

public class class_4185 extends class_339 {
	private final class_4241 onPress;

	protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
		super(x, y, width, height, message);
		this.onPress = onPress;
	}

	public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
		return new class_7840(message, onPress);
	}

	public void method_25306() {
		onPress.method_25306(this);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// Presses without playing the click sound that Minecraft's button plays on every press,
		// here and on Enter or Space below.
		if (field_22763 && field_22764 && click.method_74245() == 0 && method_25405(click.comp_4798(), click.comp_4799())) {
			method_25306();
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (field_22763 && field_22764 && method_25370() && (input.comp_4795() == 257 || input.comp_4795() == 32 || input.comp_4795() == 335)) {
			method_25306();
			return true;
		}
		return false;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		int x = method_46426();
		int y = method_46427();
		// Draws a flat filled rectangle with centered text instead of Minecraft's textured button
		// sprites.
		context.method_25294(x, y, x + method_25368(), y + method_25364(), field_22763 ? 0xFF404040 : 0xFF202020);
		context.method_27534(class_310.method_1551().field_1772, method_25369(), x + method_25368() / 2, y + (method_25364() - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	@FunctionalInterface
	public interface class_4241 {
		void method_25306(class_4185 button);
	}

	public static class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;

		class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public class_7840 method_46434(int newX, int newY, int newWidth, int newHeight) {
			x = newX;
			y = newY;
			width = newWidth;
			height = newHeight;
			return this;
		}

		public class_4185 method_46431() {
			return new class_4185(x, y, width, height, message, onPress);
		}
	}
}
