/*
 * Keeps a team chat draft in the chat screen's input field across openings. After method_25426 it
 * restores the saved draft into an empty field. After each method_25394 call it reports the
 * current text for typing status and draws an indicator. At the start of method_25404 it lets the
 * mod replace the text and consume the key. On send it clears the draft, and on method_25432 it
 * saves the text unless a message was just sent. The submitted flag links the send and close
 * hooks.
 */
package com.alrevo.mixin.client;

import com.alrevo.client.PrivateChatClientManager;
import com.alrevo.client.PrivateChatClientMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin({class_408.class})
public class ChatScreenMixin {
   @Shadow
   private class_342 field_2382;
   // Set at the start of a send and reset whenever method_25426 runs, so text that was just sent
   // is not saved back as a draft.
   private boolean privatechat$submitted;

   @Inject(
      method = {"method_25426"},
      at = {@At("TAIL")}
   )
   private void privatechat$restoreTeamChatDraft(CallbackInfo callbackInfo) {
      this.privatechat$submitted = false;
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      if (manager != null && this.field_2382 != null && manager.shouldUseTeamChatDraft()) {
         // Only an empty field is filled, so text already placed in it is kept.
         if (this.field_2382.method_1882().isEmpty()) {
            String draft = manager.activeChatDraft();
            if (!draft.isBlank()) {
               this.field_2382.method_1852(draft);
               // Puts the cursor after the restored text: the draft "hi" leaves it at 2.
               this.field_2382.method_1875(draft.length());
               manager.primeTeamChatTypingDraft(draft);
            }
         }
      }
   }

   @Inject(
      method = {"method_25394"},
      at = {@At("TAIL")}
   )
   private void privatechat$renderTeamChatIndicator(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callbackInfo) {
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      if (manager != null) {
         // This runs on every render call and passes an empty string when there is no input field.
         manager.updateTeamChatTyping(this.field_2382 == null ? "" : this.field_2382.method_1882());
         manager.renderChatInputIndicator(graphics);
      }
   }

   @Inject(
      method = {"method_25404"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void privatechat$switchTeamWithControl(class_11908 event, CallbackInfoReturnable<Boolean> callbackInfo) {
      String currentText = this.field_2382 == null ? "" : this.field_2382.method_1882();
      // A non-null result means the mod handled the key and supplies the new field text.
      String nextDraft = PrivateChatClientMod.handleChatScreenKey(event, currentText);
      if (nextDraft != null) {
         if (this.field_2382 != null) {
            this.field_2382.method_1852(nextDraft);
            this.field_2382.method_1875(nextDraft.length());
         }

         // Setting a return value on this cancellable hook skips the original key handling, which
         // then reports the key as handled.
         callbackInfo.setReturnValue(true);
      }
   }

   @Inject(method = {"method_44056"}, at = {@At("HEAD")})
   private void privatechat$clearDraftOnSend(String message, boolean addToRecentChat, CallbackInfo callbackInfo) {
      this.privatechat$submitted = true;
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      if (manager != null && manager.shouldUseTeamChatDraft()) {
         manager.stopTeamChatTyping();
         manager.clearActiveChatDraft();
      }
   }

   @Inject(method = {"method_44056"}, at = {@At("TAIL")})
   private void privatechat$endTeamChatInputOnSend(String message, boolean addToRecentChat, CallbackInfo callbackInfo) {
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      if (manager != null) {
         // Runs after the send completes; the close hook also ends the session, so both may call
         // this for one screen.
         manager.endTeamChatInputSession();
      }
   }

   @Inject(
      method = {"method_25432"},
      at = {@At("HEAD")}
   )
   private void privatechat$saveTeamChatDraft(CallbackInfo callbackInfo) {
      PrivateChatClientManager manager = PrivateChatClientMod.getManager();
      // The submitted check stops a message that was just sent from being stored as the next
      // draft.
      if (!this.privatechat$submitted && manager != null && this.field_2382 != null) {
         manager.saveActiveChatDraft(this.field_2382.method_1882());
      }

      if (manager != null) {
         manager.endTeamChatInputSession();
      }
   }
}
