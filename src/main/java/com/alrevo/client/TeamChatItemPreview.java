/*
 * Rewrites each case-insensitive "[i]" in a chat message as a bracketed item name and records one
 * Reference per token, holding the name's span in the new text, its color, item id, count,
 * serialized stack data and serialized name JSON. The stack is serialized once through the
 * field_24671 codec with registry-aware JSON ops, trying progressively smaller copies, and long
 * JSON is gzipped and Base64-encoded behind a "gzip:" prefix. On display, stackFrom rebuilds a
 * stack from that data, or from the item id and count, and displayComponent attaches it as a hover
 * event. Failures in any codec, JSON or gzip step are swallowed and turned into "", null or
 * field_8037, so callers fall through to the next option.
 */
package com.alrevo.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_8824;
import net.minecraft.class_9290;
import net.minecraft.class_9331;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class TeamChatItemPreview {
	private static final Gson GSON = new Gson();
	private static final String ITEM_TOKEN = "[i]";
	private static final String COMPRESSED_STACK_PREFIX = "gzip:";
	/**
	 * Minimum JSON length before compression is even attempted.
	 */
	private static final int COMPRESS_STACK_AFTER_CHARS = 1024;
	/**
	 * Stacks whose component count from method_57353().method_57835() exceeds this skip the
	 * full-stack attempt.
	 */
	private static final int MAX_FULL_STACK_COMPONENTS = 1024;
	/**
	 * Caps JSON characters when encoding and decompressed bytes when decoding.
	 */
	private static final int MAX_STACK_DATA_CHARS = 2 * 1024 * 1024;
	private static final int MAX_ITEM_NAME_CHARS = 160;
	private static final int MAX_LORE_LINES = 14;
	private static final int MAX_LORE_LINE_CHARS = 180;
	/**
	 * Stack data longer than this is sent only with the first token of a message.
	 */
	private static final int HEAVY_STACK_DUPLICATE_THRESHOLD = 8192;

	private TeamChatItemPreview() {
	}

	/**
	 * Lowercasing with Locale.ROOT makes "[I]" match too; a null message has no token.
	 */
	public static boolean hasItemToken(String message) {
		return message != null && message.toLowerCase(Locale.ROOT).contains(ITEM_TOKEN);
	}

	/**
	 * Messages without a token come back unchanged with no references. Otherwise every derived
	 * value is computed once and reused for each token. Example: "a[i]b" with name "Stone" becomes
	 * "a[Stone]b" with start 2 and end 7.
	 */
	public static Replacement replaceTokens(String message, class_1799 stack, class_7225.class_7874 registries) {
		String source = message == null ? "" : message;
		if (!hasItemToken(source)) {
			return new Replacement(source, List.of());
		}

		// A null stack is replaced by field_8037; otherwise the result of method_7972 is used for
		// everything below.
		class_1799 previewStack = stack == null ? class_1799.field_8037 : stack.method_7972();
		String itemName = cleanItemName(previewStack.method_7964().getString());
		int nameColor = itemNameColor(previewStack);
		String nameJson = serializeComponentName(previewStack.method_63015());
		// When method_7960 is true the id is the literal "minecraft:air" rather than a registry
		// lookup.
		String itemId = previewStack.method_7960() ? "minecraft:air" : class_7923.field_41178.method_10221(previewStack.method_7909()).toString();
		// Empty when the stack is field_8037 or registries is null, in which case receivers rely
		// on itemId and count.
		String stackJson = serializeStack(previewStack, registries);
		boolean stackDataUsed = false;
		List<Reference> references = new ArrayList<>();
		StringBuilder result = new StringBuilder(source.length() + itemName.length());
		int index = 0;
		while (index < source.length()) {
			// The ignore-case match keeps this loop in line with hasItemToken's lowercase check.
			if (source.regionMatches(true, index, ITEM_TOKEN, 0, ITEM_TOKEN.length())) {
				result.append('[');
				// start and end cover only the name, not the brackets, which is what
				// Reference.validFor compares against.
				int start = result.length();
				result.append(itemName);
				int end = result.length();
				result.append(']');
				// Large stack data is only attached to the first token of a message
				String referenceStackJson = stackJson;
				// Example: with 10000 characters of stack data, the first token carries it and any
				// later token carries "", so stackFrom rebuilds those from itemId and count.
				if (stackDataUsed && stackJson.length() > HEAVY_STACK_DUPLICATE_THRESHOLD) {
					referenceStackJson = "";
				}
				// Count is 0 when method_7960 is true, otherwise at least 1.
				references.add(new Reference(start, end, itemName, nameColor, itemId, previewStack.method_7960() ? 0 : Math.max(1, previewStack.method_7947()), referenceStackJson, nameJson));
				stackDataUsed = true;
				index += ITEM_TOKEN.length();
			} else {
				result.append(source.charAt(index));
				index++;
			}
		}
		return new Replacement(result.toString(), List.copyOf(references));
	}

	/**
	 * Uses a copy of the decoded nameJson when it parses, else a literal of the plain name, or
	 * "Air" for a null reference. The hover event is set whenever stackFrom yields a stack for
	 * which method_7960 is false. The plain-name path then also applies withItemHover on the
	 * caller's style, which carries the name color.
	 */
	public static class_5250 displayComponent(class_2583 style, Reference reference) {
		class_2561 formattedName = deserializeComponentName(reference == null ? "" : reference.nameJson());
		class_5250 component = formattedName == null
			? class_2561.method_43470(reference == null ? "Air" : reference.name())
			: formattedName.method_27661();
		class_2568 hoverEvent = itemHoverEvent(reference);
		if (hoverEvent != null) {
			component.method_27694(current -> current.method_10949(hoverEvent));
		}
		if (formattedName == null && reference != null) {
			component.method_27696(withItemHover(style, reference));
		}
		return component;
	}

	/**
	 * reference must not be null here. The color is applied first, and a hover is added only when
	 * the rebuilt stack's method_7960 is false.
	 */
	public static class_2583 withItemHover(class_2583 style, Reference reference) {
		class_1799 stack = stackFrom(reference);
		class_2583 itemStyle = reference.nameColor() >= 0 ? style.method_36139(reference.nameColor()) : style;
		if (stack.method_7960()) {
			return itemStyle;
		}
		return itemStyle.method_10949(new class_2568.class_10612(stack));
	}

	private static class_2568 itemHoverEvent(Reference reference) {
		class_1799 stack = stackFrom(reference);
		return stack.method_7960() ? null : new class_2568.class_10612(stack);
	}

	/**
	 * Decoded stack data wins. If it is missing, fails to decode or decodes to a stack whose
	 * method_7960 is true, a new stack is built from itemId with a count of at least 1. A null id
	 * from method_12829 or a null registry entry gives field_8037.
	 */
	public static class_1799 stackFrom(Reference reference) {
		if (reference == null) {
			return class_1799.field_8037;
		}
		class_1799 decoded = deserializeStack(reference.stackJson());
		if (!decoded.method_7960()) {
			return decoded;
		}
		class_2960 id = class_2960.method_12829(reference.itemId() == null ? "" : reference.itemId());
		if (id == null) {
			return class_1799.field_8037;
		}
		class_1792 item = class_7923.field_41178.method_63535(id);
		if (item == null) {
			return class_1799.field_8037;
		}
		class_1799 fallback = new class_1799(item, Math.max(1, reference.count()));
		// The name is only written back when it is not "Air". nameJson is preferred, else a
		// literal tinted with nameColor.
		if (!fallback.method_7960() && reference.name() != null && !reference.name().isBlank() && !"Air".equalsIgnoreCase(reference.name())) {
			class_2561 formattedName = deserializeComponentName(reference.nameJson());
			fallback.method_57379(class_9334.field_49631, formattedName == null
				? class_2561.method_43470(reference.name()).method_27694(style -> style.method_36139(reference.nameColor()))
				: formattedName);
		}
		return fallback;
	}

	/**
	 * Three attempts in order: the full stack if its component count is within limits, then a copy
	 * limited to a fixed set of components with trimmed lore, then a copy with just four
	 * components. Each is used only if it encodes to a non-blank string.
	 */
	private static String serializeStack(class_1799 stack, class_7225.class_7874 registries) {
		if (stack == null || stack.method_7960() || registries == null) {
			return "";
		}
		if (shouldTryFullStack(stack)) {
			String encoded = serializeStackData(stack.method_7972(), registries);
			if (!encoded.isBlank()) {
				return encoded;
			}
		}
		String encoded = serializeStackData(sanitizedPreviewStack(stack), registries);
		if (!encoded.isBlank()) {
			return encoded;
		}
		return serializeStackData(minimalPreviewStack(stack), registries);
	}

	private static boolean shouldTryFullStack(class_1799 stack) {
		return stack != null && !stack.method_7960() && stack.method_57353().method_57835() <= MAX_FULL_STACK_COMPONENTS;
	}

	/**
	 * method_46632 wraps JsonOps with the registries so registry-backed values can be encoded. A
	 * codec error becomes "" through orElse, and a thrown RuntimeException does too.
	 */
	private static String serializeStackData(class_1799 stack, class_7225.class_7874 registries) {
		if (stack == null || stack.method_7960() || registries == null) {
			return "";
		}
		try {
			class_6903<com.google.gson.JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, registries);
			String stackJson = class_1799.field_24671.encodeStart(ops, stack).result().map(GSON::toJson).orElse("");
			return encodeStackData(stackJson);
		} catch (RuntimeException exception) {
			return "";
		}
	}

	/**
	 * Rebuilds the stack from item and count, at least 1, and copies only the listed component
	 * types, so anything else on the source is dropped from this tier.
	 */
	private static class_1799 sanitizedPreviewStack(class_1799 source) {
		if (source == null || source.method_7960()) {
			return class_1799.field_8037;
		}

		class_1799 preview = new class_1799(source.method_7909(), Math.max(1, source.method_7947()));
		copyComponent(source, preview, class_9334.field_49631);
		copyComponent(source, preview, class_9334.field_50239);
		// Lore is shortened rather than copied as is, bounding this tier's size.
		copyTrimmedLore(source, preview);
		copyComponent(source, preview, class_9334.field_50073);
		copyComponent(source, preview, class_9334.field_49633);
		copyComponent(source, preview, class_9334.field_49643);
		copyComponent(source, preview, class_9334.field_49630);
		copyComponent(source, preview, class_9334.field_49641);
		copyComponent(source, preview, class_9334.field_50072);
		copyComponent(source, preview, class_9334.field_49629);
		copyComponent(source, preview, class_9334.field_49639);
		copyComponent(source, preview, class_9334.field_49636);
		copyComponent(source, preview, class_9334.field_49637);
		copyComponent(source, preview, class_9334.field_54199);
		copyComponent(source, preview, class_9334.field_56400);
		copyComponent(source, preview, class_9334.field_49644);
		copyComponent(source, preview, class_9334.field_49645);
		copyComponent(source, preview, class_9334.field_49649);
		copyComponent(source, preview, class_9334.field_49651);
		copyComponent(source, preview, class_9334.field_55879);
		copyComponent(source, preview, class_9334.field_49652);
		copyComponent(source, preview, class_9334.field_49607);
		copyComponent(source, preview, class_9334.field_49615);
		copyComponent(source, preview, class_9334.field_49616);
		copyComponent(source, preview, class_9334.field_49617);
		copyComponent(source, preview, class_9334.field_49620);
		copyComponent(source, preview, class_9334.field_49619);
		copyComponent(source, preview, class_9334.field_49621);
		copyComponent(source, preview, class_9334.field_49623);
		copyComponent(source, preview, class_9334.field_49618);
		copyComponent(source, preview, class_9334.field_49612);
		copyComponent(source, preview, class_9334.field_50238);
		return preview;
	}

	/**
	 * Last-resort tier with four component types.
	 */
	private static class_1799 minimalPreviewStack(class_1799 source) {
		if (source == null || source.method_7960()) {
			return class_1799.field_8037;
		}

		class_1799 preview = new class_1799(source.method_7909(), Math.max(1, source.method_7947()));
		copyComponent(source, preview, class_9334.field_49631);
		copyComponent(source, preview, class_9334.field_50239);
		copyComponent(source, preview, class_9334.field_50073);
		copyComponent(source, preview, class_9334.field_49641);
		// If neither field_49631 nor field_50239 came across, method_63015's value is stored in
		// field_49631, the component stackFrom also uses for a fallback name.
		if (!preview.method_57826(class_9334.field_49631) && !preview.method_57826(class_9334.field_50239)) {
			preview.method_57379(class_9334.field_49631, source.method_63015());
		}
		return preview;
	}

	/**
	 * Null values are skipped, so a component absent on the source stays absent on the target.
	 */
	private static <T> void copyComponent(class_1799 source, class_1799 target, class_9331<T> type) {
		T value = source.method_58694(type);
		if (value != null) {
			target.method_57379(type, value);
		}
	}

	/**
	 * Keeps at most the first 14 lines, each passed through trimLoreLine; absent or empty lore
	 * leaves the target untouched.
	 */
	private static void copyTrimmedLore(class_1799 source, class_1799 target) {
		class_9290 lore = source.method_58694(class_9334.field_49632);
		if (lore == null || lore.comp_2400().isEmpty()) {
			return;
		}
		List<class_2561> lines = lore.comp_2400().stream()
			.limit(MAX_LORE_LINES)
			.map(TeamChatItemPreview::trimLoreLine)
			.toList();
		if (!lines.isEmpty()) {
			target.method_57379(class_9334.field_49632, new class_9290(lines));
		}
	}

	/**
	 * A null line becomes method_43473. Longer lines keep 177 characters plus "...", so a
	 * 200-character line ends at 180, and only the line's top-level style from method_10866 is
	 * carried over.
	 */
	private static class_2561 trimLoreLine(class_2561 line) {
		if (line == null) {
			return class_2561.method_43473();
		}
		String plain = line.getString();
		if (plain.length() <= MAX_LORE_LINE_CHARS) {
			return line;
		}
		return class_2561.method_43470(plain.substring(0, MAX_LORE_LINE_CHARS - 3) + "...").method_27696(line.method_10866());
	}

	/**
	 * Registries come from client.field_1687, so while it is null every call returns field_8037
	 * and stackFrom falls back to itemId.
	 */
	private static class_1799 deserializeStack(String stackJson) {
		if (stackJson == null || stackJson.isBlank()) {
			return class_1799.field_8037;
		}
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return class_1799.field_8037;
		}
		try {
			String decodedStackJson = decodeStackData(stackJson);
			if (decodedStackJson.isBlank()) {
				return class_1799.field_8037;
			}
			com.google.gson.JsonElement element = JsonParser.parseString(decodedStackJson);
			class_6903<com.google.gson.JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, client.field_1687.method_30349());
			return class_1799.field_24671.parse(ops, element).result().orElse(class_1799.field_8037);
		} catch (RuntimeException exception) {
			return class_1799.field_8037;
		}
	}

	private static String encodeStackData(String stackJson) {
		// JSON over the cap becomes "", which makes serializeStack move on to a smaller tier.
		if (stackJson == null || stackJson.isBlank() || stackJson.length() > MAX_STACK_DATA_CHARS) {
			return "";
		}
		String encoded = stackJson;
		// Long payloads are gzipped and Base64-encoded, but only when that actually makes them shorter
		if (stackJson.length() >= COMPRESS_STACK_AFTER_CHARS) {
			String compressed = compressStackJson(stackJson);
			// Example: 4000 characters of JSON compressing to 900 Base64 characters gives 905 with
			// the prefix, which is shorter, so the prefixed form is used. Otherwise the plain JSON
			// is kept.
			if (!compressed.isBlank() && compressed.length() + COMPRESSED_STACK_PREFIX.length() < stackJson.length()) {
				encoded = COMPRESSED_STACK_PREFIX + compressed;
			}
		}
		return encoded;
	}

	/**
	 * Data without the prefix is treated as plain JSON.
	 */
	private static String decodeStackData(String stackData) {
		if (stackData == null || stackData.isBlank()) {
			return "";
		}
		if (!stackData.startsWith(COMPRESSED_STACK_PREFIX)) {
			return stackData;
		}
		return decompressStackJson(stackData.substring(COMPRESSED_STACK_PREFIX.length()));
	}

	private static String compressStackJson(String stackJson) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing the gzip stream before toByteArray writes its trailer; reading the buffer
			// inside the try would yield a truncated stream.
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(stackJson.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (Exception exception) {
			return "";
		}
	}

	private static String decompressStackJson(String stackData) {
		try {
			byte[] compressed = Base64.getDecoder().decode(stackData);
			try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
				// Reading one byte past the cap detects oversized payloads without inflating all
				// of them. Bad Base64 or gzip input throws and returns "".
				byte[] json = gzip.readNBytes(MAX_STACK_DATA_CHARS + 1);
				if (json.length > MAX_STACK_DATA_CHARS) {
					return "";
				}
				return new String(json, StandardCharsets.UTF_8);
			}
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Encodes with plain JsonOps and no registries. Failures give "", which displayComponent and
	 * stackFrom treat as "use the plain name".
	 */
	private static String serializeComponentName(class_2561 component) {
		if (component == null) {
			return "";
		}
		try {
			return class_8824.field_46597.encodeStart(JsonOps.INSTANCE, component)
				.result()
				.map(GSON::toJson)
				.orElse("");
		} catch (RuntimeException exception) {
			return "";
		}
	}

	/**
	 * Returns null rather than an empty component so callers can pick their fallback.
	 */
	private static class_2561 deserializeComponentName(String componentJson) {
		if (componentJson == null || componentJson.isBlank()) {
			return null;
		}
		try {
			return class_8824.field_46597.parse(JsonOps.INSTANCE, JsonParser.parseString(componentJson))
				.result()
				.orElse(null);
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * Line breaks become spaces and blank names become "Air". Example: a 200-character name
	 * becomes its first 157 characters plus "...", 160 in total, and cleaning that again leaves it
	 * unchanged.
	 */
	private static String cleanItemName(String name) {
		String cleaned = name == null ? "" : name.replace('\n', ' ').replace('\r', ' ').trim();
		if (cleaned.isBlank()) {
			return "Air";
		}
		return cleaned.length() > MAX_ITEM_NAME_CHARS ? cleaned.substring(0, MAX_ITEM_NAME_CHARS - 3) + "..." : cleaned;
	}

	/**
	 * Reads the color of method_63015's top-level style. A null stack, a stack whose method_7960
	 * is true, or a style with no color gives white, 0xFFFFFF.
	 */
	private static int itemNameColor(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return 0xFFFFFF;
		}
		class_5251 color = stack.method_63015().method_10866().method_10973();
		return color == null ? 0xFFFFFF : color.method_27716();
	}

	@Environment(EnvType.CLIENT)
	public record Replacement(String message, List<Reference> references) {
		/**
		 * Null fields are normalized, and the list is copied so the record does not share the
		 * caller's list.
		 */
		public Replacement {
			message = message == null ? "" : message;
			references = references == null ? List.of() : List.copyOf(references);
		}
	}

	@Environment(EnvType.CLIENT)
	public record Reference(
		int start,
		int end,
		String name,
		int nameColor,
		String itemId,
		int count,
		String stackJson,
		String nameJson
	) {
		/**
		 * Builds a reference with an empty nameJson, leaving display to the plain name and color.
		 */
		public Reference(int start, int end, String name, int nameColor, String itemId, int count, String stackJson) {
			this(start, end, name, nameColor, itemId, count, stackJson, "");
		}

		/**
		 * Inputs are normalized so later code can assume a cleaned name, a non-negative color, a
		 * count of at least 0 and non-null strings.
		 */
		public Reference {
			name = cleanItemName(name);
			nameColor = nameColor < 0 ? 0xFFFFFF : nameColor;
			itemId = itemId == null ? "" : itemId;
			count = Math.max(0, count);
			stackJson = stackJson == null ? "" : stackJson;
			nameJson = nameJson == null ? "" : nameJson;
		}

		/**
		 * Moves the span by delta, keeping it aligned when the message gains delta characters
		 * before start.
		 */
		public Reference shifted(int delta) {
			return new Reference(start + delta, end + delta, name, nameColor, itemId, count, stackJson, nameJson);
		}

		/**
		 * True only when the span lies inside message and covers exactly the name. For "a[Stone]b"
		 * with start 2 and end 7 the substring is "Stone".
		 */
		public boolean validFor(String message) {
			return message != null
				&& start >= 0
				&& end > start
				&& end <= message.length()
				&& message.substring(start, end).equals(name);
		}
	}
}
