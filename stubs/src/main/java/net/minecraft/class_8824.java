// Stand-in for Minecraft's class_8824 (TextCodecs): the text codec, to JSON (a plain string, or an object with text, style fields and extra siblings) and back.
package net.minecraft;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

public final class class_8824 {
	public static final Codec<class_2561> field_46597 = class_6903.jsonCodec("text", class_8824::toJson, class_8824::fromJson);

	private class_8824() {
	}

	static JsonElement toJson(class_2561 text) {
		String literal = text instanceof class_5250 mutable ? mutable.literal() : text.getString();
		boolean hasSiblings = text instanceof class_5250 && !text.method_10855().isEmpty();
		class_2583 style = text.method_10866();
		if (!hasSiblings && style.method_10967()) {
			return new JsonPrimitive(literal);
		}
		JsonObject json = new JsonObject();
		json.addProperty("text", literal);
		writeStyle(style, json);
		if (hasSiblings) {
			JsonArray extra = new JsonArray();
			for (class_2561 sibling : text.method_10855()) {
				extra.add(toJson(sibling));
			}
			json.add("extra", extra);
		}
		return json;
	}

	private static void writeStyle(class_2583 style, JsonObject json) {
		if (style.method_10973() != null) {
			json.addProperty("color", style.method_10973().serialized());
		}
		addFlag(json, "bold", style.boldValue());
		addFlag(json, "italic", style.italicValue());
		addFlag(json, "underlined", style.underlinedValue());
		addFlag(json, "strikethrough", style.strikethroughValue());
		addFlag(json, "obfuscated", style.obfuscatedValue());
		if (style.method_10969() instanceof class_2568.class_10612 showItem && !showItem.stack().method_7960()) {
			JsonObject hover = new JsonObject();
			hover.addProperty("action", "show_item");
			class_1799.writeFields(showItem.stack(), hover);
			json.add("hover_event", hover);
		}
	}

	private static void addFlag(JsonObject json, String name, Boolean value) {
		if (value != null) {
			json.addProperty(name, value);
		}
	}

	static class_2561 fromJson(JsonElement json) {
		if (json == null || json.isJsonNull()) {
			throw new JsonParseException("Text must not be null");
		}
		if (json.isJsonPrimitive()) {
			return class_2561.method_43470(json.getAsString());
		}
		if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			if (array.isEmpty()) {
				throw new JsonParseException("Text list must not be empty");
			}
			class_5250 first = fromJson(array.get(0)).method_27661();
			for (int index = 1; index < array.size(); index++) {
				first.method_10852(fromJson(array.get(index)));
			}
			return first;
		}
		JsonObject object = json.getAsJsonObject();
		String literal;
		if (object.has("text")) {
			literal = object.get("text").getAsString();
		} else if (object.has("translate")) {
			// A translate key becomes literal text of the key itself and its arguments are
			// dropped, where Minecraft builds a translatable text resolved by language.
			literal = object.get("translate").getAsString();
		} else {
			throw new JsonParseException("Text has no content: " + json);
		}
		class_5250 text = class_2561.method_43470(literal).method_10862(readStyle(object));
		JsonElement extra = object.get("extra");
		if (extra != null) {
			if (!extra.isJsonArray() || extra.getAsJsonArray().isEmpty()) {
				throw new JsonParseException("Extra must be a non-empty list of texts");
			}
			for (JsonElement sibling : extra.getAsJsonArray()) {
				text.method_10852(fromJson(sibling));
			}
		}
		return text;
	}

	private static class_2583 readStyle(JsonObject json) {
		class_5251 color = null;
		if (json.has("color")) {
			color = class_5251.parse(json.get("color").getAsString());
			if (color == null) {
				throw new JsonParseException("Unknown color: " + json.get("color"));
			}
		}
		class_2568 hover = null;
		JsonElement hoverJson = json.get("hover_event");
		if (hoverJson != null && hoverJson.isJsonObject()) {
			JsonObject hoverObject = hoverJson.getAsJsonObject();
			String action = hoverObject.has("action") ? hoverObject.get("action").getAsString() : "";
			// Only show_item hover events are read; show_text and show_entity, which Minecraft
			// accepts, throw here.
			if (!"show_item".equals(action)) {
				throw new JsonParseException("Unsupported hover event action: " + action);
			}
			JsonObject stackJson = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : hoverObject.entrySet()) {
				if (!"action".equals(entry.getKey())) {
					stackJson.add(entry.getKey(), entry.getValue());
				}
			}
			hover = new class_2568.class_10612(class_1799.readFields(stackJson));
		}
		// Click events, insertion and font are never read or written here, unlike Minecraft's
		// codec.
		return class_2583.create(color, flag(json, "bold"), flag(json, "italic"), flag(json, "underlined"), flag(json, "strikethrough"), flag(json, "obfuscated"), hover);
	}

	private static Boolean flag(JsonObject json, String name) {
		return json.has(name) ? json.get(name).getAsBoolean() : null;
	}
}
