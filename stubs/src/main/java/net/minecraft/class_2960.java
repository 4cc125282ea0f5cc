// Stand-in for Minecraft's class_2960 (Identifier): a namespace:path id such as minecraft:stone.
package net.minecraft;

public final class class_2960 {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static class_2960 method_60655(String namespace, String path) {
		if (!validNamespace(namespace) || !validPath(path)) {
			// Invalid input throws IllegalArgumentException in this stub, unlike Minecraft, which
			// throws its own InvalidIdentifierException here.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		}
		return new class_2960(namespace, path);
	}

	public static class_2960 method_12829(String id) {
		if (id == null) {
			return null;
		}
		int separator = id.indexOf(':');
		String namespace = separator >= 0 ? id.substring(0, separator) : "minecraft";
		String path = separator >= 0 ? id.substring(separator + 1) : id;
		if (namespace.isEmpty()) {
			namespace = "minecraft";
		}
		return validNamespace(namespace) && validPath(path) ? new class_2960(namespace, path) : null;
	}

	private static boolean validNamespace(String namespace) {
		if (namespace == null || namespace.isEmpty()) {
			return false;
		}
		for (int index = 0; index < namespace.length(); index++) {
			char character = namespace.charAt(index);
			if (!(character >= 'a' && character <= 'z' || character >= '0' && character <= '9' || character == '_' || character == '-' || character == '.')) {
				return false;
			}
		}
		return true;
	}

	private static boolean validPath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		for (int index = 0; index < path.length(); index++) {
			char character = path.charAt(index);
			if (!(character >= 'a' && character <= 'z' || character >= '0' && character <= '9' || character == '_' || character == '-' || character == '.' || character == '/')) {
				return false;
			}
		}
		return true;
	}

	String path() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
