/*
 * Runs at the start of key handling on every class_437 screen. When the mod uses the key to open
 * team chat, the hook returns true and the screen's own handling is skipped; otherwise the key
 * passes through unchanged.
 */
package com.alrevo.mixin.client;

import com.alrevo.client.PrivateChatClientMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin({class_437.class})
public class ScreenMixin {
   @Inject(
      method = {"method_25404"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void privatechat$openTeamChatFromAnyScreen(class_11908 event, CallbackInfoReturnable<Boolean> callbackInfo) {
      if (PrivateChatClientMod.tryOpenTeamChatFromScreen(event)) {
         callbackInfo.setReturnValue(true);
      }
   }
}
