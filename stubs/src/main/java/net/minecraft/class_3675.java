// Stand-in for Minecraft's class_3675 (InputUtil): keys by type and GLFW code, named by translation keys such as key.keyboard.t or key.mouse.left.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class class_3675 {
	private static final Map<String, Integer> KEYBOARD_CODES = new HashMap<>();
	private static final Map<Integer, String> KEYBOARD_NAMES = new HashMap<>();

	static {
		for (char letter = 'a'; letter <= 'z'; letter++) {
			name(String.valueOf(letter), 'A' + (letter - 'a'));
		}
		for (int digit = 0; digit <= 9; digit++) {
			name(String.valueOf(digit), '0' + digit);
			name("keypad." + digit, 320 + digit);
		}
		for (int function = 1; function <= 25; function++) {
			name("f" + function, 289 + function);
		}
		String[] names = {
			"space", "apostrophe", "comma", "minus", "period", "slash", "semicolon", "equal", "left.bracket", "backslash",
			"right.bracket", "grave.accent", "world.1", "world.2", "escape", "enter", "tab", "backspace", "insert", "delete",
			"right", "left", "down", "up", "page.up", "page.down", "home", "end", "caps.lock", "scroll.lock",
			"num.lock", "print.screen", "pause", "keypad.decimal", "keypad.divide", "keypad.multiply", "keypad.subtract", "keypad.add", "keypad.enter", "keypad.equal",
			"left.shift", "left.control", "left.alt", "left.win", "right.shift", "right.control", "right.alt", "right.win", "menu"
		};
		int[] codes = {
			32, 39, 44, 45, 46, 47, 59, 61, 91, 92,
			93, 96, 161, 162, 256, 257, 258, 259, 260, 261,
			262, 263, 264, 265, 266, 267, 268, 269, 280, 281,
			282, 283, 284, 330, 331, 332, 333, 334, 335, 336,
			340, 341, 342, 343, 344, 345, 346, 347, 348
		};
		for (int index = 0; index < names.length; index++) {
			name(names[index], codes[index]);
		}
	}

	public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

	private class_3675() {
	}

	private static void name(String name, int code) {
		KEYBOARD_CODES.put(name, code);
		KEYBOARD_NAMES.put(code, name);
	}

	public static class_306 method_15981(String translationKey) {
		String key = translationKey == null ? "" : translationKey.trim().toLowerCase(Locale.ROOT);
		if (key.startsWith("key.keyboard.")) {
			String name = key.substring("key.keyboard.".length());
			if ("unknown".equals(name)) {
				return field_16237;
			}
			Integer code = KEYBOARD_CODES.get(name);
			if (code != null) {
				return class_307.field_1668.method_1447(code);
			}
		} else if (key.startsWith("key.mouse.")) {
			String name = key.substring("key.mouse.".length());
			switch (name) {
				case "left":
					return class_307.field_1672.method_1447(0);
				case "right":
					return class_307.field_1672.method_1447(1);
				case "middle":
					return class_307.field_1672.method_1447(2);
				default:
					Integer button = number(name);
					if (button != null && button >= 1) {
						return class_307.field_1672.method_1447(button - 1);
					}
			}
		} else if (key.startsWith("scancode.")) {
			Integer scancode = number(key.substring("scancode.".length()));
			if (scancode != null) {
				return class_307.field_1671.method_1447(scancode);
			}
		}
		throw new IllegalArgumentException("Unknown key name: " + translationKey);
	}

	private static Integer number(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	public enum class_307 {
		field_1668,
		field_1671,
		field_1672;

		/**
		 * Each call makes a new key object in this stub, where Minecraft caches one per type and
		 * code, so keys here match only through equals.
		 */
		public class_306 method_1447(int code) {
			return new class_306(this, code);
		}

		String translationKey(int code) {
			return switch (this) {
				case field_1668 -> code == -1 ? "key.keyboard.unknown" : "key.keyboard." + KEYBOARD_NAMES.getOrDefault(code, "unknown");
				case field_1671 -> "scancode." + code;
				case field_1672 -> switch (code) {
					case 0 -> "key.mouse.left";
					case 1 -> "key.mouse.right";
					case 2 -> "key.mouse.middle";
					default -> "key.mouse." + (code + 1);
				};
			};
		}
	}

	public static final class class_306 {
		private final class_307 type;
		private final int code;

		class_306(class_307 type, int code) {
			this.type = type;
			this.code = code;
		}

		public int method_1444() {
			return code;
		}

		public class_307 method_1442() {
			return type;
		}

		public String method_1441() {
			return type.translationKey(code);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof class_306 key && key.type == type && key.code == code;
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, code);
		}

		@Override
		public String toString() {
			return method_1441();
		}
	}
}
