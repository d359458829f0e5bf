package com.brimetra.io.server;

public interface ILinkTreater {

	/**
	 * Called once a new link is accepted.
	 */
	void onAdd(Link link);

	void onRemove(Link link, Exception ex);

	/**
	 * Reached through Link.handleBuff; read the data with getBuffer.
	 */
	void onDataReceive(Link link);

}
