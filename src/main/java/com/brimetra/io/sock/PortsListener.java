package com.brimetra.io.sock;

import com.brimetra.io.server.Link;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class PortsListener {

	private boolean blocking;		//accept 是否阻塞
	private int backlog;			//等待接受的连接数
	private List<ServerSocketChannel> servers = new ArrayList<>();

	public PortsListener(boolean blocking, int backlog) {
		this.blocking = blocking;
		this.backlog = backlog;
	}

	//监听端口，地址取自 sj.bind，默认全部地址
	public void add(int port) throws IOException {
		ServerSocketChannel server = ServerSocketChannel.open();
		server.configureBlocking(blocking);
		// The bind backlog comes from the constructor; sj.bind lets tests keep the port on
		// loopback.
		server.bind(new InetSocketAddress(System.getProperty("sj.bind", "0.0.0.0"), port), backlog);
		servers.add(server);
	}

	//取一个新连接，没有时返回 null
	public Link accept() throws IOException {
		// In non-blocking mode accept returns null at once, so one idle port does not stop the
		// others being tried.
		for(ServerSocketChannel server : servers){
			SocketChannel channel = server.accept();
			if(channel != null) return new SockLink(channel);
		}
		return null;
	}

}
