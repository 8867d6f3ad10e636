/*
 * Both the byte stream and the writer feed one in-memory buffer, and nothing reaches the wrapped
 * response from here. getBytes flushes the writer first so that text written through it is
 * included in order.
 */
package bdna.ux.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps everything written through getOutputStream or getWriter in memory, so that
 * StaticHeaderFilter can inspect and rewrite the body before sending it itself.
 */
public class ResponseWrapper extends HttpServletResponseWrapper
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Text is encoded as UTF-8 whatever character encoding the response declares.
	 */
	private PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
	private ServletOutputStream out = new ServletOutputStream()
	{
		public void write(int b) throws IOException
		{
			buffer.write(b);
		}

		public boolean isReady()
		{
			// Writes go to memory and never block, so the stream is always ready and the listener
			// is never called.
			return true;
		}

		public void setWriteListener(WriteListener listener)
		{
		}
	};

	public ResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}

	public ServletOutputStream getOutputStream()
	{
		return out;
	}

	public PrintWriter getWriter()
	{
		return writer;
	}

	/**
	 * Dropped because the body may be rewritten before sending, and a length set now would no
	 * longer match.
	 */
	public void setContentLength(int len)
	{
	}

	public void setContentLengthLong(long len)
	{
	}

	public void flushBuffer()
	{
		// Only moves pending writer text into the buffer; nothing is committed to the real
		// response.
		writer.flush();
	}

	public byte[] getBytes()
	{
		writer.flush();
		return buffer.toByteArray();
	}
}
