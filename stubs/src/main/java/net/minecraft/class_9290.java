// Stand-in for Minecraft's class_9290 (LoreComponent): the lore lines of an item stack.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

public record class_9290(List<class_2561> comp_2400) {
	static final Codec<class_9290> CODEC = class_6903.jsonCodec("lore", class_9290::toJson, class_9290::fromJson);

	public class_9290 {
		comp_2400 = List.copyOf(comp_2400);
	}

	private static JsonElement toJson(class_9290 lore) {
		JsonArray array = new JsonArray();
		for (class_2561 line : lore.comp_2400()) {
			array.add(class_8824.toJson(line));
		}
		return array;
	}

	private static class_9290 fromJson(JsonElement json) {
		// No line count is checked, unlike Minecraft's lore codec, which allows at most 256 lines.
		if (!json.isJsonArray()) {
			throw new JsonParseException("Lore must be a list of texts");
		}
		List<class_2561> lines = new ArrayList<>();
		for (JsonElement line : json.getAsJsonArray()) {
			lines.add(class_8824.fromJson(line));
		}
		return new class_9290(lines);
	}
}
