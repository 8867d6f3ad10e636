/*
 * Wraps a Charset. The constructor is private, so UTF8 is the only instance, used for WebClient
 * text.
 */
package com.belravan.sys.tools.Text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Encoding {

	public static final Encoding UTF8 = new Encoding(StandardCharsets.UTF_8);

	public final Charset charset;

	private Encoding(Charset charset) {
		this.charset = charset;
	}
}
