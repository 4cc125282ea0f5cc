// Stand-in for Minecraft's class_5250 (MutableText): a literal text whose style and siblings can be changed.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Holds only a literal string; Minecraft's MutableText can carry any TextContent, such as
 * translatable text.
 */
public final class class_5250 implements class_2561 {
	private final String literal;
	private final List<class_2561> siblings;
	private class_2583 style;

	class_5250(String literal) {
		this(literal, new ArrayList<>(), class_2583.field_24360);
	}

	private class_5250(String literal, List<class_2561> siblings, class_2583 style) {
		this.literal = literal;
		this.siblings = siblings;
		this.style = style;
	}

	String literal() {
		return literal;
	}

	@Override
	public String getString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder);
		return builder.toString();
	}

	private void appendTo(StringBuilder builder) {
		builder.append(literal);
		for (class_2561 sibling : siblings) {
			if (sibling instanceof class_5250 mutable) {
				mutable.appendTo(builder);
			} else {
				builder.append(sibling.getString());
			}
		}
	}

	@Override
	public class_2583 method_10866() {
		return style;
	}

	@Override
	public List<class_2561> method_10855() {
		return Collections.unmodifiableList(siblings);
	}

	@Override
	public class_5250 method_27661() {
		return new class_5250(literal, new ArrayList<>(siblings), style);
	}

	public class_5250 method_10862(class_2583 newStyle) {
		// A null style becomes the empty style here; Minecraft's setStyle stores it as given.
		style = newStyle == null ? class_2583.field_24360 : newStyle;
		return this;
	}

	public class_5250 method_10852(class_2561 sibling) {
		// Null is rejected here; Minecraft's append adds the sibling unchecked.
		siblings.add(Objects.requireNonNull(sibling, "sibling"));
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		return method_10862(styleUpdater.apply(style));
	}

	public class_5250 method_27696(class_2583 newStyle) {
		return method_10862(newStyle == null ? style : newStyle.method_27702(style));
	}

	public class_5250 method_27692(class_124 formatting) {
		return method_10862(style.method_27706(formatting));
	}

	public class_5250 method_27695(class_124... formattings) {
		class_2583 updated = style;
		for (class_124 formatting : formattings) {
			updated = updated.method_27706(formatting);
		}
		return method_10862(updated);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof class_5250 text
			&& literal.equals(text.literal)
			&& style.equals(text.style)
			&& siblings.equals(text.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(literal, style, siblings);
	}

	@Override
	public String toString() {
		return "literal{" + literal + "}[siblings=" + siblings + ", style=" + style + "]";
	}
}
