/*
 * After method_1753 finishes each call, it draws the switch popup and then the typing overlay.
 * Both appear over what that method drew, and the overlay sits on top of the popup. Nothing is
 * drawn while the manager is null.
 */
package com.alrevo.mixin.client;

import com.alrevo.client.PrivateChatClientManager;
import com.alrevo.client.PrivateChatClientMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin({class_329.class})
public class GuiMixin {
   @Inject(
      method = "method_1753",
      at = {@At("TAIL")}
   )
   private void privatechat$renderSwitchPopup(class_332 graphics, class_9779 deltaTracker, CallbackInfo callbackInfo) {
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      if (manager != null) {
         manager.renderSwitchPopup(graphics);
         manager.renderTypingOverlay(graphics);
      }
   }
}
