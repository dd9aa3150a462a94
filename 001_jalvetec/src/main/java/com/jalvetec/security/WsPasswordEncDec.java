package com.jalvetec.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible password encoding shared by clients and the server: AES
 * (ECB, PKCS5 padding) with a fixed 128 bit key, the result in Base64.
 * The client sends passwords encrypted; the server decrypts them when it
 * needs the clear text (RADIUS). The users table keeps the encrypted form.
 */
public class WsPasswordEncDec {

	private static final byte[] KEY = "Jalvetec#Secur1t".getBytes(StandardCharsets.US_ASCII);

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public String encryptPassword(String password) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the text is not a password encrypted by encryptPassword
	 */
	public String decryptPassword(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException ex) {
			throw new IllegalArgumentException("Not an encrypted password", ex);
		}
	}
}
