package com.alrevo.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// One TeamChat client started by the console host, in a class loader of its own so that two clients run side by side.
final class TestClient implements AutoCloseable {
	private final List<String> output = new ArrayList<>();
	private final Object host;
	private final Method handle;
	private final Method tick;
	final URLClassLoader loader;
	/**
	 * Index of the first output line that await or unread has not returned yet.
	 */
	private int read;

	TestClient(String username, Path gameDir, String relayUrl) throws Exception {
		Path config = gameDir.resolve("config").resolve("privatechat-client.json");
		// An existing config is left as it is, and a null relay URL writes none.
		if (relayUrl != null && !Files.exists(config)) {
			Files.createDirectories(config.getParent());
			Files.writeString(config, "{\"relayUrl\": \"" + relayUrl + "\"}");
		}
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(Path.of(entry).toUri().toURL());
		}
		// The parent is the platform loader, so classes on the test class path, stubs included,
		// load anew for each client and share no static state.
		loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		Class<?> hostClass = loader.loadClass("stubs.host.ConsoleHost");
		PrintStream out = new PrintStream(new LineCollector(), true, StandardCharsets.UTF_8);
		host = hostClass.getConstructor(PrintStream.class).newInstance(out);
		handle = hostClass.getMethod("handle", String.class);
		tick = hostClass.getMethod("tick");
		hostClass.getMethod("start", String.class, Path.class).invoke(host, username, gameDir);
	}

	// Plays a console line as the host does: plain text is typed into chat, '!' lines are host actions.
	void type(String line) throws Exception {
		handle.invoke(host, line);
		tick.invoke(host);
	}

	// Ticks until an output line that has not been read yet contains the text, and returns it.
	String await(String text) throws Exception {
		// Ten seconds at 20 ms per round, so at most about 500 ticks before failing.
		long deadline = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (output) {
				for (int index = read; index < output.size(); index++) {
					if (output.get(index).contains(text)) {
						// Skipped earlier lines count as read too, so a later await never matches
						// them.
						read = index + 1;
						return output.get(index);
					}
				}
			}
			tick.invoke(host);
			Thread.sleep(20);
		}
		throw new AssertionError("no output line with \"" + text + "\" in:\n" + String.join("\n", output.subList(read, output.size())));
	}

	// Everything printed since the last await or since the last call.
	List<String> unread() throws Exception {
		// Tick first so the output of the last typed line is collected.
		tick.invoke(host);
		synchronized (output) {
			List<String> lines = List.copyOf(output.subList(read, output.size()));
			read = output.size();
			return lines;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			host.getClass().getMethod("stop").invoke(host);
		} catch (ReflectiveOperationException exception) {
			throw new IOException(exception);
		} finally {
			// Runs even when stop fails, so the loader is always closed.
			loader.close();
		}
	}

	private final class LineCollector extends OutputStream {
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		@Override
		public void write(int value) {
			// Bytes are decoded only at '\n', so a UTF-8 character split across writes stays
			// whole; a last line with no newline is never collected.
			if (value == '\n') {
				synchronized (output) {
					output.add(line.toString(StandardCharsets.UTF_8));
				}
				line.reset();
			} else {
				line.write(value);
			}
		}
	}
}
