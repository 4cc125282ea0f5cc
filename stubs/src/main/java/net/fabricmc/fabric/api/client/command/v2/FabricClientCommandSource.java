// Stand-in for Fabric API's FabricClientCommandSource: the source of client commands; sendError shows the text in red in the chat HUD.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

public interface FabricClientCommandSource {
	void sendError(class_2561 message);
}
