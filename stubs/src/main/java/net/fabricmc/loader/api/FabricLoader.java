// Stand-in for Fabric Loader's FabricLoader: the game directory and its config directory (the host sets the game directory).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private volatile Path gameDir = Path.of("").toAbsolutePath();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return gameDir;
	}

	public Path getConfigDir() {
		Path configDir = gameDir.resolve("config");
		try {
			Files.createDirectories(configDir);
		} catch (IOException exception) {
			throw new UncheckedIOException("Could not create the config directory " + configDir, exception);
		}
		return configDir;
	}

	public void setGameDir(Path dir) {
		gameDir = dir.toAbsolutePath().normalize();
	}
}
