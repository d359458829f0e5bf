package com.brimetra.sj;

import static org.junit.Assert.assertEquals;

import com.brimetra.io.sock.SockLink;

import java.io.*;
import java.net.*;
import java.nio.channels.SocketChannel;
import java.util.*;

import org.junit.*;
import org.junit.rules.Timeout;

//每个 Boot 在自己的 JVM 中启动，目标是 127.0.0.1 上的 ServerSocket
public class RelayTest {

	@Rule
	public Timeout timeout = Timeout.seconds(10);

	private List<Process> procs = new ArrayList<>();
	private BufferedReader out;
	private ServerSocket target;
	private String to;

	@Before
	public void open() throws IOException {
		target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		to = "127.0.0.1:" + target.getLocalPort();
	}

	@After
	public void stop() throws IOException {
		procs.forEach(Process::destroy);
		target.close();
	}

	private static int free() throws IOException {
		try(ServerSocket s = new ServerSocket(0)){
			return s.getLocalPort();
		}
	}

	private Socket relay(int from, String... args) throws Exception {
		// Each Boot runs in its own JVM from target/classes, bound to loopback through sj.bind.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dsj.bind=127.0.0.1",
				"-Dfile.encoding=UTF-8", "-cp", "target/classes", "com.brimetra.sj.Boot", "-from", "" + from));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		procs.add(p);
		out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		return connect(from);
	}

	private static Socket connect(int port) throws Exception {
		// Retries up to 100 times at 50 ms, about 5 seconds, while the child JVM starts listening.
		for(int i = 0; ; i++){
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if(i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	private static void send(Socket s, String msg) throws IOException {
		s.getOutputStream().write(msg.getBytes());
	}

	private static void expect(Socket s, String msg) throws IOException {
		// msg.length() counts chars, so it equals the byte count only for ASCII messages like
		// these.
		assertEquals(msg, new String(s.getInputStream().readNBytes(msg.length())));
	}

	private static void pass(Socket from, Socket to, String... msgs) throws IOException {
		for(String msg : msgs){
			send(from, msg);
			expect(to, msg);
		}
	}

	@Test
	public void startPrintsSettingsAndServesConnectionsAtOnce() throws Exception {
		int a = free();
		// The second client connects before the settings are read, to show serving starts right
		// away.
		Socket c1 = relay(a, "-to", to), c2 = connect(a);
		assertEquals("接受端口:" + a, out.readLine());
		assertEquals("目标位置:" + to, out.readLine());
		assertEquals("客户端:false", out.readLine());
		// Target connections are expected in client order, so t1 pairs with c1 and t2 with c2.
		Socket t1 = target.accept(), t2 = target.accept();
		pass(c2, t2, "x");
		pass(t1, c1, "y");
	}

	@Test
	public void forwardsInOrderAndClosesEitherSide() throws Exception {
		int a = free();
		Socket c1 = relay(a, "-to", to), t1 = target.accept();
		pass(c1, t1, "a1", "a2", "a3");
		pass(t1, c1, "b1", "b2", "b3");
		t1.close();
		assertEquals(-1, c1.getInputStream().read());
		Socket c2 = connect(a), t2 = target.accept();
		c2.close();
		assertEquals(-1, t2.getInputStream().read());
		target.close();
		// With the target closed, each client is dropped, and the relay still accepts the next
		// one.
		for(int i = 0; i < 2; i++) assertEquals(-1, connect(a).getInputStream().read());
	}

	@Test
	public void clientHeaderGoesFirst() throws Exception {
		send(relay(free(), "-to", to, "-cli"), "hi");
		expect(target.accept(), "tgw_l7_forward\r\nHost: " + to + "\r\n\r\nhi");
	}

	@Test
	public void clientHeaderIsDropped() throws Exception {
		send(relay(free(), "-to", to), "tgw_l7_forward\r\nHost: x\r\n\r\nhi");
		expect(target.accept(), "hi");
	}

	@Test
	public void jumpHeaderGoesFirst() throws Exception {
		send(relay(free(), "-to", to, "-jump", "127.0.0.1:9"), "hi");
		expect(target.accept(), "sjp_0_forward\r\nHost:127.0.0.1:9\r\n\r\nhi");
	}

	@Test
	public void chainReachesJumpTarget() throws Exception {
		int b = free();
		// This relay has no -to; it learns its target from the jump header.
		relay(b);
		Socket c = relay(free(), "-to", "127.0.0.1:" + b, "-cli", "-jump", to), t = target.accept();
		pass(c, t, "q1", "q2");
		pass(t, c, "r1", "r2");
	}

	@Test
	public void jumpHeaderIsHeldUntilWhole() throws Exception {
		Socket c = relay(free());
		send(c, "tgw_l7_forward\r\nHost: x\r\n\r\nsjp_0_forward\r\nHost:");
		// The pause makes the jump header arrive in two reads, so it must wait for the blank line.
		Thread.sleep(300);
		send(c, to + "\r\n\r\nhi");
		expect(target.accept(), "hi");
	}

	@Test
	public void threadEndsWhenClientLeavesBeforeJumpHeader() throws Exception {
		Thread t = new Thread(new JumpThread(new SockLink(SocketChannel.open(target.getLocalSocketAddress()))));
		t.start();
		target.accept().close();
		// Without ending on its own the thread would block here until the 10 second timeout.
		t.join();
	}

	@Test
	public void refusedJumpTargetLeavesRelayServing() throws Exception {
		int a = free();
		// The port from free() is closed again, so the jump connect is refused; -v prints the
		// exception.
		send(relay(a, "-v"), "sjp_0_forward\r\nHost:127.0.0.1:" + free() + "\r\n\r\n");
		while(!out.readLine().contains("ConnectException"));
		send(connect(a), "sjp_0_forward\r\nHost:" + to + "\r\n\r\nhi");
		expect(target.accept(), "hi");
	}

}
