// Stand-in for Minecraft's class_1799 (ItemStack): an item, a count and its set components, with a codec to JSON (id, count, components).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(null, 0, new LinkedHashMap<>());
	public static final Codec<class_1799> field_24671 = class_6903.jsonCodec("item stack", class_1799::toJson, class_1799::fromJson);

	private final class_1792 item;
	private final int count;
	private final Map<class_9331<?>, Object> components;

	public class_1799(class_1792 item, int count) {
		this(item, count, new LinkedHashMap<>());
	}

	private class_1799(class_1792 item, int count, Map<class_9331<?>, Object> components) {
		this.item = item;
		this.count = count;
		this.components = components;
	}

	public boolean method_7960() {
		return this == field_8037 || item == null || item == class_7923.field_41178.defaultValue() || count <= 0;
	}

	public class_1792 method_7909() {
		return method_7960() ? class_7923.field_41178.defaultValue() : item;
	}

	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	public class_1799 method_7972() {
		return method_7960() ? field_8037 : new class_1799(item, count, new LinkedHashMap<>(components));
	}

	public class_2561 method_7964() {
		class_2561 customName = method_58694(class_9334.field_49631);
		if (customName != null) {
			return customName;
		}
		class_2561 itemName = method_58694(class_9334.field_50239);
		if (itemName != null) {
			return itemName;
		}
		return class_2561.method_43470(method_7909().displayName());
	}

	public class_2561 method_63015() {
		class_5250 name = class_2561.method_43473().method_10852(method_7964()).method_27692(class_124.field_1068);
		if (method_57826(class_9334.field_49631)) {
			name.method_27692(class_124.field_1056);
		}
		return name;
	}

	public class_9323 method_57353() {
		return new class_9323(components);
	}

	@SuppressWarnings("unchecked")
	public <T> T method_58694(class_9331<? extends T> type) {
		return (T) components.get(type);
	}

	public boolean method_57826(class_9331<?> type) {
		return components.containsKey(type);
	}

	@SuppressWarnings("unchecked")
	public <T> T method_57379(class_9331<? super T> type, T value) {
		if (this == field_8037) {
			return null;
		}
		return (T) (value == null ? components.remove(type) : components.put(type, value));
	}

	static JsonElement toJson(class_1799 stack) {
		if (stack.method_7960()) {
			throw new IllegalArgumentException("Item must not be minecraft:air");
		}
		JsonObject json = new JsonObject();
		writeFields(stack, json);
		return json;
	}

	static void writeFields(class_1799 stack, JsonObject json) {
		json.addProperty("id", class_7923.field_41178.method_10221(stack.item).toString());
		json.addProperty("count", stack.count);
		JsonObject componentsJson = new JsonObject();
		for (Map.Entry<class_9331<?>, Object> entry : stack.components.entrySet()) {
			JsonElement value = encodeComponent(entry.getKey(), entry.getValue());
			if (value != null) {
				componentsJson.add(entry.getKey().id(), value);
			}
		}
		if (componentsJson.size() > 0) {
			json.add("components", componentsJson);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> JsonElement encodeComponent(class_9331<T> type, Object value) {
		if (type.id() == null || type.codec() == null) {
			return null;
		}
		DataResult<JsonElement> result = type.codec().encodeStart(JsonOps.INSTANCE, (T) value);
		return result.result().orElseThrow(() -> new IllegalArgumentException("Could not encode component " + type + ": " + result));
	}

	static class_1799 fromJson(JsonElement json) {
		if (!json.isJsonObject()) {
			throw new JsonParseException("Item stack must be an object");
		}
		return readFields(json.getAsJsonObject());
	}

	static class_1799 readFields(JsonObject json) {
		JsonElement idJson = json.get("id");
		class_2960 id = idJson == null || !idJson.isJsonPrimitive() ? null : class_2960.method_12829(idJson.getAsString());
		if (id == null || !class_7923.field_41178.containsId(id)) {
			throw new JsonParseException("Unknown item: " + idJson);
		}
		class_1792 item = class_7923.field_41178.method_63535(id);
		if (item == class_7923.field_41178.defaultValue()) {
			throw new JsonParseException("Item must not be minecraft:air");
		}
		int count = json.has("count") ? json.get("count").getAsInt() : 1;
		if (count < 1 || count > 99) {
			throw new JsonParseException("Value must be within range [1;99]: " + count);
		}
		class_1799 stack = new class_1799(item, count);
		JsonElement componentsJson = json.get("components");
		if (componentsJson != null) {
			if (!componentsJson.isJsonObject()) {
				throw new JsonParseException("Components must be an object");
			}
			for (Map.Entry<String, JsonElement> entry : componentsJson.getAsJsonObject().entrySet()) {
				// Keys are looked up as plain ids, so a "!"-prefixed removal key, which
				// Minecraft's component patch format accepts, throws here as an unknown type.
				class_9331<?> type = class_9331.byId(entry.getKey());
				if (type == null || type.codec() == null) {
					throw new JsonParseException("No component with type: " + entry.getKey());
				}
				decodeComponent(stack, type, entry.getValue());
			}
		}
		return stack;
	}

	private static <T> void decodeComponent(class_1799 stack, class_9331<T> type, JsonElement json) {
		DataResult<T> result = type.codec().parse(JsonOps.INSTANCE, json);
		stack.components.put(type, result.result().orElseThrow(() -> new JsonParseException("Could not decode component " + type + ": " + result)));
	}

	/**
	 * Also prints the component map when any component is set, whereas Minecraft's ItemStack
	 * prints only the count and the item.
	 */
	@Override
	public String toString() {
		return method_7947() + " " + method_7909() + (components.isEmpty() ? "" : " " + components);
	}
}
