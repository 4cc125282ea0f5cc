/*
 * Encrypts and decrypts team chat text with AES-GCM under a key derived from the team id and team
 * secret. encrypt draws a fresh random nonce, binds the team id as associated data and returns the
 * nonce and the ciphertext as Base64 in a CipherText record. decrypt repeats the same key
 * derivation and associated data, so it succeeds only with the same id and secret. Any failure,
 * including a failed tag check, is rethrown as IllegalStateException.
 */
package com.alrevo.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CryptoBox {
   private static final SecureRandom RANDOM = new SecureRandom();
   private static final int GCM_TAG_BITS = 128;
   /**
    * A 12-byte nonce is the standard GCM size; a new random one is drawn for each message.
    */
   private static final int NONCE_BYTES = 12;

   private CryptoBox() {
   }

   public static CryptoBox.CipherText encrypt(String teamId, String teamSecret, String plaintext) {
      try {
         byte[] nonce = new byte[NONCE_BYTES];
         RANDOM.nextBytes(nonce);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, key(teamId, teamSecret), new GCMParameterSpec(GCM_TAG_BITS, nonce));
         // The team id is bound as associated data so a message cannot be replayed into another team.
         cipher.updateAAD(teamId.getBytes(StandardCharsets.UTF_8));
         // doFinal appends the 128-bit tag, so the body is 16 bytes longer than the UTF-8
         // plaintext (5 bytes become 21).
         byte[] body = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
         return new CryptoBox.CipherText(
            Base64.getEncoder().encodeToString(nonce), Base64.getEncoder().encodeToString(body)
         );
      } catch (Exception exception) {
         throw new IllegalStateException("Could not encrypt TeamChat message.", exception);
      }
   }

   public static String decrypt(String teamId, String teamSecret, String nonceBase64, String bodyBase64) {
      try {
         byte[] nonce = Base64.getDecoder().decode(nonceBase64);
         byte[] body = Base64.getDecoder().decode(bodyBase64);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, key(teamId, teamSecret), new GCMParameterSpec(GCM_TAG_BITS, nonce));
         cipher.updateAAD(teamId.getBytes(StandardCharsets.UTF_8));
         // The tag is checked here: a changed body, nonce or team id, or a wrong secret, makes
         // doFinal throw, and that is wrapped below.
         byte[] plain = cipher.doFinal(body);
         return new String(plain, StandardCharsets.UTF_8);
      } catch (Exception exception) {
         throw new IllegalStateException("Could not decrypt TeamChat message.", exception);
      }
   }

   // AES key = SHA-256(teamId || 0x00 || teamSecret)
   private static SecretKeySpec key(String teamId, String teamSecret) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(teamId.getBytes(StandardCharsets.UTF_8));
      // The zero byte separates the two inputs, so ("ab","c") hashes "ab\0c" and ("a","bc") hashes
      // "a\0bc", giving different keys.
      digest.update((byte)0);
      digest.update(teamSecret.getBytes(StandardCharsets.UTF_8));
      // The 32-byte SHA-256 digest becomes a 256-bit AES key.
      return new SecretKeySpec(digest.digest(), "AES");
   }

   @Environment(EnvType.CLIENT)
   public static record CipherText(String nonce, String body) {
   }
}
