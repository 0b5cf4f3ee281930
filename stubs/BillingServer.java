/*
 * 计费平台的替身（stand-in），不是真的计费平台：运营商的游戏计费平台无法获得，
 * 这个小服务器在127.0.0.1上代替它，回答ActivationScreen在[ACTIVEURL]上发出的激活请求。
 * 它对每个请求都回答未付费（hRet非0，状态码不是1301）；只有测试自己调用answer()
 * 才能让它回答已付费或已购买过。
 *
 * 启动（在项目根目录）：java stubs/BillingServer.java
 * 它在src/main/resources/bin/active.bin中[ACTIVEURL]所指的端口监听。
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public final class BillingServer {

	/**
	 * 回答的hRet，0为已付费。
	 */
	private volatile String hRet = "1";

	/**
	 * 回答的状态码，1301为已购买过。
	 */
	private volatile String status = "1100";

	/**
	 * 最近一个请求的方法和地址。
	 */
	private volatile String lastRequest;

	private final HttpServer server;

	public BillingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			byte[] body = ("hRet=" + hRet + "\r\nstatus=" + status + "\r\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/**
	 * 仅供测试：设定以后的回答。
	 */
	public void answer(String hRet, String status) {
		this.hRet = hRet;
		this.status = status;
	}

	public String lastRequest() {
		return lastRequest;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("src/main/resources/bin/active.bin")), "UTF-8");
		int start = text.indexOf("[ACTIVEURL]\r\n") + "[ACTIVEURL]\r\n".length();
		BillingServer server = new BillingServer(new URL(text.substring(start, text.indexOf("\r\n", start))).getPort());
		System.out.println("BillingServer stand-in on 127.0.0.1:" + server.port() + ", answering unpaid");
	}
}
