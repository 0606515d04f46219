/*
 * Turns bytes into Base64 text in the buffer inherited from Base64Buffer, advancing pos as it
 * writes. Every group of up to three bytes gives four characters, and a line break follows each 57
 * input bytes and the end of input. The flags are read on each call to process, so set them before
 * calling it, and the buffer must already be large enough.
 */
package com.qihoo.accountcenter.codec;

final class Base64Encoder extends Base64Buffer
{
	private static final byte[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
	      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
	      'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/' };

	// Input bytes on one line: 19 groups, 76 characters
	private static final int LINE_BYTES = 57;

	public boolean doPadding = true;

	public boolean doNewline = true;

	public boolean doCr = false;

	/**
	 * Encodes the first len bytes of input into buffer from pos, which must hold the whole output.
	 */
	public void process(byte[] input, int len)
	{
		for (int i = 0; i < len; i += 3)
		{
			int n = Math.min(3, len - i);
			int bits = (input[i] & 0xff) << 16;
			if (n > 1)
				bits |= (input[i + 1] & 0xff) << 8;
			if (n > 2)
				bits |= input[i + 2] & 0xff;

			// n bytes give n + 1 characters; the rest of the group is padding
			for (int k = 0; k < 4; k++)
			{
				// n bytes fill n + 1 characters and the rest of the group is padding: for the
				// single byte 'a', bits is 0x610000, k = 0 and 1 give Y and Q, and k = 2 and 3
				// give ==.
				if (k <= n)
					this.buffer[this.pos++] = ALPHABET[(bits >> (18 - 6 * k)) & 0x3f];
				else if (this.doPadding)
					this.buffer[this.pos++] = '=';
			}

			// Because 57 is a multiple of 3, i + n reaches 57, 114 and so on only at the end of a
			// group. So 58 bytes break after byte 57 and again after the last byte, an exact
			// multiple of 57 breaks only once at the end, and empty input writes nothing.
			if (this.doNewline && (((i + n) % LINE_BYTES == 0) || (i + n == len)))
			{
				if (this.doCr)
					this.buffer[this.pos++] = '\r';
				this.buffer[this.pos++] = '\n';
			}
		}
	}
}
