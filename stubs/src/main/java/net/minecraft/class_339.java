// Stand-in for Minecraft's class_339 (ClickableWidget): a widget with position, size, message, active and visible flags and focus.
package net.minecraft;

public abstract class class_339 implements class_364 {
	public boolean field_22763 = true;
	public boolean field_22764 = true;
	private int x;
	private int y;
	private final int width;
	private final int height;
	private class_2561 message;
	private boolean focused;

	protected class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message == null ? class_2561.method_43473() : message;
	}

	public int method_46426() {
		return x;
	}

	public int method_46427() {
		return y;
	}

	public int method_25368() {
		return width;
	}

	public int method_25364() {
		return height;
	}

	public class_2561 method_25369() {
		return message;
	}

	public void method_25355(class_2561 newMessage) {
		message = newMessage == null ? class_2561.method_43473() : newMessage;
	}

	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		// Ignores the active flag field_22763, unlike Minecraft's ClickableWidget, whose
		// mouse-over test also requires the widget to be active.
		return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	@Override
	public void method_25365(boolean isFocused) {
		focused = isFocused;
	}

	@Override
	public boolean method_25370() {
		return focused;
	}

	/**
	 * Keeps no hover state, unlike Minecraft's render.
	 */
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		if (field_22764) {
			method_48579(context, mouseX, mouseY, deltaTicks);
		}
	}

	protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks);

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + message.getString() + " at " + x + "," + y + " " + width + "x" + height
			+ (field_22763 ? "" : " inactive") + (field_22764 ? "" : " hidden") + "]";
	}
}
