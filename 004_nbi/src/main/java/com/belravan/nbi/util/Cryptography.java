/*
 * Encrypts and decrypts strings through a chain of fallbacks. encrypt tags RSA output with the
 * default key's index as "R_<idx>_", and decrypt uses that tag to find the matching private key in
 * DPKeyProvider. safeEncode and safeDecode use AES-CBC with a 32-character key loaded lazily from
 * akey.txt, drop to DES with a fixed key when AES fails, and finally return the input unchanged.
 * The AES key and IV are shared static state, filled once under _lockAesObject, and the same lock
 * also serialises the DES routines.
 */
package com.belravan.nbi.util;

import com.belravan.nbi.model.DPKeyPair;
import com.belravan.nbi.model.DPKeyProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Cryptography {

	private static Logger logger = Logger.getLogger("UX");
	
	private static Cryptography cryptography = null;

	private static String desKey = "changeit";
	private static String ivParam = "changeit";
	private final static Object _lockAesObject = new Object();

	static {
		// The AES transformations below name PKCS7Padding, which the Bouncy Castle provider
		// supplies.
		if(Security.getProvider("BC")==null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private Cryptography() throws Exception {
	}

	/**
	 * Every operation in this class is static, so this unsynchronised lazy instance only gives
	 * callers such as Tool an object to call through.
	 */
	public static Cryptography getInstance() throws Exception {
		if (cryptography == null) {
			cryptography = new Cryptography();
		}

		return cryptography;
	}

	/**
	 * Lines are joined without separators, so "ab" and "cd" on two lines read as "abcd". A path
	 * starting with "file:/" is first opened as a "jar:" URL, and if that fails it is retried as a
	 * plain file. A missing or unreadable file yields an empty string, not null.
	 */
	public static String tryReadFile(String filePath) {

		String readBody = "";
		if (filePath.startsWith("file:/")) {
			try {
				URL url = new URL("jar:" + filePath);
				InputStream is = url.openStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					readBody += line;
				}
				br.close();
				return readBody;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File file = new File(filePath);
		if (!file.exists())
			return "";
		else {
			try {
				FileReader fr = new FileReader(new File(filePath));
				BufferedReader br = new BufferedReader(fr);

				String line = null;
				while ((line = br.readLine()) != null) {
					readBody += line;
				}

				br.close();
				return readBody;
			} catch (Exception e) {
				return "";
			}

		}
	}

	/**
	 * An empty key array means AES is not yet initialised; initAES fills both arrays together once
	 * a valid key has been read.
	 */
	private static byte[] _commonKey = new byte[0];
	private static byte[] _commonIv = new byte[0];

	private static void initAES() {

		if (_commonKey.length == 0) {
			synchronized (_lockAesObject) {
				// Checked again inside the lock so that two threads that both passed the outer
				// test do not both load the key.
				if (_commonKey.length == 0) { // init fields
					// key file under NORMALIZE_BI_HOME, falling back to the classpath
					String commonKey = "";
					String commonIv = "";
					String configFileName = System.getenv("NORMALIZE_BI_HOME")
							+ "\\Tools\\Tomcat\\webapps\\bdna\\WEB-INF\\conf\\akey.txt";
					// The classpath copy's URL path is URL-decoded (for example "%20" back to a
					// space) so it can be opened as a file.
					URL localFile = Cryptography.class.getResource("/akey.txt");
					String localFileName = localFile == null ? "" : localFile.getFile();
					try {
						localFileName = URLDecoder.decode(localFileName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						logger.error("URL format that does not support encoding");
						e.printStackTrace();
					}

					String keyBody = tryReadFile(configFileName);
					if (keyBody == null || keyBody.length() == 0) {
						keyBody = tryReadFile(localFileName);
						configFileName = localFileName;
					}
					if (keyBody != null && keyBody.length() > 0) {
						logger.debug("File is found[" + configFileName + "]...");
						commonKey = keyBody;
					} else { // fall back to META-INF/akey.txt
						try {
							commonKey = tryReadFile(URLDecoder.decode(
									Cryptography.class.getResource("/META-INF/akey.txt").getFile(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							logger.error("URL format that does not support encoding");
							e.printStackTrace();
						}
					}

					// Trimming keeps surrounding spaces from counting toward the required 32
					// characters.
					commonKey = commonKey.trim();
					// the IV is the second half of the 32-char key
					commonIv = commonKey.length() >= 16 ? commonKey.substring(16) : commonKey;

					// A 32-character key gives a 16-character IV made of characters 16 to 31. A
					// key shorter than 16 characters becomes its own IV and fails this check. The
					// exception leaves _commonKey empty, so the next call retries the whole load.
					if (commonIv.length() != 16 || commonKey.length() != 32) {
						throw new RuntimeException("The specified key length is incorrect. len=" + commonKey.length());
					} else {
						try {
							// Non-ASCII characters make these byte arrays longer than 32 and 16
							// bytes, which AES rejects at cipher init; the callers then fall back
							// to DES.
							_commonKey = commonKey.getBytes("UTF-8");
							_commonIv = commonIv.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							throw new RuntimeException(commonKey + " error in converting to byte array");
						}
					}
				}

			}
		}
	}

	private static byte[] readAESKey() {
		initAES();
		return _commonKey;
	}

	private static byte[] readAESIv() {
		initAES();
		return _commonIv;
	}
	
	public static String encrypt(String data){
		return safeRSAEncode(data);
	}
	
	public static String decrypt(String data){
		
		return safeRSADecode(data);
	}

	// AES encode
	public static String AESEncode(String data) {
		// Key loading sits inside the try, so a bad akey.txt, like any cipher error, produces DES
		// output instead, and the caller cannot tell which cipher made the Base64 text.
		logger.debug("AES Encoding data ...");
		try {
			byte[] key = readAESKey();
			byte[] iv = readAESIv();
			SecretKeySpec skey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivp = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skey, ivp);
			byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			return desEncrypt(data);
		}

	}

	// AES decode
	public static String AESDecode(String data) {
		logger.debug("AES Decoding data ...");
		if (data == null || data.length() == 0)
			return null;
		
		// Unlike in AESEncode, key loading here is outside the try, so a bad key file throws to
		// the caller; safeDecode catches that and tries DES.
		byte[] key = readAESKey();
		byte[] iv = readAESIv();
		try {
			byte[] valueByte = Base64.getDecoder().decode(data);
			SecretKeySpec skey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivp = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, skey, ivp);
			byte[] result = cipher.doFinal(valueByte);
			if (result == null || result.length == 0) {
				logger.error("result is null or empty");
				return null;
			}
			String aesResult = new String(result, "UTF-8");
			logger.debug("AES decode result: **** (" + aesResult.length() + " chars)");
			return aesResult;
		} catch (Exception e) {
			// Input that is not Base64, or that fails AES padding, is retried as DES ciphertext.
			return desDecrypt(data);
		}
	}
	
	// RSA encode
	public static String RSAEncode(String data, String publicKey) {
		logger.debug("RSA Encoding data by publicKey ...");
		
		if (data == null || data.length() == 0)
			return null;

		// The key is text with Base64 <Modulus> and <Exponent> elements, and 9 and 10 are the
		// lengths of the opening tags. This parsing is outside the try, so a key without the tags
		// throws to the caller.
		String modulusString = publicKey.substring(publicKey.indexOf("<Modulus>") + 9, publicKey.indexOf("</Modulus>"));

		String exponentString = publicKey.substring(publicKey.indexOf("<Exponent>") + 10,
				publicKey.indexOf("</Exponent>"));

		byte[] cipherbytes = null;

		StringBuilder builder = new StringBuilder();

		try {
			// encrypt in sections of 50 characters, comma separated
			int t = (int) Math.ceil(data.length() / 50.0);

			for (int i = 0; i <= t - 1; i++) {

				// Worked case: 120 characters give t = ceil(2.4) = 3 sections, [0,50), [50,100)
				// and [100,120). Each section is encrypted on its own and appended as Base64 plus
				// a comma, so the result ends with a comma.
				String dataSection = data.substring(i * 50, (data.length() - i * 50) > 50 ? ((i + 1) * 50) : data.length());

				byte[] sourceBytes = dataSection.getBytes("UTF-8");

				byte[] modulusBytes = Base64.getDecoder().decode(modulusString);
				byte[] exponentBytes = Base64.getDecoder().decode(exponentString);

				BigInteger modulus = new BigInteger(1, modulusBytes);
				BigInteger exponent = new BigInteger(1, exponentBytes);

				RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);

				KeyFactory fact = KeyFactory.getInstance("RSA");
				PublicKey pubKey = fact.generatePublic(rsaPubKey);

				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, pubKey);

				cipherbytes = cipher.doFinal(sourceBytes);
				
				builder.append(Base64.getEncoder().encodeToString(cipherbytes)+",");
			}
		} catch (Exception e) {
			// Any failure discards the sections already built and returns safeEncode output in
			// place of the comma list; RSAEncode(data) still adds the R_ tag to it.
			builder.setLength(0);
			builder.append(safeEncode(data));
		}

		return builder.toString();

	}

	// RSA encode with default key
	public static String RSAEncode(String data) {
		logger.debug("RSA Encoding data ...");
		// With no keys loaded, the output is plain AES or DES text with no R_ tag, and decrypt
		// routes such text straight to safeDecode.
		DPKeyPair dp = DPKeyProvider.getInstance().getDefaultKey();
		if (dp == null)
			return safeEncode(data);
		String pubKey = dp.getPublicOKey();
		try {
			String rs = RSAEncode(data, pubKey);
			// Example: default key index 3 and sections A and B give "R_3_A,B,". Standard Base64
			// has no underscore, so RSADecode can split the tag off on '_'.
			if (rs != null && rs.length() > 0)
				return "R_" + dp.getIdx() + "_" + rs;
			else
				return data;
		} catch (Exception e) {
			return data;
		}

	}

	// RSA decode
	public static String RSADecode(String data, String privateKey) {
		logger.debug("RSA Decoding data by privateKey ...");
		
		if (data == null || data.length() == 0)
			return null;
		
		// The private key text supplies Base64 <D> and <Modulus> elements, and 3 and 9 are the
		// opening tag lengths. Tag parsing is outside the per-section try, so a malformed key
		// throws to the caller.
		String delement = privateKey.substring(privateKey.indexOf("<D>") + 3, privateKey.indexOf("</D>"));

		String modulusString = privateKey.substring(privateKey.indexOf("<Modulus>") + 9, privateKey.indexOf("</Modulus>"));

		// String.split drops trailing empty strings, so the final comma left by RSAEncode does not
		// create an empty last section.
		String[] sBytes = data.split(",");
		byte[] buffer = null;

		StringBuilder builder = new StringBuilder();
		
		for(int i = 0; i < sBytes.length;i++){
		
			try {
				
				byte[] byteVal = Base64.getDecoder().decode(sBytes[i]);
	
				byte[] expBytes = Base64.getDecoder().decode(delement);
				byte[] modBytes = Base64.getDecoder().decode(modulusString);
	
				BigInteger modulus = new BigInteger(1, modBytes);
				BigInteger exponent = new BigInteger(1, expBytes);
	
				KeyFactory factory = KeyFactory.getInstance("RSA");
				Cipher cipher = Cipher.getInstance("RSA");
	
				RSAPrivateKeySpec privSpec = new RSAPrivateKeySpec(modulus, exponent);
				PrivateKey privKey = factory.generatePrivate(privSpec);
	
				cipher.init(Cipher.DECRYPT_MODE, privKey);
	
				// decrypt in blocks of at most 128 bytes
				int inputLength = byteVal.length;
				// Each section is decrypted 128 bytes at a time: a 256-byte section makes two
				// doFinal calls, at offsets 0 and 128, and the two plaintexts are joined.
				int MAX_DECRYPT_BLOCK = 128;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n = 0;
				int offset = 0;
				while (inputLength - offset > 0) {
					byte[] cache;
					if (inputLength - offset > MAX_DECRYPT_BLOCK) {
						cache = cipher.doFinal(byteVal, offset, MAX_DECRYPT_BLOCK);
					} else {
						cache = cipher.doFinal(byteVal, offset, inputLength - offset);
					}
					out.write(cache);
					n++;
					offset = n * MAX_DECRYPT_BLOCK;
				}
				buffer = out.toByteArray();
				out.close();
	
				builder.append(new String(buffer, "UTF-8"));
				
			} catch (Exception e) {
				e.printStackTrace();
				// The whole data string, not only the failing section, is passed to safeDecode and
				// appended. Comma-free AES or DES output that RSAEncode put behind the R_ tag
				// forms a single section and is recovered this way.
				builder.append(safeDecode(data));
			} // end catch
		}

		return builder.toString();
	}

	// RSA decode with appointed key idx
	public static String RSADecode(String data) {
		logger.debug("RSA Decoding data ...");
		if (data == null || data.length() == 0)
			return data;
		// The tag must open the string; any other input is treated as AES or DES text.
		Pattern r = Pattern.compile("^R_[0-9]+_");
		Matcher m = r.matcher(data);
		if (!m.find())
			return safeDecode(data);
		int rsaIdx;
		String[] spStrs = data.split("_");
		// Example: "R_3_A,B," splits into "R", "3" and "A,B,". An index too large for an int
		// throws NumberFormatException, which safeRSADecode catches.
		rsaIdx = Integer.parseInt(spStrs[1]);
		String encoded = spStrs[2];
		
		DPKeyPair dp = DPKeyProvider.getInstance().findKey(rsaIdx);
		if (dp != null) {
			String priKey = dp.getPrivateOKey();
			try {
				String rs = RSADecode(encoded, priKey);
				if (rs != null && rs.length() > 0)
					return rs;
				else
					return data;
			} catch (Exception e) {
				return safeDecode(data);
			}
		} else {
			logger.debug("RSADecode, The system could not find the key. idx=" + rsaIdx);
			
			return safeDecode(data);
		}

	}

	// Safe Encode By AES or DES
	public static String safeEncode(String value) {
		logger.debug("SAFE Encoding data ...");
		if (value == null || value.length() == 0)
			return null;
		String result = "";
		// AESEncode already falls back to DES internally, so this catch only returns the plain
		// value if something escapes that chain.
		try {
			result = AESEncode(value);
		} catch (Exception e) {
			result = value;
		}
		return result;
	}

	// Safe Decode By AES or DES
	public static String safeDecode(String value) {
		logger.debug("SAFE Decoding data ...");
		if (value == null || value.length() == 0)
			return null;

		String result = "";
		try {
			result = AESDecode(value);
			// AESDecode returns null for an empty plaintext, and the input is then returned
			// unchanged.
			if (result == null || result.length() == 0)
				result = value;
		} catch (Exception e) {
			result = desDecrypt(value);
		}
		return result;
	}

	// Safe RSA encode By default key
	public static String safeRSAEncode(String value) {
		logger.debug("SAFE RSA Encoding data ...");
		if (value == null || value.length() == 0)
			return null;
		String result = "";
		try {
			result = RSAEncode(value);
		} catch (Exception e) {
			result = value;
		}
		return result;
	}

	// Safe RSA decode With appointed key
	public static String safeRSADecode(String value) {
		logger.debug("SAFE RSA Decoding data ...");
		// Empty input gives an empty string here, whereas safeDecode and safeRSAEncode give null.
		if (value == null || value.length() == 0)
			return "";
		String result = "";
		try {
			result = RSADecode(value);
			if (result == null || result.length() == 0)
				result = value;
		} catch (Exception e) {
			result = safeDecode(value);
		}
		return result;
	}

	private static String desEncrypt(String inputString) {
		String encryptedValue = "";

		// The fixed key and IV come from desKey and ivParam. Plaintext bytes use the platform
		// default charset, and they match the new String in desDecrypt only when both run with the
		// same default. On failure the input is returned as it came.
		synchronized (_lockAesObject) {
			try {
				KeySpec keySpec = new DESKeySpec(desKey.getBytes("UTF8"));
				SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				IvParameterSpec ivSpec = new IvParameterSpec(ivParam.getBytes("UTF8"));
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
				byte[] inputBytes = inputString.getBytes();
				byte[] outputBytes = cipher.doFinal(inputBytes);
				encryptedValue = Base64.getEncoder().encodeToString(outputBytes);
			} catch (Exception e) {
				logger.debug("DES Encoding failure,return origin value ...");
				encryptedValue = inputString;
			}
		}

		return encryptedValue;
	}

	private static String desDecrypt(String encryptedString) {
		logger.debug("DES Decoding data ...");
		String decryptedValue = "";
		// A '+' in Base64 becomes a space after URL form decoding; turning spaces back into '+'
		// undoes that before decoding.
		encryptedString = encryptedString.replace(' ', '+');
		synchronized (_lockAesObject) {
			try {
				KeySpec keySpec = new DESKeySpec(desKey.getBytes("UTF8"));
				SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				IvParameterSpec ivSpec = new IvParameterSpec(ivParam.getBytes("UTF8"));
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
				byte[] bytesEncoded = Base64.getDecoder().decode(encryptedString);
				byte[] recoveredBytes = cipher.doFinal(bytesEncoded);
				decryptedValue = new String(recoveredBytes);
			} catch (Exception e) {
				logger.debug("DES Decoding failure,return origin value ...");
				decryptedValue = encryptedString;
			}
		}
		
		return decryptedValue;
	}
}
