// Stand-in for Minecraft's class_327 (TextRenderer): a fixed-width font, 6 pixels a character and 9 pixels a line, that measures, trims and wraps text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
	static final int CHAR_WIDTH = 6;

	public final int field_2000 = 9;

	public int method_1727(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		for (int index = 0; index < text.length(); index++) {
			char character = text.charAt(index);
			if (character == '\u00a7' && index + 1 < text.length()) {
				index++;
				continue;
			}
			if (Character.isLowSurrogate(character)) {
				continue;
			}
			width += CHAR_WIDTH;
		}
		return width;
	}

	/**
	 * Takes only a Text here, where Minecraft's getWidth overload accepts any StringVisitable.
	 */
	public int method_27525(class_2561 text) {
		return text == null ? 0 : method_1727(text.getString());
	}

	public String method_27523(String text, int maxWidth) {
		if (text == null) {
			return "";
		}
		int width = 0;
		int index = 0;
		while (index < text.length()) {
			char character = text.charAt(index);
			int step = character == '\u00a7' && index + 1 < text.length() ? 2 : Character.charCount(text.codePointAt(index));
			int add = character == '\u00a7' && step == 2 ? 0 : CHAR_WIDTH;
			if (width + add > maxWidth) {
				break;
			}
			width += add;
			index += step;
		}
		return text.substring(0, index);
	}

	/**
	 * Accepts only a Text here, where Minecraft's wrapLines takes any StringVisitable.
	 */
	public List<class_5481> method_1728(class_2561 text, int maxWidth) {
		List<class_5481> lines = new ArrayList<>();
		StringBuilder chars = new StringBuilder();
		List<class_2583> styles = new ArrayList<>();
		flatten(text, class_2583.field_24360, chars, styles);
		int start = 0;
		for (int index = 0; index <= chars.length(); index++) {
			if (index == chars.length() || chars.charAt(index) == '\n') {
				wrapParagraph(chars, styles, start, index, maxWidth, lines);
				start = index + 1;
			}
		}
		return lines;
	}

	private void wrapParagraph(StringBuilder chars, List<class_2583> styles, int start, int end, int maxWidth, List<class_5481> lines) {
		if (start >= end) {
			lines.add(new class_5481(class_2561.method_43473()));
			return;
		}
		int position = start;
		while (position < end) {
			String remaining = chars.substring(position, end);
			int taken = method_27523(remaining, maxWidth).length();
			if (taken == 0) {
				taken = Character.charCount(remaining.codePointAt(0));
			}
			int consumed = taken;
			if (taken < remaining.length()) {
				int breakAt = remaining.substring(0, taken).lastIndexOf(' ');
				if (breakAt > 0) {
					taken = breakAt;
					consumed = breakAt + 1;
				}
			}
			lines.add(new class_5481(build(chars, styles, position, position + taken)));
			position += consumed;
		}
	}

	private static class_5250 build(StringBuilder chars, List<class_2583> styles, int from, int to) {
		class_5250 line = class_2561.method_43473();
		int runStart = from;
		for (int index = from + 1; index <= to; index++) {
			if (index == to || !styles.get(index).equals(styles.get(runStart))) {
				line.method_10852(class_2561.method_43470(chars.substring(runStart, index)).method_10862(styles.get(runStart)));
				runStart = index;
			}
		}
		return line;
	}

	static void flatten(class_2561 text, class_2583 parent, StringBuilder chars, List<class_2583> styles) {
		if (text == null) {
			return;
		}
		class_2583 style = text.method_10866().method_27702(parent);
		String own = text instanceof class_5250 mutable ? mutable.literal() : text.getString();
		chars.append(own);
		for (int index = 0; index < own.length(); index++) {
			styles.add(style);
		}
		if (text instanceof class_5250) {
			for (class_2561 sibling : text.method_10855()) {
				flatten(sibling, style, chars, styles);
			}
		}
	}
}
