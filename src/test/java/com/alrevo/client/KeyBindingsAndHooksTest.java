/*
 * Drives one relay and two TestClient instances through key-binding presses and client hooks, and
 * checks the chat lines, the drawn screen text and the saved config file. Alice's client gets null
 * instead of a relay URL, so her relay address and a one-second reaction guard come only from the
 * config file that setup writes first. Bob gets the URL directly. Alice joins beta and then alpha
 * and binds all five keys. Every test reuses these two clients, so tests turn back off the modes
 * they turn on. screen() and awaitDrawn() read printed output instead of sleeping for fixed times.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import stubs.relay.RelayServer;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KeyBindingsAndHooksTest {
	/**
	 * Binding ids as they appear after "key.privatechat."; the same five are bound by the loop in
	 * start, each with its own key.
	 */
	private static final List<String> BINDINGS = List.of("toggle_team_chat", "open_team_chat", "open_config", "next_team_chat", "toggle_reaction_guard");
	private RelayServer relay;
	private Path aliceDir;
	private TestClient alice;
	private TestClient bob;

	@BeforeAll
	void start(@TempDir Path dir) throws Exception {
		// Port 0 lets the relay pick a free port; the null second argument starts it without the
		// token that TeamAdminCommandsTest passes as "tok" to get a guarded relay.
		relay = RelayServer.start(0, null);
		aliceDir = dir.resolve("a");
		// The config must exist before Alice's client is constructed, since her constructor has no
		// relay URL; the reaction guard test expects the "1s" set here.
		Files.createDirectories(aliceDir.resolve("config"));
		Files.writeString(aliceDir.resolve("config").resolve("privatechat-client.json"),
			"{\"relayUrl\": \"" + relay.url() + "\", \"reactionGuardSeconds\": 1}");
		alice = new TestClient("Alice", aliceDir, null);
		bob = new TestClient("Bob", dir.resolve("b"), relay.url());
		// Beta is joined before alpha, so alpha is the active chat afterwards and next_team_chat
		// moves alpha to beta and back to alpha.
		alice.type("/tc join beta secretpass2");
		alice.await("You are the owner of beta.");
		alice.type("/tc join alpha secretpass1");
		alice.await("You are the owner of alpha.");
		// Both clients wait for Bob's join notice, so both are registered in alpha before any test
		// sends to it.
		bob.type("/tc join alpha secretpass1");
		bob.await("<Notice> Bob joined the chat.");
		alice.await("<Notice> Bob joined the chat.");
		// Only Alice gets these bindings; Carol in the first test starts from a fresh directory
		// with none.
		for (String binding : List.of("toggle_team_chat k", "open_team_chat y", "open_config o", "next_team_chat n", "toggle_reaction_guard g")) {
			alice.type("!bind " + binding);
		}
	}

	@AfterAll
	void stop() throws Exception {
		alice.close();
		bob.close();
		relay.stop();
	}

	@Test
	void bindingsStartUnboundComeFromOptionsAndAreRestoredFromTheConfigBackup(@TempDir Path dir) throws Exception {
		// A fresh directory has no options file, so every binding must report "not bound"; the
		// open_config binding made before closing is what the second client has to restore from
		// the config backup.
		try (TestClient carol = new TestClient("Carol", dir, null)) {
			for (String binding : BINDINGS) {
				carol.type("!key " + binding);
				carol.await("key.privatechat." + binding + " is not bound");
			}
			carol.type("!bind open_config o");
		}
		// This options.txt binds only toggle_team_chat, using the "key_" prefix plus the binding
		// name and a keyboard key, so open_config can only come back through the backup.
		Files.writeString(dir.resolve("options.txt"), "key_key.privatechat.toggle_team_chat:key.keyboard.k\n");
		try (TestClient carol = new TestClient("Carol", dir, null)) {
			// Drains the lines printed during startup so the awaits below match output from the
			// key presses.
			carol.unread();
			carol.type("!key open_config");
			// With no chat joined, both keys answer with hints rather than acting, which still
			// proves that each one is bound.
			carol.await("Join a chat before opening TeamChat config.");
			carol.type("!key toggle_team_chat");
			carol.await("First setup: /tc <teamId> <secret>");
		}
	}

	@Test
	void toggleTeamChatKeyRedirectsPlainChatUntilPressedAgain() throws Exception {
		// The key is pressed a second time at the end because the shared client would otherwise
		// keep sending plain chat to the team in later tests.
		alice.type("!key toggle_team_chat");
		alice.await("Team chat mode is on.");
		alice.type("for the team");
		bob.await("[alpha] <Alice> for the team");
		alice.type("!key toggle_team_chat");
		alice.await("Team chat mode is off.");
		alice.type("for the server");
		alice.await("[server] <Alice> for the server");
	}

	@Test
	void openTeamChatKeyRedirectsOnlyThatChatScreenFromTheHudAndFromTheConfigScreen() throws Exception {
		// open_team_chat redirects only the one chat screen it opens, so the next plain line goes
		// to the server again; the second half repeats this from the config screen.
		alice.type("!key open_team_chat");
		alice.type("from the hud");
		bob.await("[alpha] <Alice> from the hud");
		alice.type("plain one");
		alice.await("[server] <Alice> plain one");
		alice.type("!key open_config");
		alice.await("Opening TeamChat config.");
		alice.type("!key open_team_chat");
		alice.type("from the config screen");
		bob.await("[alpha] <Alice> from the config screen");
		alice.type("plain two");
		alice.await("[server] <Alice> plain two");
	}

	@Test
	void nextTeamChatKeySwitchesAndDrawsThePopupOnTheHud() throws Exception {
		alice.type("!key next_team_chat");
		alice.await("Switched to team beta.");
		// Waiting for the popup to appear and then vanish is what lets beta's re-join answer land
		// before the switch back to alpha.
		awaitDrawn(alice, "\"Switched to beta\"", true);
		awaitDrawn(alice, "\"Switched to beta\"", false);
		alice.type("!key next_team_chat");
		alice.await("Switched to team alpha.");
	}

	@Test
	void ctrlBindingsInTheChatScreenSwitchTeamModeAndGuard() throws Exception {
		// A draft is typed but not sent, so the ctrl variants below act inside the open chat
		// screen.
		alice.type("!key open_team_chat");
		alice.type("!type for alpha");
		alice.type("!key next_team_chat ctrl");
		alice.await("Switched to team beta.");
		String drawn = screen(alice);
		// Drafts are kept per team: after the ctrl switch the indicator names beta and the alpha
		// draft is gone, and switching back brings "for alpha" back.
		assertTrue(drawn.contains("Team chat: beta") && !drawn.contains("for alpha"), drawn);
		awaitDrawn(alice, "\"Switched to beta\"", false);
		alice.type("!key next_team_chat ctrl");
		alice.await("Switched to team alpha.");
		assertTrue(screen(alice).contains("\"for alpha\""));
		alice.type("!key toggle_team_chat ctrl");
		alice.await("Team chat mode is on.");
		alice.type("!key toggle_team_chat ctrl");
		alice.await("Team chat mode is off.");
		// After team mode is toggled off, the alpha indicator is no longer drawn; the ctrl
		// open_team_chat press then shows the kept alpha draft again.
		assertFalse(screen(alice).contains("Team chat: alpha"));
		alice.type("!key open_team_chat ctrl");
		assertTrue(screen(alice).contains("\"for alpha\""));
		alice.type("!key toggle_reaction_guard ctrl");
		alice.await("Reaction Guard is on");
		alice.type("!key toggle_reaction_guard ctrl");
		alice.await("Reaction Guard is off.");
		// Enter sends the kept draft to alpha, so Bob receiving it proves the guard toggles left
		// the draft and its team unchanged.
		alice.type("!press enter");
		bob.await("[alpha] <Alice> for alpha");
	}

	@Test
	void chatScreenKeepsTheTeamDraftOnCloseClearsItOnCtrlBackspaceAndSendAndDrawsTheIndicator() throws Exception {
		alice.type("!key open_team_chat");
		alice.type("!type half a thought");
		// Closing keeps the draft for the next open, ctrl+backspace clears it, and sending it also
		// clears it.
		alice.type("!close");
		alice.type("!key open_team_chat");
		String drawn = screen(alice);
		assertTrue(drawn.contains("\"half a thought\"") && drawn.contains("\"Team chat: alpha\""), drawn);
		alice.type("!press backspace ctrl");
		alice.type("!close");
		alice.type("!key open_team_chat");
		assertFalse(screen(alice).contains("half a thought"));
		alice.type("!type sent draft");
		alice.type("!press enter");
		bob.await("[alpha] <Alice> sent draft");
		alice.type("!key open_team_chat");
		assertFalse(screen(alice).contains("sent draft"));
		alice.type("!close");
	}

	@Test
	void teamDraftBeingTypedShowsTheTypingOverlayOnTheOtherHud() throws Exception {
		alice.type("!key open_team_chat");
		alice.type("!type typing away");
		// Bob's HUD draws the typing overlay while Alice has a non-empty team draft; clearing the
		// draft or sending it removes the overlay.
		awaitDrawn(bob, "\" is typing\"", true);
		alice.type("!press backspace ctrl");
		awaitDrawn(bob, "\" is typing\"", false);
		alice.type("!type typing again");
		awaitDrawn(bob, "\" is typing\"", true);
		alice.type("!press enter");
		awaitDrawn(bob, "\" is typing\"", false);
	}

	@Test
	void reactionGuardPausesTeamChatModeOnATriggerThenRestoresIt() throws Exception {
		alice.type("!key toggle_reaction_guard");
		alice.await("Reaction Guard is on for 1s pauses.");
		alice.type("!key toggle_team_chat");
		alice.await("Team chat mode is on.");
		// "!chat" feeds a server chat line that matches the guard trigger, which pauses team mode
		// for the configured 1s, so the answer "cat" goes to the server; "!game" is a second route
		// that triggers the same pause.
		alice.type("!chat <Bot> Reaction \u00bb Unscramble: tca");
		alice.await("Team chat mode paused for 1s.");
		alice.type("cat");
		alice.await("[server] <Alice> cat");
		alice.await("Team chat mode is back on.");
		alice.type("!game Reaction \u00bb Unscramble: god");
		alice.await("Team chat mode paused for 1s.");
		alice.await("Team chat mode is back on.");
		// Turns team mode and the guard back off for the tests that follow.
		alice.type("!key toggle_team_chat");
		alice.type("!key toggle_reaction_guard");
		alice.await("Reaction Guard is off.");
	}

	@Test
	void itemTokenBecomesTheHeldItemAndTheOtherClientShowsItOnHover() throws Exception {
		// The [i] token in the sent text is replaced by the held item's name, and hovering that
		// name on Bob's side shows its tooltip while plain text shows none.
		alice.type("!hold minecraft:diamond_sword 1 Excalibur");
		alice.type("/tc look at [i]");
		bob.await("[alpha] <Alice> look at [Excalibur]");
		bob.type("!hover Excalibur");
		assertTrue(bob.await("[hover]").contains("tooltip 0,0 \"Excalibur\""));
		bob.type("!hover look at");
		bob.await("[hover] none");
	}

	@Test
	void dyingSavesTheDeathLocationAndDyingAgainUpdatesIt() throws Exception {
		// Each death overwrites lastDeathLocation in the config file; respawning and returning to
		// the overworld leave Alice in the state the other tests expect.
		alice.type("!pos 10 70 -5");
		alice.type("!die");
		alice.await("Death location saved.");
		assertEquals("Death: minecraft:overworld x=10 y=70 z=-5", lastDeathLocation());
		alice.type("!respawn");
		alice.type("!dim minecraft:the_nether");
		alice.type("!pos 1 2 3");
		alice.type("!die");
		alice.await("Death location saved.");
		assertEquals("Death: minecraft:the_nether x=1 y=2 z=3", lastDeathLocation());
		alice.type("!respawn");
		alice.type("!dim minecraft:overworld");
	}

	/**
	 * Reads the saved value straight from Alice's config JSON instead of relying on chat output.
	 */
	private String lastDeathLocation() throws Exception {
		return JsonParser.parseString(Files.readString(aliceDir.resolve("config").resolve("privatechat-client.json")))
			.getAsJsonObject().get("lastDeathLocation").getAsString();
	}

	/**
	 * Drains older lines first so the returned text holds only what this one "!print" drew.
	 */
	private static String screen(TestClient client) throws Exception {
		client.unread();
		client.type("!print");
		return String.join("\n", client.unread());
	}

	// Prints until the screen or HUD draws a line with the text (or, with shown false, until none does).
	// Waiting for the switch popup to go also lets the switched-to chat's re-join answer: an answer that comes in after a
	// later switch makes that chat active again.
	private static void awaitDrawn(TestClient client, String text, boolean shown) throws Exception {
		// Polls every 100 ms for up to 10 seconds; a state that never settles fails the test with
		// the text it was waiting for.
		long deadline = System.currentTimeMillis() + 10_000;
		while (screen(client).contains(text) != shown) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError((shown ? "never drawn: " : "still drawn: ") + text);
			}
			Thread.sleep(100);
		}
	}
}
