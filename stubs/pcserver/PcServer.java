/*
 * Stand-in for the PC server that the app's first-launch notice asks for (not this project's).
 * It accepts TCP connections on port 1755 at the address it is given and closes each one.
 * Start: java stubs/pcserver/PcServer.java 127.0.0.4
 */
package pcserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class PcServer implements Runnable {

	ServerSocket server;

	public PcServer(String address) throws IOException {
		server = new ServerSocket(1755, 50, InetAddress.getByName(address));
	}

	public void run() {
		try {
			while (true) {
				server.accept().close();
			}
		} catch (IOException e) {
			// Closed.
		}
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		new PcServer(args[0]).run();
	}
}
