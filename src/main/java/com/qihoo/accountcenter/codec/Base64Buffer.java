/*
 * Output array and write position that an encoder fills.
 */
package com.qihoo.accountcenter.codec;

abstract class Base64Buffer
{
	public byte[] buffer;

	public int pos;
}
