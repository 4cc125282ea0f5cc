/*
 * Drives the TeamChat config screen through text commands. "!print" dumps what the screen drew as
 * "[screen] " lines, the helpers parse text and field lines into positions, and "!click",
 * "!scroll", "!press" and "!type" act at those positions. One relay and the clients Alice and Bob,
 * both in alpha, live for the whole class, and PER_CLASS lets the @BeforeAll and @AfterAll methods
 * be instance methods. So state carries between tests: tests that join other teams switch Alice
 * back to alpha in finally, and open screens are closed after each test.
 */
package com.alrevo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import com.alrevo.client.relay.PrivateChatRelayClient;
import stubs.relay.RelayServer;

// The TeamChat config screen, driven tab by tab through the console host's screen actions.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConfigScreenTest {
	/**
	 * Matches a drawn text line: groups 1 and 2 are x and y, the colour token is skipped, and
	 * group 3 is the text. For example, `text 10,20 #FFFFFFFF "Save"` gives 10, 20 and Save.
	 */
	private static final Pattern TEXT = Pattern.compile("text (-?\\d+),(-?\\d+) #\\w+ \"(.*)\"");
	/**
	 * Matches a text field line: its two corners, then its label in group 5.
	 */
	private static final Pattern FIELD = Pattern.compile("field (-?\\d+),(-?\\d+) (-?\\d+),(-?\\d+) \"(.*)\"");

	/**
	 * Static and shared by all tests, so Alice's files under a/ and Bob's under b/ persist from
	 * test to test.
	 */
	@TempDir
	static Path dir;
	private RelayServer relay;
	private TestClient alice;
	private TestClient bob;

	@BeforeAll
	void start() throws Exception {
		relay = RelayServer.start(0, null);
		alice = new TestClient("Alice", dir.resolve("a"), relay.url());
		bob = new TestClient("Bob", dir.resolve("b"), relay.url());
		alice.type("/tc join alpha secretpass1");
		alice.await("You are the owner of alpha.");
		bob.type("/tc join alpha secretpass1");
		bob.await("Joined team alpha.");
		bob.await("Bob joined the chat.");
	}

	@AfterAll
	void stop() throws Exception {
		alice.close();
		bob.close();
		relay.stop();
	}

	@AfterEach
	void closeScreens() throws Exception {
		for (TestClient client : List.of(alice, bob)) {
			if (!screen(client).get(0).equals("none")) {
				client.type("!close");
			}
		}
	}

	@Test
	void generalSavesEveryOptionAndAReopenedScreenShowsIt() throws Exception {
		open(alice, "General");
		setField(alice, "Display name", "Captain");
		setField(alice, "Team color", "#ff8800");
		setField(alice, "Poll ms", "750");
		setField(alice, "Chat text color", "#aabbcc");
		setField(alice, "Discord name color", "#112233");
		clickSwatch(alice, "Team color");
		slideToFull(alice, "B");
		click(alice, "x");
		assertEquals("#ff88ff", fieldText(screen(alice), "Team color"));
		scrollDown(alice);
		setField(alice, "Discord marker", "[DC]");
		setField(alice, "Notify color", "#445566");
		setField(alice, "Embed color", "#778899");
		click(alice, "Notifications On");
		click(alice, "Sound: pling");
		click(alice, "Team Chat Off");
		List<String> lines = screen(alice);
		assertTrue(textLine(lines, "Notifications Off") != null);
		click(alice, "Save");
		alice.await("TeamChat options saved.");
		alice.type("!close");

		open(alice, "General");
		lines = screen(alice);
		assertEquals("Captain", fieldText(lines, "Display name"));
		assertEquals("#ff88ff", fieldText(lines, "Team color"));
		assertEquals("750", fieldText(lines, "Poll ms"));
		assertEquals("#aabbcc", fieldText(lines, "Chat text color"));
		assertEquals("#112233", fieldText(lines, "Discord name color"));
		scrollDown(alice);
		lines = screen(alice);
		assertEquals("[DC]", fieldText(lines, "Discord marker"));
		assertEquals("#445566", fieldText(lines, "Notify color"));
		assertEquals("#778899", fieldText(lines, "Embed color"));
		for (String label : List.of("Notifications Off", "Sound: bell", "Team Chat On")) {
			assertTrue(textLine(lines, label) != null, label);
		}
		String saved = Files.readString(dir.resolve("a/config/privatechat-client.json"));
		assertTrue(saved.contains("\"displayName\": \"Captain\"") && saved.contains("\"notificationSound\": \"bell\""), saved);
	}

	@Test
	void chatsListsSavedChatsWithUnreadAndOwnerStateSwitchesAndCreatesInvites() throws Exception {
		alice.type("/tc join beta secretpass2");
		alice.await("You are the owner of beta.");
		bob.type("/tc hello from alpha");
		bob.await("hello from alpha");
		open(alice, "Chats");
		awaitText(alice, " unread");
		List<String> lines = screen(alice);
		assertTrue(textLine(lines, "saved owner - invites on") != null && textLine(lines, "active owner - invites on") != null, String.join("\n", lines));
		click(alice, "alpha");
		alice.await("Switched to team alpha");
		lines = screen(alice);
		// After the switch, alpha's state line is drawn exactly 14 px below its name.
		assertEquals(position(textLine(lines, "alpha"))[1] + 14, position(textLine(lines, "active owner - invites on"))[1]);
		click(alice, "Create Invite");
		alice.await("[clipboard] /tc invite ");
		alice.await("Invite code copied for alpha.");
	}

	@Test
	void guardTogglesSetsSecondsAndAddsEditsAndRemovesTriggers() throws Exception {
		open(alice, "Guard");
		click(alice, "Reaction Guard Off");
		setField(alice, "Pause seconds", "3");
		setField(alice, "Trigger", 1, "Quiz time");
		click(alice, "x");
		scrollDown(alice);
		click(alice, "+ Trigger");
		List<String> lines = screen(alice);
		// The newly added row is the last Trigger field, so its index is the count of Trigger
		// fields minus one.
		setField(alice, "Trigger", (int) lines.stream().filter(line -> FIELD.matcher(line).matches() && line.endsWith("\"Trigger\"")).count() - 1, "Solve this");
		click(alice, "Save Guard");
		alice.await("Reaction Guard saved with 3 triggers.");
		alice.type("!close");

		open(alice, "Guard");
		lines = screen(alice);
		assertTrue(textLine(lines, "Reaction Guard On") != null, String.join("\n", lines));
		assertEquals("3", fieldText(lines, "Pause seconds"));
		String saved = Files.readString(dir.resolve("a/config/privatechat-client.json"));
		assertTrue(saved.replaceAll("\\s+", " ").contains("\"reactionGuardTriggers\": [ \"Quiz time\", \"Reaction » Solve the\", \"Solve this\" ]"), saved);
		setField(alice, "Pause seconds", "15");
		click(alice, "Reaction Guard On");
		scrollDown(alice);
		click(alice, "Save Guard");
		alice.await("Reaction Guard saved");
		saved = Files.readString(dir.resolve("a/config/privatechat-client.json"));
		assertTrue(saved.contains("\"reactionGuardEnabled\": false") && saved.contains("\"reactionGuardSeconds\": 10"), saved);
	}

	@Test
	void rgbEditsStopsAndStylesAndCopiesSendsAndUsesTheOutput() throws Exception {
		open(alice, "RGB");
		setField(alice, "RGB text", "Hi all");
		awaitText(alice, "Preview - 6/256 chars");
		assertTrue(textLine(screen(alice), "Hi all") != null);
		setField(alice, "Color", 0, "#ff0000");
		setField(alice, "Position", 1, "25");
		click(alice, "x", 2);
		int[] second = field(screen(alice), "Color", 1);
		// Clicks 20 px left of and 10 px below the second Color field's top-left corner. The
		// picker this opens is set to full blue and then closed with the last x.
		alice.type("!click " + (second[0] - 20) + " " + (second[1] + 10));
		slideToFull(alice, "B");
		clickLast(alice, "x");
		click(alice, "B*");
		click(alice, "I");
		click(alice, "U");
		reach(alice, "Copy");
		click(alice, "Copy");
		assertEquals("[clipboard] &#FF0000&O&NH&#8294FF&O&Ni &#8294FF&O&Na&#8294FF&O&Nl&#8294FF&O&Nl", alice.await("[clipboard]"));
		for (String label : List.of("S", "K", "UPPERCASE", "Trim Spaces", "+ Stop")) {
			click(alice, label);
		}
		reach(alice, "Chars/color");
		setField(alice, "Step", "2");
		reach(alice, "Copy");
		click(alice, "Copy");
		assertEquals("[clipboard] &#ff0000&o&n&m&kHi&#acb8ff&o&n&m&k a&#ffffff&o&n&m&kll", alice.await("[clipboard]"));
		click(alice, "Send");
		bob.await("Hi all");
		click(alice, "Use Name");
		alice.await("Display name set to Hi all.");
		click(alice, "Set Label");
		alice.await("Chat label color set to #ff0000");
	}

	@Test
	void rgbTemplatesAreSavedLoadedAndDeletedAndAtMostTenKept() throws Exception {
		open(alice, "RGB");
		setField(alice, "RGB text", "Template text");
		reach(alice, "Save Template");
		for (int number = 1; number <= 11; number++) {
			setField(alice, "Template name", "T" + number);
			click(alice, "Save Template");
			alice.await("RGB template saved.");
		}
		assertEquals(10, savedTemplates().size());
		assertEquals("T11", savedTemplates().get(0).getAsJsonObject().get("name").getAsString());
		reach(alice, "Template: T11");
		assertTrue(textLine(screen(alice), "Template: T11") != null);
		reach(alice, "Text");
		setField(alice, "RGB text", "changed");
		reach(alice, "Load");
		click(alice, "Load");
		reach(alice, "Text");
		assertEquals("Template text", fieldText(screen(alice), "RGB text"));
		reach(alice, "Template: T11");
		click(alice, "Template: T11");
		click(alice, "Delete");
		assertEquals(9, savedTemplates().size());
		assertFalse(savedTemplates().toString().contains("\"T10\""));
		assertTrue(textLine(screen(alice), "Template: T9") != null);
	}

	@Test
	void historyListsScrollsSearchesFiltersAndDeletesForTheOwnerOnly() throws Exception {
		// A second relay client posting as Dana under discord:bridge adds one Discord entry to
		// search for and eight fillers.
		PrivateChatRelayClient bridge = new PrivateChatRelayClient(relay.url(), "", "alpha", "secretpass1", "discord:bridge");
		bob.type("/tc findme in minecraft");
		bob.await("findme in minecraft");
		bridge.send("Dana", "findme on discord");
		for (int number = 1; number <= 8; number++) {
			bridge.send("Dana", "filler " + number);
		}
		open(alice, "History");
		awaitText(alice, "[alpha] ");
		assertTrue(drawn(alice, "filler 8").isEmpty());
		// A negative scroll moves the list down, bringing filler 8 into view and findme out of it.
		alice.type("!scroll 300 250 -20");
		assertFalse(drawn(alice, "filler 8").isEmpty());
		assertTrue(drawn(alice, "findme").isEmpty());

		setField(alice, "Search history", "findme");
		// The search keeps only the two findme entries. MC and Discord then narrow the list to the
		// single entry from each source, told apart by the end of the drawn line.
		assertEquals(2, drawn(alice, "[alpha] ").size());
		click(alice, "MC");
		assertTrue(String.join("", drawn(alice, "[alpha] ")).matches(".*<Bob> findme in minecraft\"$"));
		click(alice, "Discord");
		assertTrue(String.join("", drawn(alice, "[alpha] ")).matches(".*<Dana> \\S+ findme on discord\"$"));
		click(alice, "All");

		// An entry's delete button is the 14 px square whose top is 3 px above the entry's text,
		// and its centre is its corner plus 7. The retained count must drop by exactly one.
		int entryY = position(drawn(alice, "findme in minecraft").get(0))[1];
		int[] button = squares(screen(alice)).stream().filter(square -> square[1] == entryY - 3).findFirst().orElseThrow();
		Matcher page = Pattern.compile(".*\"Page 1/\\d+ - (\\d+) retained\"").matcher(drawn(alice, "Page 1/").get(0));
		assertTrue(page.matches());
		String retained = (Integer.parseInt(page.group(1)) - 1) + " retained";
		alice.type("!click " + (button[0] + 7) + " " + (button[1] + 7));
		awaitText(alice, retained);
		assertEquals(1, drawn(alice, "[alpha] ").size());

		open(bob, "History");
		awaitText(bob, retained);
		List<String> memberView = screen(bob);
		// Bob, a member, gets no delete squares and no Admin tab.
		assertTrue(squares(memberView).isEmpty() && textLine(memberView, "Admin") == null);
	}

	@Test
	void anEmptyHistoryPageSaysSoAndIsNotLoadedAgain() throws Exception {
		try {
			alice.type("/tc join epsilon secretpass6");
			alice.await("You are the owner of epsilon.");
			open(alice, "History");
			awaitText(alice, "1 retained");
			int[] button = squares(screen(alice)).get(0);
			alice.type("!click " + (button[0] + 7) + " " + (button[1] + 7));
			awaitText(alice, "No messages on this page.");
			for (int print = 0; print < 10; print++) {
				assertTrue(drawn(alice, "Loading history...").isEmpty());
			}
		} finally {
			alice.type("/tc switch alpha");
		}
	}

	@Test
	void aHistoryLinkThatIsNoUriIsNotOpened() throws Exception {
		try {
			alice.type("/tc join eta secretpass8");
			alice.await("You are the owner of eta.");
			alice.type("/tc see https://example.com/a|b");
			alice.await("> see https://example.com/a|b");
			open(alice, "History");
			awaitText(alice, "example.com/a|b");
			Matcher link = TEXT.matcher(drawn(alice, "example.com/a|b").get(0));
			assertTrue(link.matches());
			// Aims at the last character of the drawn text, taking 6 px per character, and 1 px
			// below its top.
			alice.type("!click " + (Integer.parseInt(link.group(1)) + 6 * link.group(3).length() - 3) + " " + (Integer.parseInt(link.group(2)) + 1));
			assertTrue(alice.unread().stream().noneMatch(output -> output.startsWith("[link]")));
		} finally {
			alice.type("/tc leave eta");
			alice.await("Left team eta.");
			alice.type("/tc switch alpha");
		}
	}

	// The RGB templates kept in Alice's saved config.
	private com.google.gson.JsonArray savedTemplates() throws Exception {
		return com.google.gson.JsonParser.parseString(Files.readString(dir.resolve("a/config/privatechat-client.json")))
			.getAsJsonObject().getAsJsonArray("rgbTemplateStates");
	}

	// The 14 by 14 fills drawn (history delete buttons), as their top left corners.
	private static List<int[]> squares(List<String> lines) {
		// Groups 1 to 4 are the fill's corners. Only fills exactly 14 wide and 14 high are kept.
		Pattern fill = Pattern.compile("fill (\\d+),(\\d+) (\\d+),(\\d+) .*");
		return lines.stream().map(fill::matcher).filter(Matcher::matches)
			.map(matcher -> new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))})
			.filter(box -> box[2] - box[0] == 14 && box[3] - box[1] == 14).toList();
	}

	@Test
	void adminListsAndDeletesInvitesAndModeratesMembersWithAudit() throws Exception {
		try (TestClient carol = new TestClient("Carol", dir.resolve("c"), relay.url())) {
			alice.type("/tc join gamma secretpass3");
			alice.await("You are the owner of gamma.");
			carol.type("/tc join gamma secretpass3");
			carol.await("Carol joined the chat.");
			open(alice, "Admin");
			reach(alice, "Create Invite");
			click(alice, "Create Invite");
			alice.await("Invite code copied for gamma.");
			reach(alice, "1 use left");
			click(alice, "1 use left");
			click(alice, "Delete Selected");
			awaitText(alice, "Invite deleted.");
			reach(alice, "No active invites.");

			reach(alice, "Carol");
			click(alice, "Carol");
			click(alice, "Make Mod");
			awaitRole(alice, "Carol", "Mod");
			carol.type("/tc join gamma secretpass3");
			carol.await("Updated team gamma.");
			open(carol, "History");
			awaitScreen(carol, "delete buttons", lines -> !squares(lines).isEmpty());
			click(carol, "Admin");
			List<String> moderatorView = screen(carol);
			assertTrue(textLine(moderatorView, "Save Admin").contains("#FFFFFFFF") && textLine(moderatorView, "Delete Chat").contains("#FFA0A0A0"));
			carol.type("!close");
			reach(alice, "Carol");
			click(alice, "Carol");
			click(alice, "Make Member");
			awaitRole(alice, "Carol", "Member");
			click(alice, "Carol");
			click(alice, "Kick");
			awaitGone(alice, "Carol");
			carol.type("/tc join gamma secretpass3");
			carol.await("Updated team gamma.");
			// The rejoined member may take a while to show, so Refresh is clicked until Carol is
			// listed or 10 s pass.
			long deadline = System.currentTimeMillis() + 10_000;
			do {
				click(alice, "Refresh");
				awaitGone(alice, "Loading moderation...");
			} while (textLine(screen(alice), "Carol") == null && System.currentTimeMillis() < deadline);
			awaitRole(alice, "Carol", "Member");
			click(alice, "Carol");
			click(alice, "Ban");
			awaitGone(alice, "Banning member...");
			reach(alice, "No reason");
			click(alice, "No reason");
			reach(alice, "Unban");
			click(alice, "Unban");
			awaitGone(alice, "Unbanning member...");
			reach(alice, "No banned users.");
			alice.type("!scroll 600 200 -20");
			List<String> audit = screen(alice);
			assertTrue(String.join("\n", audit).matches("(?s).* unbanned Carol\".* banned Carol\".* kicked Carol\".*"), String.join("\n", audit));
			int[] ban = position(drawn(alice, " banned Carol").get(0));
			// Clicking the banned entry opens a details overlay, which the last x drawn then
			// closes.
			alice.type("!click " + (ban[0] + 1) + " " + (ban[1] + 1));
			List<String> detail = screen(alice);
			assertTrue(textLine(detail, "Audit details") != null && textLine(detail, "A member was banned from this team chat.") != null, String.join("\n", detail));
			clickLast(alice, "x");
			assertTrue(drawn(alice, "Audit details").isEmpty());
		} finally {
			alice.type("/tc switch alpha");
		}
	}

	@Test
	void adminSavesSettingsRotatesTheSecretRevokesSessionsAndDeletingTheChatClosesScreens() throws Exception {
		try (TestClient carol = new TestClient("Carol", dir.resolve("d"), relay.url())) {
			alice.type("/tc join delta secretpass4");
			alice.await("You are the owner of delta.");
			carol.type("/tc join delta secretpass4");
			carol.await("Carol joined the chat.");
			open(alice, "Admin");
			reach(alice, "Owner settings loaded.");
			reach(alice, "Chat name");
			setField(alice, "Chat name", "Delta Squad");
			setField(alice, "New secret", "rotated-secret-5");
			for (String label : List.of("Member Invites On", "Embeds On", "Owner/Mod Mentions", "Save Admin")) {
				click(alice, label);
			}
			reach(alice, "Chat settings saved.");
			reach(alice, "New secret (leave empty to keep current)");
			assertEquals("", fieldText(screen(alice), "New secret"));
			alice.type("!close");
			open(alice, "Admin");
			reach(alice, "Owner settings loaded.");
			reach(alice, "Delta Squad");
			List<String> lines = screen(alice);
			for (String label : List.of("Owner Invites Only", "Embeds Off", "Everyone Mentions")) {
				assertTrue(textLine(lines, label) != null, label);
			}

			reach(alice, "Revoke Sessions");
			click(alice, "Revoke Sessions");
			// Carol's session is the one revoked, so after a refresh she is no longer listed.
			alice.await("Revoked 1 old tracked session.");
			reach(alice, "Refresh");
			click(alice, "Refresh");
			awaitGone(alice, "Loading moderation...");
			reach(alice, "Owner");
			assertTrue(drawn(alice, "Carol").isEmpty());

			carol.type("/tc leave delta");
			carol.await("Left team delta.");
			carol.type("/tc join delta secretpass4");
			carol.await("Team delta already exists with a different secret.");
			carol.type("/tc join delta rotated-secret-5");
			carol.await("Carol joined the chat.");
			// Carol has a screen open too, so the delete is checked to close the screens on both
			// clients.
			open(carol, "General");
			reach(alice, "Delete Chat");
			click(alice, "Delete Chat");
			alice.await("Deleted team delta from the relay.");
			assertEquals("none", screen(alice).get(0));
			carol.await("was deleted by the owner");
			assertEquals("none", screen(carol).get(0));
		} finally {
			alice.type("/tc switch alpha");
		}
	}

	@Test
	void aFailedAdminSaveStaysShownAndKeepsWhatWasTyped() throws Exception {
		open(alice, "Admin");
		reach(alice, "Owner settings loaded.");
		reach(alice, "Chat name");
		setField(alice, "Chat name", "Alpha Squad");
		setField(alice, "New secret", "short");
		reach(alice, "Save Admin");
		click(alice, "Save Admin");
		reach(alice, "Save failed: New secret must be at least 8 characters.");
		reach(alice, "Chat name");
		assertEquals("Alpha Squad", fieldText(screen(alice), "Chat name"));
	}

	@Test
	void aFailedAdminLoadShowsItsFailureAndIsNotLoadedAgain() throws Exception {
		try (TestClient carol = new TestClient("Carol", dir.resolve("e"), relay.url())) {
			alice.type("/tc join zeta secretpass7");
			alice.await("You are the owner of zeta.");
			carol.type("/tc join zeta secretpass7");
			carol.await("Carol joined the chat.");
			alice.type("/tc role Carol mod");
			alice.await("Set Carol to moderator.");
			carol.type("/tc join zeta secretpass7");
			carol.await("Updated team zeta.");
			carol.type("/tc members");
			carol.await("mod Carol");
			alice.type("/tc role Carol member");
			alice.await("Set Carol to member.");
			open(carol, "Admin");
			reach(carol, "Invites failed: Relay returned HTTP 403: Only owners and moderators can view invites.");
			String failed = "Moderation failed: Relay returned HTTP 403: Only owners and moderators can view the audit log.";
			reach(carol, failed);
			for (int print = 0; print < 10; print++) {
				assertTrue(textLine(screen(carol), failed) != null);
			}
		} finally {
			alice.type("/tc leave zeta");
			alice.await("Left team zeta.");
			alice.type("/tc switch alpha");
		}
	}

	// Prints the screen until no drawn text reads exactly so.
	private static void awaitGone(TestClient client, String text) throws Exception {
		awaitScreen(client, "end of \"" + text + "\"", lines -> textLine(lines, text) == null);
	}

	// Prints the screen until the role drawn left of the member's name reads so.
	private static void awaitRole(TestClient client, String member, String role) throws Exception {
		// The role is the exact text on the same y as the name and to its left.
		awaitScreen(client, member + " as " + role, lines -> {
			String name = textLine(lines, member);
			return name != null && lines.stream().filter(line -> TEXT.matcher(line).matches())
				.anyMatch(line -> position(line)[1] == position(name)[1] && position(line)[0] < position(name)[0] && line.endsWith("\"" + role + "\""));
		});
	}

	// The drawn text lines that contain the text.
	private static List<String> drawn(TestClient client, String text) throws Exception {
		// Unlike textLine, this takes every text line containing the text, in drawing order.
		return screen(client).stream().filter(line -> TEXT.matcher(line).matches() && line.contains(text)).toList();
	}

	// Opens the config screen of the client on the given tab.
	private static void open(TestClient client, String tab) throws Exception {
		client.type("/tc config");
		client.await("Opening TeamChat config.");
		// The tab label is awaited because the screen can print before its tabs are drawn.
		awaitText(client, tab);
		click(client, tab);
	}

	// What the current screen drew last, one recorded line each ("none" when no screen is open).
	private static List<String> screen(TestClient client) throws Exception {
		client.type("!print");
		// Every "!print" adds a dump headed "TeamChat" or "none", and only lines from the last
		// such header on are returned. substring(9) drops the "[screen] " prefix.
		List<String> lines = client.unread().stream().filter(line -> line.startsWith("[screen] ")).map(line -> line.substring(9)).toList();
		int start = Math.max(lines.lastIndexOf("TeamChat"), lines.lastIndexOf("none"));
		return lines.subList(Math.max(0, start), lines.size());
	}

	// Prints the screen until a drawn text contains the given text.
	private static void awaitText(TestClient client, String text) throws Exception {
		awaitScreen(client, "text \"" + text + "\"", lines -> lines.stream().anyMatch(line -> TEXT.matcher(line).matches() && line.contains(text)));
	}

	// Prints the screen until what it drew passes the check.
	private static void awaitScreen(TestClient client, String what, java.util.function.Predicate<List<String>> check) throws Exception {
		// Reprints every 50 ms for up to 10 s, and on timeout fails with the last dump.
		long deadline = System.currentTimeMillis() + 10_000;
		List<String> lines = screen(client);
		while (!check.test(lines)) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no " + what + " on the screen:\n" + String.join("\n", lines));
			}
			Thread.sleep(50);
			lines = screen(client);
		}
	}

	private static String textLine(List<String> lines, String text) {
		// Exact match on the drawn text; returns the first such line or null.
		return lines.stream().filter(line -> {
			Matcher matcher = TEXT.matcher(line);
			return matcher.matches() && matcher.group(3).equals(text);
		}).findFirst().orElse(null);
	}

	private static int[] position(String textLine) {
		// The line must be a drawn text line; x and y come back as a pair.
		Matcher matcher = TEXT.matcher(textLine);
		assertTrue(matcher.matches(), textLine);
		return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
	}

	// Clicks the colour swatch drawn beside a label (the first fill after the label's text).
	private static void clickSwatch(TestClient client, String label) throws Exception {
		List<String> lines = screen(client);
		// The swatch is the line printed just after the label. Its centre is the average of the
		// corners, so fill 100,40 112,52 is clicked at 106,46.
		String swatch = lines.get(lines.indexOf(textLine(lines, label)) + 1);
		Matcher matcher = Pattern.compile("fill (\\d+),(\\d+) (\\d+),(\\d+) .*").matcher(swatch);
		assertTrue(matcher.matches(), swatch);
		client.type("!click " + (Integer.parseInt(matcher.group(1)) + Integer.parseInt(matcher.group(3))) / 2 + " "
			+ (Integer.parseInt(matcher.group(2)) + Integer.parseInt(matcher.group(4))) / 2);
	}

	private static void click(TestClient client, String text) throws Exception {
		click(client, text, 0);
	}

	// Clicks the nth drawn text that reads exactly so.
	private static void click(TestClient client, String text, int nth) throws Exception {
		// nth counts exact matches from 0 in drawing order. The click lands 1 px inside the text's
		// origin, and a miss reprints the screen into the error.
		List<String> lines = screen(client);
		List<String> matching = lines.stream().filter(line -> {
			Matcher matcher = TEXT.matcher(line);
			return matcher.matches() && matcher.group(3).equals(text);
		}).toList();
		String line = nth < matching.size() ? matching.get(nth) : null;
		if (line == null) {
			throw new AssertionError("no text \"" + text + "\" on the screen:\n" + String.join("\n", screen(client)));
		}
		Matcher matcher = TEXT.matcher(line);
		matcher.matches();
		client.type("!click " + (Integer.parseInt(matcher.group(1)) + 1) + " " + (Integer.parseInt(matcher.group(2)) + 1));
	}

	// Clicks the last drawn text that reads exactly so (an overlay is drawn last).
	private static void clickLast(TestClient client, String text) throws Exception {
		// The index is the count of exact matches minus one, so with two x labels the second one
		// is clicked.
		click(client, text, (int) screen(client).stream().filter(line -> TEXT.matcher(line).matches() && line.endsWith("\"" + text + "\"")).count() - 1);
	}

	// In an open colour picker, clicks the right end of the slider labelled R, G or B (its value is drawn right of it).
	private static void slideToFull(TestClient client, String channel) throws Exception {
		List<String> lines = screen(client);
		int[] label = position(textLine(lines, channel));
		// The value text on the same row to the right marks the slider's end. The click goes 12 px
		// left of it and 2 px below the label's y.
		int[] value = lines.stream().filter(line -> TEXT.matcher(line).matches()).map(ConfigScreenTest::position)
			.filter(at -> at[1] == label[1] && at[0] > label[0]).findFirst().orElseThrow();
		client.type("!click " + (value[0] - 12) + " " + (label[1] + 2));
	}

	private static int[] field(List<String> lines, String label, int nth) {
		// Returns x1, y1, x2, y2 of the nth field with that exact label, counting from 0. seen
		// only grows on matching fields.
		int seen = 0;
		for (String line : lines) {
			Matcher matcher = FIELD.matcher(line);
			if (matcher.matches() && matcher.group(5).equals(label) && seen++ == nth) {
				return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))};
			}
		}
		throw new AssertionError("no field \"" + label + "\" #" + nth + " on the screen:\n" + String.join("\n", lines));
	}

	// The text shown inside a text field.
	private static String fieldText(List<String> lines, String label) {
		return fieldText(lines, label, 0);
	}

	private static String fieldText(List<String> lines, String label, int nth) {
		int[] box = field(lines, label, nth);
		// Takes the first text line whose origin lies in the box, with left and top inclusive and
		// right and bottom exclusive. An empty field draws no text and gives "".
		for (String line : lines) {
			Matcher matcher = TEXT.matcher(line);
			if (matcher.matches()) {
				int x = Integer.parseInt(matcher.group(1));
				int y = Integer.parseInt(matcher.group(2));
				if (x >= box[0] && x < box[2] && y >= box[1] && y < box[3]) {
					return matcher.group(3);
				}
			}
		}
		return "";
	}

	private static void setField(TestClient client, String label, String value) throws Exception {
		setField(client, label, 0, value);
	}

	// Clicks into the nth text field with that label, selects all and types the value over it, again if a reload rebuilt the field meanwhile.
	private static void setField(TestClient client, String label, int nth, String value) throws Exception {
		// A reload can rebuild the field between typing and checking, so the whole click, select,
		// delete and type sequence repeats up to 5 times.
		for (int attempt = 0; attempt < 5; attempt++) {
			int[] box = field(screen(client), label, nth);
			client.type("!click " + (box[0] + 2) + " " + (box[1] + 2));
			client.type("!press a ctrl");
			client.type("!press backspace");
			client.type("!type " + value);
			if (value.equals(fieldText(screen(client), label, nth))) {
				return;
			}
		}
		throw new AssertionError("the " + label + " field does not keep " + value);
	}

	// Scrolls the tab from its top down until the text is drawn, again until it shows or 10 s passed.
	private static void reach(TestClient client, String text) throws Exception {
		// A scroll of +40 returns to the top, then up to 40 steps of -1 move down, checking after
		// each step. The deadline is only checked after a full sweep.
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			client.type("!scroll 600 200 40");
			for (int step = 0; step < 40; step++) {
				if (textLine(screen(client), text) != null) {
					return;
				}
				client.type("!scroll 600 200 -1");
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no text \"" + text + "\" on any part of the tab");
			}
		}
	}

	private static void scrollDown(TestClient client) throws Exception {
		// A negative amount scrolls down, here by 20 steps at the point 600,200 that reach also
		// uses.
		client.type("!scroll 600 200 -20");
	}
}
