// Stand-in for Minecraft's class_2561 (Text): a text with its own content and style followed by sibling texts; getString() joins all contents.
package net.minecraft;

import java.util.List;

public interface class_2561 {
	static class_5250 method_43470(String string) {
		return new class_5250(string == null ? "" : string);
	}

	static class_5250 method_43473() {
		return new class_5250("");
	}

	String getString();

	class_2583 method_10866();

	List<class_2561> method_10855();

	class_5250 method_27661();
}
