// Stand-in for Mixin's CallbackInfo: handed to injected handlers; a cancellable one can stop the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
	private final String name;
	private final boolean cancellable;
	private boolean cancelled;

	public CallbackInfo(String name, boolean cancellable) {
		this.name = name;
		this.cancellable = cancellable;
	}

	public String getId() {
		return name;
	}

	public boolean isCancellable() {
		return cancellable;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		if (!cancellable) {
			// Mixin itself throws its CancellationException here instead.
			throw new IllegalStateException("The call " + name + " is not cancellable");
		}
		cancelled = true;
	}
}
