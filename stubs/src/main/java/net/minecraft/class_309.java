// Stand-in for Minecraft's class_309 (Keyboard): the system clipboard; the host hears each write.
package net.minecraft;

import java.util.function.Consumer;

public class class_309 {
	private volatile String clipboard = "";
	private volatile Consumer<String> clipboardListener = value -> { };

	public void method_1455(String value) {
		clipboard = value == null ? "" : value;
		clipboardListener.accept(clipboard);
	}

	public String method_1460() {
		return clipboard;
	}

	public void setClipboardListener(Consumer<String> listener) {
		clipboardListener = listener == null ? value -> { } : listener;
	}
}
