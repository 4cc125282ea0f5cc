// Stand-in for Minecraft's class_634 (ClientPlayNetworkHandler): there is no server, so chat lines and commands sent are kept and handed to the host's listener.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.transformer.MixinHooks;

public class class_634 {
	private final List<String> sent = new CopyOnWriteArrayList<>();
	private volatile Consumer<String> sendListener = line -> { };

	public void method_45729(String content) {
		if (MixinHooks.head(class_634.class, this, "method_45729", new CallbackInfo("method_45729", true), content)) {
			return;
		}
		record(content);
		MixinHooks.tail(class_634.class, this, "method_45729", new CallbackInfo("method_45729", true), content);
	}

	/**
	 * Runs no mixin hooks, unlike method_45729; the command is only recorded with a leading slash.
	 */
	public void method_45730(String command) {
		record("/" + command);
	}

	private void record(String line) {
		sent.add(line);
		sendListener.accept(line);
	}

	public List<String> sentLines() {
		return List.copyOf(sent);
	}

	public void setSendListener(Consumer<String> listener) {
		sendListener = listener == null ? line -> { } : listener;
	}
}
