package com.brimetra.io.protcl.nobound;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CmdBuff {

	private byte[] data = new byte[0];

	public void writeByteBuffer(ByteBuffer src) {
		int n = src.remaining();
		// Grows the array by exactly the bytes left in src and copies them all, so src ends with
		// nothing remaining.
		data = Arrays.copyOf(data, data.length + n);
		src.get(data, data.length - n, n);
	}

	/**
	 * Returns the live array; a later write or remove swaps in a new one, so a held reference
	 * keeps the old bytes.
	 */
	public byte[] getBytes() {
		return data;
	}

	//删除 offset 起的 length 个字节
	public void remove(int offset, int length) {
		// Example: with 10 bytes, remove(2, 3) keeps 7 and shifts bytes 5..9 down to 2..6.
		byte[] rest = Arrays.copyOf(data, data.length - length);
		System.arraycopy(data, offset + length, rest, offset, rest.length - offset);
		data = rest;
	}

	public void reset() {
		data = new byte[0];
	}

}
