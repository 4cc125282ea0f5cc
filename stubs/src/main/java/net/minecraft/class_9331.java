// Stand-in for Minecraft's class_9331 (ComponentType): the key of one item stack component, with its id and JSON codec when it has them.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

public final class class_9331<T> {
	private static final Map<String, class_9331<?>> BY_ID = new LinkedHashMap<>();

	private final String id;
	private final Codec<T> codec;

	class_9331(String id, Codec<T> codec) {
		this.id = id;
		this.codec = codec;
		if (id != null) {
			BY_ID.put(id, this);
		}
	}

	String id() {
		return id;
	}

	Codec<T> codec() {
		return codec;
	}

	static class_9331<?> byId(String id) {
		return BY_ID.get(id);
	}

	@Override
	public String toString() {
		return id == null ? "ComponentType@" + Integer.toHexString(System.identityHashCode(this)) : id;
	}
}
