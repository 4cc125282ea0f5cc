// Stand-in for DataFixerUpper's JsonOps: the ops for Gson's JsonElement trees.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	protected JsonOps() {
	}

	@Override
	public String toString() {
		return "JSON";
	}
}
