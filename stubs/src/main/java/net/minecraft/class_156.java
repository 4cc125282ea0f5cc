// Stand-in for Minecraft's class_156 (Util): the operating system, which opens links; the host hears each opened link.
package net.minecraft;

import java.net.URI;
import java.util.function.Consumer;

public final class class_156 {
	private static final class_158 OPERATING_SYSTEM = new class_158();

	private class_156() {
	}

	public static class_158 method_668() {
		return OPERATING_SYSTEM;
	}

	public static final class class_158 {
		private volatile Consumer<String> linkListener = link -> { };

		private class_158() {
		}

		public void method_670(String uri) {
			linkListener.accept(uri);
		}

		public void method_673(URI uri) {
			method_670(uri.toString());
		}

		public void setLinkListener(Consumer<String> listener) {
			linkListener = listener == null ? link -> { } : listener;
		}
	}
}
