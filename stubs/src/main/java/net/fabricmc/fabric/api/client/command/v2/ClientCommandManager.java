// Stand-in for Fabric API's ClientCommandManager: builder shortcuts for client commands and running a typed line through the client dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.class_2561;

public final class ClientCommandManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("fabric-client-commands");

	private ClientCommandManager() {
	}

	public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public static boolean executeCommand(CommandDispatcher<FabricClientCommandSource> dispatcher, FabricClientCommandSource source, String line) {
		String command = line.startsWith("/") ? line.substring(1) : line;
		int space = command.indexOf(' ');
		String rootLiteral = space < 0 ? command : command.substring(0, space);
		// The first word alone decides whether the line is a client command. Fabric's own handling
		// instead runs the line and hands it on to the server when Brigadier reports an unknown
		// command.
		if (dispatcher.getRoot().getChild(rootLiteral) == null) {
			return false;
		}
		try {
			dispatcher.execute(command, source);
		} catch (CommandSyntaxException e) {
			source.sendError(class_2561.method_43470(e.getMessage()));
		} catch (RuntimeException e) {
			LOGGER.warn("Error while executing client-sided command '{}'", command, e);
			source.sendError(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
		}
		return true;
	}
}
