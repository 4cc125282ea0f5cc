// Stand-in for Minecraft's class_332 (DrawContext): records what is drawn (fills, text, text fields, tooltips) as lines, after the matrix transform and inside the scissor area.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix3x2fStack;

public class class_332 {
	private final int width;
	private final int height;
	private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<String> recorded = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();

	public class_332(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int method_51421() {
		return width;
	}

	public int method_51443() {
		return height;
	}

	public Matrix3x2fStack method_51448() {
		return matrices;
	}

	public void method_44379(int x1, int y1, int x2, int y2) {
		int[] area = {tx(x1, y1), ty(x1, y1), tx(x2, y2), ty(x2, y2)};
		int[] outer = scissors.peek();
		if (outer != null) {
			area = new int[] {Math.max(area[0], outer[0]), Math.max(area[1], outer[1]), Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
		}
		scissors.push(area);
	}

	public void method_44380() {
		if (scissors.isEmpty()) {
			throw new IllegalStateException("Scissor stack underflow");
		}
		scissors.pop();
	}

	/**
	 * Unlike Minecraft, which draws the fill and leaves clipping to the GPU, this stub clips the
	 * rectangle to the scissor area itself and records nothing if it is empty.
	 */
	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		int left = Math.min(tx(x1, y1), tx(x2, y2));
		int top = Math.min(ty(x1, y1), ty(x2, y2));
		int right = Math.max(tx(x1, y1), tx(x2, y2));
		int bottom = Math.max(ty(x1, y1), ty(x2, y2));
		int[] area = scissors.peek();
		if (area != null) {
			left = Math.max(left, area[0]);
			top = Math.max(top, area[1]);
			right = Math.min(right, area[2]);
			bottom = Math.min(bottom, area[3]);
		}
		if (left >= right || top >= bottom) {
			return;
		}
		recorded.add(String.format(Locale.ROOT, "fill %d,%d %d,%d #%08X", left, top, right, bottom, color));
	}

	/**
	 * The renderer and shadow flag are ignored, so only text, position and color are recorded,
	 * where Minecraft draws the glyphs plus a shadow copy.
	 */
	public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
		recordText(text, x, y, color);
	}

	public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
		recordText(text == null ? "" : text.getString(), x, y, color);
	}

	public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
		recordText(text == null ? "" : text.text().getString(), x, y, color);
	}

	public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
		String value = text == null ? "" : text.getString();
		recordText(value, centerX - textRenderer.method_1727(value) / 2, y, color);
	}

	public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
		recordText(text, centerX - textRenderer.method_1727(text) / 2, y, color);
	}

	/**
	 * The tooltip here is only the item name plus lore lines, where Minecraft builds the stack's
	 * full tooltip.
	 */
	public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
		StringBuilder tooltip = new StringBuilder(stack.method_7964().getString());
		class_9290 lore = stack.method_58694(class_9334.field_49632);
		if (lore != null) {
			for (class_2561 line : lore.comp_2400()) {
				tooltip.append(" | ").append(line.getString());
			}
		}
		recorded.add(String.format(Locale.ROOT, "tooltip %d,%d \"%s\"", tx(x, y), ty(x, y), tooltip));
		texts.add(tooltip.toString());
	}

	void recordField(int x1, int y1, int x2, int y2, String label) {
		int[] area = scissors.peek();
		if (area != null && (y2 <= area[1] || y1 >= area[3])) {
			return;
		}
		recorded.add(String.format(Locale.ROOT, "field %d,%d %d,%d \"%s\"", tx(x1, y1), ty(x1, y1), tx(x2, y2), ty(x2, y2), label));
	}

	private void recordText(String text, int x, int y, int color) {
		if (text == null || text.isEmpty()) {
			return;
		}
		int left = tx(x, y);
		int top = ty(x, y);
		int[] area = scissors.peek();
		if (area != null && (top + 8 <= area[1] || top >= area[3] || left >= area[2])) {
			return;
		}
		recorded.add(String.format(Locale.ROOT, "text %d,%d #%08X \"%s\"", left, top, color, text));
		texts.add(text);
	}

	private int tx(float x, float y) {
		return Math.round(matrices.m00() * x + matrices.m10() * y + matrices.m20());
	}

	private int ty(float x, float y) {
		return Math.round(matrices.m01() * x + matrices.m11() * y + matrices.m21());
	}

	public List<String> recorded() {
		return List.copyOf(recorded);
	}

	public List<String> recordedTexts() {
		return List.copyOf(texts);
	}
}
