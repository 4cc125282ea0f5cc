// Stand-in for Fabric API's ClientReceiveMessageEvents: CHAT and GAME run for each chat or game message the client receives.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
	public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class, listeners -> (message, signedMessage, sender, params, receptionTimestamp) -> {
		for (Chat listener : listeners) {
			listener.onReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp);
		}
	});

	public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, listeners -> (message, overlay) -> {
		for (Game listener : listeners) {
			listener.onReceiveGameMessage(message, overlay);
		}
	});

	private ClientReceiveMessageEvents() {
	}

	@FunctionalInterface
	public interface Chat {
		/**
		 * signedMessage, sender and params are plain Object here, whereas Fabric API gives them
		 * Minecraft types.
		 */
		void onReceiveChatMessage(class_2561 message, Object signedMessage, Object sender, Object params, Instant receptionTimestamp);
	}

	@FunctionalInterface
	public interface Game {
		void onReceiveGameMessage(class_2561 message, boolean overlay);
	}
}
