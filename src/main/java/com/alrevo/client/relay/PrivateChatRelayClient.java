/*
 * Wraps a JSON-over-HTTP relay for a team chat whose message and pin bodies are encrypted on the
 * client. Each network method fills a private request class, serializes it with Gson, sends it
 * through get or post, and maps the parsed reply into a public record. It throws
 * IllegalStateException when the relay cannot be reached, the status is not 2xx, or the reply's ok
 * flag is false. CryptoBox encrypts with the stored team id and secret on the way out, and the two
 * decrypt methods reverse it with the same pair. Management calls send owner tokens and member ids
 * as plain JSON. All fields are final, so calls need no particular order; poll also repairs its
 * cursor from a history page when the relay's latest id disagrees with the caller's.
 */
package com.alrevo.client.relay;

import com.google.gson.Gson;
import com.alrevo.client.TeamChatItemPreview.Reference;
import com.alrevo.client.crypto.CryptoBox;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PrivateChatRelayClient {
	/**
	 * One shared Gson instance writes every request and reads every reply. Gson matches JSON keys
	 * to field names, so renaming a field in any private class below changes the key that is sent
	 * or read.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Size of the single history page that poll reads while recovering its cursor. Only messages
	 * inside that page can appear in a recovered result.
	 */
	private static final int LIVE_RECOVERY_LIMIT = 32;
	/**
	 * Read timeout for every request except send. It applies on top of the 5-second connect
	 * timeout set on the HttpClient.
	 */
	private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(60);
	/**
	 * Used only by the full send overload, which gives message posts five minutes instead of the
	 * default sixty seconds.
	 */
	private static final Duration SEND_REQUEST_TIMEOUT = Duration.ofMinutes(5);
	/**
	 * One HttpClient built in the constructor and reused by every call; each request builds its
	 * own HttpRequest.
	 */
	private final HttpClient httpClient;
	private final String relayUrl;
	private final String relayToken;
	private final String teamId;
	private final String teamSecret;
	private final String clientId;

	/**
	 * Stores the connection settings and team credentials for the life of the instance. teamId and
	 * teamSecret are kept exactly as given, because CryptoBox and secretHash both consume them.
	 */
	public PrivateChatRelayClient(String relayUrl, String relayToken, String teamId, String teamSecret, String clientId) {
		this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
		// endpoint() appends paths that begin with "/", so the trailing slashes are removed here
		// to avoid "//v1/...".
		this.relayUrl = trimTrailingSlash(relayUrl);
		// A null token becomes empty so addToken can call isBlank without a null check; an empty
		// or blank token means no header is sent.
		this.relayToken = relayToken == null ? "" : relayToken;
		this.teamId = teamId;
		this.teamSecret = teamSecret;
		this.clientId = clientId;
	}

	/**
	 * The shorter send overloads fill empty strings, and finally an empty reference list, before
	 * reaching the full version.
	 */
	public SentMessage send(String sender, String message) {
		return this.send(sender, message, "", "");
	}

	public SentMessage send(String sender, String message, String memberId, String displayName) {
		return this.send(sender, message, memberId, displayName, "");
	}

	public SentMessage send(String sender, String message, String memberId, String displayName, String messageColor) {
		return this.send(sender, message, memberId, displayName, messageColor, List.of());
	}

	/**
	 * Encrypts the sender, text, color and timestamp, posts the ciphertext plus a clear envelope
	 * to /v1/send, and returns the relay-assigned id together with a local plaintext copy of the
	 * message.
	 */
	public SentMessage send(
		String sender,
		String message,
		String memberId,
		String displayName,
		String messageColor,
		List<Reference> itemReferences
	) {
		// A single timestamp goes into the encrypted payload, the envelope and the returned
		// PlainMessage, so the local echo and the relayed copy carry the same sentAt.
		long sentAt = System.currentTimeMillis();
		PlainPayload payload = new PlainPayload();
		payload.sender = sender;
		payload.message = message;
		payload.messageColor = messageColor == null ? "" : messageColor;
		// The encrypted payload always holds an empty reference list here. The references travel
		// unencrypted in the envelope instead, and decrypt prefers the envelope's list whenever it
		// is non-empty.
		payload.itemReferences = List.of();
		payload.sentAt = sentAt;
		// List.copyOf takes a snapshot, so later changes to the caller's list do not alter what is
		// sent or returned. It throws NullPointerException if any element is null.
		List<Reference> outgoingItemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);

		// The nonce and body produced here are stored separately in the request, and the receiver
		// needs both to call CryptoBox.decrypt.
		CryptoBox.CipherText cipherText = CryptoBox.encrypt(this.teamId, this.teamSecret, GSON.toJson(payload));
		SendRequest request = new SendRequest();
		request.team = this.teamId;
		request.client = this.clientId;
		request.member = memberId == null ? "" : memberId;
		request.displayName = displayName == null ? "" : displayName;
		request.nonce = cipherText.nonce();
		request.body = cipherText.body();
		request.itemReferences = outgoingItemReferences;
		request.sentAt = sentAt;

		// A reply that cannot be read, or a non-2xx status, already throws inside sendRequest. The
		// ok check below covers a 2xx reply that still rejects the message.
		SendResponse response = this.post("/v1/send", GSON.toJson(request), SendResponse.class, SEND_REQUEST_TIMEOUT);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the message." : response.error);
		}

		// The returned PlainMessage is built from the local arguments, not by decrypting the body.
		// Its color is the payload's normalized value, so a null color comes back as "".
		return new SentMessage(
			response.id,
			cipherText.nonce(),
			new PlainMessage(sender, message, payload.messageColor, sentAt, outgoingItemReferences)
		);
	}

	/**
	 * The shorter poll overloads default the member id and display name to empty strings.
	 */
	public PollResult poll(long afterId) {
		return this.poll(afterId, "");
	}

	public PollResult poll(long afterId, String memberId) {
		return this.poll(afterId, memberId, "");
	}

	/**
	 * Asks for messages with ids above afterId, then picks one of four results. A team deletion is
	 * passed straight through. An empty relay is reported as it stands. A mismatched latest id
	 * triggers recovery from one history page. Otherwise the poll reply is returned unchanged.
	 */
	public PollResult poll(long afterId, String memberId, String displayName) {
		// The text values are form-encoded, and afterId is a long appended as digits. The team,
		// member and display name all appear in the URL query.
		String path = "/v1/poll?team=" + this.encode(this.teamId)
			+ "&after=" + afterId
			+ "&member=" + this.encode(memberId == null ? "" : memberId)
			+ "&displayName=" + this.encode(displayName == null ? "" : displayName);
		PollResponse response = this.get(path, PollResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the poll." : response.error);
		}
		// Null lists in the reply become empty lists, so every PollResult carries non-null
		// messages and typing lists.
		List<EncryptedMessage> messages = response.messages == null ? List.of() : response.messages;
		List<TypingSummary> typing = response.typing == null ? List.of() : response.typing;
		long latest = response.latest;
		// A deleted team skips cursor recovery entirely and returns the reply's messages with the
		// reason, turning a null reason into "".
		if (response.deleted) {
			return new PollResult(
				latest,
				false,
				messages,
				true,
				response.deleteReason == null ? "" : response.deleteReason,
				typing
			);
		}
		// Example: afterId=50, latest=0, no messages. The relay holds nothing newer than zero, so
		// the result reports latest 0 without a cursor reset and without a history request.
		if (messages.isEmpty() && afterId > latest && latest <= 0) {
			return new PollResult(latest, false, List.of(), false, "", typing);
		}
		// Recovery path. The poll returned nothing, yet the relay's latest id differs from the
		// cursor. Page 1 of history, with up to 32 messages, is read to find the highest id
		// actually present.
		if (messages.isEmpty() && latest != afterId) {
			HistoryPage tail = this.history(1, LIVE_RECOVERY_LIMIT);
			long historyLatest = this.latestMessageId(tail.messages());
			// Taking the maximum covers both cases: the history page's highest id may sit above or
			// below the latest value in the poll reply.
			long recoveredLatest = Math.max(latest, historyLatest);
			// Example: afterId=120, recoveredLatest=80. The cursor is ahead of the relay, so the
			// whole page is returned with cursorReset true and latest 80, letting the caller
			// resynchronize. This is the only branch that sets cursorReset.
			if (afterId > recoveredLatest && recoveredLatest > 0) {
				return new PollResult(recoveredLatest, true, tail.messages(), false, "", typing);
			}
			// Example: afterId=40, recoveredLatest=45. Only the page's messages with ids 41 to 45
			// are returned, and latest reports 45 rather than the poll reply's value.
			if (recoveredLatest > afterId) {
				return new PollResult(
					recoveredLatest,
					false,
					tail.messages().stream()
						.filter(message -> message.id() > afterId)
						.toList(),
					false,
					"",
					typing
				);
			}
		}
		// Normally reached when the poll returned messages or latest equals afterId. Checking the
		// cases shows recovery falls through to here only when recoveredLatest equals afterId; the
		// result then carries an empty message list.
		return new PollResult(latest, false, messages, false, "", typing);
	}

	/**
	 * Sends an on/off typing flag for one member. Success returns nothing; a rejection throws like
	 * every other call.
	 */
	public void typing(String memberId, String displayName, boolean active) {
		TypingRequest request = new TypingRequest();
		request.team = this.teamId;
		request.member = memberId == null ? "" : memberId;
		request.displayName = displayName == null ? "" : displayName;
		request.active = active;
		TypingResponse response = this.post("/v1/typing", GSON.toJson(request), TypingResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the typing update." : response.error);
		}
	}

	/**
	 * Page and limit go to the relay unchecked. Null message lists in the reply become empty,
	 * while page, limit and total are copied as received.
	 */
	public HistoryPage history(int page, int limit) {
		String path = "/v1/history?team=" + this.encode(this.teamId)
			+ "&page=" + page
			+ "&limit=" + limit;
		HistoryResponse response = this.get(path, HistoryResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the history request." : response.error);
		}
		return new HistoryPage(
			response.page,
			response.limit,
			response.total,
			response.messages == null ? List.of() : response.messages
		);
	}

	/**
	 * Same request with no item references.
	 */
	public boolean deleteHistoryMessage(long messageId, String ownerToken, String memberId, String deletedMessage) {
		return this.deleteHistoryMessage(messageId, ownerToken, memberId, deletedMessage, List.of());
	}

	/**
	 * Sends the message id together with the deleted text and its references; how the relay uses
	 * those extra fields is up to the relay. Returns the relay's deleted flag, which can be false
	 * even when ok is true.
	 */
	public boolean deleteHistoryMessage(
		long messageId,
		String ownerToken,
		String memberId,
		String deletedMessage,
		List<Reference> itemReferences
	) {
		HistoryDeleteRequest request = new HistoryDeleteRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;
		request.messageId = messageId;
		request.deletedMessage = deletedMessage == null ? "" : deletedMessage;
		request.itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
		HistoryDeleteResponse response = this.post("/v1/history/delete", GSON.toJson(request), HistoryDeleteResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the history delete request." : response.error);
		}
		return response.deleted;
	}

	/**
	 * The shorter joinTeam overloads default the display name, then the previous member id, to
	 * empty strings.
	 */
	public TeamJoinResult joinTeam(String memberId, String ownerToken) {
		return this.joinTeam(memberId, ownerToken, "");
	}

	public TeamJoinResult joinTeam(String memberId, String ownerToken, String displayName) {
		return this.joinTeam(memberId, ownerToken, displayName, "");
	}

	/**
	 * Joins with the SHA-256 secretHash of the stored team secret, so the raw secret is never sent
	 * here. memberId is sent as given, while the other strings have null turned into "".
	 */
	public TeamJoinResult joinTeam(String memberId, String ownerToken, String displayName, String previousMemberId) {
		TeamJoinRequest request = new TeamJoinRequest();
		request.team = this.teamId;
		request.member = memberId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.secretHash = this.secretHash();
		request.displayName = displayName == null ? "" : displayName;
		request.previousMember = previousMemberId == null ? "" : previousMemberId;
		TeamJoinResponse response = this.post("/v1/team/join", GSON.toJson(request), TeamJoinResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the team join." : response.error);
		}
		// A null owner token or display name maps to "", and a null role maps to "member".
		// Booleans missing from the reply keep the defaults declared in TeamJoinResponse.
		return new TeamJoinResult(
			response.owner,
			response.ownerToken == null ? "" : response.ownerToken,
			response.memberCount,
			response.displayName == null ? "" : response.displayName,
			response.invitesEnabled,
			response.discordEmbedsEnabled,
			response.everyoneMentionsEnabled,
			response.role == null ? "member" : response.role,
			response.ownershipTransferred
		);
	}

	/**
	 * memberId is sent as given. The result returns the relay's remaining member count and its
	 * deleted flag unchanged.
	 */
	public TeamLeaveResult leaveTeam(String memberId) {
		TeamLeaveRequest request = new TeamLeaveRequest();
		request.team = this.teamId;
		request.member = memberId;
		TeamLeaveResponse response = this.post("/v1/team/leave", GSON.toJson(request), TeamLeaveResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the team leave." : response.error);
		}
		return new TeamLeaveResult(response.memberCount, response.deleted);
	}

	/**
	 * Returns the relay's counts of removed messages, invites and bindings as received.
	 */
	public TeamDeleteResult deleteTeam(String ownerToken) {
		TeamDeleteRequest request = new TeamDeleteRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		TeamDeleteResponse response = this.post("/v1/team/delete", GSON.toJson(request), TeamDeleteResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the team delete." : response.error);
		}
		return new TeamDeleteResult(response.messagesRemoved, response.invitesRemoved, response.discordBindingsRemoved);
	}

	/**
	 * Reads the current settings with a POST, so the owner token travels in the body rather than
	 * the URL.
	 */
	public TeamSettings teamSettings(String ownerToken) {
		TeamSettingsRequest request = new TeamSettingsRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		TeamSettingsResponse response = this.post("/v1/team/settings", GSON.toJson(request), TeamSettingsResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the team settings request." : response.error);
		}
		return new TeamSettings(
			response.owner,
			response.displayName == null ? "" : response.displayName,
			response.invitesEnabled,
			response.discordEmbedsEnabled,
			response.everyoneMentionsEnabled,
			response.memberCount
		);
	}

	/**
	 * The short overloads always send discordEmbedsEnabled true unless given,
	 * everyoneMentionsEnabled false, an empty memberId and an empty newSecret. Calling the
	 * three-argument form therefore sends embeds as true no matter what the relay currently holds.
	 */
	public TeamSettings updateTeamSettings(String ownerToken, String displayName, boolean invitesEnabled) {
		return this.updateTeamSettings(ownerToken, displayName, invitesEnabled, true, false, "");
	}

	public TeamSettings updateTeamSettings(String ownerToken, String displayName, boolean invitesEnabled, String newSecret) {
		return this.updateTeamSettings(ownerToken, displayName, invitesEnabled, true, false, newSecret);
	}

	public TeamSettings updateTeamSettings(String ownerToken, String displayName, boolean invitesEnabled, boolean discordEmbedsEnabled, String newSecret) {
		return this.updateTeamSettings(ownerToken, displayName, invitesEnabled, discordEmbedsEnabled, false, newSecret);
	}

	public TeamSettings updateTeamSettings(String ownerToken, String displayName, boolean invitesEnabled, boolean discordEmbedsEnabled, boolean everyoneMentionsEnabled, String newSecret) {
		return this.updateTeamSettings(ownerToken, "", displayName, invitesEnabled, discordEmbedsEnabled, everyoneMentionsEnabled, newSecret);
	}

	public TeamSettings updateTeamSettings(
		String ownerToken,
		String memberId,
		String displayName,
		boolean invitesEnabled,
		boolean discordEmbedsEnabled,
		boolean everyoneMentionsEnabled,
		String newSecret
	) {
		TeamSettingsUpdateRequest request = new TeamSettingsUpdateRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;
		request.displayName = displayName == null ? "" : displayName;
		request.invitesEnabled = invitesEnabled;
		request.discordEmbedsEnabled = discordEmbedsEnabled;
		request.everyoneMentionsEnabled = everyoneMentionsEnabled;
		// A null or blank newSecret sends an empty hash. Any other value is hashed with the team
		// id, exactly as joinTeam hashes the stored secret.
		request.secretHash = newSecret != null && !newSecret.isBlank() ? this.secretHash(newSecret) : "";
		// Unlike the hash, the raw field keeps a blank newSecret as it is and only maps null to
		// "". Both the hash and the plain secret are sent.
		request.secret = newSecret == null ? "" : newSecret;

		TeamSettingsResponse response = this.post("/v1/team/settings/update", GSON.toJson(request), TeamSettingsResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the team settings update." : response.error);
		}
		return new TeamSettings(
			response.owner,
			response.displayName == null ? "" : response.displayName,
			response.invitesEnabled,
			response.discordEmbedsEnabled,
			response.everyoneMentionsEnabled,
			response.memberCount
		);
	}

	/**
	 * A plain GET identified by team id alone. The reply's four counters are copied into
	 * RelayStatus unchanged.
	 */
	public RelayStatus status() {
		String path = "/v1/team/status?team=" + this.encode(this.teamId);
		RelayStatusResponse response = this.get(path, RelayStatusResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the status request." : response.error);
		}
		return new RelayStatus(response.memberCount, response.discordBindings, response.retainedMessages, response.latest);
	}

	/**
	 * GET with the team in the query; a null member list becomes an empty list.
	 */
	public List<MemberSummary> members() {
		String path = "/v1/team/members?team=" + this.encode(this.teamId);
		MemberListResponse response = this.get(path, MemberListResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the member list request." : response.error);
		}
		return response.members == null ? List.of() : response.members;
	}

	/**
	 * Null results for member or display name in the reply become "".
	 */
	public TransferOwnerResult transferOwner(String ownerToken, String target) {
		TransferOwnerRequest request = new TransferOwnerRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.target = target == null ? "" : target;
		TransferOwnerResponse response = this.post("/v1/team/transfer", GSON.toJson(request), TransferOwnerResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the owner transfer request." : response.error);
		}
		return new TransferOwnerResult(response.member == null ? "" : response.member, response.displayName == null ? "" : response.displayName);
	}

	/**
	 * Sends keepMember with the owner token and returns the relay's removed and remaining counts
	 * unchanged.
	 */
	public RevokeMembersResult revokeMembers(String ownerToken, String keepMember) {
		RevokeMembersRequest request = new RevokeMembersRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.keepMember = keepMember == null ? "" : keepMember;
		RevokeMembersResponse response = this.post("/v1/team/revoke", GSON.toJson(request), RevokeMembersResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the revocation request." : response.error);
		}
		return new RevokeMembersResult(response.removed, response.remaining);
	}

	/**
	 * Only kick can pass a member id. The other kick overload, ban and unban always send an empty
	 * one, and unban also sends an empty reason.
	 */
	public ModerationResult kickMember(String ownerToken, String target, String reason) {
		return this.kickMember(ownerToken, "", target, reason);
	}

	public ModerationResult kickMember(String ownerToken, String memberId, String target, String reason) {
		return this.moderate("/v1/team/kick", ownerToken, memberId, target, reason, "kick");
	}

	public ModerationResult banMember(String ownerToken, String target, String reason) {
		return this.moderate("/v1/team/ban", ownerToken, "", target, reason, "ban");
	}

	public ModerationResult unbanMember(String ownerToken, String target) {
		return this.moderate("/v1/team/unban", ownerToken, "", target, "", "unban");
	}

	/**
	 * Shared by kick, ban and unban; only the path and the action word differ. The action appears
	 * only in the fallback error text, for example "Relay rejected the ban request.".
	 */
	private ModerationResult moderate(String path, String ownerToken, String memberId, String target, String reason, String action) {
		ModerationRequest request = new ModerationRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;
		request.target = target == null ? "" : target;
		request.reason = reason == null ? "" : reason;
		ModerationResponse response = this.post(path, GSON.toJson(request), ModerationResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the " + action + " request." : response.error);
		}
		return new ModerationResult(
			response.member == null ? "" : response.member,
			response.displayName == null ? "" : response.displayName,
			response.remaining
		);
	}

	/**
	 * Uses POST so the owner token goes in the body; a null ban list becomes an empty list.
	 */
	public List<BanSummary> bans(String ownerToken) {
		OwnerRequest request = new OwnerRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		BanListResponse response = this.post("/v1/team/bans", GSON.toJson(request), BanListResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the ban list request." : response.error);
		}
		return response.bans == null ? List.of() : response.bans;
	}

	/**
	 * Defaults memberId to "". The limit is sent unchecked.
	 */
	public List<AuditEntry> audit(String ownerToken, int limit) {
		return this.audit(ownerToken, "", limit);
	}

	public List<AuditEntry> audit(String ownerToken, String memberId, int limit) {
		AuditRequest request = new AuditRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;
		request.limit = limit;
		AuditResponse response = this.post("/v1/team/audit", GSON.toJson(request), AuditResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the audit request." : response.error);
		}
		return response.audit == null ? List.of() : response.audit;
	}

	/**
	 * A null role in the reply maps to "member", matching the fallback used by joinTeam.
	 */
	public RoleResult setMemberRole(String ownerToken, String target, String role) {
		RoleRequest request = new RoleRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.target = target == null ? "" : target;
		request.role = role == null ? "" : role;
		RoleResponse response = this.post("/v1/team/role", GSON.toJson(request), RoleResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the role update request." : response.error);
		}
		return new RoleResult(
			response.member == null ? "" : response.member,
			response.displayName == null ? "" : response.displayName,
			response.role == null ? "member" : response.role
		);
	}

	/**
	 * A GET with only the team id and the optional relay header. Bodies in the returned pins stay
	 * encrypted until passed to decrypt(PinnedMessage).
	 */
	public List<PinnedMessage> pins() {
		String path = "/v1/team/pins/list?team=" + this.encode(this.teamId);
		PinListResponse response = this.get(path, PinListResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the pin list request." : response.error);
		}
		return response.pins == null ? List.of() : response.pins;
	}

	/**
	 * Encrypts a payload holding only sender, message and sentAt. Gson skips null fields by
	 * default, so the ciphertext carries no color or references, and decrypt(PinnedMessage) later
	 * maps those to "" and an empty list. Returns the reply's pin object as parsed.
	 */
	public PinnedMessage addPin(String sender, String message, String memberId) {
		long sentAt = System.currentTimeMillis();
		PlainPayload payload = new PlainPayload();
		payload.sender = sender;
		payload.message = message;
		payload.sentAt = sentAt;
		CryptoBox.CipherText cipherText = CryptoBox.encrypt(this.teamId, this.teamSecret, GSON.toJson(payload));
		PinAddRequest request = new PinAddRequest();
		request.team = this.teamId;
		request.member = memberId == null ? "" : memberId;
		request.nonce = cipherText.nonce();
		request.body = cipherText.body();
		PinAddResponse response = this.post("/v1/team/pins/add", GSON.toJson(request), PinAddResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the pin request." : response.error);
		}
		return response.pin;
	}

	/**
	 * Returns the relay's deleted flag, which is separate from ok.
	 */
	public boolean deletePin(String ownerToken, int pinId) {
		PinDeleteRequest request = new PinDeleteRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.pinId = pinId;
		PinDeleteResponse response = this.post("/v1/team/pins/delete", GSON.toJson(request), PinDeleteResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the pin delete request." : response.error);
		}
		return response.deleted;
	}

	/**
	 * Same request with an empty member id.
	 */
	public CreatedInvite createInvite(String secret, int uses, int ttlSeconds, String ownerToken) {
		return this.createInvite(secret, uses, ttlSeconds, ownerToken, "");
	}

	/**
	 * Unlike joinTeam, which sends only a hash, this places the given secret in the request body
	 * as it is; null is not normalized.
	 */
	public CreatedInvite createInvite(String secret, int uses, int ttlSeconds, String ownerToken, String memberId) {
		InviteCreateRequest request = new InviteCreateRequest();
		request.team = this.teamId;
		request.secret = secret;
		request.uses = uses;
		request.ttlSeconds = ttlSeconds;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;

		InviteCreateResponse response = this.post("/v1/invite/create", GSON.toJson(request), InviteCreateResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the invite request." : response.error);
		}
		return new CreatedInvite(response.code, response.team, response.usesRemaining, response.expiresAt);
	}

	public List<InviteSummary> listInvites(String ownerToken) {
		return this.listInvites(ownerToken, "");
	}

	public List<InviteSummary> listInvites(String ownerToken, String memberId) {
		InviteListRequest request = new InviteListRequest();
		request.team = this.teamId;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;

		InviteListResponse response = this.post("/v1/invite/list", GSON.toJson(request), InviteListResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the invite list request." : response.error);
		}
		return response.invites == null ? List.of() : response.invites;
	}

	public boolean deleteInvite(String code, String ownerToken) {
		return this.deleteInvite(code, ownerToken, "");
	}

	public boolean deleteInvite(String code, String ownerToken, String memberId) {
		InviteDeleteRequest request = new InviteDeleteRequest();
		request.team = this.teamId;
		request.code = code == null ? "" : code;
		request.ownerToken = ownerToken == null ? "" : ownerToken;
		request.member = memberId == null ? "" : memberId;

		InviteDeleteResponse response = this.post("/v1/invite/delete", GSON.toJson(request), InviteDeleteResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the invite delete request." : response.error);
		}
		return response.deleted;
	}

	/**
	 * Sends only the code and no team id. The reply supplies the team id and its secret, which are
	 * the two values the constructor needs for teamId and teamSecret.
	 */
	public RedeemedInvite redeemInvite(String code) {
		InviteRedeemRequest request = new InviteRedeemRequest();
		request.code = code;

		InviteRedeemResponse response = this.post("/v1/invite/redeem", GSON.toJson(request), InviteRedeemResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Invite is invalid or expired." : response.error);
		}
		return new RedeemedInvite(response.team, response.secret, response.usesRemaining);
	}

	/**
	 * Every argument is sent with null turned into "". The result holds a token and its expiry,
	 * with null text fields mapped to "".
	 */
	public DiscordVerifyToken createDiscordVerifyToken(String minecraftName, String minecraftUuid, String memberId, String nameColor, String displayName, String embedColor) {
		DiscordVerifyRequest request = new DiscordVerifyRequest();
		request.minecraftName = minecraftName == null ? "" : minecraftName;
		request.minecraftUuid = minecraftUuid == null ? "" : minecraftUuid;
		request.memberId = memberId == null ? "" : memberId;
		request.nameColor = nameColor == null ? "" : nameColor;
		request.displayName = displayName == null ? "" : displayName;
		request.embedColor = embedColor == null ? "" : embedColor;
		DiscordVerifyResponse response = this.post("/v1/discord/verify", GSON.toJson(request), DiscordVerifyResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the Discord verification request." : response.error);
		}
		return new DiscordVerifyToken(
			response.token == null ? "" : response.token,
			response.minecraftName == null ? "" : response.minecraftName,
			response.expiresAt
		);
	}

	/**
	 * Uses the same six fields as createDiscordVerifyToken. Returns the relay's linked flag and
	 * its stored name color, mapping a null color to "".
	 */
	public DiscordProfileResult updateDiscordProfile(String minecraftName, String minecraftUuid, String memberId, String nameColor, String displayName, String embedColor) {
		DiscordProfileRequest request = new DiscordProfileRequest();
		request.minecraftName = minecraftName == null ? "" : minecraftName;
		request.minecraftUuid = minecraftUuid == null ? "" : minecraftUuid;
		request.memberId = memberId == null ? "" : memberId;
		request.nameColor = nameColor == null ? "" : nameColor;
		request.displayName = displayName == null ? "" : displayName;
		request.embedColor = embedColor == null ? "" : embedColor;
		DiscordProfileResponse response = this.post("/v1/discord/profile", GSON.toJson(request), DiscordProfileResponse.class);
		if (!response.ok) {
			throw new IllegalStateException(response.error == null ? "Relay rejected the Discord profile update." : response.error);
		}
		return new DiscordProfileResult(response.linked, response.nameColor == null ? "" : response.nameColor);
	}

	/**
	 * Turns a relayed message into plaintext. Messages whose client starts with "system:" skip
	 * decryption; all others are decrypted and their JSON payload is checked before use.
	 */
	public PlainMessage decrypt(EncryptedMessage encryptedMessage) {
		// A system message body is shown as it arrives, under a fixed sender name and color, with
		// receivedAt standing in for sentAt and no item references.
		if (encryptedMessage.client() != null && encryptedMessage.client().startsWith("system:")) {
			return new PlainMessage("&#ffd166&lTeamChat Bot", encryptedMessage.body(), "#ffd166", encryptedMessage.receivedAt());
		}
		String json = CryptoBox.decrypt(this.teamId, this.teamSecret, encryptedMessage.nonce(), encryptedMessage.body());
		PlainPayload payload = GSON.fromJson(json, PlainPayload.class);
		// Only sender and message are required. A null color becomes "", and a missing sentAt
		// parses to 0.
		if (payload == null || payload.sender == null || payload.message == null) {
			throw new IllegalStateException("TeamChat message payload is invalid.");
		}
		// send puts references in the envelope, so a non-empty envelope list wins. Otherwise the
		// payload's list is used, and a null there becomes empty in PlainMessage's compact
		// constructor.
		List<Reference> itemReferences = encryptedMessage.itemReferences().isEmpty()
			? payload.itemReferences
			: encryptedMessage.itemReferences();
		return new PlainMessage(payload.sender, payload.message, payload.messageColor == null ? "" : payload.messageColor, payload.sentAt, itemReferences);
	}

	/**
	 * Same checks as the message version, but references come only from the decrypted payload,
	 * because pins have no envelope list.
	 */
	public PlainMessage decrypt(PinnedMessage pinnedMessage) {
		String json = CryptoBox.decrypt(this.teamId, this.teamSecret, pinnedMessage.nonce(), pinnedMessage.body());
		PlainPayload payload = GSON.fromJson(json, PlainPayload.class);
		if (payload == null || payload.sender == null || payload.message == null) {
			throw new IllegalStateException("TeamChat pin payload is invalid.");
		}
		return new PlainMessage(payload.sender, payload.message, payload.messageColor == null ? "" : payload.messageColor, payload.sentAt, payload.itemReferences);
	}

	/**
	 * GET with the default timeout and the optional relay token header.
	 */
	private <T> T get(String path, Class<T> responseType) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(this.endpoint(path))
			.timeout(DEFAULT_REQUEST_TIMEOUT)
			.GET();
		this.addToken(builder);
		return this.sendRequest(builder.build(), responseType);
	}

	private <T> T post(String path, String body, Class<T> responseType) {
		return this.post(path, body, responseType, DEFAULT_REQUEST_TIMEOUT);
	}

	/**
	 * A null timeout falls back to the default. Bodies are always sent as JSON, and the token
	 * header is added the same way as for GET.
	 */
	private <T> T post(String path, String body, Class<T> responseType, Duration timeout) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(this.endpoint(path))
			.timeout(timeout == null ? DEFAULT_REQUEST_TIMEOUT : timeout)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body));
		this.addToken(builder);
		return this.sendRequest(builder.build(), responseType);
	}

	/**
	 * Runs the request on the calling thread and blocks until the reply arrives or the timeout
	 * expires. Every failure surfaces as IllegalStateException, so callers handle only one
	 * exception type.
	 */
	private <T> T sendRequest(HttpRequest request, Class<T> responseType) {
		try {
			HttpResponse<String> response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Example: a 403 reply with body {"error":"bad token"} becomes "Relay returned HTTP
			// 403: bad token", and without an error field it becomes "Relay returned HTTP 403".
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				String error = this.responseError(response.body());
				throw new IllegalStateException("Relay returned HTTP " + response.statusCode() + (error.isBlank() ? "" : ": " + error));
			}
			// Only 2xx bodies reach this parse. Each caller then checks the reply's ok flag.
			return GSON.fromJson(response.body(), responseType);
		} catch (IOException exception) {
			throw new IllegalStateException("Could not reach relay.", exception);
		} catch (InterruptedException exception) {
			// Restores the interrupt flag cleared by the catch, so code further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Relay request was interrupted.", exception);
		}
	}

	/**
	 * The relay token goes in a header rather than the URL, and only when it is non-blank.
	 */
	private void addToken(HttpRequest.Builder builder) {
		if (!this.relayToken.isBlank()) {
			builder.header("X-PrivateChat-Token", this.relayToken);
		}
	}

	/**
	 * URI.create throws IllegalArgumentException if relayUrl plus the path is not a valid URI, for
	 * example when it contains a space.
	 */
	private URI endpoint(String path) {
		return URI.create(this.relayUrl + path);
	}

	/**
	 * URLEncoder uses form encoding, so a space becomes "+" and reserved characters become %XX
	 * sequences in UTF-8.
	 */
	private String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Null becomes "". Surrounding whitespace is trimmed first, then every trailing slash is
	 * removed; for example, " base/// " becomes "base".
	 */
	private String trimTrailingSlash(String value) {
		String trimmed = value == null ? "" : value.trim();
		while (trimmed.endsWith("/")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}

	/**
	 * Returns the highest id, starting from 0. An empty list, or a list whose ids are all zero or
	 * below, gives 0, which poll treats as "no history".
	 */
	private long latestMessageId(List<EncryptedMessage> messages) {
		long latest = 0;
		for (EncryptedMessage message : messages) {
			latest = Math.max(latest, message.id());
		}
		return latest;
	}

	/**
	 * Hash of the stored team secret, as sent by joinTeam.
	 */
	private String secretHash() {
		return this.secretHash(this.teamSecret);
	}

	/**
	 * SHA-256 over the lower-cased team id (Locale.ROOT), a zero byte, and the trimmed secret,
	 * written as 64 lowercase hex digits. The zero byte keeps team "ab" with secret "c" apart from
	 * team "a" with secret "bc".
	 */
	private String secretHash(String secret) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(this.teamId.toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
			digest.update((secret == null ? "" : secret.trim()).getBytes(StandardCharsets.UTF_8));
			byte[] bytes = digest.digest();
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte value : bytes) {
				// "%02x" formats each signed byte as two hex digits. Format widens a negative byte
				// through its unsigned form, so -1 prints as "ff".
				hex.append(String.format(java.util.Locale.ROOT, "%02x", value));
			}
			return hex.toString();
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Pulls the first "error" string value from a reply body without full JSON parsing, so even a
	 * body that is not valid JSON can still yield a message.
	 */
	private String responseError(String body) {
		if (body == null || body.isBlank()) return "";
		// The group accepts backslash escapes or any character except a quote or backslash, so an
		// escaped quote does not end the match.
		Matcher matcher = Pattern.compile("\"error\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(body);
		if (!matcher.find()) return "";
		// Only \" and \\ are unescaped; other escapes such as \n stay as written. Example: bad
		// \"team\" becomes bad "team".
		return matcher.group(1)
			.replace("\\\"", "\"")
			.replace("\\\\", "\\");
	}

	/**
	 * Decrypted or locally built chat message; the four-argument constructor supplies an empty
	 * reference list.
	 */
	@Environment(EnvType.CLIENT)
	public record PlainMessage(String sender, String message, String messageColor, long sentAt, List<Reference> itemReferences) {
		public PlainMessage(String sender, String message, String messageColor, long sentAt) {
			this(sender, message, messageColor, sentAt, List.of());
		}

		/**
		 * Turns null references into an empty list and copies any given list, so every
		 * PlainMessage holds an unmodifiable, non-null list.
		 */
		public PlainMessage {
			itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
		}
	}

	@Environment(EnvType.CLIENT)
	public record SentMessage(long id, String nonce, PlainMessage message) {
	}

	/**
	 * cursorReset is true only when poll found the cursor ahead of the relay. deleted is true only
	 * when the relay reported the team as deleted, and deleteReason is non-empty only in that
	 * case.
	 */
	@Environment(EnvType.CLIENT)
	public record PollResult(long latest, boolean cursorReset, List<EncryptedMessage> messages, boolean deleted, String deleteReason, List<TypingSummary> typing) {
	}

	/**
	 * A relayed message exactly as stored. nonce and body are ciphertext unless client starts with
	 * "system:", and itemReferences is the clear list that send puts in the envelope.
	 */
	@Environment(EnvType.CLIENT)
	public record EncryptedMessage(long id, String client, String member, String nonce, String body, long receivedAt, List<Reference> itemReferences) {
		/**
		 * Normalizes a null reference list to an empty one and copies any given list.
		 */
		public EncryptedMessage {
			itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
		}
	}

	@Environment(EnvType.CLIENT)
	public record TypingSummary(String member, String displayName, long expiresAt) {
	}

	@Environment(EnvType.CLIENT)
	public record HistoryPage(int page, int limit, int total, List<EncryptedMessage> messages) {
	}

	/**
	 * Built by joinTeam with null text fields replaced by "" and a null role replaced by "member".
	 */
	@Environment(EnvType.CLIENT)
	public record TeamJoinResult(boolean owner, String ownerToken, int memberCount, String displayName, boolean invitesEnabled, boolean discordEmbedsEnabled, boolean everyoneMentionsEnabled, String role, boolean ownershipTransferred) {
	}

	@Environment(EnvType.CLIENT)
	public record TeamLeaveResult(int memberCount, boolean deleted) {
	}

	@Environment(EnvType.CLIENT)
	public record TeamDeleteResult(int messagesRemoved, int invitesRemoved, int discordBindingsRemoved) {
	}

	@Environment(EnvType.CLIENT)
	public record TeamSettings(boolean owner, String displayName, boolean invitesEnabled, boolean discordEmbedsEnabled, boolean everyoneMentionsEnabled, int memberCount) {
	}

	@Environment(EnvType.CLIENT)
	public record CreatedInvite(String code, String team, int usesRemaining, long expiresAt) {
	}

	@Environment(EnvType.CLIENT)
	public record InviteSummary(String code, String team, int usesRemaining, long createdAt, long expiresAt, String createdBy) {
	}

	/**
	 * Carries the team secret returned by redeemInvite as plain text.
	 */
	@Environment(EnvType.CLIENT)
	public record RedeemedInvite(String team, String secret, int usesRemaining) {
	}

	@Environment(EnvType.CLIENT)
	public record DiscordVerifyToken(String token, String minecraftName, long expiresAt) {
	}

	@Environment(EnvType.CLIENT)
	public record DiscordProfileResult(boolean linked, String nameColor) {
	}

	@Environment(EnvType.CLIENT)
	public record MemberSummary(String memberId, String displayName, boolean owner, String role, long joinedAt, long lastSeen) {
	}

	@Environment(EnvType.CLIENT)
	public record TransferOwnerResult(String member, String displayName) {
	}

	@Environment(EnvType.CLIENT)
	public record RevokeMembersResult(int removed, int remaining) {
	}

	@Environment(EnvType.CLIENT)
	public record RoleResult(String member, String displayName, String role) {
	}

	@Environment(EnvType.CLIENT)
	public record ModerationResult(String member, String displayName, int remaining) {
	}

	@Environment(EnvType.CLIENT)
	public record BanSummary(String memberId, String displayName, long bannedAt, String bannedBy, String reason) {
	}

	/**
	 * One audit record; deletedMessage and itemReferences carry what deleteHistoryMessage sent.
	 */
	@Environment(EnvType.CLIENT)
	public record AuditEntry(String action, String actorMember, String actorDisplayName, String targetMember, String targetDisplayName, String detail, String deletedMessage, List<Reference> itemReferences, long at) {
		/**
		 * Normalizes a null reference list to an empty one and copies any given list.
		 */
		public AuditEntry {
			itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
		}
	}

	/**
	 * nonce and body are ciphertext written by addPin and readable only through
	 * decrypt(PinnedMessage).
	 */
	@Environment(EnvType.CLIENT)
	public record PinnedMessage(int id, String nonce, String body, long createdAt, String createdBy) {
	}

	@Environment(EnvType.CLIENT)
	public record RelayStatus(int memberCount, int discordBindings, int retainedMessages, long latest) {
	}

	/**
	 * The JSON sealed inside every ciphertext. These field names form the encrypted format shared
	 * by send, addPin and both decrypt methods, so changing one breaks reading of messages already
	 * stored.
	 */
	@Environment(EnvType.CLIENT)
	private static class PlainPayload {
		String sender;
		String message;
		String messageColor;
		List<Reference> itemReferences;
		long sentAt;
	}

	/**
	 * The unencrypted envelope for /v1/send. The relay can read every field here, including the
	 * references and sentAt; only the message itself is hidden inside nonce and body.
	 */
	@Environment(EnvType.CLIENT)
	private static class SendRequest {
		String team;
		String client;
		String member;
		String displayName;
		String nonce;
		String body;
		List<Reference> itemReferences;
		long sentAt;
	}

	@Environment(EnvType.CLIENT)
	private static class SendResponse {
		boolean ok;
		long id;
		String error;
	}

	/**
	 * Parsed poll reply. Any list may arrive null and is replaced by an empty list in poll.
	 */
	@Environment(EnvType.CLIENT)
	private static class PollResponse {
		boolean ok;
		long latest;
		boolean deleted;
		String deleteReason;
		List<EncryptedMessage> messages;
		List<TypingSummary> typing;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class TypingRequest {
		String team;
		String member;
		String displayName;
		boolean active;
	}

	@Environment(EnvType.CLIENT)
	private static class TypingResponse {
		boolean ok;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class HistoryResponse {
		boolean ok;
		int page;
		int limit;
		int total;
		List<EncryptedMessage> messages;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class HistoryDeleteRequest {
		String team;
		String ownerToken;
		String member;
		long messageId;
		String deletedMessage;
		List<Reference> itemReferences;
	}

	@Environment(EnvType.CLIENT)
	private static class HistoryDeleteResponse {
		boolean ok;
		boolean deleted;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class TeamJoinRequest {
		String team;
		String member;
		String ownerToken;
		String secretHash;
		String displayName;
		String previousMember;
	}

	/**
	 * Gson runs this class's no-argument constructor before filling fields, so these initial
	 * values apply whenever the relay leaves a key out.
	 */
	@Environment(EnvType.CLIENT)
	private static class TeamJoinResponse {
		boolean ok;
		boolean owner;
		String ownerToken;
		int memberCount;
		String displayName;
		boolean invitesEnabled = true;
		boolean discordEmbedsEnabled = true;
		boolean everyoneMentionsEnabled = false;
		String role = "member";
		boolean ownershipTransferred;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class TeamLeaveRequest {
		String team;
		String member;
	}

	@Environment(EnvType.CLIENT)
	private static class TeamLeaveResponse {
		boolean ok;
		int memberCount;
		boolean deleted;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class TeamDeleteRequest {
		String team;
		String ownerToken;
	}

	@Environment(EnvType.CLIENT)
	private static class TeamDeleteResponse {
		boolean ok;
		int messagesRemoved;
		int invitesRemoved;
		int discordBindingsRemoved;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class TeamSettingsRequest {
		String team;
		String ownerToken;
	}

	/**
	 * Carries both the hash of a new secret and the secret itself. updateTeamSettings sets every
	 * field explicitly, so the initial values here are always overwritten.
	 */
	@Environment(EnvType.CLIENT)
	private static class TeamSettingsUpdateRequest {
		String team;
		String ownerToken;
		String member;
		String displayName;
		boolean invitesEnabled;
		boolean discordEmbedsEnabled = true;
		boolean everyoneMentionsEnabled = false;
		String secretHash;
		String secret;
	}

	/**
	 * Defaults used when the relay omits the flags; shared by teamSettings and updateTeamSettings.
	 */
	@Environment(EnvType.CLIENT)
	private static class TeamSettingsResponse {
		boolean ok;
		boolean owner;
		String displayName;
		boolean invitesEnabled = true;
		boolean discordEmbedsEnabled = true;
		boolean everyoneMentionsEnabled = false;
		int memberCount;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class MemberListResponse {
		boolean ok;
		List<MemberSummary> members;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class RelayStatusResponse {
		boolean ok;
		int memberCount;
		int discordBindings;
		int retainedMessages;
		long latest;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class TransferOwnerRequest {
		String team;
		String ownerToken;
		String target;
	}

	@Environment(EnvType.CLIENT)
	private static class TransferOwnerResponse {
		boolean ok;
		String member;
		String displayName;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class RevokeMembersRequest {
		String team;
		String ownerToken;
		String keepMember;
	}

	@Environment(EnvType.CLIENT)
	private static class RevokeMembersResponse {
		boolean ok;
		int removed;
		int remaining;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class ModerationRequest {
		String team;
		String ownerToken;
		String member;
		String target;
		String reason;
	}

	@Environment(EnvType.CLIENT)
	private static class ModerationResponse {
		boolean ok;
		String member;
		String displayName;
		int remaining;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class OwnerRequest {
		String team;
		String ownerToken;
	}

	@Environment(EnvType.CLIENT)
	private static class AuditRequest {
		String team;
		String ownerToken;
		String member;
		int limit;
	}

	@Environment(EnvType.CLIENT)
	private static class BanListResponse {
		boolean ok;
		List<BanSummary> bans;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class AuditResponse {
		boolean ok;
		List<AuditEntry> audit;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class RoleRequest {
		String team;
		String ownerToken;
		String target;
		String role;
	}

	@Environment(EnvType.CLIENT)
	private static class RoleResponse {
		boolean ok;
		String member;
		String displayName;
		String role;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class PinListResponse {
		boolean ok;
		List<PinnedMessage> pins;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class PinAddRequest {
		String team;
		String member;
		String nonce;
		String body;
	}

	@Environment(EnvType.CLIENT)
	private static class PinAddResponse {
		boolean ok;
		PinnedMessage pin;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class PinDeleteRequest {
		String team;
		String ownerToken;
		int pinId;
	}

	@Environment(EnvType.CLIENT)
	private static class PinDeleteResponse {
		boolean ok;
		boolean deleted;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteCreateRequest {
		String team;
		String secret;
		int uses;
		int ttlSeconds;
		String ownerToken;
		String member;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteCreateResponse {
		boolean ok;
		String code;
		String team;
		int usesRemaining;
		long expiresAt;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteListRequest {
		String team;
		String ownerToken;
		String member;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteListResponse {
		boolean ok;
		List<InviteSummary> invites;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteDeleteRequest {
		String team;
		String code;
		String ownerToken;
		String member;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteDeleteResponse {
		boolean ok;
		boolean deleted;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class InviteRedeemRequest {
		String code;
	}

	/**
	 * The only reply in the file that returns the team secret.
	 */
	@Environment(EnvType.CLIENT)
	private static class InviteRedeemResponse {
		boolean ok;
		String team;
		String secret;
		int usesRemaining;
		String error;
	}

	/**
	 * Has the same fields as DiscordProfileRequest; the two differ only in the endpoint they are
	 * posted to.
	 */
	@Environment(EnvType.CLIENT)
	private static class DiscordVerifyRequest {
		String minecraftName;
		String minecraftUuid;
		String memberId;
		String nameColor;
		String displayName;
		String embedColor;
	}

	@Environment(EnvType.CLIENT)
	private static class DiscordVerifyResponse {
		boolean ok;
		String token;
		String minecraftName;
		long expiresAt;
		String error;
	}

	@Environment(EnvType.CLIENT)
	private static class DiscordProfileRequest {
		String minecraftName;
		String minecraftUuid;
		String memberId;
		String nameColor;
		String displayName;
		String embedColor;
	}

	@Environment(EnvType.CLIENT)
	private static class DiscordProfileResponse {
		boolean ok;
		boolean linked;
		String nameColor;
		String error;
	}
}
