/*
 * Builds a colour-gradient string of ampersand codes: before each group of `step` coloured code
 * points it writes "&", a "#rrggbb" colour and any style codes. generate spreads the groups evenly
 * over positions 0 to 100 and asks colorAt for each group's colour, which blends the two
 * surrounding stops with mix. cleanStops first passes every stop colour through normalizeHexColor,
 * so mix only sees lowercase "#rrggbb" strings.
 */
package com.alrevo.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PrivateChatGradientGenerator {
	private static final String DEFAULT_COLOR = "#ffffff";

	private PrivateChatGradientGenerator() {
	}

	/**
	 * With trimSpaces, whitespace is copied through uncoloured, and it neither counts toward a
	 * group nor starts one.
	 */
	public static String generate(Options options) {
		if (options == null || options.text() == null || options.text().isEmpty()) {
			return "";
		}
		String text = options.text();
		List<ColorStop> stops = cleanStops(options.stops());
		String styleCodes = (options.bold() ? "&l" : "")
			+ (options.italic() ? "&o" : "")
			+ (options.underline() ? "&n" : "")
			+ (options.strikethrough() ? "&m" : "")
			+ (options.obfuscate() ? "&k" : "");
		// A step of 0 or below acts as 1.
		int step = Math.max(1, options.step());
		int[] codePoints = text.codePoints().toArray();
		int units = 0;
		for (int codePoint : codePoints) {
			if (!options.trimSpaces() || !Character.isWhitespace(codePoint)) {
				units++;
			}
		}
		// Ceiling division: 7 coloured code points at step 3 give 3 groups.
		int groups = (units + step - 1) / step;
		StringBuilder output = new StringBuilder(text.length() * (10 + styleCodes.length()));
		int unit = 0;
		for (int codePoint : codePoints) {
			if (options.trimSpaces() && Character.isWhitespace(codePoint)) {
				output.appendCodePoint(codePoint);
				continue;
			}
			if (unit % step == 0) {
				int group = unit / step;
				// With 3 groups the positions are 0, 50 and 100; a single group takes 0, which is
				// the first stop's colour.
				double position = groups <= 1 ? 0.0 : group * 100.0 / (groups - 1);
				String code = "&" + colorAt(stops, position) + styleCodes;
				// lowercase sets the case of the whole code, hex digits and style letters alike:
				// "&#ff0000&l" against the default "&#FF0000&L".
				output.append(options.lowercase() ? code.toLowerCase(Locale.ROOT) : code.toUpperCase(Locale.ROOT));
			}
			output.appendCodePoint(codePoint);
			unit++;
		}
		return output.toString();
	}

	/**
	 * "&#FF8800", " FF8800" and "#ff8800" all give "#ff8800"; null, "#fff" or "red" give fallback.
	 */
	public static String normalizeHexColor(String color, String fallback) {
		if (color == null) {
			return fallback;
		}
		String cleaned = color.trim();
		if (cleaned.startsWith("&#")) {
			cleaned = cleaned.substring(1);
		}
		if (!cleaned.startsWith("#")) {
			cleaned = "#" + cleaned;
		}
		return cleaned.matches("#[0-9a-fA-F]{6}") ? cleaned.toLowerCase(Locale.ROOT) : fallback;
	}

	/**
	 * Drops null stops and stops with invalid colours, and clamps positions to 0..100 with NaN
	 * taken as 0. If nothing is left it falls back to one white stop, so colorAt never gets an
	 * empty list.
	 */
	private static List<ColorStop> cleanStops(List<ColorStop> stops) {
		List<ColorStop> cleaned = new ArrayList<>();
		if (stops != null) {
			for (ColorStop stop : stops) {
				if (stop == null) {
					continue;
				}
				String color = normalizeHexColor(stop.color(), "");
				if (color.isEmpty()) {
					continue;
				}
				double position = Double.isNaN(stop.position()) ? 0.0 : Math.max(0.0, Math.min(100.0, stop.position()));
				cleaned.add(new ColorStop(color, position));
			}
		}
		if (cleaned.isEmpty()) {
			cleaned.add(new ColorStop(DEFAULT_COLOR, 0.0));
		}
		cleaned.sort(Comparator.comparingDouble(ColorStop::position));
		return cleaned;
	}

	/**
	 * With black at 0 and white at 100, position 50 gives amount 0.5, and mix returns #808080.
	 */
	private static String colorAt(List<ColorStop> stops, double position) {
		ColorStop first = stops.get(0);
		ColorStop last = stops.get(stops.size() - 1);
		if (position <= first.position()) {
			return first.color();
		}
		if (position >= last.position()) {
			return last.color();
		}
		for (int index = 0; index < stops.size() - 1; index++) {
			ColorStop from = stops.get(index);
			ColorStop to = stops.get(index + 1);
			if (position >= from.position() && position <= to.position()) {
				double span = to.position() - from.position();
				double amount = span <= 0.0 ? 1.0 : (position - from.position()) / span;
				return mix(from.color(), to.color(), amount);
			}
		}
		return last.color();
	}

	/**
	 * Works channel by channel: #ff0000 to #0000ff at 0.25 gives 191, 0, 64, written as #bf0040.
	 */
	private static String mix(String from, String to, double amount) {
		int start = Integer.parseInt(from.substring(1), 16);
		int end = Integer.parseInt(to.substring(1), 16);
		int rgb = 0;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int a = start >> shift & 0xff;
			int b = end >> shift & 0xff;
			rgb |= (int)Math.round(a + (b - a) * amount) << shift;
		}
		return String.format(Locale.ROOT, "#%06x", rgb);
	}

	@Environment(EnvType.CLIENT)
	public record Options(
		String text,
		List<ColorStop> stops,
		boolean bold,
		boolean italic,
		boolean underline,
		boolean strikethrough,
		boolean obfuscate,
		boolean trimSpaces,
		boolean lowercase,
		int step
	) {
	}

	@Environment(EnvType.CLIENT)
	public record ColorStop(String color, double position) {
	}
}
