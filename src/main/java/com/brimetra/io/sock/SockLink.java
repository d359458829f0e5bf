package com.brimetra.io.sock;

import com.brimetra.io.server.Link;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SockLink extends Link {

	private SocketChannel channel;

	public SockLink(SocketChannel channel) throws IOException {
		this.channel = channel;
		// Reads must not block, so receive takes only data already waiting.
		channel.configureBlocking(false);
	}

	//读入已到达的数据，不阻塞；流结束或出错时关闭
	public void receive() {
		try {
			// A return of -1 means the peer ended the stream; 0 just means nothing new or a full
			// buffer.
			if(channel.read(buffer) < 0) close();
		} catch (IOException e) {
			close();
		}
	}

	//写出全部字节；连接已关闭时抛出异常
	public void sendBytes(byte[] bytes) {
		if(isClosed()) throw new IllegalStateException("link closed");
		try {
			// Blocking mode makes one write send every byte; non-blocking is restored after it so
			// receive does not wait.
			channel.configureBlocking(true);
			channel.write(ByteBuffer.wrap(bytes));
			channel.configureBlocking(false);
		} catch (IOException e) {
			close();
		}
	}

	public void sendString(String str) {
		// Uses the default charset; the relay test starts Boot with file.encoding set to UTF-8.
		sendBytes(str.getBytes());
	}

	public boolean isClosed() {
		return !channel.isOpen();
	}

	public void close() {
		try {
			channel.close();
		} catch (IOException e) {}
	}

}
