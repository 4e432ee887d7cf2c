/*
 * Encrypts one socket channel's traffic: a class-wide RSA key pair lets a peer deliver a secret,
 * and per-instance AES/CBC ciphers then protect the data. verifyAndSetPublicKey stores the peer's
 * RSA key first. One side then calls buildKeyExchange to send an RSA-encrypted marker, AES key and
 * IV, and the other calls parseKeyExchangeMessage to rebuild the same ciphers. confirmMarker
 * checks the marker echoed back under AES.
 */
package com.zenlerio.jio.wifi.transport;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.transfer.TransferException;

public class ChannelCiphers {
	private static final FileLogger log = FileLogger.getInstance();
	/**
	 * Created once when the class loads and shared by every instance; it holds null if no RSA
	 * generator is available.
	 */
	private static final KeyPair rsaKeyPair = generateRsaKeyPair();

	private PublicKey peerPublicKey;
	/**
	 * Set by buildKeyExchange and compared with the decrypted echo in confirmMarker.
	 */
	private String keyExchangeMarker;

	/**
	 * Both stay null until a key exchange; while null, encrypt, encryptBase64 and decrypt return
	 * bytes unchanged.
	 */
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	/**
	 * Returns the input unchanged if UTF-8 conversion fails; malformed Base64 makes the decoder
	 * throw IllegalArgumentException, which is not caught here.
	 */
	public static String base64Decode(String value) {
		try {
			return new String(Base64.decode(value, Base64.NO_WRAP | Base64.CRLF), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error("Ciphers", "base64Decode: " + e.toString());
		}
		return value;
	}

	public static String base64Encode(String value) {
		try {
			byte[] valueData = value.getBytes("UTF-8");
			return Base64.encodeToString(valueData, Base64.NO_WRAP | Base64.CRLF);
		} catch (UnsupportedEncodingException e) {
			log.error("Ciphers", "base64Encode: " + e.toString());
		}
		return value;
	}

	private SecretKey generateAesKey() throws NoSuchAlgorithmException {
		// Generate a 128-bit key
		final int outputKeyLength = 128;
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(outputKeyLength, new SecureRandom());
		return keyGenerator.generateKey();
	}

	public static String getPublicKeyBase64() {
		return Base64.encodeToString(rsaKeyPair.getPublic().getEncoded(), Base64.DEFAULT);
	}

	/**
	 * Needs peerPublicKey set first, since everything sent is encrypted with it; any failure
	 * becomes a TransferException carrying only the message.
	 */
	public ByteBuffer buildKeyExchange(String serverConnectMarker) throws TransferException {
		keyExchangeMarker = serverConnectMarker;

		// AES Symmetric Key Encryption

		try {

			SecretKey aesKey = generateAesKey();
			IvParameterSpec aesIv = generateIv();
			// Use 'CBC' mode and 'PKCS7' padding
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// Both directions share the key and IV sent below, so a peer running
			// parseKeyExchangeMessage builds a matching pair.
			encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey, aesIv);
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);

			// PKCS#1 padding caps each plaintext at the key size in bytes minus 11, which is 117
			// bytes for 1024 bits; the 16-byte key and IV each become 24 Base64 characters.
			Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, peerPublicKey);
			String base64Marker = Base64.encodeToString(keyExchangeMarker.getBytes("UTF-8"), Base64.NO_WRAP | Base64.CRLF);

			String base64AesKey = Base64.encodeToString(aesKey.getEncoded(), Base64.NO_WRAP | Base64.CRLF);
			String base64AesIv = Base64.encodeToString(aesIv.getIV(), Base64.NO_WRAP | Base64.CRLF);

			// Each value is Base64-encoded, RSA-encrypted, then Base64-encoded again; doFinal
			// returns the cipher to its initialized state, so one instance serves all three.
			byte[] encryptedSerMarker = cipherToBase64(rsaCipher, base64Marker.getBytes("UTF-8"));
			byte[] encryptedAesKey = cipherToBase64(rsaCipher, base64AesKey.getBytes("UTF-8"));
			byte[] encryptedAesIv = cipherToBase64(rsaCipher, base64AesIv.getBytes("UTF-8"));

			// The layout is three sections, each a big-endian 4-byte length followed by that many
			// bytes, hence the 12 extra bytes. With a 1024-bit peer key each RSA block is 128
			// bytes, or 172 Base64 characters, giving 12 + 3 × 172 = 528 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(12 + encryptedSerMarker.length + encryptedAesKey.length + encryptedAesIv.length);
			buffer.putInt(encryptedSerMarker.length);
			buffer.put(encryptedSerMarker);
			buffer.putInt(encryptedAesKey.length);
			buffer.put(encryptedAesKey);
			buffer.putInt(encryptedAesIv.length);
			buffer.put(encryptedAesIv);
			buffer.flip();

