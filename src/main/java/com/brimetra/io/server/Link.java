package com.brimetra.io.server;

import java.nio.ByteBuffer;

public abstract class Link {

	/**
	 * Fixed size: once full, reads take nothing more until reset.
	 */
	protected ByteBuffer buffer = ByteBuffer.allocate(65536);	//接收缓存
	private ILinkTreater treater;

	public void setTreater(ILinkTreater treater) {
		this.treater = treater;
	}

	//上次 reset 之后收到的数据
	public ByteBuffer getBuffer() {
		// A flipped duplicate shares the bytes but leaves the receive position alone, so later
		// reads still append.
		return buffer.duplicate().flip();
	}

	public void reset() {
		buffer.clear();
	}

	public abstract void close();

	/**
	 * True when any byte has arrived since the last reset.
	 */
	public boolean hasRemaining() {
		return buffer.position() > 0;
	}

	//把收到的数据交给处理者，没有处理者时留在缓存中
	public void handleBuff() {
		if(treater != null) treater.onDataReceive(this);
	}

}
