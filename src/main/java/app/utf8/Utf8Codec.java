/*
 * Converts between strings and UTF-8 bytes; a decoding failure surfaces as a CodedException
 * carrying the WebSocket NO_UTF8 close code.
 */
package app.utf8;

import app.errors.CodedException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.java_websocket.framing.CloseFrame;

public class Utf8Codec
{
	/**
	 * Shared by every decodeUtf8 call; with REPORT, malformed or unmappable input throws instead
	 * of being replaced.
	 */
	public static CodingErrorAction codingErrorAction = CodingErrorAction.REPORT;

	public static String decodeUtf8(final ByteBuffer buffer) throws CodedException
	{
		final CharsetDecoder decoder = Charset.forName("UTF8").newDecoder();
		decoder.onMalformedInput(codingErrorAction);
		decoder.onUnmappableCharacter(codingErrorAction);

		// The position is marked before decoding and reset after, so on success the caller's
		// buffer is left unconsumed; when decoding throws, the reset is not reached.
		try
		{
			((Buffer)buffer).mark();
			final CharBuffer decoded = decoder.decode(buffer);
			final String result = decoded.toString();
			((Buffer)buffer).reset();
			return result;
		}
		catch(CharacterCodingException e)
		{
			throw new CodedException(CloseFrame.NO_UTF8, e);
		}
	}

	/** Encode UTF-8 bytes for a string. */
	public static byte[] encodeUtf8(final String text)
	{
		try
		{
			return text.getBytes("UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
