// Stand-in for Minecraft's class_7922 (DefaultedRegistry): ids to values and back, answering the default entry for unknown ids.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_7922<T> {
	private final class_2960 defaultId;
	private final Map<class_2960, T> byId = new LinkedHashMap<>();
	private final Map<T, class_2960> ids = new IdentityHashMap<>();

	class_7922(class_2960 defaultId) {
		this.defaultId = defaultId;
	}

	<V extends T> V register(class_2960 id, V value) {
		// Overwrites a duplicate id silently; Minecraft's registries throw on a duplicate key.
		byId.put(id, value);
		ids.put(value, id);
		return value;
	}

	public class_2960 method_10221(T value) {
		class_2960 id = ids.get(value);
		return id == null ? defaultId : id;
	}

	public T method_63535(class_2960 id) {
		T value = id == null ? null : byId.get(id);
		return value == null ? byId.get(defaultId) : value;
	}

	boolean containsId(class_2960 id) {
		return byId.containsKey(id);
	}

	T defaultValue() {
		return byId.get(defaultId);
	}
}
