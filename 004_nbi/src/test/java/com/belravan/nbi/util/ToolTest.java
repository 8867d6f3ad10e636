/*
 * Tests Tool and Cryptography. The password that Tool.main prints encrypted must decrypt back to
 * the original. Text encoded with RSA, using a freshly generated key pair written as Modulus,
 * Exponent and D elements, must decode back to the original. AESEncode must match what the JDK's
 * AES/CBC gives with the key read from the akey.txt file.
 */
package com.belravan.nbi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ToolTest {

	@Test
	public void toolCipherDecryptsBackToThePassword() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so output goes back to the
		// console even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Tool.main(new String[] { "s3cret-Password" });
		} finally {
			System.setOut(out);
		}
		// trim drops the line end after the printed text.
		String printed = buffer.toString("UTF-8").trim();
		assertTrue(printed, printed.startsWith("Encrypt password : "));
		String cipher = printed.substring("Encrypt password : ".length());
		assertNotEquals("s3cret-Password", cipher);
		assertEquals("s3cret-Password", Cryptography.decrypt(cipher));
	}

	/** Text whose second 50-character section is too long for one RSA block still decodes. */
	@Test
	public void rsaTextWithAnOversizedSectionDecodesBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// A 1024-bit key has a 128-byte modulus. In UTF-8, the 50 euro signs take 150 bytes, more
		// than that.
		java.security.KeyPair pair = generator.generateKeyPair();
		String modulus = "<Modulus>" + base64(((RSAPublicKey) pair.getPublic()).getModulus()) + "</Modulus>";
		String publicKey = modulus + "<Exponent>" + base64(((RSAPublicKey) pair.getPublic()).getPublicExponent()) + "</Exponent>";
		// The private key is given as the modulus and the private exponent D only.
		String privateKey = modulus + "<D>" + base64(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent()) + "</D>";
		String text = new String(new char[50]).replace('\0', 'a') + new String(new char[50]).replace('\0', '\u20ac');
		assertEquals(text, Cryptography.RSADecode(Cryptography.RSAEncode(text, publicKey), privateKey));
	}

	/** A key file that exists under the install directory alone is used for AES. */
	@Test
	public void aesUsesTheKeyFileOfTheInstallDirectory() throws Exception {
		// The key is 32 characters, so 32 bytes in UTF-8, which makes it an AES-256 key. The IV is
		// its last 16 characters.
		String key = "0123456789abcdefFEDCBA9876543210";
		File keyFile = new File(System.getenv("NORMALIZE_BI_HOME") + "\\Tools\\Tomcat\\webapps\\bdna\\WEB-INF\\conf\\akey.txt");
		keyFile.getParentFile().mkdirs();
		Files.write(keyFile.toPath(), key.getBytes(StandardCharsets.UTF_8));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.UTF_8)));
		assertEquals(Base64.getEncoder().encodeToString(aes.doFinal("s3cret".getBytes(StandardCharsets.UTF_8))), Cryptography.AESEncode("s3cret"));
	}

	/**
	 * toByteArray gives big-endian two's complement, which may start with an extra zero byte to
	 * keep the value positive.
	 */
	private static String base64(BigInteger value) {
		return Base64.getEncoder().encodeToString(value.toByteArray());
	}
}
