/*
 * Holds process-wide settings that Boot fills from the command line and each JumpThread reads,
 * plus the shared listener.
 */
package com.brimetra.sj;

import com.brimetra.io.sock.PortsListener;

public class Context {

	public static boolean stop = false;				//是否停止服务器
	public static int portFrom = 3306;				//接收端口
	
	public static boolean client = false;			//客户端标识
	
	public static String hostTo = "*";					//目标主机
	public static int portTo = 0;						//目标端口
	
	public static String hostJump = null;			//跳转目标主机
	public static int portJump = 0;					//跳转目标端口
	
	public static PortsListener listener;
	
}
