// Stand-in for Minecraft's class_338 (ChatHud): the chat lines shown on the HUD; the host hears each added line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_338 {
	private static final int MAX_MESSAGES = 100;
	private static final int VISIBLE_LINES = 10;

	private final List<class_2561> messages = new ArrayList<>();
	private volatile Consumer<class_2561> messageListener = message -> { };

	public void method_1812(class_2561 message) {
		synchronized (messages) {
			messages.add(message);
			if (messages.size() > MAX_MESSAGES) {
				messages.remove(0);
			}
		}
		messageListener.accept(message);
	}

	public List<class_2561> messages() {
		synchronized (messages) {
			return List.copyOf(messages);
		}
	}

	public void setMessageListener(Consumer<class_2561> listener) {
		messageListener = listener == null ? message -> { } : listener;
	}

	void render(class_332 context, class_327 textRenderer) {
		List<class_2561> visible;
		synchronized (messages) {
			visible = new ArrayList<>(messages.subList(Math.max(0, messages.size() - VISIBLE_LINES), messages.size()));
		}
		// This stub always shows the last ten lines with no fading, unlike Minecraft, which sizes
		// the visible chat from its options and fades old lines.
		int y = context.method_51443() - 40 - visible.size() * textRenderer.field_2000;
		for (class_2561 message : visible) {
			context.method_51439(textRenderer, message, 4, y, 0xFFFFFFFF, true);
			y += textRenderer.field_2000;
		}
	}
}
