/*
 * Encrypts short secret strings with AES-GCM under a 256-bit key, which is stored as Base64 in the
 * Fabric config directory and created on first use. protect returns "pcs1:" plus the Base64 of a
 * fresh 12-byte nonce followed by the ciphertext and tag. reveal splits that same layout back
 * apart. Both load the key through the synchronized key() and return "" instead of throwing on
 * null, empty or failing input.
 */
package com.alrevo.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class PrivateChatSecretProtector {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String PREFIX = "pcs1:";
	private static final String KEY_FILE = "privatechat-client.key";
	/**
	 * protect and reveal must use the same bytes here; changing them makes every stored value
	 * unreadable.
	 */
	private static final byte[] ASSOCIATED_DATA = "privatechat-secret-v1".getBytes(StandardCharsets.UTF_8);
	private static final int GCM_TAG_BITS = 128;
	private static final int NONCE_BYTES = 12;
	private static final int KEY_BYTES = 32;
	private static SecretKeySpec key;

	private PrivateChatSecretProtector() {
	}

	public static String protect(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		try {
			byte[] nonce = new byte[NONCE_BYTES];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, nonce));
			cipher.updateAAD(ASSOCIATED_DATA);
			// GCM appends the 16-byte tag, so a 5-byte value packs into 12 + 5 + 16 = 33 bytes.
			byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] packed = ByteBuffer.allocate(nonce.length + body.length).put(nonce).put(body).array();
			return PREFIX + Base64.getEncoder().encodeToString(packed);
		} catch (Exception exception) {
			PrivateChatClientMod.LOGGER.warn("Could not protect a TeamChat secret.", exception);
			return "";
		}
	}

	public static String reveal(String protectedValue) {
		if (protectedValue == null || !protectedValue.startsWith(PREFIX)) {
			return "";
		}
		try {
			byte[] packed = Base64.getDecoder().decode(protectedValue.substring(PREFIX.length()).trim());
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, packed, 0, NONCE_BYTES));
			cipher.updateAAD(ASSOCIATED_DATA);
			// A wrong key, changed bytes or different associated data fail the tag check, and the
			// result ends as "".
			byte[] plain = cipher.doFinal(packed, NONCE_BYTES, packed.length - NONCE_BYTES);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Synchronized so that concurrent first calls create and read a single key file. Once a
	 * different key file is loaded, earlier "pcs1:" values reveal as "".
	 */
	private static synchronized SecretKeySpec key() throws IOException {
		if (key == null) {
			Path keyPath = FabricLoader.getInstance().getConfigDir().resolve(KEY_FILE);
			if (!Files.exists(keyPath)) {
				byte[] fresh = new byte[KEY_BYTES];
				RANDOM.nextBytes(fresh);
				Files.writeString(keyPath, Base64.getEncoder().encodeToString(fresh), StandardCharsets.UTF_8);
			}
			key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyPath, StandardCharsets.UTF_8).trim()), "AES");
		}
		return key;
	}
}
