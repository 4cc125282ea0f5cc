// Stand-in for Minecraft's class_304 (KeyBinding): a named binding to a key, counting presses; the host binds keys and presses them.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
	private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();
	private static final Map<class_3675.class_306, List<class_304>> KEY_TO_BINDINGS = new LinkedHashMap<>();

	private final String translationKey;
	private final class_3675.class_306 defaultKey;
	private final class_11900 category;
	private class_3675.class_306 boundKey;
	private boolean pressed;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
		this.translationKey = translationKey;
		this.defaultKey = type.method_1447(code);
		this.boundKey = defaultKey;
		this.category = category;
		synchronized (class_304.class) {
			KEYS_BY_ID.put(translationKey, this);
			method_1426();
		}
	}

	public String method_1431() {
		return translationKey;
	}

	public synchronized String method_1428() {
		return boundKey.method_1441();
	}

	public void method_1422(class_3675.class_306 key) {
		synchronized (this) {
			// A null key binds the unknown key here, while Minecraft's setBoundKey stores the
			// argument as given.
			boundKey = key == null ? class_3675.field_16237 : key;
		}
	}

	public synchronized boolean method_1436() {
		if (timesPressed == 0) {
			return false;
		}
		timesPressed--;
		return true;
	}

	public synchronized boolean method_1434() {
		return pressed;
	}

	public synchronized void method_23481(boolean isPressed) {
		pressed = isPressed;
	}

	public synchronized boolean method_1417(class_11908 input) {
		if (input.comp_4795() == class_3675.field_16237.method_1444()) {
			return boundKey.method_1442() == class_3675.class_307.field_1671 && boundKey.method_1444() == input.comp_4796();
		}
		return boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == input.comp_4795();
	}

	private synchronized void press() {
		timesPressed++;
	}

	public static void method_1426() {
		synchronized (class_304.class) {
			KEY_TO_BINDINGS.clear();
			for (class_304 binding : KEYS_BY_ID.values()) {
				KEY_TO_BINDINGS.computeIfAbsent(binding.boundKey, key -> new ArrayList<>()).add(binding);
			}
		}
	}

	public static void method_1420(class_3675.class_306 key) {
		for (class_304 binding : bindingsFor(key)) {
			binding.press();
		}
	}

	public static void method_1416(class_3675.class_306 key, boolean isPressed) {
		for (class_304 binding : bindingsFor(key)) {
			binding.method_23481(isPressed);
		}
	}

	private static List<class_304> bindingsFor(class_3675.class_306 key) {
		synchronized (class_304.class) {
			List<class_304> bindings = KEY_TO_BINDINGS.get(key);
			return bindings == null ? List.of() : List.copyOf(bindings);
		}
	}

	@Override
	public String toString() {
		return translationKey + "=" + method_1428() + " (" + category + ")";
	}

	public static final class class_11900 {
		private final class_2960 id;

		private class_11900(class_2960 id) {
			this.id = id;
		}

		public static class_11900 method_74698(class_2960 id) {
			return new class_11900(id);
		}

		@Override
		public String toString() {
			return id.toString();
		}
	}
}
