// Stand-in for Minecraft's class_5251 (TextColor): an RGB colour, named when it comes from a formatting colour.
package net.minecraft;

import java.util.Locale;

public final class class_5251 {
	private final int rgb;
	private final String name;

	private class_5251(int rgb, String name) {
		this.rgb = rgb & 0xFFFFFF;
		this.name = name;
	}

	public static class_5251 method_27717(int rgb) {
		return new class_5251(rgb, null);
	}

	public static class_5251 method_27718(class_124 formatting) {
		return formatting != null && formatting.isColor() ? new class_5251(formatting.colorValue(), formatting.lowerName()) : null;
	}

	public int method_27716() {
		return rgb;
	}

	String serialized() {
		return name != null ? name : String.format(Locale.ROOT, "#%06X", rgb);
	}

	static class_5251 parse(String value) {
		if (value == null) {
			return null;
		}
		if (value.startsWith("#")) {
			try {
				// Negative or over-six-digit values are masked to 24 bits here, so "#1FFFFFF"
				// gives FFFFFF; Minecraft's TextColor.parse rejects them.
				return method_27717(Integer.parseInt(value.substring(1), 16));
			} catch (NumberFormatException exception) {
				return null;
			}
		}
		class_124 formatting = class_124.byName(value);
		return formatting == null ? null : method_27718(formatting);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_5251 color && color.rgb == rgb && java.util.Objects.equals(color.name, name);
	}

	@Override
	public int hashCode() {
		return rgb * 31 + (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		return serialized();
	}
}
