// Stand-in for Fabric API's ClientCommandRegistrationCallback: listeners add their commands to the client dispatcher when the host fires it.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
	Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class, listeners -> (dispatcher, registryAccess) -> {
		for (ClientCommandRegistrationCallback listener : listeners) {
			listener.register(dispatcher, registryAccess);
		}
	});

	void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
