// Stand-in for Minecraft's class_329 (InGameHud): the HUD, holding the chat HUD and drawing its recent lines.
package net.minecraft;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.transformer.MixinHooks;

public class class_329 {
	private final class_310 client;
	private final class_338 chatHud = new class_338();

	public class_329(class_310 client) {
		this.client = client;
	}

	public class_338 method_1743() {
		return chatHud;
	}

	public void method_1753(class_332 context, class_9779 tickCounter) {
		Object[] args = {context, tickCounter};
		if (MixinHooks.head(class_329.class, this, "method_1753", new CallbackInfo("method_1753", true), args)) {
			return;
		}
		chatHud.render(context, client.field_1772);
		MixinHooks.tail(class_329.class, this, "method_1753", new CallbackInfo("method_1753", true), args);
	}
}
