/*
 * Encrypts and decrypts strings and files with AES in DEFAULT_ALGORITHM, using the key string's
 * bytes directly as the key. The string methods turn key and text into bytes with the platform
 * default charset and carry ciphertext as uppercase hex through toHex and toByte. The two-argument
 * file methods read a whole text file, pass it through those string methods, and write the result
 * over the same file. The three-argument file methods stream raw bytes from one file to another
 * through a Cipher stream, with no hex step.
 */
package com.brinotra.ariranglist.android.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	private static final String HEX = "0123456789ABCDEF";
	public final static String DEFAULT_ALGORITHM = "AES/ECB/PKCS7Padding";

	/**
	 * The key's byte length must be a valid AES length (16, 24 or 32 bytes), or cipher init
	 * throws; for example, 5 bytes of text pad to one 16-byte block and come back as 32 hex
	 * characters.
	 */
	public static String encrypt(String key, String text) throws Exception {
		return toHex(encrypt(key.getBytes(), text.getBytes()));
	}

	/**
	 * Hex is decoded to bytes, then decrypted and rebuilt with the default charset; a wrong key or
	 * damaged input makes doFinal throw instead of returning text.
	 */
	public static String decrypt(String key, String encryptedHex) throws Exception {
		byte[] decrypted = decrypt(key.getBytes(), toByte(encryptedHex));

		return new String(decrypted);
	}

	private static byte[] getRawKey(byte[] seed, int keySize) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom rand = SecureRandom.getInstance("SHA1PRNG", "Crypto");

		Log.i("SimpleCrypto", "rand.getProvider(): " + rand.getProvider().getName());
		rand.setSeed(seed);

		kgen.init(keySize, rand);

		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();

		return raw;
	}
	private static byte[] getRawKey(byte[] seed) throws Exception {
		return getRawKey(seed,128);
	}

	/**
	 * ECB mode takes no IV, so init needs only the key, and decrypt can rebuild the same cipher
	 * from the key alone.
	 */
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, DEFAULT_ALGORITHM);

		Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM);

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);

		return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, DEFAULT_ALGORITHM);

		Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}

	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}

	/**
	 * Reads two hex digits per byte, so integer division drops a lone trailing character; for
	 * example, "1FA" gives len 1 and the single byte 0x1F, and a pair that is not hex throws
	 * NumberFormatException.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}

	/**
	 * A null array gives an empty string instead of throwing.
	 */
	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// The mask after the shift removes sign-extended bits, so byte -1 (0xFF) gives "FF" and
		// not a negative index.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	/**
	 * Lines are joined again with '\n', so the encrypted text always ends with a newline and any
	 * "\r\n" becomes "\n"; if the file is missing or encryption throws, it returns an empty string
	 * and the file is left as it was.
	 */
	public static String encryptFile(String filePath, String key) {
		String ret = "";
		File f = new File(filePath);
		if (!f.exists()) {
			return ret;
		}

		StringBuilder total = new StringBuilder();
		BufferedReader in;
		String line;
		BufferedOutputStream oStream = null;
		try {
			in = new BufferedReader(new FileReader(f));
			while ((line = in.readLine()) != null) {
				total.append(line).append('\n');
			}
			in.close();
			try {
				ret = SimpleCrypto.encrypt(key, total.toString());
				Log.v("SimpleCrypto", "Text encrypted: (" + ret.length() + ") " + ret);
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}

			// Write the new file overtop of the original one
			oStream = new BufferedOutputStream(new FileOutputStream(f));
			// The hex text is pure ASCII, so CP1252 writes one byte per digit.
			byte[] textBytes = ret.getBytes("CP1252");
			oStream.write(textBytes, 0, textBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Expects a file written by the two-argument encryptFile: the single hex line comes back with
	 * one '\n' added, so 32 digits make a 33-character string, and toByte's division by 2 still
	 * yields 16 bytes.
	 */
	public static String decryptFile(String filePath, String key) {
		String ret = "";
		File f = new File(filePath);
		Log.d("SimpleCrypto", "decryptFile: " + filePath);
		if (!f.exists()) {
			return ret;
		}

		StringBuilder total = new StringBuilder();
		BufferedReader in;
		String line;
		BufferedOutputStream oStream = null;
		try {
			in = new BufferedReader(new FileReader(f));
			while ((line = in.readLine()) != null) {
				total.append(line).append('\n');
			}
			in.close();
			try {
				Log.v("SimpleCrypto", "Text encrypted: " + total.toString());
				ret = SimpleCrypto.decrypt(key, total.toString());
				Log.v("SimpleCrypto", "Text decrypted: (" + ret.length() + ") " + ret);
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}

			// Write the new file overtop of the original one
			oStream = new BufferedOutputStream(new FileOutputStream(f));
			byte[] textBytes = ret.getBytes("UTF-8");
			oStream.write(textBytes, 0, textBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * close on CipherOutputStream runs doFinal and writes the last padded block, so the output
	 * file is complete only once cos is closed.
	 */
	public static void encryptFile(String filePath, String outputFilePath, String key) throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		FileInputStream fis = new FileInputStream(filePath);
		FileOutputStream fos = new FileOutputStream(outputFilePath);
		SecretKeySpec sks = new SecretKeySpec(key.getBytes(), DEFAULT_ALGORITHM);
		Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		int b;
		// The 8-byte reads do not need to match the AES block size, because the cipher stream
		// holds back partial blocks until more input or close arrives.
		byte[] d = new byte[8];
		while ((b = fis.read(d)) != -1) {
			cos.write(d, 0, b);
		}
		cos.flush();
		cos.close();
		fis.close();
	}

	public static void decryptFile(String encryptedFilePath, String decryptedFilePath, String key) throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		FileInputStream fis = new FileInputStream(encryptedFilePath);

		FileOutputStream fos = new FileOutputStream(decryptedFilePath);
		SecretKeySpec sks = new SecretKeySpec(key.getBytes(), DEFAULT_ALGORITHM);
		Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, sks);
		// CipherInputStream decrypts as it is read and removes the padding at end of stream, so
		// the output receives plaintext only.
		CipherInputStream cis = new CipherInputStream(fis, cipher);
		int b;
		byte[] d = new byte[8];
		while ((b = cis.read(d)) != -1) {
			fos.write(d, 0, b);
		}
		fos.flush();
		fos.close();
		cis.close();
	}
}
