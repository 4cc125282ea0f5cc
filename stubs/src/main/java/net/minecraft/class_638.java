// Stand-in for Minecraft's class_638 (ClientWorld): the world the client is in, with the registries its codecs use.
package net.minecraft;

public class class_638 extends class_1937 {
	private final class_7225.class_7874 registries = new class_7225.class_7874() {
	};

	public class_7225.class_7874 method_30349() {
		return registries;
	}
}
