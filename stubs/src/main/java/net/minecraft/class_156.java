// Stand-in for Minecraft's class_156 (Util): the operating system, which opens links; the host hears each opened link.
package net.minecraft;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_156 {
	private static final Logger LOGGER = LoggerFactory.getLogger("Util");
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

		// A link that is no URI is logged and not opened.
		public void method_670(String uri) {
			try {
				method_673(new URI(uri));
			} catch (URISyntaxException exception) {
				LOGGER.error("Not a link that can be opened: {}", uri, exception);
			}
		}

		public void method_673(URI uri) {
			// Only tells the listener; Minecraft hands the link to the system.
			linkListener.accept(uri.toString());
		}

		public void setLinkListener(Consumer<String> listener) {
			linkListener = listener == null ? link -> { } : listener;
		}
	}
}
