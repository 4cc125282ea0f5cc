/*
 * Checks which moderation commands each role may use, in @Order because later tests rely on
 * earlier changes to Carol's membership and Bob's role. First a plain member gets a refusal for
 * every owner command. Then a ban removes Carol and blocks her rejoining until she is unbanned.
 * Finally Bob, made a moderator, can kick a member, but the relay refuses with 403 when he tries
 * to kick the owner.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.relay.RelayServer;

// Alice owns chat alpha, Bob and Carol are members; the last test makes Bob a moderator.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamModerationRulesTest {
	private RelayServer relay;
	private TestClient alice;
	private TestClient bob;
	private TestClient carol;

	@BeforeAll
	void joinOneChat() throws Exception {
		Path dir = Files.createTempDirectory("team-moderation");
		relay = RelayServer.start(0, null);
		alice = new TestClient("Alice", dir.resolve("alice"), relay.url());
		bob = new TestClient("Bob", dir.resolve("bob"), relay.url());
		carol = new TestClient("Carol", dir.resolve("carol"), relay.url());
		alice.type("/tc join alpha secretpass1");
		alice.await("You are the owner of alpha.");
		bob.type("/tc join alpha secretpass1");
		bob.await("Bob joined the chat.");
		carol.type("/tc join alpha secretpass1");
		carol.await("Carol joined the chat.");
	}

	@AfterAll
	void stop() throws Exception {
		carol.close();
		bob.close();
		alice.close();
		relay.stop();
	}

	@Test
	@Order(1)
	void memberIsRefusedOwnerCommands() throws Exception {
		// Pairs of command and expected refusal; the kick refusal reads differently because
		// moderators, unlike plain members, may kick.
		String[][] refusals = {
			{"/tc kick Carol", "Moderators can kick regular members."},
			{"/tc ban Carol", "Only owners can ban, unban, and edit roles."},
			{"/tc unban Carol", "Only owners can ban, unban, and edit roles."},
			{"/tc bans", "Only the chat owner can list bans."},
			{"/tc role Carol mod", "Only the chat owner can edit roles."},
			{"/tc audit", "Only chat owners and moderators can view audit logs."},
			{"/tc transfer Carol", "Only the chat owner can transfer ownership."},
			{"/tc revoke sessions", "Only the chat owner can revoke sessions."},
			{"/tc pin delete 1", "Only the chat owner can delete pinned messages."}};
		for (String[] refusal : refusals) {
			bob.type(refusal[0]);
			bob.await(refusal[1]);
		}
	}

	@Test
	@Order(2)
	void bannedMemberCannotRejoinUntilUnbanned() throws Exception {
		alice.type("/tc ban Carol spam");
		alice.await("Banned Carol from alpha.");
		carol.await("Chat alpha was deleted. You were removed.");
		alice.type("/tc bans");
		alice.await("Carol - banned");
		// A banned join prints nothing to wait for, so the verify's clipboard line is the later
		// output awaited before the members list is checked.
		carol.type("/tc join alpha secretpass1");
		carol.type("/tc verify");
		carol.await("[clipboard]");
		alice.type("/tc members");
		alice.await("alpha members:");
		assertTrue(alice.unread().stream().noneMatch(line -> line.contains("Carol")));
		alice.type("/tc unban Carol");
		alice.await("Unbanned Carol for alpha.");
		carol.type("/tc join alpha secretpass1");
		carol.await("Carol joined the chat.");
		alice.await("Carol joined the chat.");
	}

	@Test
	@Order(3)
	void moderatorKicksMembersButNotTheOwner() throws Exception {
		alice.type("/tc role Bob mod");
		alice.await("Set Bob to moderator.");
		// Bob rejoins so his client picks up the new moderator role before the members list and
		// the kicks.
		bob.type("/tc join alpha secretpass1");
		bob.type("/tc members");
		bob.await("mod Bob");
		bob.type("/tc kick Alice");
		bob.await("Kick failed: Relay returned HTTP 403: The chat owner cannot be kicked.");
		bob.type("/tc kick Carol");
		bob.await("Kicked Carol from alpha.");
		carol.await("Chat alpha was deleted. You were removed.");
	}
}
