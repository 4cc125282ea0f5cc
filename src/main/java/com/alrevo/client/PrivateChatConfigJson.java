/*
 * Builds two pretty-printing Gson instances: loadGson reads every field, while saveGson leaves out
 * four named fields when writing. As a result, those values can be read from a config file but are
 * dropped when the config is saved again.
 */
package com.alrevo.client;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PrivateChatConfigJson {
	private PrivateChatConfigJson() {
	}

	public static Gson loadGson() {
		return new GsonBuilder()
			.setPrettyPrinting()
			.create();
	}

	public static Gson saveGson() {
		return new GsonBuilder()
			.setPrettyPrinting()
			.addSerializationExclusionStrategy(new PublicConfigExclusionStrategy())
			.create();
	}

	// Keeps relay settings and secrets out of the saved config
	@Environment(EnvType.CLIENT)
	private static final class PublicConfigExclusionStrategy implements ExclusionStrategy {
		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			// Fields are matched by name alone, in any class being serialized, because
			// shouldSkipClass never excludes a class.
			String name = field.getName();
			return "relayUrl".equals(name)
				|| "relayToken".equals(name)
				|| "teamSecret".equals(name)
				|| "ownerToken".equals(name);
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}
}
