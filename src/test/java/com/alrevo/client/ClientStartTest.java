/*
 * Starts the mod in a TestClient as Alice, with no relay, on a fresh temporary game dir. It checks
 * what the /tc commands and key bindings print back, and that a damaged config still lets the
 * client start.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {
	@TempDir
	Path gameDir;

	@Test
	void hostLoadsTheModAndTcAnswersLikeAPlayerTypedIt() throws Exception {
		try (TestClient client = new TestClient("Alice", gameDir, null)) {
			client.type("/tc help");
			assertTrue(client.await("Topics:").contains("join"));
			client.type("/tc help join");
			client.await("/tc join <teamId> <secret>");
			client.type("/tc config");
			client.await("Join a chat before opening TeamChat config.");
			client.type("!key open_config");
			client.await("not bound");
			// Once open_config is bound, !key runs the same action as /tc config, so with no
			// joined chat it gives the same refusal.
			client.type("!bind open_config o");
			client.type("!key open_config");
			client.await("Join a chat before opening TeamChat config.");
		}
	}

	@Test
	void aTruncatedConfigStartsWithDefaults() throws Exception {
		Path config = gameDir.resolve("config").resolve("privatechat-client.json");
		Files.createDirectories(config.getParent());
		// The file stops mid-array, yet start-up must go on with defaults and no saved teams.
		Files.writeString(config, "{\"teams\": [");
		try (TestClient client = new TestClient("Alice", gameDir, null)) {
			client.type("/tc status");
			client.await("Saved teams: 0");
		}
	}
}
