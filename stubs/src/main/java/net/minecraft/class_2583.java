// Stand-in for Minecraft's class_2583 (Style): an immutable text style with colour, bold, italic, underlined, strikethrough, obfuscated and a hover event.
package net.minecraft;

import java.util.Objects;

/**
 * Holds only a colour, five flags and a hover event; Minecraft's Style also carries a click event,
 * an insertion and a font, which this stub lacks.
 */
public final class class_2583 {
	public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);

	private final class_5251 color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final Boolean strikethrough;
	private final Boolean obfuscated;
	private final class_2568 hoverEvent;

	private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, class_2568 hoverEvent) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
		this.hoverEvent = hoverEvent;
	}

	private static class_2583 of(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, class_2568 hoverEvent) {
		class_2583 style = new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent);
		return style.method_10967() ? field_24360 : style;
	}

	public class_5251 method_10973() {
		return color;
	}

	public boolean method_10984() {
		return bold == Boolean.TRUE;
	}

	public boolean method_10966() {
		return italic == Boolean.TRUE;
	}

	public boolean method_10965() {
		return underlined == Boolean.TRUE;
	}

	public boolean method_10986() {
		return strikethrough == Boolean.TRUE;
	}

	public boolean method_10987() {
		return obfuscated == Boolean.TRUE;
	}

	public class_2568 method_10969() {
		return hoverEvent;
	}

	public boolean method_10967() {
		return color == null && bold == null && italic == null && underlined == null && strikethrough == null && obfuscated == null && hoverEvent == null;
	}

	public class_2583 method_27703(class_5251 newColor) {
		return of(newColor, bold, italic, underlined, strikethrough, obfuscated, hoverEvent);
	}

	public class_2583 method_10977(class_124 formatting) {
		return method_27703(formatting == null ? null : class_5251.method_27718(formatting));
	}

	public class_2583 method_36139(int rgb) {
		return method_27703(class_5251.method_27717(rgb));
	}

	public class_2583 method_10982(Boolean newBold) {
		return of(color, newBold, italic, underlined, strikethrough, obfuscated, hoverEvent);
	}

	public class_2583 method_10978(Boolean newItalic) {
		return of(color, bold, newItalic, underlined, strikethrough, obfuscated, hoverEvent);
	}

	public class_2583 method_30938(Boolean newUnderlined) {
		return of(color, bold, italic, newUnderlined, strikethrough, obfuscated, hoverEvent);
	}

	public class_2583 method_36140(Boolean newStrikethrough) {
		return of(color, bold, italic, underlined, newStrikethrough, obfuscated, hoverEvent);
	}

	public class_2583 method_36141(Boolean newObfuscated) {
		return of(color, bold, italic, underlined, strikethrough, newObfuscated, hoverEvent);
	}

	public class_2583 method_10949(class_2568 newHoverEvent) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, newHoverEvent);
	}

	/**
	 * Null gives this style back here, whereas Minecraft's method switches on the argument
	 * directly, so null throws there.
	 */
	public class_2583 method_27706(class_124 formatting) {
		if (formatting == null) {
			return this;
		}
		return switch (formatting) {
			case field_1051 -> method_36141(true);
			case field_1067 -> method_10982(true);
			case field_1055 -> method_36140(true);
			case field_1073 -> method_30938(true);
			case field_1056 -> method_10978(true);
			case field_1070 -> field_24360;
			default -> method_10977(formatting);
		};
	}

	public class_2583 method_27702(class_2583 parent) {
		if (this == field_24360) {
			return parent;
		}
		if (parent == null || parent == field_24360) {
			return this;
		}
		return of(
			color != null ? color : parent.color,
			bold != null ? bold : parent.bold,
			italic != null ? italic : parent.italic,
			underlined != null ? underlined : parent.underlined,
			strikethrough != null ? strikethrough : parent.strikethrough,
			obfuscated != null ? obfuscated : parent.obfuscated,
			hoverEvent != null ? hoverEvent : parent.hoverEvent
		);
	}

	Boolean boldValue() {
		return bold;
	}

	Boolean italicValue() {
		return italic;
	}

	Boolean underlinedValue() {
		return underlined;
	}

	Boolean strikethroughValue() {
		return strikethrough;
	}

	Boolean obfuscatedValue() {
		return obfuscated;
	}

	static class_2583 create(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, class_2568 hoverEvent) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_2583 style
			&& Objects.equals(color, style.color)
			&& Objects.equals(bold, style.bold)
			&& Objects.equals(italic, style.italic)
			&& Objects.equals(underlined, style.underlined)
			&& Objects.equals(strikethrough, style.strikethrough)
			&& Objects.equals(obfuscated, style.obfuscated)
			&& Objects.equals(hoverEvent, style.hoverEvent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
			+ ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", hoverEvent=" + hoverEvent + "}";
	}
}
