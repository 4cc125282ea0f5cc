/*
 * Checks the chat administration commands and the developer-only commands against one relay, with
 * an owner named exampledev and a member Bob in alpha. The owner joins first, so it becomes the
 * owner, and the member's join notice confirms that both clients are registered. Tests run in no
 * fixed order, so a test that changes roles, membership or the active chat restores it before it
 * ends. One test starts a second relay that needs a token, to exercise the relay, token, setup and
 * secret commands.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import stubs.relay.RelayServer;

// An owner (developer name exampledev) and a member in chat alpha on one relay; each test leaves them there.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TeamAdminCommandsTest {
	private Path dir;
	private RelayServer relay;
	private TestClient owner;
	private TestClient member;

	@BeforeAll
	void joinOneChat() throws Exception {
		dir = Files.createTempDirectory("team-admin");
		relay = RelayServer.start(0, null);
		owner = new TestClient("exampledev", dir.resolve("owner"), relay.url());
		member = new TestClient("Bob", dir.resolve("member"), relay.url());
		owner.type("/tc join alpha secretpass1");
		owner.await("You are the owner of alpha.");
		member.type("/tc join alpha secretpass1");
		member.await("Bob joined the chat.");
	}

	@AfterAll
	void stop() throws Exception {
		member.close();
		owner.close();
		relay.stop();
	}

	@Test
	void statusRelayStatusAndReconnect() throws Exception {
		owner.type("/tc status");
		owner.await("Owner: yes");
		member.type("/tc status");
		member.await("Owner: no");
		owner.type("/tc relaystatus");
		owner.await("Relay ok in");
		owner.await("Discord: not bound. Retained messages:");
		owner.type("/tc reconnect");
		owner.await("Relay client refreshed.");
		// A message sent after the reconnect proves the refreshed client still relays, and
		// ":smile:" is turned into an emoji on the way.
		member.type("/tc send still here :smile:");
		owner.await("<Bob> still here 😄");
	}

	@Test
	void historyShowsDecryptedPages() throws Exception {
		member.type("/tc send for the record");
		owner.await("<Bob> for the record");
		owner.type("/tc history");
		owner.await("alpha history page 1/");
		owner.await("<Bob> for the record");
		// Page 50 is far past the few messages sent here, so it shows the empty-page notice.
		owner.type("/tc history 50");
		owner.await("No messages on this page.");
	}

	@Test
	void membersListsRolesAndNames() throws Exception {
		member.type("/tc members");
		member.await("alpha members:");
		member.await("owner exampledev - online");
		member.await("member Bob - online");
	}

	@Test
	void kickRemovesTheMemberUntilTheyJoinAgain() throws Exception {
		owner.type("/tc kick Bob");
		owner.await("Kicked Bob from alpha.");
		// A kicked member sees the same removal text as for a deleted chat, then rejoins with the
		// secret so the other tests still find two members.
		member.await("Chat alpha was deleted. You were removed.");
		member.type("/tc join alpha secretpass1");
		member.await("Bob joined the chat.");
		owner.await("Bob joined the chat.");
	}

	@Test
	void roleChangeIsAnnouncedAndAudited() throws Exception {
		owner.type("/tc role Bob mod");
		owner.await("Set Bob to moderator.");
		member.await("Bob was given the moderator role by exampledev.");
		owner.type("/tc audit");
		owner.await("alpha audit:");
		owner.await("exampledev changed Bob role to moderator");
		// Sets the role back so other tests see a plain member.
		owner.type("/tc role Bob member");
		owner.await("Set Bob to member.");
	}

	@Test
	void pinsAreSharedAndTheOwnerDeletesThem() throws Exception {
		owner.type("/tc pin add meet at spawn");
		// Keeps only the digits after "#", for example "Pinned message #7 ..." gives "7", so the
		// same id can be listed and deleted.
		String id = owner.await("Pinned message #").replaceAll(".*#(\\d+).*", "$1");
		member.type("/tc pin list");
		member.await("#" + id + " meet at spawn");
		owner.type("/tc pin delete " + id);
		owner.await("Deleted pinned message #" + id + ".");
		member.type("/tc pin list");
		member.await("No pinned messages yet.");
	}

	@Test
	void verifyCopiesAToken() throws Exception {
		owner.type("/tc verify");
		// Removing the "[clipboard] " prefix leaves the copied token, which starts with "TC-" and
		// must appear again in the chat confirmation.
		String token = owner.await("[clipboard] TC-").substring("[clipboard] ".length());
		owner.await("Discord verification token copied for exampledev: " + token);
	}

	@Test
	void transferGoesThroughOnTheNextJoinAndTheNewOwnerRevokesSessions() throws Exception {
		owner.type("/tc join beta secretpass2");
		owner.await("You are the owner of beta.");
		member.type("/tc join beta secretpass2");
		member.await("Bob joined the chat.");
		// The transfer only queues; it completes when the member joins beta again, and afterwards
		// the new owner's revoke and members list no longer mention exampledev.
		owner.type("/tc transfer Bob");
		owner.await("Ownership transfer queued for Bob.");
		member.type("/tc join beta secretpass2");
		member.await("You are the owner of beta.");
		owner.await("Bob accepted the ownership transfer and is now the chat owner.");
		member.type("/tc revoke sessions");
		member.await("Revoked 1 old tracked session.");
		member.type("/tc members");
		member.await("owner Bob");
		assertTrue(member.unread().stream().noneMatch(line -> line.contains("exampledev")));
		// Beta was joined last and is active, so both clients switch back to alpha, which the
		// other tests use.
		owner.type("/tc switch alpha");
		member.type("/tc switch alpha");
		owner.await("Switched to team alpha");
		member.await("Switched to team alpha");
	}

	@Test
	void developerRelayTokenSecretAndCustomSetup() throws Exception {
		// This relay rejects requests without the token "tok"; setting it lets gamma be created,
		// and clearing it makes relaystatus fail with 401.
		RelayServer guarded = RelayServer.start(0, "tok");
		// A separate developer-named client is used so that changing its relay, token and secret
		// leaves the shared owner untouched.
		try (TestClient dev = new TestClient("exampledev2", dir.resolve("dev2"), relay.url())) {
			dev.type("/tc relay \"" + guarded.url() + "\"");
			dev.await("Relay endpoint updated.");
			dev.type("/tc token tok");
			dev.await("Relay token saved.");
			dev.type("/tc join gamma secretpass3");
			dev.await("You are the owner of gamma.");
			dev.type("/tc token clear");
			dev.await("Relay token cleared.");
			dev.type("/tc relaystatus");
			dev.await("Relay status failed: Relay returned HTTP 401");
			// setup custom points the client back at the unguarded relay in one step; the wrong
			// secret then makes the stored history undecryptable.
			dev.type("/tc setup custom \"" + relay.url() + "\" delta secretpass4");
			dev.await("You are the owner of delta.");
			dev.type("/tc secret wrongsecret9");
			dev.await("Secret saved for team delta.");
			dev.type("/tc history");
			dev.await("Skipped a history message that could not be decrypted.");
		} finally {
			guarded.stop();
		}
	}

	@Test
	void developerCommandsAreRefusedForOtherNames() throws Exception {
		// For a non-developer name each of these commands fails at argument parsing rather than
		// reaching the relay.
		for (String command : new String[] {"/tc relay \"" + relay.url() + "\"", "/tc token tok", "/tc token clear",
				"/tc secret secretpass1", "/tc setup custom \"" + relay.url() + "\" alpha secretpass1"}) {
			member.type(command);
			member.await("Incorrect argument for command");
		}
	}
}
