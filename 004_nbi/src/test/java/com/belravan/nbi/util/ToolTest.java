package com.belravan.nbi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ToolTest {

	@Test
	public void toolCipherDecryptsBackToThePassword() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Tool.main(new String[] { "s3cret-Password" });
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8").trim();
		assertTrue(printed, printed.startsWith("Encrypt password : "));
		String cipher = printed.substring("Encrypt password : ".length());
		assertNotEquals("s3cret-Password", cipher);
		assertEquals("s3cret-Password", Cryptography.decrypt(cipher));
	}
}
