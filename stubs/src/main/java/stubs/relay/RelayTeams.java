// Stands in for the TeamChat relay server: the rules of every /v1 endpoint over the in-memory teams.
package stubs.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class RelayTeams {
	static final int MAX_RETAINED_MESSAGES = 1000;
	static final int MAX_POLL_MESSAGES = 200;
	static final int MAX_AUDIT_ENTRIES = 500;
	static final int MAX_PINS = 100;
	static final long TYPING_MILLIS = 6000L;
	static final long VERIFY_TOKEN_MILLIS = 10L * 60L * 1000L;
	private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final Pattern FORMAT_CODES = Pattern.compile("(?i)[&\u00a7]#[0-9a-f]{6}|[&\u00a7][0-9a-fk-or]");
	private static final Pattern HEX_COLOR = Pattern.compile("#?[0-9a-fA-F]{6}");

	private final Map<String, RelayTeam> teams = new HashMap<>();
	private final Map<String, RelayTeam.Tombstone> tombstones = new HashMap<>();
	private final Map<String, JsonObject> discordProfiles = new HashMap<>();
	private final Map<String, JsonObject> verifyTokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	synchronized JsonObject join(JsonObject request) {
		String teamId = requiredTeamId(request);
		String member = requiredMember(request, "member");
		String secretHash = text(request, "secretHash").toLowerCase(Locale.ROOT);
		if (secretHash.isEmpty()) {
			throw new Failure(400, "Secret hash is required.");
		}
		String displayName = clip(text(request, "displayName"), 128);
		String previousMember = clip(text(request, "previousMember"), 128);
		String ownerToken = text(request, "ownerToken");
		long now = now();
		String key = RelayTeam.teamKey(teamId);
		RelayTeam team = this.teams.get(key);
		boolean created = false;
		String issuedToken = "";
		if (team == null) {
			RelayTeam.Tombstone tombstone = this.tombstones.get(key);
			if (tombstone != null && tombstone.pending.contains(RelayTeam.accountKey(member))) {
				throw new Failure(410, "Chat " + tombstone.id + " was deleted" + ("owner".equals(tombstone.reason) ? " by the owner" : "") + ".");
			}
			team = new RelayTeam(teamId, secretHash, now);
			if (tombstone != null) {
				this.tombstones.remove(key);
				for (String pending : tombstone.pending) {
					team.removalNotices.put(pending, tombstone.reason);
				}
			}
			team.ownerMember = member;
			issuedToken = this.newToken();
			team.ownerTokens.add(issuedToken);
			this.teams.put(key, team);
			created = true;
		} else if (!team.secretHash.equals(secretHash)) {
			throw new Failure(403, "Team " + team.id + " already exists with a different secret.");
		}
		if (team.ban(member) != null || (!previousMember.isEmpty() && team.ban(previousMember) != null)) {
			throw new Failure(403, "You are banned from this chat.");
		}
		if (!previousMember.isEmpty() && !RelayTeam.sameAccount(previousMember, member)) {
			RelayTeam.Member old = team.members.remove(RelayTeam.accountKey(previousMember));
			if (old != null && team.member(member) == null) {
				old.id = member;
				team.members.put(RelayTeam.accountKey(member), old);
			}
			if (team.isOwnerMember(previousMember)) {
				team.ownerMember = member;
			}
			if (RelayTeam.sameAccount(team.pendingOwner, previousMember)) {
				team.pendingOwner = member;
			}
		}
		RelayTeam.Member entry = team.member(member);
		boolean newlyJoined = entry == null;
		if (entry == null) {
			entry = new RelayTeam.Member(member, now);
			team.members.put(RelayTeam.accountKey(member), entry);
		}
		entry.id = member;
		if (!displayName.isEmpty()) {
			entry.displayName = displayName;
		}
		entry.lastSeen = now;
		team.removalNotices.remove(RelayTeam.accountKey(member));
		boolean transferred = false;
		if (!created && !team.pendingOwner.isEmpty() && RelayTeam.sameAccount(team.pendingOwner, member)) {
			String previousOwner = team.ownerMember;
			RelayTeam.Member previousOwnerEntry = team.member(previousOwner);
			if (previousOwnerEntry != null) {
				previousOwnerEntry.role = RelayTeam.ROLE_MEMBER;
			}
			team.ownerMember = member;
			team.pendingOwner = "";
			team.ownerTokens.clear();
			issuedToken = this.newToken();
			team.ownerTokens.add(issuedToken);
			entry.role = RelayTeam.ROLE_MEMBER;
			transferred = true;
			this.audit(team, "transfer", member, "", previousOwner, "", "accepted ownership", now);
		}
		if (newlyJoined) {
			this.audit(team, "join", member, "", member, "", created ? "created the chat" : "", now);
		}
		boolean owner = team.isOwnerMember(member) && (!issuedToken.isEmpty() || team.validOwnerToken(ownerToken));
		JsonObject response = this.settingsJson(team, owner);
		response.addProperty("team", team.id);
		response.addProperty("ownerToken", owner ? (issuedToken.isEmpty() ? ownerToken.trim() : issuedToken) : "");
		response.addProperty("role", owner ? RelayTeam.ROLE_OWNER : entry.role);
		response.addProperty("ownershipTransferred", transferred);
		return response;
	}

	synchronized JsonObject leave(JsonObject request) {
		String member = requiredMember(request, "member");
		RelayTeam team = this.teams.get(RelayTeam.teamKey(requiredTeamId(request)));
		JsonObject response = ok();
		if (team == null) {
			response.addProperty("memberCount", 0);
			response.addProperty("deleted", false);
			return response;
		}
		long now = now();
		RelayTeam.Member removed = team.members.remove(RelayTeam.accountKey(member));
		team.typing.remove(RelayTeam.accountKey(member));
		if (removed != null) {
			this.audit(team, "leave", member, removed.displayName, member, removed.displayName, "", now);
		}
		boolean deleted = removed != null && team.members.isEmpty();
		if (deleted) {
			this.removeTeam(team, "empty", "");
		}
		response.addProperty("memberCount", team.members.size());
		response.addProperty("deleted", deleted);
		return response;
	}

	synchronized JsonObject deleteTeam(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		int messagesRemoved = team.messages.size();
		int invitesRemoved = team.invites.size();
		this.removeTeam(team, "owner", team.ownerMember);
		JsonObject response = ok();
		response.addProperty("messagesRemoved", messagesRemoved);
		response.addProperty("invitesRemoved", invitesRemoved);
		response.addProperty("discordBindingsRemoved", 0);
		return response;
	}

	synchronized JsonObject settings(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		return this.settingsJson(team, team.validOwnerToken(text(request, "ownerToken")));
	}

	synchronized JsonObject updateSettings(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String member = text(request, "member");
		long now = now();
		if (team.validOwnerToken(text(request, "ownerToken"))) {
			List<String> changes = new ArrayList<>();
			String displayName = clip(text(request, "displayName"), 48);
			if (!displayName.equals(team.displayName)) {
				team.displayName = displayName;
				changes.add(displayName.isEmpty() ? "name cleared" : "name \"" + stripCodes(displayName) + "\"");
			}
			boolean invitesEnabled = flag(request, "invitesEnabled", team.invitesEnabled);
			if (invitesEnabled != team.invitesEnabled) {
				team.invitesEnabled = invitesEnabled;
				changes.add(invitesEnabled ? "invites unlocked" : "invites locked");
			}
			boolean mentions = flag(request, "everyoneMentionsEnabled", team.everyoneMentionsEnabled);
			if (mentions != team.everyoneMentionsEnabled) {
				team.everyoneMentionsEnabled = mentions;
				changes.add(mentions ? "everyone mentions open to all" : "everyone mentions owner/mod only");
			}
			String newHash = text(request, "secretHash").toLowerCase(Locale.ROOT);
			String newSecret = text(request, "secret");
			if (newHash.isEmpty() && !newSecret.isEmpty()) {
				newHash = secretHash(team.id, newSecret);
			}
			if (!newHash.isEmpty() && !newHash.equals(team.secretHash)) {
				if (!newSecret.isEmpty() && !newHash.equals(secretHash(team.id, newSecret))) {
					throw new Failure(400, "Secret hash does not match the new secret.");
				}
				team.secretHash = newHash;
				team.invites.clear();
				changes.add("secret rotated");
			}
			String actor = member.isEmpty() ? team.ownerMember : member;
			if (!changes.isEmpty()) {
				this.audit(team, "settings", actor, "", "", "", String.join(", ", changes), now);
			}
			boolean embeds = flag(request, "discordEmbedsEnabled", team.discordEmbedsEnabled);
			if (embeds != team.discordEmbedsEnabled) {
				team.discordEmbedsEnabled = embeds;
				this.audit(team, "discord_embeds", actor, "", "", "", embeds ? "on" : "off", now);
			}
			return this.settingsJson(team, true);
		}
		if (!member.isEmpty() && team.isModerator(member)) {
			boolean mentions = flag(request, "everyoneMentionsEnabled", team.everyoneMentionsEnabled);
			if (mentions != team.everyoneMentionsEnabled) {
				team.everyoneMentionsEnabled = mentions;
				this.audit(team, "settings", member, "", "", "", mentions ? "everyone mentions open to all" : "everyone mentions owner/mod only", now);
			}
			return this.settingsJson(team, false);
		}
		throw new Failure(403, "Only the chat owner can change chat settings. Moderators can only toggle everyone mentions.");
	}

	synchronized JsonObject status(Map<String, String> query) {
		RelayTeam team = this.teams.get(RelayTeam.teamKey(query.getOrDefault("team", "")));
		JsonObject response = ok();
		response.addProperty("memberCount", team == null ? 0 : team.members.size());
		response.addProperty("discordBindings", 0);
		response.addProperty("retainedMessages", team == null ? 0 : team.messages.size());
		response.addProperty("latest", team == null ? 0L : team.latestRetainedId());
		return response;
	}

	synchronized JsonObject members(Map<String, String> query) {
		RelayTeam team = this.teams.get(RelayTeam.teamKey(query.getOrDefault("team", "")));
		JsonArray members = new JsonArray();
		if (team != null) {
			for (RelayTeam.Member member : team.members.values()) {
				JsonObject json = new JsonObject();
				json.addProperty("memberId", member.id);
				json.addProperty("displayName", member.displayName);
				json.addProperty("owner", team.isOwnerMember(member.id));
				json.addProperty("role", team.roleOf(member));
				json.addProperty("joinedAt", member.joinedAt);
				json.addProperty("lastSeen", member.lastSeen);
				members.add(json);
			}
		}
		JsonObject response = ok();
		response.add("members", members);
		return response;
	}

	synchronized JsonObject transfer(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		RelayTeam.Member target = this.findMember(team, text(request, "target"));
		if (team.isOwnerMember(target.id)) {
			throw new Failure(400, "You already own this chat.");
		}
		team.pendingOwner = target.id;
		this.audit(team, "transfer", team.ownerMember, "", target.id, target.displayName, "queued", now());
		JsonObject response = ok();
		response.addProperty("member", target.id);
		response.addProperty("displayName", target.displayName);
		return response;
	}

	synchronized JsonObject revoke(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String ownerToken = this.requireOwner(team, request);
		String keep = text(request, "keepMember");
		int removed = 0;
		Iterator<RelayTeam.Member> iterator = team.members.values().iterator();
		while (iterator.hasNext()) {
			RelayTeam.Member member = iterator.next();
			if (!RelayTeam.sameAccount(member.id, keep) && !team.isOwnerMember(member.id)) {
				iterator.remove();
				team.typing.remove(RelayTeam.accountKey(member.id));
				removed++;
			}
		}
		int tokens = team.ownerTokens.size();
		team.ownerTokens.removeIf(token -> !token.equals(ownerToken));
		removed += tokens - team.ownerTokens.size();
		this.audit(team, "revoke", keep.isEmpty() ? team.ownerMember : keep, "", "", "",
			removed + " session" + (removed == 1 ? "" : "s"), now());
		JsonObject response = ok();
		response.addProperty("removed", removed);
		response.addProperty("remaining", team.members.size());
		return response;
	}

	synchronized JsonObject kick(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String actor = text(request, "member");
		boolean owner = team.validOwnerToken(text(request, "ownerToken"));
		if (!owner && !(!actor.isEmpty() && team.isModerator(actor))) {
			throw new Failure(403, "Only owners and moderators can kick members.");
		}
		if (owner) {
			actor = team.ownerMember;
		}
		RelayTeam.Member target = this.findMember(team, text(request, "target"));
		if (team.isOwnerMember(target.id)) {
			throw new Failure(403, "The chat owner cannot be kicked.");
		}
		if (RelayTeam.sameAccount(target.id, actor)) {
			throw new Failure(400, "Use /tc leave to leave the chat yourself.");
		}
		if (!owner && !RelayTeam.ROLE_MEMBER.equals(target.role)) {
			throw new Failure(403, "Moderators can kick regular members only.");
		}
		String reason = clip(text(request, "reason"), 96);
		String key = RelayTeam.accountKey(target.id);
		team.members.remove(key);
		team.typing.remove(key);
		team.removalNotices.put(key, "kicked");
		if (RelayTeam.sameAccount(team.pendingOwner, target.id)) {
			team.pendingOwner = "";
		}
		this.audit(team, "kick", actor, "", target.id, target.displayName, reason, now());
		return this.moderationJson(team, target.id, target.displayName);
	}

	synchronized JsonObject ban(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		String targetText = text(request, "target");
		RelayTeam.Member target = this.findMemberOrNull(team, targetText);
		String targetId;
		String targetName;
		if (target != null) {
			targetId = target.id;
			targetName = target.displayName;
		} else if (targetText.contains(":")) {
			targetId = clip(targetText, 128);
			targetName = "";
		} else {
			throw new Failure(404, "No tracked member matches " + targetText + ".");
		}
		if (team.isOwnerMember(targetId)) {
			throw new Failure(403, "The chat owner cannot be banned.");
		}
		String reason = clip(text(request, "reason"), 96);
		long now = now();
		String key = RelayTeam.accountKey(targetId);
		team.members.remove(key);
		team.typing.remove(key);
		team.removalNotices.remove(key);
		team.bans.put(key, new RelayTeam.Ban(targetId, targetName, now, team.ownerMember, reason));
		if (RelayTeam.sameAccount(team.pendingOwner, targetId)) {
			team.pendingOwner = "";
		}
		this.audit(team, "ban", team.ownerMember, "", targetId, targetName, reason, now);
		return this.moderationJson(team, targetId, targetName);
	}

	synchronized JsonObject unban(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		String targetText = stripMention(text(request, "target"));
		if (targetText.isEmpty()) {
			throw new Failure(400, "Name a banned member.");
		}
		RelayTeam.Ban ban = team.ban(targetText);
		if (ban == null) {
			List<RelayTeam.Ban> matches = new ArrayList<>();
			for (RelayTeam.Ban candidate : team.bans.values()) {
				if (stripCodes(candidate.displayName).equalsIgnoreCase(targetText)
					|| candidate.memberId.toLowerCase(Locale.ROOT).startsWith(targetText.toLowerCase(Locale.ROOT))) {
					matches.add(candidate);
				}
			}
			if (matches.size() > 1) {
				throw new Failure(409, "More than one ban matches " + targetText + "; use the member id.");
			}
			ban = matches.isEmpty() ? null : matches.get(0);
		}
		if (ban == null) {
			throw new Failure(404, "No ban matches " + targetText + ".");
		}
		team.bans.remove(RelayTeam.accountKey(ban.memberId));
		team.removalNotices.remove(RelayTeam.accountKey(ban.memberId));
		this.audit(team, "unban", team.ownerMember, "", ban.memberId, ban.displayName, "", now());
		return this.moderationJson(team, ban.memberId, ban.displayName);
	}

	synchronized JsonObject bans(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		JsonArray bans = new JsonArray();
		for (RelayTeam.Ban ban : team.bans.values()) {
			JsonObject json = new JsonObject();
			json.addProperty("memberId", ban.memberId);
			json.addProperty("displayName", ban.displayName);
			json.addProperty("bannedAt", ban.bannedAt);
			json.addProperty("bannedBy", ban.bannedBy);
			json.addProperty("reason", ban.reason);
			bans.add(json);
		}
		JsonObject response = ok();
		response.add("bans", bans);
		return response;
	}

	synchronized JsonObject audit(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwnerOrModerator(team, request, "Only owners and moderators can view the audit log.");
		int limit = (int) Math.max(1L, Math.min(MAX_AUDIT_ENTRIES, number(request, "limit", 50L)));
		JsonArray entries = new JsonArray();
		for (int index = team.audit.size() - 1; index >= 0 && entries.size() < limit; index--) {
			RelayTeam.Audit entry = team.audit.get(index);
			JsonObject json = new JsonObject();
			json.addProperty("action", entry.action);
			json.addProperty("actorMember", entry.actorMember);
			json.addProperty("actorDisplayName", entry.actorDisplayName);
			json.addProperty("targetMember", entry.targetMember);
			json.addProperty("targetDisplayName", entry.targetDisplayName);
			json.addProperty("detail", entry.detail);
			json.addProperty("deletedMessage", entry.deletedMessage);
			json.add("itemReferences", entry.itemReferences.deepCopy());
			json.addProperty("at", entry.at);
			entries.add(json);
		}
		JsonObject response = ok();
		response.add("audit", entries);
		return response;
	}

	synchronized JsonObject role(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		RelayTeam.Member target = this.findMember(team, text(request, "target"));
		String requested = text(request, "role").toLowerCase(Locale.ROOT);
		String role = switch (requested) {
			case "mod", "moderator" -> RelayTeam.ROLE_MODERATOR;
			case "member", "" -> RelayTeam.ROLE_MEMBER;
			case "owner" -> throw new Failure(400, "Use /tc transfer to hand over ownership.");
			default -> throw new Failure(400, "Unknown role " + requested + ". Use member or mod.");
		};
		if (team.isOwnerMember(target.id)) {
			throw new Failure(400, "The chat owner's role cannot be changed.");
		}
		target.role = role;
		this.audit(team, "role", team.ownerMember, "", target.id, target.displayName, role, now());
		JsonObject response = ok();
		response.addProperty("member", target.id);
		response.addProperty("displayName", target.displayName);
		response.addProperty("role", role);
		return response;
	}

	synchronized JsonObject send(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String member = clip(text(request, "member"), 128);
		String client = clip(text(request, "client"), 128);
		if (client.toLowerCase(Locale.ROOT).startsWith("system:")) {
			throw new Failure(400, "Client ids starting with system: are reserved for the relay.");
		}
		this.requireNotRemoved(team, member);
		String nonce = text(request, "nonce");
		String body = text(request, "body");
		if (nonce.isEmpty() || body.isEmpty()) {
			throw new Failure(400, "Message nonce and body are required.");
		}
		long now = now();
		String displayName = clip(text(request, "displayName"), 128);
		RelayTeam.Member entry = member.isEmpty() ? null : team.member(member);
		if (entry != null) {
			entry.lastSeen = now;
			if (!displayName.isEmpty()) {
				entry.displayName = displayName;
			}
		}
		if (!member.isEmpty()) {
			team.typing.remove(RelayTeam.accountKey(member));
		}
		long id = ++team.lastMessageId;
		team.messages.add(new RelayTeam.Message(id, client, member, displayName, nonce, body, now, array(request, "itemReferences")));
		while (team.messages.size() > MAX_RETAINED_MESSAGES) {
			team.messages.remove(0);
		}
		JsonObject response = ok();
		response.addProperty("id", id);
		return response;
	}

	synchronized JsonObject poll(Map<String, String> query) {
		String teamId = query.getOrDefault("team", "").trim();
		if (teamId.isEmpty()) {
			throw new Failure(400, "Team id is required.");
		}
		long after = parseLong(query.getOrDefault("after", "0"), "after");
		String member = clip(query.getOrDefault("member", "").trim(), 128);
		String displayName = clip(query.getOrDefault("displayName", "").trim(), 128);
		String key = RelayTeam.teamKey(teamId);
		RelayTeam team = this.teams.get(key);
		JsonObject response = ok();
		JsonArray messages = new JsonArray();
		JsonArray typing = new JsonArray();
		response.add("messages", messages);
		response.add("typing", typing);
		if (team == null) {
			RelayTeam.Tombstone tombstone = this.tombstones.get(key);
			response.addProperty("latest", 0L);
			response.addProperty("deleted", tombstone != null);
			response.addProperty("deleteReason", tombstone == null ? "" : tombstone.reason);
			if (tombstone != null && !member.isEmpty()) {
				tombstone.pending.remove(RelayTeam.accountKey(member));
			}
			return response;
		}
		String memberKey = RelayTeam.accountKey(member);
		String notice = member.isEmpty() ? null : team.ban(member) != null ? "banned" : team.removalNotices.remove(memberKey);
		if (notice != null) {
			response.addProperty("latest", team.latestRetainedId());
			response.addProperty("deleted", true);
			response.addProperty("deleteReason", notice);
			return response;
		}
		long now = now();
		RelayTeam.Member entry = member.isEmpty() ? null : team.member(member);
		if (entry != null) {
			entry.lastSeen = now;
			if (!displayName.isEmpty()) {
				entry.displayName = displayName;
			}
		}
		for (RelayTeam.Message message : team.messages) {
			if (message.id > after) {
				messages.add(messageJson(message));
				if (messages.size() >= MAX_POLL_MESSAGES) {
					break;
				}
			}
		}
		team.typing.values().removeIf(presence -> presence.expiresAt <= now);
		for (RelayTeam.Typing presence : team.typing.values()) {
			if (!member.isEmpty() && RelayTeam.sameAccount(presence.member, member)) {
				continue;
			}
			JsonObject json = new JsonObject();
			json.addProperty("member", presence.member);
			json.addProperty("displayName", presence.displayName);
			json.addProperty("expiresAt", presence.expiresAt);
			typing.add(json);
		}
		response.addProperty("latest", team.latestRetainedId());
		response.addProperty("deleted", false);
		response.addProperty("deleteReason", "");
		return response;
	}

	synchronized JsonObject typing(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String member = requiredMember(request, "member");
		this.requireNotRemoved(team, member);
		String key = RelayTeam.accountKey(member);
		if (flag(request, "active", false)) {
			team.typing.put(key, new RelayTeam.Typing(member, clip(text(request, "displayName"), 128), now() + TYPING_MILLIS));
		} else {
			team.typing.remove(key);
		}
		return ok();
	}

	synchronized JsonObject history(Map<String, String> query) {
		RelayTeam team = this.teams.get(RelayTeam.teamKey(query.getOrDefault("team", "")));
		int page = (int) Math.max(1L, Math.min(1_000_000L, parseLong(query.getOrDefault("page", "1"), "page")));
		int limit = (int) Math.max(1L, Math.min(100L, parseLong(query.getOrDefault("limit", "24"), "limit")));
		List<RelayTeam.Message> retained = team == null ? List.of() : team.messages;
		int total = retained.size();
		int end = Math.max(0, total - (page - 1) * limit);
		int start = Math.max(0, end - limit);
		JsonArray messages = new JsonArray();
		for (int index = start; index < end; index++) {
			messages.add(messageJson(retained.get(index)));
		}
		JsonObject response = ok();
		response.addProperty("page", page);
		response.addProperty("limit", limit);
		response.addProperty("total", total);
		response.add("messages", messages);
		return response;
	}

	synchronized JsonObject deleteHistoryMessage(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String actor = this.requireOwnerOrModerator(team, request, "Only owners and moderators can delete retained messages.");
		long messageId = number(request, "messageId", 0L);
		RelayTeam.Message found = null;
		for (RelayTeam.Message message : team.messages) {
			if (message.id == messageId) {
				found = message;
				break;
			}
		}
		JsonObject response = ok();
		response.addProperty("deleted", found != null);
		if (found == null) {
			return response;
		}
		team.messages.remove(found);
		String targetName = found.displayName.isEmpty() ? team.nameOf(found.member) : found.displayName;
		this.audit(team, new RelayTeam.Audit("message_delete", actor, team.nameOf(actor), found.member, targetName,
			"message #" + found.id, clip(text(request, "deletedMessage"), 2048), array(request, "itemReferences"), now()));
		return response;
	}

	synchronized JsonObject pins(Map<String, String> query) {
		RelayTeam team = this.teams.get(RelayTeam.teamKey(query.getOrDefault("team", "")));
		JsonArray pins = new JsonArray();
		if (team != null) {
			for (RelayTeam.Pin pin : team.pins) {
				pins.add(pinJson(pin));
			}
		}
		JsonObject response = ok();
		response.add("pins", pins);
		return response;
	}

	synchronized JsonObject addPin(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String member = clip(text(request, "member"), 128);
		this.requireNotRemoved(team, member);
		String nonce = text(request, "nonce");
		String body = text(request, "body");
		if (nonce.isEmpty() || body.isEmpty()) {
			throw new Failure(400, "Pin nonce and body are required.");
		}
		if (team.pins.size() >= MAX_PINS) {
			throw new Failure(409, "This chat already has " + MAX_PINS + " pinned messages. Delete one first.");
		}
		RelayTeam.Pin pin = new RelayTeam.Pin(++team.lastPinId, nonce, body, now(), member);
		team.pins.add(pin);
		JsonObject response = ok();
		response.add("pin", pinJson(pin));
		return response;
	}

	synchronized JsonObject deletePin(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwner(team, request);
		long pinId = number(request, "pinId", 0L);
		boolean deleted = team.pins.removeIf(pin -> pin.id == pinId);
		JsonObject response = ok();
		response.addProperty("deleted", deleted);
		return response;
	}

	synchronized JsonObject createInvite(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String member = clip(text(request, "member"), 128);
		boolean owner = team.validOwnerToken(text(request, "ownerToken"));
		if (!owner) {
			if (member.isEmpty() || team.member(member) == null) {
				throw new Failure(403, "Join the chat before creating invites.");
			}
			if (!team.isModerator(member) && !team.invitesEnabled) {
				throw new Failure(403, "Invites are owner-only for this chat.");
			}
		}
		String secret = text(request, "secret");
		if (secret.isEmpty() || !secretHash(team.id, secret).equals(team.secretHash)) {
			throw new Failure(403, "Invite secret does not match this chat's secret.");
		}
		long now = now();
		this.pruneInvites(team, now);
		int uses = (int) Math.max(1L, Math.min(1000L, number(request, "uses", 1L)));
		long requestedTtl = number(request, "ttlSeconds", 0L);
		long ttlSeconds = requestedTtl <= 0L ? 24L * 3600L : Math.min(30L * 24L * 3600L, requestedTtl);
		String code;
		do {
			code = this.randomCode(8);
		} while (this.findInvite(code) != null);
		String creator = member.isEmpty() ? team.ownerMember : member;
		RelayTeam.Invite invite = new RelayTeam.Invite(code, secret, uses, now, now + ttlSeconds * 1000L, creator);
		team.invites.put(code, invite);
		this.audit(team, "invite_create", creator, "", "", "",
			code + ", " + uses + " use" + (uses == 1 ? "" : "s") + ", " + (ttlSeconds >= 60L ? ttlSeconds / 60L + " min" : ttlSeconds + " s"), now);
		JsonObject response = ok();
		response.addProperty("code", code);
		response.addProperty("team", team.id);
		response.addProperty("usesRemaining", uses);
		response.addProperty("expiresAt", invite.expiresAt);
		return response;
	}

	synchronized JsonObject listInvites(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		this.requireOwnerOrModerator(team, request, "Only owners and moderators can view invites.");
		this.pruneInvites(team, now());
		JsonArray invites = new JsonArray();
		for (RelayTeam.Invite invite : team.invites.values()) {
			JsonObject json = new JsonObject();
			json.addProperty("code", invite.code);
			json.addProperty("team", team.id);
			json.addProperty("usesRemaining", invite.usesRemaining);
			json.addProperty("createdAt", invite.createdAt);
			json.addProperty("expiresAt", invite.expiresAt);
			json.addProperty("createdBy", invite.createdBy);
			invites.add(json);
		}
		JsonObject response = ok();
		response.add("invites", invites);
		return response;
	}

	synchronized JsonObject deleteInvite(JsonObject request) {
		RelayTeam team = this.requiredTeam(request);
		String member = clip(text(request, "member"), 128);
		boolean owner = team.validOwnerToken(text(request, "ownerToken"));
		this.pruneInvites(team, now());
		String code = text(request, "code").toUpperCase(Locale.ROOT);
		RelayTeam.Invite invite = team.invites.get(code);
		if (!owner) {
			if (member.isEmpty() || team.member(member) == null) {
				throw new Failure(403, "Only owners and moderators can delete invites.");
			}
			if (invite != null && !RelayTeam.sameAccount(invite.createdBy, member)) {
				throw new Failure(403, "Moderators can only delete invites they created.");
			}
		}
		JsonObject response = ok();
		response.addProperty("deleted", invite != null);
		if (invite != null) {
			team.invites.remove(code);
			this.audit(team, "invite_delete", owner && member.isEmpty() ? team.ownerMember : member, "", "", "", code, now());
		}
		return response;
	}

	synchronized JsonObject redeemInvite(JsonObject request) {
		String code = text(request, "code").toUpperCase(Locale.ROOT);
		long now = now();
		RelayTeam owningTeam = null;
		for (RelayTeam team : this.teams.values()) {
			this.pruneInvites(team, now);
			if (team.invites.containsKey(code)) {
				owningTeam = team;
			}
		}
		if (code.isEmpty() || owningTeam == null) {
			throw new Failure(404, "Invite is invalid or expired.");
		}
		RelayTeam.Invite invite = owningTeam.invites.get(code);
		invite.usesRemaining--;
		if (invite.usesRemaining <= 0) {
			owningTeam.invites.remove(code);
		}
		this.audit(owningTeam, "invite_redeem", "", "", "", "",
			code + ", " + invite.usesRemaining + " use" + (invite.usesRemaining == 1 ? "" : "s") + " left", now);
		JsonObject response = ok();
		response.addProperty("team", owningTeam.id);
		response.addProperty("secret", invite.secret);
		response.addProperty("usesRemaining", invite.usesRemaining);
		return response;
	}

	synchronized JsonObject discordVerify(JsonObject request) {
		String minecraftName = clip(text(request, "minecraftName"), 32);
		if (minecraftName.isEmpty()) {
			throw new Failure(400, "Minecraft name is required.");
		}
		JsonObject profile = this.storeDiscordProfile(request);
		long now = now();
		this.verifyTokens.values().removeIf(entry -> entry.get("expiresAt").getAsLong() <= now);
		String token;
		do {
			token = "TC-" + this.randomCode(8);
		} while (this.verifyTokens.containsKey(token));
		JsonObject entry = profile.deepCopy();
		entry.addProperty("expiresAt", now + VERIFY_TOKEN_MILLIS);
		this.verifyTokens.put(token, entry);
		JsonObject response = ok();
		response.addProperty("token", token);
		response.addProperty("minecraftName", minecraftName);
		response.addProperty("expiresAt", now + VERIFY_TOKEN_MILLIS);
		return response;
	}

	synchronized JsonObject discordProfile(JsonObject request) {
		JsonObject profile = this.storeDiscordProfile(request);
		JsonObject response = ok();
		response.addProperty("linked", false);
		response.addProperty("nameColor", profile.get("nameColor").getAsString());
		return response;
	}

	private JsonObject storeDiscordProfile(JsonObject request) {
		String memberId = clip(text(request, "memberId"), 128);
		String minecraftUuid = clip(text(request, "minecraftUuid"), 64);
		String minecraftName = clip(text(request, "minecraftName"), 32);
		String key = !memberId.isEmpty() ? RelayTeam.accountKey(memberId)
			: !minecraftUuid.isEmpty() ? "mc:" + minecraftUuid.toLowerCase(Locale.ROOT)
			: "mc-name:" + minecraftName.toLowerCase(Locale.ROOT);
		if (key.equals("mc-name:")) {
			throw new Failure(400, "A member id, Minecraft UUID or name is required.");
		}
		JsonObject profile = new JsonObject();
		profile.addProperty("memberId", memberId);
		profile.addProperty("minecraftName", minecraftName);
		profile.addProperty("minecraftUuid", minecraftUuid);
		profile.addProperty("nameColor", color(text(request, "nameColor")));
		profile.addProperty("displayName", clip(text(request, "displayName"), 128));
		profile.addProperty("embedColor", color(text(request, "embedColor")));
		this.discordProfiles.put(key, profile);
		return profile;
	}

	private JsonObject settingsJson(RelayTeam team, boolean owner) {
		JsonObject response = ok();
		response.addProperty("owner", owner);
		response.addProperty("displayName", team.displayName);
		response.addProperty("invitesEnabled", team.invitesEnabled);
		response.addProperty("discordEmbedsEnabled", team.discordEmbedsEnabled);
		response.addProperty("everyoneMentionsEnabled", team.everyoneMentionsEnabled);
		response.addProperty("memberCount", team.members.size());
		return response;
	}

	private JsonObject moderationJson(RelayTeam team, String member, String displayName) {
		JsonObject response = ok();
		response.addProperty("member", member);
		response.addProperty("displayName", displayName);
		response.addProperty("remaining", team.members.size());
		return response;
	}

	private static JsonObject messageJson(RelayTeam.Message message) {
		JsonObject json = new JsonObject();
		json.addProperty("id", message.id);
		json.addProperty("client", message.client);
		json.addProperty("member", message.member);
		json.addProperty("nonce", message.nonce);
		json.addProperty("body", message.body);
		json.addProperty("receivedAt", message.receivedAt);
		json.add("itemReferences", message.itemReferences.deepCopy());
		return json;
	}

	private static JsonObject pinJson(RelayTeam.Pin pin) {
		JsonObject json = new JsonObject();
		json.addProperty("id", pin.id);
		json.addProperty("nonce", pin.nonce);
		json.addProperty("body", pin.body);
		json.addProperty("createdAt", pin.createdAt);
		json.addProperty("createdBy", pin.createdBy);
		return json;
	}

	private void removeTeam(RelayTeam team, String reason, String exceptMember) {
		this.teams.remove(team.key);
		RelayTeam.Tombstone tombstone = new RelayTeam.Tombstone(team.id, reason);
		for (String key : team.members.keySet()) {
			if (!RelayTeam.sameAccount(key, exceptMember)) {
				tombstone.pending.add(key);
			}
		}
		this.tombstones.put(team.key, tombstone);
	}

	private RelayTeam requiredTeam(JsonObject request) {
		String teamId = requiredTeamId(request);
		RelayTeam team = this.teams.get(RelayTeam.teamKey(teamId));
		if (team == null) {
			RelayTeam.Tombstone tombstone = this.tombstones.get(RelayTeam.teamKey(teamId));
			if (tombstone != null) {
				throw new Failure(410, "Chat " + tombstone.id + " was deleted" + ("owner".equals(tombstone.reason) ? " by the owner" : "") + ".");
			}
			throw new Failure(404, "Team " + teamId + " is not registered on this relay. Join it first.");
		}
		return team;
	}

	private String requireOwner(RelayTeam team, JsonObject request) {
		String token = text(request, "ownerToken");
		if (!team.validOwnerToken(token)) {
			throw new Failure(403, "Only the chat owner can do that (owner token missing or not valid).");
		}
		return token;
	}

	private String requireOwnerOrModerator(RelayTeam team, JsonObject request, String message) {
		if (team.validOwnerToken(text(request, "ownerToken"))) {
			String member = text(request, "member");
			return member.isEmpty() ? team.ownerMember : member;
		}
		String member = text(request, "member");
		if (!member.isEmpty() && team.isModerator(member)) {
			return member;
		}
		throw new Failure(403, message);
	}

	private void requireNotRemoved(RelayTeam team, String member) {
		if (member.isEmpty()) {
			return;
		}
		if (team.ban(member) != null) {
			throw new Failure(403, "You are banned from this chat.");
		}
		String notice = team.removalNotices.get(RelayTeam.accountKey(member));
		if (notice != null) {
			throw new Failure(403, "You were removed from this chat (" + notice + ").");
		}
	}

	private RelayTeam.Member findMember(RelayTeam team, String target) {
		RelayTeam.Member member = this.findMemberOrNull(team, target);
		if (member == null) {
			throw new Failure(404, "No tracked member matches " + stripMention(target) + ".");
		}
		return member;
	}

	private RelayTeam.Member findMemberOrNull(RelayTeam team, String target) {
		String cleaned = stripMention(target);
		if (cleaned.isEmpty()) {
			throw new Failure(400, "Name a member.");
		}
		RelayTeam.Member direct = team.member(cleaned);
		if (direct == null) {
			direct = team.member("mc:" + cleaned);
		}
		if (direct == null) {
			direct = team.member("mc-name:" + cleaned);
		}
		if (direct != null) {
			return direct;
		}
		List<RelayTeam.Member> byName = new ArrayList<>();
		List<RelayTeam.Member> byPrefix = new ArrayList<>();
		String lower = cleaned.toLowerCase(Locale.ROOT);
		for (RelayTeam.Member member : team.members.values()) {
			if (stripCodes(member.displayName).equalsIgnoreCase(cleaned)) {
				byName.add(member);
			}
			String id = member.id.toLowerCase(Locale.ROOT);
			if (lower.length() >= 4 && (id.startsWith(lower) || id.startsWith("mc:" + lower))) {
				byPrefix.add(member);
			}
		}
		List<RelayTeam.Member> matches = byName.isEmpty() ? byPrefix : byName;
		if (matches.size() > 1) {
			throw new Failure(409, "More than one member matches " + cleaned + "; use the member id.");
		}
		return matches.isEmpty() ? null : matches.get(0);
	}

	private RelayTeam.Invite findInvite(String code) {
		for (RelayTeam team : this.teams.values()) {
			RelayTeam.Invite invite = team.invites.get(code);
			if (invite != null) {
				return invite;
			}
		}
		return null;
	}

	private void pruneInvites(RelayTeam team, long now) {
		team.invites.values().removeIf(invite -> invite.expiresAt <= now || invite.usesRemaining <= 0);
	}

	private void audit(RelayTeam team, String action, String actor, String actorName, String target, String targetName, String detail, long at) {
		this.audit(team, new RelayTeam.Audit(
			action,
			actor,
			actorName.isEmpty() && !actor.isEmpty() ? team.nameOf(actor) : actorName,
			target,
			targetName.isEmpty() && !target.isEmpty() ? team.nameOf(target) : targetName,
			detail,
			"",
			new JsonArray(),
			at
		));
	}

	private void audit(RelayTeam team, RelayTeam.Audit entry) {
		team.audit.add(entry);
		while (team.audit.size() > MAX_AUDIT_ENTRIES) {
			team.audit.remove(0);
		}
	}

	private String newToken() {
		byte[] bytes = new byte[24];
		this.random.nextBytes(bytes);
		StringBuilder token = new StringBuilder("own_");
		for (byte value : bytes) {
			token.append(String.format(Locale.ROOT, "%02x", value));
		}
		return token.toString();
	}

	private String randomCode(int length) {
		StringBuilder code = new StringBuilder(length);
		for (int index = 0; index < length; index++) {
			code.append(CODE_ALPHABET.charAt(this.random.nextInt(CODE_ALPHABET.length())));
		}
		return code.toString();
	}

	static String secretHash(String teamId, String secret) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(teamId.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
			digest.update((secret == null ? "" : secret.trim()).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte value : digest.digest()) {
				hex.append(String.format(Locale.ROOT, "%02x", value));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	private static JsonObject ok() {
		JsonObject response = new JsonObject();
		response.addProperty("ok", true);
		return response;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String requiredTeamId(JsonObject request) {
		String teamId = text(request, "team");
		if (teamId.isEmpty()) {
			throw new Failure(400, "Team id is required.");
		}
		if (teamId.length() > 128) {
			throw new Failure(400, "Team id is too long.");
		}
		return teamId;
	}

	private static String requiredMember(JsonObject request, String field) {
		String member = text(request, field);
		if (member.isEmpty()) {
			throw new Failure(400, "Member id is required.");
		}
		return clip(member, 128);
	}

	static String text(JsonObject request, String field) {
		JsonElement element = request.get(field);
		if (element == null || element.isJsonNull()) {
			return "";
		}
		if (!element.isJsonPrimitive()) {
			throw new Failure(400, "Field " + field + " must be a string.");
		}
		return element.getAsString().trim();
	}

	private static boolean flag(JsonObject request, String field, boolean fallback) {
		JsonElement element = request.get(field);
		if (element == null || element.isJsonNull()) {
			return fallback;
		}
		if (element.isJsonPrimitive() && ((JsonPrimitive) element).isBoolean()) {
			return element.getAsBoolean();
		}
		throw new Failure(400, "Field " + field + " must be true or false.");
	}

	private static long number(JsonObject request, String field, long fallback) {
		JsonElement element = request.get(field);
		if (element == null || element.isJsonNull()) {
			return fallback;
		}
		try {
			return element.getAsLong();
		} catch (RuntimeException exception) {
			throw new Failure(400, "Field " + field + " must be a number.");
		}
	}

	private static JsonArray array(JsonObject request, String field) {
		JsonElement element = request.get(field);
		if (element == null || element.isJsonNull()) {
			return new JsonArray();
		}
		if (!element.isJsonArray()) {
			throw new Failure(400, "Field " + field + " must be a list.");
		}
		return element.getAsJsonArray().deepCopy();
	}

	private static long parseLong(String value, String name) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException exception) {
			throw new Failure(400, "Query parameter " + name + " must be a number.");
		}
	}

	private static String clip(String value, int max) {
		String cleaned = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
		return cleaned.length() > max ? cleaned.substring(0, max) : cleaned;
	}

	private static String stripMention(String value) {
		String cleaned = value == null ? "" : value.trim();
		while (cleaned.startsWith("@")) {
			cleaned = cleaned.substring(1).trim();
		}
		return cleaned;
	}

	private static String stripCodes(String value) {
		return FORMAT_CODES.matcher(value == null ? "" : value).replaceAll("").trim();
	}

	private static String color(String value) {
		String cleaned = value == null ? "" : value.trim();
		if (!HEX_COLOR.matcher(cleaned).matches()) {
			return "";
		}
		return (cleaned.startsWith("#") ? cleaned : "#" + cleaned).toLowerCase(Locale.ROOT);
	}
}
