/*
 * Parses the command line into Context, opens a listener on the accept port, and hands each
 * accepted link to its own JumpThread, polling every 25 ms until Context.stop is set.
 */
package com.brimetra.sj;

import com.brimetra.io.server.Link;
import com.brimetra.io.sock.PortsListener;

public class Boot {
	
	public static void main(String[] args) throws Exception {
		int paraStatus = 0;
		// A dash argument picks which setting the following plain arguments fill; -cli only sets a
		// flag, so a value after it still goes to the option chosen before it.
		for(int i = 0; i < args.length; i++){
			if(args[i].indexOf("-") == 0){
				if(args[i].equals("-from")){
					paraStatus = 1;
				}else if(args[i].equals("-to")){
					paraStatus = 2;
				}else if(args[i].equals("-cli")){
					Context.client = true;
				}else if(args[i].equals("-jump")){
					paraStatus = 3;
				}
			}else{
				switch(paraStatus){
					case 1: Context.portFrom = Integer.parseInt(args[i]);
						break;
					case 2:
						// Expects host:port, so "db:5432" gives host db and port 5432.
						String[] tmps = args[i].split(":");
						Context.hostTo = tmps[0];
						Context.portTo = Integer.parseInt(tmps[1]);
						break;
					case 3:
						tmps = args[i].split(":");
						Context.hostJump = tmps[0];
						Context.portJump = Integer.parseInt(tmps[1]);
						break;
					default:
				}
				
			}
		}
		System.out.println("接受端口:" + Context.portFrom);
		System.out.println("目标位置:" + Context.hostTo + ":" + Context.portTo);
		System.out.println("客户端:" + Context.client);
		Context.listener = new PortsListener(false, 2000);
		Context.listener.add(Context.portFrom);
		while(!Context.stop){
			Thread.sleep(25);
			Link link = Context.listener.accept();
			if(link != null){
				try {
					new Thread(new JumpThread(link)).start();
				} catch (Exception e) {
					e.printStackTrace();
					link.close();
				}
			}
		}
	}

}
