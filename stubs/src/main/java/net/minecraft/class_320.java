// Stand-in for Minecraft's class_320 (Session): the signed-in account's name and profile id.
package net.minecraft;

import java.util.UUID;

public final class class_320 {
	private final String username;
	private final UUID uuid;

	public class_320(String username, UUID uuid) {
		this.username = username;
		this.uuid = uuid;
	}

	public String method_1676() {
		return username;
	}

	public UUID method_44717() {
		return uuid;
	}
}
