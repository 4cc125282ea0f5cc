// Stand-in for Minecraft's class_5481 (OrderedText): one styled line as the text renderer wraps it.
package net.minecraft;

public final class class_5481 {
	private final class_5250 line;

	class_5481(class_5250 line) {
		this.line = line;
	}

	class_5250 text() {
		return line;
	}

	@Override
	public String toString() {
		return line.getString();
	}
}
