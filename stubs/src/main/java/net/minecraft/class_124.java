// Stand-in for Minecraft's class_124 (Formatting): the § formatting codes, sixteen colours with their RGB values, the modifiers and reset.
package net.minecraft;

import java.util.Locale;

public enum class_124 {
	field_1074('0', 0x000000),
	field_1058('1', 0x0000AA),
	field_1077('2', 0x00AA00),
	field_1062('3', 0x00AAAA),
	field_1079('4', 0xAA0000),
	field_1064('5', 0xAA00AA),
	field_1065('6', 0xFFAA00),
	field_1080('7', 0xAAAAAA),
	field_1063('8', 0x555555),
	field_1078('9', 0x5555FF),
	field_1060('a', 0x55FF55),
	field_1075('b', 0x55FFFF),
	field_1061('c', 0xFF5555),
	field_1076('d', 0xFF55FF),
	field_1054('e', 0xFFFF55),
	field_1068('f', 0xFFFFFF),
	field_1051('k', -1),
	field_1067('l', -1),
	field_1055('m', -1),
	field_1073('n', -1),
	field_1056('o', -1),
	field_1070('r', -1);

	private static final String[] NAMES = {
		"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "dark_gray",
		"blue", "green", "aqua", "red", "light_purple", "yellow", "white",
		"obfuscated", "bold", "strikethrough", "underline", "italic", "reset"
	};

	private final char code;
	private final int colorValue;

	class_124(char code, int colorValue) {
		this.code = code;
		this.colorValue = colorValue;
	}

	char code() {
		return code;
	}

	boolean isColor() {
		return colorValue >= 0;
	}

	int colorValue() {
		return colorValue;
	}

	String lowerName() {
		return NAMES[ordinal()];
	}

	/**
	 * Compares the exact lowercase name with its underscores. Minecraft strips non-letters from
	 * both sides first, so "dark blue" matches dark_blue there but gives null here.
	 */
	static class_124 byName(String name) {
		String lowered = name == null ? "" : name.toLowerCase(Locale.ROOT);
		for (class_124 formatting : values()) {
			if (formatting.lowerName().equals(lowered)) {
				return formatting;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
