// Stand-in for Minecraft's class_408 (ChatScreen): the chat input line; Enter sends it, a line starting with '/' goes to the command handler the host sets, other text to the network handler.
package net.minecraft;

import java.util.function.Predicate;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.MixinHooks;

public class class_408 extends class_437 {
	private static volatile Predicate<String> commandHandler;

	protected class_342 field_2382;
	private final String originalChatText;

	public class_408(String originalChatText, boolean draft) {
		super(class_2561.method_43470("Chat"));
		this.originalChatText = originalChatText == null ? "" : originalChatText;
	}

	public static void setCommandHandler(Predicate<String> handler) {
		commandHandler = handler;
	}

	@Override
	protected void method_25426() {
		if (MixinHooks.head(class_408.class, this, "method_25426", new CallbackInfo("method_25426", true))) {
			return;
		}
		// Unlike Minecraft, this stub gives the field no change listener and sets up no command
		// suggestions.
		field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat"));
		field_2382.method_1880(256);
		field_2382.drawsBackground = false;
		field_2382.method_1852(originalChatText);
		method_37063(field_2382);
		method_25395(field_2382);
		MixinHooks.tail(class_408.class, this, "method_25426", new CallbackInfo("method_25426", true));
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		Object[] args = {context, mouseX, mouseY, deltaTicks};
		if (MixinHooks.head(class_408.class, this, "method_25394", new CallbackInfo("method_25394", true), args)) {
			return;
		}
		context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
		super.method_25394(context, mouseX, mouseY, deltaTicks);
		MixinHooks.tail(class_408.class, this, "method_25394", new CallbackInfo("method_25394", true), args);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		CallbackInfoReturnable<Boolean> head = new CallbackInfoReturnable<>("method_25404", true);
		if (MixinHooks.head(class_408.class, this, "method_25404", head, input)) {
			return Boolean.TRUE.equals(head.getReturnValue());
		}
		boolean result;
		if (super.method_25404(input)) {
			result = true;
		} else if (input.comp_4795() == 257 || input.comp_4795() == 335) {
			method_44056(field_2382 == null ? "" : field_2382.method_1882(), true);
			if (field_22787 != null && field_22787.field_1755 == this) {
				field_22787.method_1507(null);
			}
			result = true;
		} else {
			result = false;
		}
		CallbackInfoReturnable<Boolean> tail = new CallbackInfoReturnable<>("method_25404", true, result);
		if (MixinHooks.tail(class_408.class, this, "method_25404", tail, input)) {
			return Boolean.TRUE.equals(tail.getReturnValue());
		}
		return result;
	}

	public void method_44056(String chatText, boolean addToHistory) {
		Object[] args = {chatText, addToHistory};
		if (MixinHooks.head(class_408.class, this, "method_44056", new CallbackInfo("method_44056", true), args)) {
			return;
		}
		// addToHistory is ignored in this stub, while Minecraft adds the sent line to the chat
		// history.
		String normalized = normalize(chatText);
		if (!normalized.isEmpty()) {
			class_310 client = field_22787 != null ? field_22787 : class_310.method_1551();
			class_634 networkHandler = client.method_1562();
			if (normalized.startsWith("/")) {
				String command = normalized.substring(1);
				Predicate<String> handler = commandHandler;
				if ((handler == null || !handler.test(command)) && networkHandler != null) {
					networkHandler.method_45730(command);
				}
			} else if (networkHandler != null) {
				networkHandler.method_45729(normalized);
			}
		}
		MixinHooks.tail(class_408.class, this, "method_44056", new CallbackInfo("method_44056", true), args);
	}

	@Override
	public void method_25432() {
		if (MixinHooks.head(class_408.class, this, "method_25432", new CallbackInfo("method_25432", true))) {
			return;
		}
		// Between the hooks, nothing runs here, while Minecraft resets the chat scroll when this
		// screen is removed.
		MixinHooks.tail(class_408.class, this, "method_25432", new CallbackInfo("method_25432", true));
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private static String normalize(String text) {
		String collapsed = (text == null ? "" : text).trim().replaceAll("\\s+", " ");
		return collapsed.length() > 256 ? collapsed.substring(0, 256) : collapsed;
	}
}
