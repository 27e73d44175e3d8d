/*
 * Stand-in for the server vendor's PKCrypto, which no registry serves: makeFingerPrint gives a
 * one-way fingerprint of a text, its SHA-256 digest in hex.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import message.common.Util;

public class PKCrypto
{
	public static String makeFingerPrint(String sText)
	{
		try {
			return Util.byteArrayToHex(MessageDigest.getInstance("SHA-256").digest(sText.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
