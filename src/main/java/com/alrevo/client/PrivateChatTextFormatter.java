/*
 * Turns chat text carrying & or § formatting codes into a class_5250 built from styled pieces.
 * styled() first removes the codes to get a plain string. Alongside it, it keeps a parallel list
 * of the class_2583 in force for each character and a parallel array of item reference indexes.
 * Item reference spans are copied verbatim. parseMentions then marks @mention ranges on that plain
 * string, and build() joins neighbouring characters that share style, reference and mention flag
 * into one appended segment. stripCodes uses the same codeLength tokenising without any styling.
 */
package com.alrevo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class PrivateChatTextFormatter {
	/**
	 * The position of a code letter in this string is its index into LEGACY_COLORS, so 'a' picks
	 * entry 10 and 'f' entry 15. Lookups are always done on lower-cased letters.
	 */
	private static final String COLOR_CODES = "0123456789abcdef";
	/**
	 * Accepted by codeLength alongside the colour codes, but handled apart in applyCode, where r
	 * falls to the default branch and returns the base.
	 */
	private static final String STYLE_CODES = "klmnor";
	private static final int[] LEGACY_COLORS = {
		0x000000, 0x0000aa, 0x00aa00, 0x00aaaa, 0xaa0000, 0xaa00aa, 0xffaa00, 0xaaaaaa,
		0x555555, 0x5555ff, 0x55ff55, 0x55ffff, 0xff5555, 0xff55ff, 0xffff55, 0xffffff
	};
	/**
	 * The lookbehind stops a match right after a name character, so "mail@host" yields nothing.
	 * The name group takes 2 to 48 letters, digits, _ . ' or -, with no spaces. It runs on
	 * lower-cased text.
	 */
	private static final Pattern MENTION_PATTERN = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_.'-]{2,48})");

	private PrivateChatTextFormatter() {
	}

	/**
	 * Wraps one class_124 into a class_2583 derived from field_24360 through method_10977.
	 */
	public static class_2583 style(class_124 formatting) {
		return class_2583.field_24360.method_10977(formatting);
	}

	/**
	 * Drops every code codeLength recognises and keeps everything else, including a marker with no
	 * valid code after it. For example, "&aHi&r!&" becomes "Hi!&". Null and empty input both give
	 * "".
	 */
	public static String stripCodes(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		StringBuilder plain = new StringBuilder(text.length());
		int index = 0;
		while (index < text.length()) {
			int length = codeLength(text, index);
			if (length > 0) {
				index += length;
			} else {
				plain.append(text.charAt(index));
				index++;
			}
		}
		return plain.toString();
	}

	public static class_5250 parse(String text, class_2583 baseStyle) {
		return parse(text, baseStyle, List.of());
	}

	/**
	 * The fresh all-false array means no segment is ever treated as a mention, so the 0 mention
	 * colour is never read.
	 */
	public static class_5250 parse(String text, class_2583 baseStyle, List<TeamChatItemPreview.Reference> itemReferences) {
		Styled styled = styled(text, baseStyle, itemReferences);
		return build(styled, new boolean[styled.plain().length()], 0);
	}

	public static class_5250 parseMentions(String text, class_2583 baseStyle, Set<String> aliases, int mentionColor, List<TeamChatItemPreview.Reference> itemReferences) {
		Styled styled = styled(text, baseStyle, itemReferences);
		String plain = styled.plain();
		boolean[] mentioned = new boolean[plain.length()];
		// Lowered one char at a time, so that match indices stay those of the plain text
		String lower = plain.chars().map(Character::toLowerCase).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
		Matcher matcher = MENTION_PATTERN.matcher(lower);
		while (matcher.find()) {
			String name = matcher.group(1);
			int end = matcher.end();
			// A name may end in sentence punctuation, so each trailing . ' or - is dropped, and
			// end moves back with it, until the name is a mention. For "@bob." with aliases
			// {"bob"}, "bob." fails, the dot goes, end drops from 5 to 4 and "@bob" is marked.
			while (!isMention(name, aliases) && !name.isEmpty() && ".'-".indexOf(name.charAt(name.length() - 1)) >= 0) {
				name = name.substring(0, name.length() - 1);
				end--;
			}
			if (isMention(name, aliases)) {
				mark(mentioned, styled.references(), matcher.start(), end);
			}
		}
		// A spaced alias can never match the pattern, so it is searched as "@" plus the
		// lower-cased alias. indexOf restarts one character after each hit, so overlapping hits
		// are all tried.
		if (aliases != null) {
			for (String alias : aliases) {
				if (alias == null || !alias.contains(" ")) {
					continue;
				}
				String needle = "@" + alias.toLowerCase(Locale.ROOT);
				int found = lower.indexOf(needle);
				while (found >= 0) {
					int after = found + needle.length();
					// A hit counts only when neither neighbour is a name character. So alias "red
					// team" marks neither "@red teamx" nor the end of "x@red team".
					boolean cleanBefore = found == 0 || !isNameCharacter(lower.charAt(found - 1));
					boolean cleanAfter = after >= lower.length() || !isNameCharacter(lower.charAt(after));
					if (cleanBefore && cleanAfter) {
						mark(mentioned, styled.references(), found, after);
					}
					found = lower.indexOf(needle, found + 1);
				}
			}
		}
		return build(styled, mentioned, mentionColor);
	}

	/**
	 * all, everyone and here count for anyone. Other names need at least two characters and a
	 * place in aliases. With null aliases, only those three words count.
	 */
	private static boolean isMention(String name, Set<String> aliases) {
		return "all".equals(name) || "everyone".equals(name) || "here".equals(name) || (name.length() >= 2 && aliases != null && aliases.contains(name));
	}

	/**
	 * Any Unicode letter or digit plus _ . ' and - counts, as the boundary test for spaced alias
	 * hits.
	 */
	private static boolean isNameCharacter(char character) {
		return Character.isLetterOrDigit(character) || character == '_' || character == '.' || character == '\'' || character == '-';
	}

	/**
	 * All or nothing: if any character in [start, end) belongs to an item reference, the whole
	 * range stays unmarked. This way a mention is never split around a reference, and the
	 * reference keeps its own hover style.
	 */
	private static void mark(boolean[] mentioned, int[] references, int start, int end) {
		for (int index = start; index < end; index++) {
			if (references[index] >= 0) {
				return;
			}
		}
		for (int index = start; index < end; index++) {
			mentioned[index] = true;
		}
	}

	/**
	 * Walks raw once, emitting one plain character per non-code character, each with the
	 * class_2583 in force and its reference index or -1. A reference that starts at index is
	 * copied verbatim, code-like characters included, and all of it keeps the style current at its
	 * start. Null text becomes empty, and a null base style becomes field_24360.
	 */
	private static Styled styled(String text, class_2583 baseStyle, List<TeamChatItemPreview.Reference> itemReferences) {
		String raw = text == null ? "" : text;
		class_2583 base = baseStyle == null ? class_2583.field_24360 : baseStyle;
		// Sorted by start and free of overlaps, so nextReference can walk this list in step with
		// index.
		List<TeamChatItemPreview.Reference> references = usableReferences(raw, itemReferences);
		StringBuilder plain = new StringBuilder(raw.length());
		List<class_2583> styles = new ArrayList<>(raw.length());
		// Sized for the case of no codes, since plain never grows longer than raw; Arrays.copyOf
		// below cuts the unused tail.
		int[] referenceIndexes = new int[raw.length()];
		class_2583 current = base;
		int nextReference = 0;
		int index = 0;
		while (index < raw.length()) {
			if (nextReference < references.size() && references.get(nextReference).start() == index) {
				TeamChatItemPreview.Reference reference = references.get(nextReference);
				for (int referenced = reference.start(); referenced < reference.end(); referenced++) {
					referenceIndexes[plain.length()] = nextReference;
					plain.append(raw.charAt(referenced));
					styles.add(current);
				}
				index = reference.end();
				nextReference++;
				continue;
			}
			int length = codeLength(raw, index);
			// A hex code restarts from base rather than current, dropping earlier style flags.
			// "&#ff8800" parses "ff8800" to 16746496 and hands it to method_36139, the same call
			// applyCode uses with LEGACY_COLORS entries.
			if (length == 8) {
				current = base.method_36139(Integer.parseInt(raw.substring(index + 2, index + 8), 16));
			} else if (length == 2) {
				current = applyCode(current, base, Character.toLowerCase(raw.charAt(index + 1)));
			} else {
				referenceIndexes[plain.length()] = -1;
				plain.append(raw.charAt(index));
				styles.add(current);
				index++;
				continue;
			}
			index += length;
		}
		return new Styled(plain.toString(), styles, Arrays.copyOf(referenceIndexes, plain.length()), references);
	}

	/**
	 * A colour code restarts from base with the LEGACY_COLORS entry at the code's position; for
	 * example, 'c' is index 12. This drops flags added by earlier codes. k, l, m, n and o add
	 * their flag to current, so they stack. r and anything else return base.
	 */
	private static class_2583 applyCode(class_2583 current, class_2583 base, char code) {
		int color = COLOR_CODES.indexOf(code);
		if (color >= 0) {
			return base.method_36139(LEGACY_COLORS[color]);
		}
		return switch (code) {
			case 'k' -> current.method_36141(true);
			case 'l' -> current.method_10982(true);
			case 'm' -> current.method_36140(true);
			case 'n' -> current.method_30938(true);
			case 'o' -> current.method_10978(true);
			default -> base;
		};
	}

	/**
	 * Splits plain into maximal runs whose characters share the same class_2583 object, the same
	 * reference index and the same mention flag. Comparing styles by identity works because
	 * styled() adds one current object for every character until a code changes it. A reference
	 * run gets withItemHover and wins over a mention. A mention run gets mentionColor plus the
	 * method_10982 flag that code l sets. Empty plain gives an empty result.
	 */
	private static class_5250 build(Styled styled, boolean[] mentioned, int mentionColor) {
		class_5250 result = class_2561.method_43473();
		String plain = styled.plain();
		int start = 0;
		while (start < plain.length()) {
			class_2583 style = styled.styles().get(start);
			int reference = styled.references()[start];
			boolean mention = mentioned[start];
			int end = start + 1;
			while (end < plain.length()
				&& styled.styles().get(end) == style
				&& styled.references()[end] == reference
				&& mentioned[end] == mention) {
				end++;
			}
			class_2583 segmentStyle = style;
			if (reference >= 0) {
				segmentStyle = TeamChatItemPreview.withItemHover(style, styled.referenceList().get(reference));
			} else if (mention) {
				segmentStyle = style.method_36139(mentionColor).method_10982(true);
			}
			result.method_10852(class_2561.method_43470(plain.substring(start, end)).method_27696(segmentStyle));
			start = end;
		}
		return result;
	}

	/**
	 * Null or empty input gives an empty list. Otherwise nulls and references rejected by validFor
	 * are dropped, the rest are sorted by start, and each is kept only if it starts at or after
	 * the end of the last kept one. So with [0,5) and [3,8) the second goes, while [0,5) and [5,9)
	 * both stay.
	 */
	private static List<TeamChatItemPreview.Reference> usableReferences(String raw, List<TeamChatItemPreview.Reference> itemReferences) {
		if (itemReferences == null || itemReferences.isEmpty()) {
			return List.of();
		}
		List<TeamChatItemPreview.Reference> sorted = itemReferences.stream()
			.filter(reference -> reference != null && reference.validFor(raw))
			.sorted(Comparator.comparingInt(TeamChatItemPreview.Reference::start))
			.toList();
		List<TeamChatItemPreview.Reference> usable = new ArrayList<>();
		int lastEnd = 0;
		for (TeamChatItemPreview.Reference reference : sorted) {
			// styled() only advances nextReference when index lands exactly on a reference start.
			// A reference starting inside a code would be skipped over and would hold back every
			// later reference.
			if (reference.start() >= lastEnd && !insideCode(raw, reference.start())) {
				usable.add(reference);
				lastEnd = reference.end();
			}
		}
		return usable;
	}

	/**
	 * Tokenises from 0 exactly as stripCodes and styled() do. For "&#ff8800x", position 4 is
	 * inside, but position 8 is not, because the code ends there. Position 0 is always outside.
	 */
	private static boolean insideCode(String raw, int position) {
		int index = 0;
		while (index < position) {
			int length = codeLength(raw, index);
			if (length > 0 && index + length > position) {
				return true;
			}
			index += Math.max(1, length);
		}
		return false;
	}

	/**
	 * Returns 8 for a marker, '#' and six hex digits in either case. Returns 2 for a marker
	 * followed by a colour or style letter in either case. Returns 0 otherwise, as for a marker in
	 * last place or a '#' with fewer than six characters after it.
	 */
	private static int codeLength(String text, int index) {
		char marker = text.charAt(index);
		if ((marker != '&' && marker != '\u00a7') || index + 1 >= text.length()) {
			return 0;
		}
		char code = Character.toLowerCase(text.charAt(index + 1));
		if (code == '#') {
			if (index + 8 > text.length()) {
				return 0;
			}
			for (int hex = index + 2; hex < index + 8; hex++) {
				if ("0123456789abcdefABCDEF".indexOf(text.charAt(hex)) < 0) {
					return 0;
				}
			}
			return 8;
		}
		return COLOR_CODES.indexOf(code) >= 0 || STYLE_CODES.indexOf(code) >= 0 ? 2 : 0;
	}

	/**
	 * styles and references hold one entry per plain character. Each reference entry is an index
	 * into referenceList, or -1 outside any reference.
	 */
	@Environment(EnvType.CLIENT)
	private record Styled(String plain, List<class_2583> styles, int[] references, List<TeamChatItemPreview.Reference> referenceList) {
	}
}
