// Stand-in for Minecraft's class_437 (Screen): a GUI screen keeping its widgets, passing input to them and to the focused one, and rendering them.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.MixinHooks;

public abstract class class_437 implements class_364 {
	protected final class_2561 field_22785;
	protected class_310 field_22787;
	protected class_327 field_22793;
	public int field_22789;
	public int field_22790;
	private final List<class_364> children = new ArrayList<>();
	private final List<class_339> drawables = new ArrayList<>();
	private class_364 focused;
	private boolean dragging;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public class_2561 method_25440() {
		return field_22785;
	}

	public final void method_25423(class_310 client, int width, int height) {
		field_22787 = client;
		field_22793 = client.field_1772;
		field_22789 = width;
		field_22790 = height;
		method_37067();
		method_25426();
	}

	protected void method_25426() {
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		for (class_339 drawable : List.copyOf(drawables)) {
			drawable.method_25394(context, mouseX, mouseY, deltaTicks);
		}
	}

	@Override
	public boolean method_25404(class_11908 input) {
		CallbackInfoReturnable<Boolean> head = new CallbackInfoReturnable<>("method_25404", true);
		if (MixinHooks.head(class_437.class, this, "method_25404", head, input)) {
			return Boolean.TRUE.equals(head.getReturnValue());
		}
		boolean result;
		// Escape always closes the screen here, without the close-on-Escape check Minecraft's
		// Screen makes, and Tab moves no focus between widgets as it does in Minecraft.
		if (input.comp_4795() == 256) {
			method_25419();
			result = true;
		} else {
			result = focused != null && focused.method_25404(input);
		}
		CallbackInfoReturnable<Boolean> tail = new CallbackInfoReturnable<>("method_25404", true, result);
		if (MixinHooks.tail(class_437.class, this, "method_25404", tail, input)) {
			return Boolean.TRUE.equals(tail.getReturnValue());
		}
		return result;
	}

	@Override
	public boolean method_25400(char character, int modifiers) {
		return focused != null && focused.method_25400(character, modifiers);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		for (class_364 child : List.copyOf(children)) {
			if (child.method_25402(click, doubled)) {
				method_25395(child);
				if (click.method_74245() == 0) {
					dragging = true;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean method_25406(class_11909 click) {
		if (click.method_74245() == 0 && dragging) {
			dragging = false;
			if (focused != null) {
				return focused.method_25406(click);
			}
		}
		return false;
	}

	@Override
	public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		return focused != null && dragging && click.method_74245() == 0 && focused.method_25403(click, deltaX, deltaY);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		for (class_364 child : List.copyOf(children)) {
			if (child.method_25405(mouseX, mouseY)) {
				return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
			}
		}
		return false;
	}

	public class_364 method_25399() {
		return focused;
	}

	public void method_25395(class_364 element) {
		if (focused == element) {
			if (element != null) {
				element.method_25365(true);
			}
			return;
		}
		if (focused != null) {
			focused.method_25365(false);
		}
		focused = element;
		if (element != null) {
			element.method_25365(true);
		}
	}

	public void method_25419() {
		if (field_22787 != null) {
			field_22787.method_1507(null);
		}
	}

	public boolean method_25421() {
		return true;
	}

	public void method_25432() {
	}

	public List<? extends class_364> method_25396() {
		return Collections.unmodifiableList(children);
	}

	protected <T extends class_339> T method_37063(T widget) {
		drawables.add(widget);
		children.add(widget);
		return widget;
	}

	protected void method_37067() {
		drawables.clear();
		children.clear();
		focused = null;
		dragging = false;
	}
}
