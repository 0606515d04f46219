/*
 * Checks Base64.encode on three inputs. Short input gets padding and a trailing newline, and empty
 * input gives the empty string. For 58 bytes, java.util.Base64 supplies each line: 57 bytes make a
 * full line of 76 characters, and the 58th byte makes a second line padded to four.
 */
package com.qihoo.accountcenter.codec;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodesWithPaddingAndALineBreakAfterEach57Bytes()
	{
		assertEquals("aGVsbG8gd29ybGQ=\n", Base64.encode("hello world".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("YQ==\n", Base64.encode(new byte[] { 'a' }));
		assertEquals("", Base64.encode(new byte[0]));

		byte[] bytes = new byte[58];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7 - 100);
		java.util.Base64.Encoder reference = java.util.Base64.getEncoder();
		assertEquals(reference.encodeToString(Arrays.copyOf(bytes, 57)) + "\n" + reference.encodeToString(new byte[] { bytes[57] }) + "\n",
		      Base64.encode(bytes));
	}
}
