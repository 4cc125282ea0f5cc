/*
 * Exercises the everyday /tc commands between two clients in one chat, run in @Order because later
 * tests build on earlier state. Bob's display name Bobby comes from the first test, beta is joined
 * in the third, and Bob's beta membership from the fourth is used by the notify and delete tests.
 * colour() reads the rendered colour by reflection through each client's own class loader,
 * searching the chat HUD messages from newest to oldest and each text tree depth first. settle()
 * waits for queued chat registrations after a switch.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubs.relay.RelayServer;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamChatCommandsTest {
	private RelayServer relay;
	private TestClient alice;
	private TestClient bob;

	@BeforeAll
	void start(@TempDir Path dir) throws Exception {
		relay = RelayServer.start(0, null);
		alice = new TestClient("Alice", dir.resolve("a"), relay.url());
		bob = new TestClient("Bob", dir.resolve("b"), relay.url());
		alice.type("/tc join alpha secretpass1");
		alice.await("You are the owner of alpha.");
		bob.type("/tc join alpha secretpass1");
		bob.await("<Notice> Bob joined the chat.");
		alice.await("<Notice> Bob joined the chat.");
	}

	@AfterAll
	void stop() throws Exception {
		alice.close();
		bob.close();
		relay.stop();
	}

	@Test
	@Order(1)
	void sendArrivesDecryptedWithNameColoursEmojiAndMentionAndMarkerIsSet() throws Exception {
		// The "&#ff8800" prefix colours the display name; colours read back are upper-case hex
		// such as "#FF8800".
		bob.type("/tc name &#ff8800Bobby");
		bob.type("/tc chatcolor #33ccff");
		alice.type("/tc color #ff00ff");
		bob.type("/tc send hi :heart: @Alice");
		alice.await("[alpha] <Bobby> hi \u2764\uFE0F @Alice");
		assertEquals("#FF00FF", colour(alice, "alpha"));
		assertEquals("#FF8800", colour(alice, "Bobby"));
		assertEquals("#33CCFF", colour(alice, "hi "));
		// No mention colour is set in this test, so #FFD166 is the colour the client gives
		// "@Alice" by default.
		assertEquals("#FFD166", colour(alice, "@Alice"));
		bob.type("/tc send (see lab) hello:)");
		// ":)" becomes a smiley emoji even when glued to a word, while "(see lab)" is left as
		// typed.
		alice.await("[alpha] <Bobby> (see lab) hello\uD83D\uDE42");
		bob.type("/tc marker [DC]");
		bob.await("Discord marker set to [DC].");
		// Words after /tc that are not a subcommand are sent as a message, here "back" with
		// ":fire:" turned into an emoji.
		alice.type("/tc back :fire:");
		bob.await("[alpha] <Alice> back \uD83D\uDD25");
	}

	@Test
	@Order(2)
	void toggleOnOffRedirectPlainChatToTheTeam() throws Exception {
		// A bare /tc toggles team mode on, the same as /tc toggle and /tc on.
		alice.type("/tc");
		alice.await("Team chat mode is on.");
		alice.type("private words");
		bob.await("<Alice> private words");
		alice.type("/tc toggle");
		alice.await("Team chat mode is off.");
		alice.type("public words");
		alice.await("[server] <Alice> public words");
		alice.type("/tc on");
		alice.type("again private");
		bob.await("<Alice> again private");
		alice.type("/tc off");
		alice.type("again public");
		alice.await("[server] <Alice> again public");
	}

	@Test
	@Order(3)
	void teamsSwitchAndUnreadCountOfAChatThatIsNotActive() throws Exception {
		alice.type("/tc notifycolor #00ff00");
		// Joining beta makes it active, so Bob's next alpha message is counted as unread and shown
		// as a notice in the colour set just before.
		alice.type("/tc join beta secretpass2");
		alice.await("You are the owner of beta.");
		bob.type("/tc while you are away");
		alice.await("1 new message in alpha");
		assertEquals("#00FF00", colour(alice, "alpha"));
		alice.type("/tc teams");
		alice.await("alpha - 1 unread");
		alice.await("* beta");
		alice.type("/tc switch alpha");
		alice.await("<Bobby> while you are away");
		alice.await("Switched to team alpha and showed 1 missed message.");
		alice.type("/tc teams");
		// The full line is checked: the "[chat] [TeamChat]" prefixes and the "*" that marks the
		// active team.
		assertEquals("[chat] [TeamChat] * alpha", alice.await("* alpha"));
		alice.type("/tc team beta");
		alice.await("Switched to team beta.");
		// Leaves beta active and its registration finished before the invite test starts.
		settle(alice);
	}

	@Test
	@Order(4)
	void inviteCreateRedeemLockAndUnlock() throws Exception {
		// While invites are locked only the owner may create them; the code is taken from the line
		// the client copies to the clipboard.
		alice.type("/tc lock");
		alice.await("Invites locked.");
		alice.type("/tc invite create 1 5");
		String code = alice.await("[clipboard] /tc invite ").substring("[clipboard] /tc invite ".length());
		bob.type("/tc invite " + code);
		bob.await("Invite redeemed for team beta.");
		bob.await("<Notice> Bobby joined the chat.");
		alice.await("<Notice> Bobby joined the chat.");
		bob.type("/tc invite create");
		bob.await("Invites are owner-only for this chat.");
		alice.type("/tc unlock");
		alice.await("Invites unlocked.");
		// Bob makes beta his active chat and settles before creating an invite, so the invite is
		// for the now unlocked beta.
		bob.type("/tc team beta");
		settle(bob);
		bob.type("/tc invite create 2 10");
		bob.await("[clipboard] /tc invite ");
	}

	@Test
	@Order(5)
	void notifySettingsChooseTheSoundOfAnArrivingMessage() throws Exception {
		// Alice's active chat is beta, so the mute applies to the team Bob is sending to; the bell
		// setting then names the sound played.
		alice.type("/tc notify off");
		assertFalse(soundAfter("quiet one").contains("[sound]"));
		alice.type("/tc notify on");
		alice.type("/tc mute 60");
		alice.await("Muted beta notifications for 60s.");
		assertFalse(soundAfter("quiet two").contains("[sound]"));
		alice.type("/tc unmute");
		alice.type("/tc sound bell");
		assertTrue(soundAfter("loud one").contains("[sound] minecraft:block.note_block.bell"));
	}

	@Test
	@Order(6)
	void coordsDeathAndAlertShareWhereTheTeamShouldLook() throws Exception {
		// Coords and death both share the position and dimension set through the test hooks, and
		// an alert is coloured #FF5555 on the receiving side.
		alice.type("!pos 100 64 -200");
		alice.type("!dim minecraft:the_nether");
		alice.type("/tc coords");
		bob.await("<Alice> Coords: minecraft:the_nether x=100 y=64 z=-200");
		alice.type("!die");
		alice.await("Death location saved.");
		alice.type("/tc death");
		bob.await("<Alice> Death: minecraft:the_nether x=100 y=64 z=-200");
		alice.type("/tc alert Creeper at base");
		bob.await("<Alice> ALERT @all Creeper at base");
		assertEquals("#FF5555", colour(bob, "ALERT"));
	}

	@Test
	@Order(7)
	void leaveTellsTheTeamAndDeleteReachesTheOtherClientAtItsNextPoll() throws Exception {
		// Alice switches to alpha to see the leave notice, then goes back to beta and settles so
		// the delete targets beta.
		bob.type("/tc leave alpha");
		bob.await("Left team alpha.");
		alice.type("/tc switch alpha");
		alice.await("<Notice> Bobby left the chat.");
		alice.type("/tc team beta");
		settle(alice);
		alice.type("/tc delete");
		alice.await("Deleted team beta from the relay.");
		bob.await("Chat beta was deleted by the owner. You were removed.");
		bob.type("/tc teams");
		bob.await("No teams saved.");
	}

	// A switch re-registers both chats on the client's one worker thread, and each registration makes its chat active when
	// it completes; a relay call queued behind them returns once both have landed.
	private static void settle(TestClient client) throws Exception {
		// Queued behind both registrations on the worker thread, this status reply returns only
		// after they finish.
		client.type("/tc relaystatus");
		client.await("Relay ok");
	}

	private String soundAfter(String message) throws Exception {
		bob.type("/tc " + message);
		// Waiting for the message first makes sure any sound line for it has already been printed
		// into the returned lines.
		alice.await("<Bobby> " + message);
		return String.join("\n", alice.unread());
	}

	// The colour of the newest chat HUD text piece that starts with the given text, read from the client's own class loader.
	private static String colour(TestClient client, String piece) throws Exception {
		Object minecraft = client.loader.loadClass("net.minecraft.class_310").getMethod("method_1551").invoke(null);
		Object hud = minecraft.getClass().getField("field_1705").get(minecraft);
		Object chatHud = hud.getClass().getMethod("method_1743").invoke(hud);
		List<?> messages = (List<?>) chatHud.getClass().getMethod("messages").invoke(chatHud);
		// Searching from the newest message down means the latest matching piece wins when earlier
		// messages contain the same text.
		for (int index = messages.size() - 1; index >= 0; index--) {
			String found = colour(messages.get(index), piece, null);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no chat text piece " + piece);
	}

	/**
	 * Each text node without its own colour takes its parent's colour, so a piece nested in a
	 * coloured parent reports the parent's colour; null means no match anywhere in this subtree.
	 */
	private static String colour(Object text, String piece, String inherited) throws Exception {
		Object style = method(text, "method_10866").invoke(text);
		Object own = method(style, "method_10973").invoke(style);
		String colour = own == null ? inherited : own.toString();
		Method literal = method(text, "literal");
		if (((String) literal.invoke(text)).startsWith(piece)) {
			return colour;
		}
		for (Object sibling : (List<?>) method(text, "method_10855").invoke(text)) {
			String found = colour(sibling, piece, colour);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Method method(Object target, String name) throws Exception {
		// getDeclaredMethod looks only at the runtime class itself, and setAccessible allows calls
		// to methods that are not public.
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method;
	}
}
