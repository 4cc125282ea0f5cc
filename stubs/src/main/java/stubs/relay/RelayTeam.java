// Stands in for the TeamChat relay server: the in-memory state of one team (members, messages, invites, pins, bans, audit).
package stubs.relay;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RelayTeam {
	static final String ROLE_MEMBER = "member";
	static final String ROLE_MODERATOR = "moderator";
	static final String ROLE_OWNER = "owner";

	final String id;
	final String key;
	final long createdAt;
	String secretHash;
	String displayName = "";
	boolean invitesEnabled = true;
	boolean discordEmbedsEnabled = true;
	boolean everyoneMentionsEnabled = false;
	String ownerMember = "";
	String pendingOwner = "";
	final Set<String> ownerTokens = new LinkedHashSet<>();
	final Map<String, Member> members = new LinkedHashMap<>();
	final Map<String, Ban> bans = new LinkedHashMap<>();
	final Map<String, String> removalNotices = new HashMap<>();
	final Map<String, Typing> typing = new LinkedHashMap<>();
	final List<Message> messages = new ArrayList<>();
	long lastMessageId;
	final Map<String, Invite> invites = new LinkedHashMap<>();
	final List<Pin> pins = new ArrayList<>();
	int lastPinId;
	final List<Audit> audit = new ArrayList<>();

	RelayTeam(String id, String secretHash, long createdAt) {
		this.id = id;
		this.key = teamKey(id);
		this.secretHash = secretHash;
		this.createdAt = createdAt;
	}

	static String teamKey(String teamId) {
		return teamId == null ? "" : teamId.trim().toLowerCase(Locale.ROOT);
	}

	static String accountKey(String memberId) {
		String lower = memberId == null ? "" : memberId.trim().toLowerCase(Locale.ROOT);
		if (lower.startsWith("mc:")) {
			String rest = lower.substring(3);
			int separator = rest.indexOf(':');
			return "mc:" + (separator >= 0 ? rest.substring(0, separator) : rest);
		}
		return lower;
	}

	static boolean sameAccount(String left, String right) {
		String leftKey = accountKey(left);
		return !leftKey.isEmpty() && leftKey.equals(accountKey(right));
	}

	Member member(String memberId) {
		return this.members.get(accountKey(memberId));
	}

	boolean isOwnerMember(String memberId) {
		return sameAccount(this.ownerMember, memberId);
	}

	boolean validOwnerToken(String token) {
		return token != null && !token.isBlank() && this.ownerTokens.contains(token.trim());
	}

	boolean isModerator(String memberId) {
		Member member = this.member(memberId);
		return member != null && !this.isOwnerMember(memberId) && ROLE_MODERATOR.equals(member.role);
	}

	String roleOf(Member member) {
		return this.isOwnerMember(member.id) ? ROLE_OWNER : member.role;
	}

	Ban ban(String memberId) {
		return memberId == null || memberId.isBlank() ? null : this.bans.get(accountKey(memberId));
	}

	String nameOf(String memberId) {
		Member member = this.member(memberId);
		if (member != null && !member.displayName.isBlank()) {
			return member.displayName;
		}
		Ban ban = this.ban(memberId);
		return ban == null ? "" : ban.displayName;
	}

	long latestRetainedId() {
		return this.messages.isEmpty() ? 0L : this.messages.get(this.messages.size() - 1).id;
	}

	static final class Member {
		String id;
		String displayName = "";
		String role = ROLE_MEMBER;
		final long joinedAt;
		long lastSeen;

		Member(String id, long joinedAt) {
			this.id = id;
			this.joinedAt = joinedAt;
			this.lastSeen = joinedAt;
		}
	}

	static final class Message {
		final long id;
		final String client;
		final String member;
		final String displayName;
		final String nonce;
		final String body;
		final long receivedAt;
		final JsonArray itemReferences;

		Message(long id, String client, String member, String displayName, String nonce, String body, long receivedAt, JsonArray itemReferences) {
			this.id = id;
			this.client = client;
			this.member = member;
			this.displayName = displayName;
			this.nonce = nonce;
			this.body = body;
			this.receivedAt = receivedAt;
			this.itemReferences = itemReferences;
		}
	}

	static final class Invite {
		final String code;
		final String secret;
		int usesRemaining;
		final long createdAt;
		final long expiresAt;
		final String createdBy;

		Invite(String code, String secret, int usesRemaining, long createdAt, long expiresAt, String createdBy) {
			this.code = code;
			this.secret = secret;
			this.usesRemaining = usesRemaining;
			this.createdAt = createdAt;
			this.expiresAt = expiresAt;
			this.createdBy = createdBy;
		}
	}

	static final class Pin {
		final int id;
		final String nonce;
		final String body;
		final long createdAt;
		final String createdBy;

		Pin(int id, String nonce, String body, long createdAt, String createdBy) {
			this.id = id;
			this.nonce = nonce;
			this.body = body;
			this.createdAt = createdAt;
			this.createdBy = createdBy;
		}
	}

	static final class Ban {
		final String memberId;
		final String displayName;
		final long bannedAt;
		final String bannedBy;
		final String reason;

		Ban(String memberId, String displayName, long bannedAt, String bannedBy, String reason) {
			this.memberId = memberId;
			this.displayName = displayName;
			this.bannedAt = bannedAt;
			this.bannedBy = bannedBy;
			this.reason = reason;
		}
	}

	static final class Typing {
		final String member;
		final String displayName;
		final long expiresAt;

		Typing(String member, String displayName, long expiresAt) {
			this.member = member;
			this.displayName = displayName;
			this.expiresAt = expiresAt;
		}
	}

	static final class Audit {
		final String action;
		final String actorMember;
		final String actorDisplayName;
		final String targetMember;
		final String targetDisplayName;
		final String detail;
		final String deletedMessage;
		final JsonArray itemReferences;
		final long at;

		Audit(String action, String actorMember, String actorDisplayName, String targetMember, String targetDisplayName,
			String detail, String deletedMessage, JsonArray itemReferences, long at) {
			this.action = action;
			this.actorMember = actorMember;
			this.actorDisplayName = actorDisplayName;
			this.targetMember = targetMember;
			this.targetDisplayName = targetDisplayName;
			this.detail = detail;
			this.deletedMessage = deletedMessage;
			this.itemReferences = itemReferences;
			this.at = at;
		}
	}

	static final class Tombstone {
		final String id;
		final String reason;
		final Set<String> pending = new LinkedHashSet<>();

		Tombstone(String id, String reason) {
			this.id = id;
			this.reason = reason;
		}
	}
}
