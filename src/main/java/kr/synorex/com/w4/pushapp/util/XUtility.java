package kr.synorex.com.w4.pushapp.util;

import android.util.Base64;
import android.util.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Logging, the encodings of the ID and password sent to the web server, and XML parsing.
 */
public class XUtility {
	/** AES-128 key and IV that the web server shares to read the ID. */
	private static final String AES_KEY = "W4sYsNeTpUsHkEy!";
	/**
	 * getBytes("UTF-8") must yield exactly 16 bytes for the AES-128 key and the CBC IV, so each
	 * value may hold only 16 one-byte characters.
	 */
	private static final String AES_IV = "w4SySnEtPuShIv16";

	public static void log_Info(String msg) {
		// valueOf turns a null message, such as an exception's missing message, into the text
		// "null".
		Log.i(Define.LOGTAG, String.valueOf(msg));
	}

	/** AES/CBC/PKCS5Padding of the UTF-8 text, as Base64 text. */
	public static String aes_encode_string(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(AES_IV.getBytes("UTF-8")));
		// NO_WRAP keeps line breaks out of the result. The fixed IV means equal text always gives
		// equal output. For example, the 6 bytes of "tester" pad to one 16-byte block, which is 24
		// Base64 characters.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** SHA-1 of the UTF-8 text, as lower-case hex. */
	public static String sha1_encode_string(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// %02x keeps the leading zero for values below 16 and prints negative bytes unsigned.
			// The 20-byte digest always gives 40 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** The DOM document of the XML text, or null when it can't be parsed. */
	public static Document getXMLDocument(String xml) {
		try {
			// Any failure, including null text, gives null, so callers must check the result.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			log_Info(e.getMessage());
			return null;
		}
	}
}
