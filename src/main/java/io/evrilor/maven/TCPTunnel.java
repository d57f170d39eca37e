/*
 * Relays TCP traffic between a remote tunnel server and the local bot server. startTunnel asks the
 * tunnel service for a public URL and port through getPort, which also registers the bot callback.
 * It then loops: connect to the tunnel server, run this object on a new thread that opens the
 * local socket and two ForwardThreads copying bytes in each direction, and wait for it. When
 * either direction ends, connectionBroken closes both sockets so the other forwarder also stops
 * and the loop reconnects. The socket fields are shared by the loop thread, run and both
 * forwarders.
 */
package io.evrilor.maven;

import io.evrilor.maven.utils.Constants;
import io.evrilor.maven.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;

class TCPTunnel implements Runnable
{
	private Thread     tunnelThread;
	/**
	 * Created in startTunnel and still null before that, which is why stopTunnel checks for null.
	 */
	private AtomicBoolean keepRunning;
	/**
	 * Stays -1 until getPort reads a port from the tunnel service.
	 */
	private int tunnelServerPort = -1;
	private int destinationPort = -1;
	private String tunnelUrl = "";
	
	/**
	 * Replaced on each loop pass and read by run and connectionBroken.
	 */
	private Socket tunnelServerSocket;
	private Socket botServerSocket;
	
	private void getPort(String apiKey, String botName) throws InterruptedException {
		try {
			System.out.println("[INFO] Attempting to start bot.");
			// Resetting first means a failed request leaves the port at -1 rather than a stale
			// value.
			tunnelServerPort = -1;
			URL url = new URL(Constants.TUNNEL_URL + "/?new");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(30 * 1000);
			con.setReadTimeout(30 * 1000);
			JSONObject resp = new JSONObject(HttpUtils.convertStreamToString(con.getInputStream()));
			tunnelUrl = resp.getString("url");
			tunnelServerPort = resp.getInt("port");
			// Each new tunnel URL is registered as the bot callback, reusing the user id and dev
			// id cached in Run.
			Run.setCallback(apiKey, botName, tunnelUrl + "/botcallback");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is turned into an InterruptedException, which ends startTunnel and makes
			// Run stop the server.
			throw new InterruptedException("[ERROR] Unable to start bot.");
		}
	}
	
	public void startTunnel(String apiKey, String botName, int port) throws InterruptedException {
		destinationPort = port;
		
		// keep reconnecting to the tunnel server until stopTunnel is called
		keepRunning = new AtomicBoolean(true);
		
		getPort(apiKey, botName);
		
		while (keepRunning.get()) {
			try {
				// The host is taken from TUNNEL_URL and the port from getPort; if connecting
				// fails, a new port is requested and the loop retries.
				tunnelServerSocket = new Socket(new URL(Constants.TUNNEL_URL).getHost(), tunnelServerPort);
			} catch (IOException e) {
				getPort(apiKey, botName);
				continue;
			}
			tunnelThread = new Thread(this);
			tunnelThread.start();
			
			// Joining keeps one tunnelled connection at a time, and the next one is opened only
			// after both forwarders finish.
			tunnelThread.join();
		}
		System.out.println("[INFO] Exiting from tunnel.");
	}
	
	public void stopTunnel(Server server) {
		if (keepRunning != null) {
			keepRunning.set(false);
		}
		try {
			server.stop();
		} catch (Exception e) {
			System.err.println("[ERROR] Exception in stopping bot server.");
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		InputStream tunnelServerIn;
		OutputStream tunnelServerOut;
		InputStream botServerIn;
		OutputStream botServerOut;
		
		try
		{
			// If Jetty is not listening yet this connect fails, and closing the tunnel socket lets
			// the loop reconnect on its next pass.
			botServerSocket = new Socket("localhost", this.destinationPort);
			
			botServerSocket.setKeepAlive(true);
			tunnelServerSocket.setKeepAlive(true);
			
			tunnelServerIn = tunnelServerSocket.getInputStream();
			tunnelServerOut = tunnelServerSocket.getOutputStream();
			botServerIn = botServerSocket.getInputStream();
			botServerOut = botServerSocket.getOutputStream();

		} catch (IOException ioe) {
			// could not connect to the web server (destination)
			System.err.println("[ERROR] Bot Server is not started.");
			connectionBroken();
			return;
		}
		
		// create and then start tunnel forward thread
		ForwardThread tunnelServerForward = new ForwardThread(tunnelServerIn, botServerOut);
		tunnelServerForward.start();
		// create and then start the local forward thread
		ForwardThread botServerForward = new ForwardThread(botServerIn, tunnelServerOut);
		botServerForward.start();
		

		// Interruptions while waiting are ignored, so run returns only after both directions have
		// ended.
		try { tunnelServerForward.join(); } catch (InterruptedException e) {}
		try { botServerForward.join(); } catch (InterruptedException e) {}
	}
	
	/**
	 * Synchronized because both forwarders call it when they end, possibly at once. Closing both
	 * sockets makes the other forwarder's blocked read fail so it exits too, and errors from
	 * already closed sockets are swallowed.
	 */
	public synchronized void connectionBroken()
	{
		// Close TCP connection for tunnel server (This is the tunneled connection)
		try { tunnelServerSocket.close(); } catch (Exception e) {}
		// Close TCP connection for bot server (This is the application server)
		try { botServerSocket.close(); } catch (Exception e) {}
	}
	
	class ForwardThread extends Thread
	{
		private static final int BUFFER_SIZE = 8192;
		InputStream  mInputStream;
		 OutputStream mOutputStream;
		
		public ForwardThread(InputStream aInputStream, OutputStream aOutputStream)
		{
			mInputStream = aInputStream;
			mOutputStream = aOutputStream;
		}
		
		@Override
		public void run()
		{
			// Each read returns up to 8192 bytes, and exactly that many are written on.
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true)
			{
				int bytesRead;
				try
				{
					bytesRead = mInputStream.read(buffer);
				}
				catch (IOException e)
				{
					break;
				}
				// Either a read error or end of stream ends the loop; both lead to
				// connectionBroken.
				if (bytesRead == -1) break; // End of stream is reached, terminate this connection
				
				try
				{
					mOutputStream.write(buffer, 0, bytesRead);
					// Flushing after every chunk forwards small messages at once instead of
					// waiting for more data.
					mOutputStream.flush();
				}
				catch (IOException e)
				{
					break;
				}
			}
			
			connectionBroken(); // Inform the parent of the disconnection
		}
	}
}
