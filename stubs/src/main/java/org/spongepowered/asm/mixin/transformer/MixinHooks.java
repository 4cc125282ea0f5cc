// Stand-in for what the Mixin transformer weaves into target methods: they call head/tail here, and a host installs the dispatcher that runs the mixins.
package org.spongepowered.asm.mixin.transformer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinHooks {
	public interface Dispatcher {
		void dispatch(String at, Class<?> owner, Object target, String method, CallbackInfo info, Object[] args);
	}

	private static volatile Dispatcher dispatcher;

	private MixinHooks() {
	}

	public static void install(Dispatcher newDispatcher) {
		dispatcher = newDispatcher;
	}

	public static Dispatcher installed() {
		return dispatcher;
	}

	public static boolean head(Class<?> owner, Object target, String method, CallbackInfo info, Object... args) {
		return call("HEAD", owner, target, method, info, args);
	}

	public static boolean tail(Class<?> owner, Object target, String method, CallbackInfo info, Object... args) {
		return call("TAIL", owner, target, method, info, args);
	}

	private static boolean call(String at, Class<?> owner, Object target, String method, CallbackInfo info, Object[] args) {
		Dispatcher current = dispatcher;
		if (current != null) {
			current.dispatch(at, owner, target, method, info, args);
		}
		return info.isCancelled();
	}
}
