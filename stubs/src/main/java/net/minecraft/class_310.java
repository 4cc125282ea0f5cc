// Stand-in for Minecraft's class_310 (MinecraftClient): the client singleton with player, world, screen, HUD, keyboard, window, session and a task queue the host's tick thread runs.
package net.minecraft;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
	private static final class_310 INSTANCE = new class_310();

	public volatile class_746 field_1724;
	public volatile class_638 field_1687;
	public volatile class_437 field_1755;
	public final class_327 field_1772 = new class_327();
	public final class_329 field_1705;
	public final class_309 field_1774 = new class_309();
	private final class_1041 window = new class_1041();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	/**
	 * The session here is always an offline player named Player, where Minecraft takes the session
	 * from its launch arguments.
	 */
	private volatile class_320 session = new class_320("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	private volatile class_634 networkHandler;
	private volatile Thread clientThread;
	private boolean runningTasks;

	private class_310() {
		field_1705 = new class_329(this);
	}

	public static class_310 method_1551() {
		return INSTANCE;
	}

	public class_320 method_1548() {
		return session;
	}

	public class_1041 method_22683() {
		return window;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	/**
	 * A null screen only clears the current one in this stub, while Minecraft's setScreen opens
	 * the title screen instead when no world is loaded.
	 */
	public void method_1507(class_437 screen) {
		class_437 previous = field_1755;
		if (previous != null) {
			previous.method_25432();
		}
		field_1755 = screen;
		if (screen != null) {
			screen.method_25423(this, window.method_4486(), window.method_4502());
		}
	}

	@Override
	public void execute(Runnable task) {
		if (Thread.currentThread() == clientThread && !runningTasks) {
			task.run();
		} else {
			tasks.add(task);
		}
	}

	public void runTasks() {
		runningTasks = true;
		try {
			Runnable task;
			while ((task = tasks.poll()) != null) {
				task.run();
			}
		} finally {
			runningTasks = false;
		}
	}

	public void setClientThread(Thread thread) {
		clientThread = thread;
	}

	public void setSession(class_320 newSession) {
		session = newSession;
	}

	public void setNetworkHandler(class_634 handler) {
		networkHandler = handler;
	}
}
