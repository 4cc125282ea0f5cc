/*
 * Converts colon-wrapped shortcodes and typed emoticons in a chat message into emoji, leaving
 * item-reference spans untouched. replaceShortcodes drops null or invalid references and sorts the
 * rest by start. It then walks the message, converting each gap between references and copying
 * each reference span verbatim. Each gap goes through the shortcode pass and then the emoticon
 * pass. Because an emoji's length differs from the text it replaces, reference offsets are
 * recomputed against the converted string and returned with it in a Replacement.
 */
package com.alrevo.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class TeamChatEmoji {
    /**
     * Matches a name of letters, digits, '_', '+' or '-' between colons only when neither colon
     * touches a word character, so "a:fire:" and ":fire:s" stay as text.
     */
    private static final Pattern SHORTCODE = Pattern.compile("(?<![A-Za-z0-9_]):([A-Za-z0-9_+\\-]+):(?![A-Za-z0-9_])");
    /**
     * Alternatives are tried left to right at each position, so "</3" must come before "<3". The
     * lookbehind guards only the x-d, o:) and b) forms, which begin with a letter or digit: in
     * "hello:)" the o cannot start "o:)", so the match is just ":)".
     */
    private static final Pattern EMOTICON = Pattern.compile("</3|<3|(?<![A-Za-z0-9_])(?:[xX]-?[dD]|[oO0]:-?\\)|[bB8]-?\\))|>:-?\\)|>:-?\\(|:-?\\)|:-?\\(|;-?\\)|:-?[dD]|:-?[pP]|:-?[oO0]|:-?\\||:-?[\\\\/]|:'\\(|:'\\)|:-?3|:-?\\*|:-?[@#$sS]|-_-|\\^_\\^|[tT]_[tT]");
    /**
     * Keys are lower-case aliases, and several aliases share one emoji, such as gem and diamond,
     * or thumbsup and +1.
     */
    private static final Map<String, String> EMOJIS = Map.ofEntries(
            Map.entry("+1", "👍"),
            Map.entry("-1", "👎"),
            Map.entry("100", "💯"),
            Map.entry("alien", "👽"),
            Map.entry("angry", "😠"),
            Map.entry("aqua_heart", "🩵"),
            Map.entry("axe", "🪓"),
            Map.entry("black_heart", "🖤"),
            Map.entry("blue_heart", "💙"),
            Map.entry("blush", "😊"),
            Map.entry("boom", "💥"),
            Map.entry("bow", "🏹"),
            Map.entry("brain", "🧠"),
            Map.entry("broken_heart", "💔"),
            Map.entry("cake", "🎂"),
            Map.entry("check", "✅"),
            Map.entry("clap", "👏"),
            Map.entry("clown", "🤡"),
            Map.entry("coffee", "☕"),
            Map.entry("cold_sweat", "😰"),
            Map.entry("confetti_ball", "🎊"),
            Map.entry("cross_mark", "❌"),
            Map.entry("cry", "😢"),
            Map.entry("crown", "👑"),
            Map.entry("dark_heart", "🖤"),
            Map.entry("diamond", "💎"),
            Map.entry("disappointed", "😞"),
            Map.entry("exclamation", "❗"),
            Map.entry("expressionless", "😑"),
            Map.entry("eyes", "👀"),
            Map.entry("face_with_symbols_over_mouth", "🤬"),
            Map.entry("fire", "🔥"),
            Map.entry("flushed", "😳"),
            Map.entry("gem", "💎"),
            Map.entry("ghost", "👻"),
            Map.entry("green_heart", "💚"),
            Map.entry("grin", "😁"),
            Map.entry("grinning", "😀"),
            Map.entry("handshake", "🤝"),
            Map.entry("heart", "❤️"),
            Map.entry("heart_eyes", "😍"),
            Map.entry("joy", "😂"),
            Map.entry("kissing_heart", "😘"),
            Map.entry("laughing", "😆"),
            Map.entry("light_purple_heart", "💜"),
            Map.entry("medal", "🏅"),
            Map.entry("moneybag", "💰"),
            Map.entry("muscle", "💪"),
            Map.entry("neutral_face", "😐"),
            Map.entry("ok_hand", "👌"),
            Map.entry("orange_heart", "🧡"),
            Map.entry("party", "🥳"),
            Map.entry("pensive", "😔"),
            Map.entry("pick", "⛏️"),
            Map.entry("pizza", "🍕"),
            Map.entry("poop", "💩"),
            Map.entry("pray", "🙏"),
            Map.entry("purple_heart", "💜"),
            Map.entry("question", "❓"),
            Map.entry("rage", "😡"),
            Map.entry("raised_hands", "🙌"),
            Map.entry("red_heart", "❤️"),
            Map.entry("relaxed", "☺️"),
            Map.entry("robot", "🤖"),
            Map.entry("rofl", "🤣"),
            Map.entry("scream", "😱"),
            Map.entry("shield", "🛡️"),
            Map.entry("skull", "💀"),
            Map.entry("skull_crossbones", "☠️"),
            Map.entry("sleeping", "😴"),
            Map.entry("sleepy", "😪"),
            Map.entry("slight_smile", "🙂"),
            Map.entry("smile", "😄"),
            Map.entry("smirk", "😏"),
            Map.entry("sob", "😭"),
            Map.entry("sparkles", "✨"),
            Map.entry("star", "⭐"),
            Map.entry("sunglasses", "😎"),
            Map.entry("sweat", "😓"),
            Map.entry("sweat_smile", "😅"),
            Map.entry("sword", "🗡️"),
            Map.entry("tada", "🎉"),
            Map.entry("thinking", "🤔"),
            Map.entry("thumbs_down", "👎"),
            Map.entry("thumbs_up", "👍"),
            Map.entry("thumbsdown", "👎"),
            Map.entry("thumbsup", "👍"),
            Map.entry("tired_face", "😫"),
            Map.entry("trophy", "🏆"),
            Map.entry("unamused", "😒"),
            Map.entry("warning", "⚠️"),
            Map.entry("wave", "👋"),
            Map.entry("weary", "😩"),
            Map.entry("white_check_mark", "✅"),
            Map.entry("white_heart", "🤍"),
            Map.entry("wink", "😉"),
            Map.entry("x", "❌"),
            Map.entry("yellow_heart", "💛"),
            Map.entry("yum", "😋"),
            Map.entry("zap", "⚡")
    );

    private TeamChatEmoji() {
    }

    /**
     * Convenience form with no item references, which returns only the converted text.
     */
    static String replaceShortcodes(String message) {
        return replaceShortcodes(message, List.of()).message();
    }

    /**
     * A null message is treated as empty. The returned references index the converted text, not
     * the input.
     */
    static Replacement replaceShortcodes(String message, List<TeamChatItemPreview.Reference> itemReferences) {
        String source = message == null ? "" : message;
        List<TeamChatItemPreview.Reference> references = normalizedReferences(source, itemReferences);
        // With no usable references, the whole message is converted as one segment.
        if (references.isEmpty()) {
            return new Replacement(replaceSegment(source), List.of());
        }

        // Item references are copied verbatim; only the text between them is converted.
        StringBuilder converted = new StringBuilder(source.length());
        List<TeamChatItemPreview.Reference> shifted = new ArrayList<>();
        int cursor = 0;
        for (TeamChatItemPreview.Reference reference : references) {
            appendConvertedSegment(source.substring(cursor, reference.start()), converted);
            // Offsets are taken after the gap is converted. In "a :fire: X", a reference at 9..10
            // moves to 5..6, because the six-character shortcode becomes the two UTF-16 chars of
            // 🔥.
            int newStart = converted.length();
            converted.append(source, reference.start(), reference.end());
            int newEnd = converted.length();
            // The copy keeps every field except the offsets, which now point into the converted
            // string.
            shifted.add(new TeamChatItemPreview.Reference(newStart, newEnd, reference.name(), reference.nameColor(),
                    reference.itemId(), reference.count(), reference.stackJson(), reference.nameJson()));
            // References are walked in start order, so the next gap begins where this span ends.
            cursor = reference.end();
        }
        // Converts the tail after the last reference, which may be empty.
        appendConvertedSegment(source.substring(cursor), converted);
        return new Replacement(converted.toString(), shifted);
    }

    /**
     * Drops null entries and those validFor rejects, then sorts by start, which the cursor walk in
     * replaceShortcodes depends on.
     */
    private static List<TeamChatItemPreview.Reference> normalizedReferences(String message, List<TeamChatItemPreview.Reference> references) {
        if (message == null || references == null || references.isEmpty()) {
            return List.of();
        }
        return references.stream()
                .filter(reference -> reference != null && reference.validFor(message))
                .sorted(Comparator.comparingInt(TeamChatItemPreview.Reference::start))
                .toList();
    }

    /**
     * Null-tolerant wrapper that converts one segment into a fresh string.
     */
    private static String replaceSegment(String segment) {
        StringBuilder converted = new StringBuilder(segment == null ? 0 : segment.length());
        appendConvertedSegment(segment == null ? "" : segment, converted);
        return converted.toString();
    }

    private static void appendConvertedSegment(String segment, StringBuilder converted) {
        // Shortcodes run first. An unknown name is still scanned for emoticons, where skipEmoticon
        // keeps ":pizzax:" intact because its ":p" is followed by a letter.
        converted.append(replaceEmoticons(replaceShortcodeSegment(segment)));
    }

    private static String replaceShortcodeSegment(String segment) {
        Matcher matcher = SHORTCODE.matcher(segment);
        StringBuilder converted = new StringBuilder(segment.length());
        int cursor = 0;
        while (matcher.find()) {
            String emoji = EMOJIS.get(aliasKey(matcher.group(1)));
            // An unknown alias leaves cursor where it is, so its original text is copied unchanged
            // with the next chunk.
            if (emoji == null) {
                continue;
            }
            converted.append(segment, cursor, matcher.start());
            converted.append(emoji);
            cursor = matcher.end();
        }
        // Copies whatever follows the last replaced match.
        converted.append(segment, cursor, segment.length());
        return converted.toString();
    }

    private static String replaceEmoticons(String segment) {
        Matcher matcher = EMOTICON.matcher(segment);
        StringBuilder converted = new StringBuilder(segment.length());
        int cursor = 0;
        while (matcher.find()) {
            String emoji = emoticonEmoji(matcher.group());
            // A rejected token stays in place, since cursor only advances past replaced matches.
            if (emoji == null || skipEmoticon(segment, matcher.start(), matcher.end(), matcher.group())) {
                continue;
            }
            converted.append(segment, cursor, matcher.start());
            converted.append(emoji);
            cursor = matcher.end();
        }
        converted.append(segment, cursor, segment.length());
        return converted.toString();
    }

    // Leaves emoticons that run into a word, and ":/" or ":\" right after a letter or digit (as in URLs).
    private static boolean skipEmoticon(String segment, int start, int end, String token) {
        // A following letter, digit, '_' or ':' marks the token as part of a longer run, so
        // ":DEBUG" keeps its ":D".
        if (end < segment.length()) {
            char next = segment.charAt(end);
            if (Character.isLetterOrDigit(next) || next == '_' || next == ':') {
                return true;
            }
        }
        String compact = token.replace("-", "");
        return (":/".equals(compact) || ":\\".equals(compact)) && start > 0 && Character.isLetterOrDigit(segment.charAt(start - 1));
    }

    private static String emoticonEmoji(String token) {
        // Lower-casing and removing hyphens folds variants together: ":-D" and ":d" both give
        // ":d". The token "-_-" reduces to "_", which is why that case is a bare underscore.
        String compact = token == null ? "" : token.toLowerCase(Locale.ROOT).replace("-", "");
        return switch (compact) {
            case ":)" -> "🙂";
            case ":(" -> "🙁";
            case ":d" -> "😁";
            case ";)" -> "😉";
            case ":o", ":0" -> "😮";
            case ":p" -> "😋";
            case ":|" -> "😐";
            case ":/", ":\\" -> "😕";
            case ":'(" -> "😢";
            case ":')" -> "🥲";
            case ":3" -> "😺";
            case ":*" -> "😘";
            case ":@" -> "😡";
            case ":#" -> "🤐";
            case ":$", ":s" -> "😳";
            case "xd" -> "😆";
            case "o:)", "0:)" -> "😇";
            case "b)", "8)" -> "😎";
            case ">:)" -> "😈";
            case ">:(" -> "😠";
            case "_" -> "😑";
            case "^_^" -> "😊";
            case "t_t" -> "😭";
            case "<3" -> "❤️";
            case "</3" -> "💔";
            // Tokens with no mapping return null, which replaceEmoticons treats as no match.
            default -> null;
        };
    }

    /**
     * The trimmed, lower-cased alias is used as is when the map has it, so "-1" keeps its hyphen.
     * Otherwise hyphens become underscores, turning "thumbs-up" into "thumbs_up".
     */
    private static String aliasKey(String alias) {
        String key = alias == null ? "" : alias.trim().toLowerCase(Locale.ROOT);
        return EMOJIS.containsKey(key) ? key : key.replace('-', '_');
    }

    /**
     * Pairs the converted text with item references whose offsets point into that text.
     */
    @Environment(EnvType.CLIENT)
    record Replacement(String message, List<TeamChatItemPreview.Reference> references) {
        /**
         * Nulls become an empty message or empty list. The references are copied into an
         * unmodifiable list, so later changes to the caller's list do not show here.
         */
        Replacement {
            message = message == null ? "" : message;
            references = references == null ? List.of() : List.copyOf(references);
        }
    }
}
