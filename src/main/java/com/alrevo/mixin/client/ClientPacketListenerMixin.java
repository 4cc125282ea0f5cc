/*
 * Intercepts method_45729 at its start. When the manager says plain chat should be redirected, it
 * hands the message to the manager and cancels the call.
 */
package com.alrevo.mixin.client;

import com.alrevo.client.PrivateChatClientManager;
import com.alrevo.client.PrivateChatClientMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin({class_634.class})
public class ClientPacketListenerMixin {
   @Inject(
      method = {"method_45729"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void privatechat$redirectTeamChat(String message, CallbackInfo callbackInfo) {
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      if (manager != null && manager.shouldRedirectPlainChat()) {
         manager.redirectPlainChat(message);
         // Cancelling at HEAD means the original method never handles this message.
         callbackInfo.cancel();
      }
   }
}
