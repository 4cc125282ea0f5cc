/*
 * Has Alice join alpha through a relay stub, with the relay settings given in the config file.
 * After the client closes, checks that the saved file shows neither the secrets, the relay
 * settings nor their field names. Then reads the file back through PrivateChatConfigJson and
 * normalize() and expects the original values.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.relay.RelayServer;

class ConfigProtectionTest {
	@TempDir
	Path gameDir;

	@Test
	void savedConfigHoldsSecretsOnlyProtectedAndLoadingRevealsThem() throws Exception {
		RelayServer relay = RelayServer.start(0, "relay-token-1");
		Path configFile = gameDir.resolve("config").resolve("privatechat-client.json");
		try {
			Files.createDirectories(configFile.getParent());
			Files.writeString(configFile, "{\"relayUrl\": \"" + relay.url() + "\", \"relayToken\": \"relay-token-1\"}");
			try (TestClient client = new TestClient("Alice", gameDir, null)) {
				client.type("/tc join alpha secretpass1");
				client.await("You are the owner of alpha.");
			}
		} finally {
			relay.stop();
		}

		// The client was closed by the try block, so the file holds what it saved last.
		String saved = Files.readString(configFile);
		// Field names are checked as well as values, so keeping a secret under its plain key fails
		// even if its value were changed.
		for (String plain : new String[] {"secretpass1", "relay-token-1", relay.url(), "\"teamSecret\"", "\"ownerToken\"", "\"relayUrl\"", "\"relayToken\""}) {
			assertFalse(saved.contains(plain), plain + " stands in the saved config");
		}
		FabricLoader.getInstance().setGameDir(gameDir);
		PrivateChatClientConfig config;
		try (Reader reader = Files.newBufferedReader(configFile)) {
			config = PrivateChatConfigJson.loadGson().fromJson(reader, PrivateChatClientConfig.class);
		}
		config.normalize();
		assertEquals(relay.url(), config.relayUrl);
		assertEquals("relay-token-1", config.relayToken);
		PrivateChatClientConfig.TeamAccess team = config.findTeam("alpha");
		assertEquals("secretpass1", team.teamSecret);
		// The owner token has no known value in this test, so only its length is checked.
		assertTrue(team.ownerToken.length() > 8);
	}
}
