/*
 * Encodes bytes to an ASCII Base64 string by sizing the output array exactly from the encoder's
 * padding and newline flags, then letting Base64Encoder fill it in one process call. For example,
 * with padding and no newlines, 4 bytes give 4 + 4 = 8 characters.
 */
package com.qihoo.accountcenter.codec;

import java.io.UnsupportedEncodingException;

public class Base64
{
  private Base64()
  {
  }

  public static String encode(byte[] bytes)
  {
    try
    {
      int len = bytes.length;
      Base64Encoder coder = new Base64Encoder();
      // Exact size of the encoded output, including padding and line breaks
      int outputLen = len / 3 * 4;
      if (coder.doPadding)
      {
        if (len % 3 > 0)
          outputLen += 4;
      }
      else
      {
        switch (len % 3)
        {
          case 1:
            outputLen += 2;
            break;
          case 2:
            outputLen += 3;
            break;
          default:
            break;
        }
      }
      if (coder.doNewline && len > 0)
      {
        // Each started 57-byte input line adds one line break, or two with CR; 58 bytes give 57/57
        // + 1 = 2 lines.
        int lines = (len - 1) / 57 + 1;
        outputLen = (coder.doCr ? 2 : 1) * lines + outputLen;
      }
      coder.buffer = new byte[outputLen];
      coder.process(bytes, len);
      assert coder.pos == outputLen;
      return new String(coder.buffer, "US-ASCII");
    }catch (UnsupportedEncodingException e)
    {
      throw new AssertionError(e);
    }

  }
}
