/*
 * Runs two TeamChat clients against one relay and checks, through their console output, that the
 * relay enforces its team rules. Alice creates team gamma once in start. The tests then run in
 * their Order: one tries to join gamma with another secret, and the other redeems one of Alice's
 * invites twice.
 */
package com.alrevo.client;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubs.relay.RelayServer;

/**
 * One instance per class lets start and stop be instance methods that fill and close the shared
 * fields once for both tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamRulesTest {
	private RelayServer relay;
	private TestClient alice;
	private TestClient bob;

	@BeforeAll
	void start(@TempDir Path dir) throws Exception {
		relay = RelayServer.start(0, null);
		alice = new TestClient("Alice", dir.resolve("a"), relay.url());
		bob = new TestClient("Bob", dir.resolve("b"), relay.url());
		alice.type("/tc join gamma secretpass1");
		alice.await("You are the owner of gamma.");
	}

	@AfterAll
	void stop() throws Exception {
		alice.close();
		bob.close();
		relay.stop();
	}

	@Test
	@Order(1)
	void joinWithAnotherSecretIsRefusedAndNotSaved() throws Exception {
		bob.type("/tc join gamma wrongsecret");
		bob.await("Join failed: Relay returned HTTP 403: Team gamma already exists with a different secret.");
		bob.type("/tc teams");
		bob.await("No teams saved.");
	}

	@Test
	@Order(2)
	void anInviteThatIsUsedUpIsRefused() throws Exception {
		alice.type("/tc invite create 1 5");
		// await returns the whole matching line, so dropping the prefix leaves just the invite
		// code.
		String code = alice.await("[clipboard] /tc invite ").substring("[clipboard] /tc invite ".length());
		bob.type("/tc invite redeem " + code);
		bob.await("Invite redeemed for team gamma.");
		bob.type("/tc invite redeem " + code);
		bob.await("Invite failed: Relay returned HTTP 404: Invite is invalid or expired.");
	}
}
