package au.com.evrevio.iap;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

	/**
	 * A stable id for this device, made from its Build fields; no permission needed.
	 */
	public static String getUniquePsuedoID() {
		// Changing the prefix, the fields or their order changes every id already handed out.
		String device = "35" + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
		// Each half of the UUID holds only a 32-bit String.hashCode, so devices with identical
		// Build fields get the same id.
		return new UUID(device.hashCode(), (Build.HARDWARE + Build.FINGERPRINT).hashCode()).toString();
	}

	/**
	 * The text encrypted with AES (CBC, PKCS5 padding) under a key made from the SHA-256 of key,
	 * as Base64 of the IV followed by the cipher text.
	 */
	public static String encrypt(String text, String key) throws Exception {
		// SHA-256 always gives 32 bytes, so a key string of any length yields an AES-256 key.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		byte[] iv = new byte[16];
		// A fresh random IV on each call means the same text encrypts differently every time.
		// Decryption must take the first 16 bytes as the IV.
		new java.security.SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		// NO_WRAP keeps the result on one line, with no newlines inside it.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
