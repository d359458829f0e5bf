/*
 * Relays bytes between one accepted link and one target link. With a fixed target, the constructor
 * opens the target at once. With target "*", the target is opened only when the client's data
 * carries an sjp_0 header naming it. run polls both links every 25 ms and sends target data back
 * to the client. onDataReceive, registered as the client link's treater, strips a tgw_l or sjp_0
 * header in server mode and forwards the rest to the target.
 */
package com.brimetra.sj;

import com.brimetra.io.protcl.nobound.CmdBuff;
import com.brimetra.io.server.ILinkTreater;
import com.brimetra.io.server.Link;
import com.brimetra.io.sock.SockLink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class JumpThread implements Runnable, ILinkTreater {

	private boolean stop;
	
	private SockLink link;
	private SockLink tLink;
	
	private CmdBuff buff;
	
	private String hostTo;
	private int portTo;
	
	public JumpThread(Link link) throws IOException{
		this.link = (SockLink) link;
		this.stop = false;
		this.link.setTreater(this);

		// "*" leaves the target unset until the client names it in an sjp_0 header.
		if(!Context.hostTo.equals("*")){
			hostTo = Context.hostTo;
			portTo = Context.portTo;
			createTarLink();
		}
		
		//数据缓存对象，包装了数据接收缓存
		this.buff = new CmdBuff();
	}

	private void createTarLink() throws IOException {
		tLink = new SockLink(SocketChannel.open(new InetSocketAddress(hostTo, portTo)));
		// In client mode the target first gets a tgw_l7_forward header, and when a jump host is
		// set it also gets an sjp_0 header asking the next relay to forward there.
		if(Context.client) tLink.sendString("tgw_l7_forward\r\nHost: " + hostTo + ":" + portTo + "\r\n\r\n");
		if(Context.hostJump != null) tLink.sendString("sjp_0_forward\r\nHost:" + Context.hostJump + ":" + Context.portJump + "\r\n\r\n");
	}
	
	@Override
	public void run() {
		while(!stop){
			try { Thread.sleep(25); } catch (Exception e) {}
			
			if(!this.link.isClosed()){
				this.link.receive();
				if(link.hasRemaining()) link.handleBuff();
			}
			
			if(tLink == null){
				if(link.isClosed()) return;
				continue;
			}
			
			if(!this.tLink.isClosed()){
				tLink.receive();
				if(tLink.hasRemaining()) tLink.handleBuff();
			}
			
			try {
				buff.writeByteBuffer(tLink.getBuffer());
				tLink.reset();
				byte[] bytes = buff.getBytes();
				this.link.sendBytes(bytes);
				buff.reset();
			} catch (Exception e) {
				this.link.close();
				this.stop = true;
			}
			
			if(tLink.isClosed()) {
				link.close();
				this.stop = true;
			}
		}
		
		//线程结束后，关闭连接
		link.close();
		tLink.close();
	}
	
	public void onAdd(Link link) {}
	
	public void onRemove(Link link, Exception ex) {}
	
	public void onDataReceive(Link link) {
		buff.writeByteBuffer(link.getBuffer());
		link.reset();
		byte[] bytes = buff.getBytes();
		if(!Context.client && bytes.length >= 5 && bytes[0] == 't' && bytes[1] == 'g' && bytes[2] == 'w' && bytes[3] == '_' && bytes[4] == 'l') {
			for(int i = 0; i < bytes.length - 3; i++){
				if( bytes[i] == 13 && bytes[i+1] == 10 && bytes[i+2] == 13 && bytes[i+3] ==10){
					buff.remove(0, i + 4);
					bytes = buff.getBytes();
					break;
				}
			}
		}
		if(!Context.client && bytes.length >= 5 && bytes[0] == 's' && bytes[1] == 'j' && bytes[2] == 'p' && bytes[3] == '_' && bytes[4] == '0') {
			for(int i = 0; i < bytes.length - 3; i++){
				if( bytes[i] == 13 && bytes[i+1] == 10 && bytes[i+2] == 13 && bytes[i+3] ==10){
					
					// The second header line reads "Host:h:p", so splitting it on ':' puts h at
					// index 1 and p at index 2.
					String[] info = new String(bytes, 0, i + 4).split("\r\n")[1].split(":");
					hostTo = info[1].trim();
					portTo = Integer.parseInt(info[2].trim());
					
					try {
						createTarLink();
					} catch (Exception e) {
						e.printStackTrace();
						link.close();
						return;
					}
					
					buff.remove(0, i + 4);
					bytes = buff.getBytes();
					break;
				}
			}
		}
		// Without a target the buffer is not reset, so these bytes are sent along with the data of
		// a later call once a target exists.
		if(tLink == null) return;
		tLink.sendBytes(bytes);
		buff.reset();
	}
	
}