			return buffer;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
			throw new TransferException(e.getMessage());
		}
	}

	public boolean isInitialized() {
		return encryptCipher != null && decryptCipher != null;
	}

	/**
	 * Keeps the class-wide RSA pair; traffic passes unencrypted until a new exchange completes.
	 */
	public void reset() {
		peerPublicKey = null;
		keyExchangeMarker = null;
		encryptCipher = null;
		decryptCipher = null;
	}

	/**
	 * Reverses a peer's buildKeyExchange with this side's private key and strips both Base64
	 * layers. It then replaces both AES ciphers and returns the raw marker bytes;
	 * keyExchangeMarker is not set here.
	 */
	public byte[] parseKeyExchangeMessage(ByteBuffer message) throws UnsupportedEncodingException,
																	 InvalidAlgorithmParameterException,
																	 InvalidKeyException,
																	 NoSuchAlgorithmException,
																	 BadPaddingException,
																	 IllegalBlockSizeException,
																	 NoSuchPaddingException {


		Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
		rsaCipher.init(Cipher.DECRYPT_MODE, rsaKeyPair.getPrivate());

		// retrieve marker
		byte[] serverMarker = Base64.decode(readEncryptedPart(rsaCipher, message), Base64.NO_WRAP | Base64.CRLF);
		// retrieve key part
		byte[] aesKey = Base64.decode(readEncryptedPart(rsaCipher, message), Base64.NO_WRAP | Base64.CRLF);
		// retrieve vector part
		byte[] aesIv = Base64.decode(readEncryptedPart(rsaCipher, message), Base64.NO_WRAP | Base64.CRLF);

		// clear resets position and limit for refilling but does not erase the bytes.
		message.clear();

		SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
		IvParameterSpec ivParams = new IvParameterSpec(aesIv);

		// Init the new AES ciphers.
		decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
		encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

		log.error("Ciphers", "parseKeyExchangeMessage: peer marker " + new String(serverMarker, "UTF-8"));

		return serverMarker;
	}

	private PublicKey parsePublicKey(byte[] encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Convert public key bytes into a Public Key
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPublicKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * Prints the stack trace and returns null when no RSA generator is available.
	 */
	private static KeyPair generateRsaKeyPair() {
		KeyPairGenerator kpg = null;
		KeyPair keyPair = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(1024, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		if (kpg != null) {
			keyPair = kpg.generateKeyPair();
			log.debug("Ciphers", "generateKeyPair: publicKey=" + keyPair.getPublic());
		}

		return keyPair;
	}

	/**
	 * Each call is a whole padded CBC message, so the output is the input rounded up to the next
	 * multiple of 16 bytes: 20 bytes give 32, and exactly 16 give 32 too.
	 */
	public byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
		return encryptCipher != null ? encryptCipher.doFinal(data) : data;
	}

	private IvParameterSpec generateIv() {
		SecureRandom randomSecureRandom = new SecureRandom();
		byte[] iv = new byte[16];
		randomSecureRandom.nextBytes(iv);
		return new IvParameterSpec(iv);
	}

	/**
	 * Parses the message as JSON and removes its publicKey field, so the returned object no longer
	 * holds it. Returns null for a null message, a missing key, or any parse, cast, decode or key
	 * failure.
	 */
	public JSONObject verifyAndSetPublicKey(String message) {
		JSONObject jsonObject;
		log.info("Ciphers", "verifyAndSetPublicKey: " + this + " current peer public key " + peerPublicKey);
		log.info("Ciphers", "verifyAndSetPublicKey: " + this + " .. " + message);
		if (message == null) {
			return null;
		}

		log.info("Ciphers", "verifyAndSetPublicKey: " + this + " current public key " + peerPublicKey);
		log.info("Ciphers", "verifyAndSetPublicKey: " + this + " current key exchange marker " + keyExchangeMarker);
		log.info("Ciphers", "verifyAndSetPublicKey: " + this + " current AES Encrypt Cipher " + encryptCipher);
		log.info("Ciphers", "verifyAndSetPublicKey: " + this + " current AES Decrypt Cipher " + decryptCipher);

		try {
			jsonObject = new JSONObject(message);
			String publicKeyString = (String) jsonObject.remove("publicKey");
			log.info("Ciphers", "verifyAndSetPublicKey: " + this + " publicKey " + publicKeyString);
			if (publicKeyString != null) {
				String beginKeyString = "-----BEGIN PUBLIC KEY-----\n";
				int beginKeyIndex = publicKeyString.indexOf(beginKeyString);
				// With the header present, the body runs to the footer, or to the string's end
				// when the footer is missing or comes before the body.
				if (beginKeyIndex >= 0) {
					int keyIndexStart = beginKeyIndex + beginKeyString.length();
					int endKeyIndex = publicKeyString.indexOf("-----END PUBLIC KEY-----");
					if (endKeyIndex < keyIndexStart) {
						endKeyIndex = publicKeyString.length();
					}

					publicKeyString = publicKeyString.substring(keyIndexStart, endKeyIndex);
				}
				PublicKey publicKey = parsePublicKey(Base64.decode(publicKeyString, Base64.DEFAULT));
				log.info("Ciphers", "verifySecureResponse: " + this + " got valid public key .. " + publicKey);
				// An equal key keeps the current marker and ciphers; a first or different key
				// clears them through reset before it is stored.
				if (peerPublicKey == null || !peerPublicKey.equals(publicKey)) {
					log.info("Ciphers", "verifySecureResponse: " + this + " first time connection or different key/reference reconnecting");
					reset();
					peerPublicKey = publicKey;
				}
				return jsonObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Needs a completed exchange, because decryptCipher is used without a null check. Returns true
	 * only when the decrypted, Base64-decoded text equals keyExchangeMarker; null input, bad
	 * padding or bad Base64 give false.
	 */
	public boolean confirmMarker(byte[] markerData) {

		if (markerData == null) {
			return false;
		}

		boolean isKeyMarkerMatch = false;
		try {
			// decrypt, then base64-decode the marker
			byte[] decryptedMessageBytes = decryptCipher.doFinal(markerData);
			decryptedMessageBytes = Base64.decode(decryptedMessageBytes, Base64.NO_WRAP | Base64.CRLF);
			String decryptedMessage = new String(decryptedMessageBytes, "UTF-8");

			log.error("Ciphers", "confirmMarker: received " + decryptedMessage);

			isKeyMarkerMatch = decryptedMessage.equals(keyExchangeMarker);
		} catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
			log.error("Ciphers", "confirmMarker: bad marker data received");
			e.printStackTrace();
		}

		return isKeyMarkerMatch;
	}

	/**
	 * Before a key exchange the UTF-8 bytes come back as they are; any failure becomes a
	 * MessageException.
	 */
	public byte[] encryptString(String message) throws MessageException {
		byte[] encryptedData;
		try {
			encryptedData = encrypt(message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
			throw new MessageException(e.getMessage());
		}
		return encryptedData;
	}

	/**
	 * Base64 is applied first, so without ciphers the result is ASCII text; 3 bytes become 4
	 * characters, which AES then pads to 16.
	 */
	public byte[] encryptBase64(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
		byte[] base64BinaryBytes = Base64.encode(data, Base64.NO_WRAP | Base64.CRLF);
		return encryptCipher != null ? encryptCipher.doFinal(base64BinaryBytes) : base64BinaryBytes;
	}

	private byte[] cipherToBase64(Cipher cipher, byte[] data) throws BadPaddingException, IllegalBlockSizeException {
		byte[] encryptedData = cipher.doFinal(data);
		return Base64.encode(encryptedData, Base64.NO_WRAP | Base64.CRLF);
	}

	/**
	 * Consumes every remaining byte, even when no cipher is set.
	 */
	public byte[] decrypt(ByteBuffer buffer) throws BadPaddingException, IllegalBlockSizeException {
		byte[] encryptedData = new byte[buffer.remaining()];
		buffer.get(encryptedData);

		return decryptCipher != null ? decryptCipher.doFinal(encryptedData) : encryptedData;
	}

	public PublicKey getPeerPublicKey() {
		return peerPublicKey;
	}

	public void setPeerPublicKey(PublicKey peerPublicKey) {
		this.peerPublicKey = peerPublicKey;
	}

	/**
	 * A length beyond the remaining bytes makes get throw an unchecked BufferUnderflowException.
	 */
	private byte[] readEncryptedPart(Cipher rsaCipher, ByteBuffer message) throws BadPaddingException, IllegalBlockSizeException {
		int length = message.getInt();
		byte[] data = new byte[length];
		message.get(data);
		return decryptBase64(rsaCipher, data);
	}

	private byte[] decryptBase64(Cipher cipher, byte[] data) throws BadPaddingException, IllegalBlockSizeException {
		byte[] decodedBase64Data = Base64.decode(data, Base64.NO_WRAP | Base64.CRLF);
		return cipher.doFinal(decodedBase64Data);
	}
}
