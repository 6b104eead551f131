package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (GCM) with Base64 text output. The secret comes from the setting encryption.secret in
 * application.properties, shared with the cloud. decrypt gives null, never an exception, for text
 * that encrypt did not produce.
 */
public class CryptographicUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(CryptographicUtil.class);

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKeySpec secretKey;

	private static synchronized SecretKeySpec getSecretKey() throws Exception {
		if (secretKey == null) {
			PropsWithPlaceholderUtil props = new PropsWithPlaceholderUtil();
			try (InputStream is = CryptographicUtil.class.getClassLoader().getResourceAsStream("application.properties")) {
				props.load(is);
			}
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(props.getString("encryption.secret").getBytes(StandardCharsets.UTF_8));
			secretKey = new SecretKeySpec(digest, "AES");
		}
		return secretKey;
	}

	public static String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			logger.error("Encryption failed: ", e.getMessage());
			return null;
		}
	}

	public static String decrypt(String encryptedText) {
		if (encryptedText == null) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(encryptedText.trim());
			if (data.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
