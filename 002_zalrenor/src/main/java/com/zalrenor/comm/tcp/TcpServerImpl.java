/*
 * Carries the comm loop over TCP, one client at a time. The constructor binds a ServerSocket.
 * readRequest accepts a client only when none is open, then reads bytes up to a zero byte.
 * writeResponse sends the reply followed by that zero byte. Both methods share the client socket:
 * on an I/O error or end of stream they close it and rethrow, so the next readRequest accepts a
 * new connection.
 */
package com.zalrenor.comm.tcp;

import com.zalrenor.comm.AbstractCommServer;
import com.jalvetec.util.AppConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;

public class TcpServerImpl extends AbstractCommServer {

	/**
	 * The wildcard address binds the listener on all local interfaces.
	 */
	private static final String DEFAULT_LISTENING_ADDRESS = "0.0.0.0";

	private ServerSocket serverSocket;
	private Socket clientSocket;


	public TcpServerImpl(InetAddress listeningAddress, int listeningPort) throws IOException {
		// Initialize parent abstract class
		super(AppConfig.getInstance().getBoolean("LogApiCalls", false));

		// Initialize local members
		init(listeningAddress, listeningPort);
	}

	public TcpServerImpl(int listeningPort) throws UnknownHostException, IOException {
		this(InetAddress.getByName(DEFAULT_LISTENING_ADDRESS), listeningPort);
	}

	/**
	 * Initializes the server socket and starts listening for client connection
	 *
	 * @param address
	 * @param port
	 * @throws IOException
	 */
	private void init(InetAddress address, int port) throws IOException {
			// A backlog of 0 makes ServerSocket use its default queue length.
			serverSocket = new ServerSocket(port, 0, address);

			if (logger.isLoggable(Level.INFO)) {
				logger.info("CommServer started on " + address + ":" + port);
			}
		
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalrenor.comm.CommServer#readRequest()
	 */
	@Override
	public StringBuilder readRequest() throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Waiting for client requests...");
		}

		// The connection stays open across requests and is only replaced once it has been closed.
		if (clientSocket == null || clientSocket.isClosed()) {
			// Wait for client connection
			clientSocket = serverSocket.accept();
			
			if (logger.isLoggable(Level.INFO)) {
				logger.info("New client connected from " + clientSocket.getRemoteSocketAddress());
			}
		}

		StringBuilder request = new StringBuilder();
		InputStream inputStream = clientSocket.getInputStream();
		int read = 0;

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Reading client request...");
		}

		try {

			// read yields 0 to 255, or -1 at end of stream, so the loop stops at the
			// END_OF_MESSAGE byte or at end of stream. Each byte becomes one char, so multi-byte
			// text is not decoded; bytes 'h', 'i', 0 give "hi".
			while ((read = inputStream.read()) > 0) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Bytes read: " + read);
				}
				request.append((char) read);
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Client request: \n" + request.toString());
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.warning("Error occurred while reading client request: " + errorMessage);
			if (errorMessage == null || errorMessage.toLowerCase().indexOf("connection reset") == -1) {
				logger.log(Level.WARNING, errorMessage, e);
			}

			clientSocket.close();
			throw e;
		}

		// read is -1 only when the stream ended before a terminator, and any partial request is
		// dropped. The exception goes to the loop in AbstractCommServer, which logs it and reads
		// again.
		if (read < 0) {
			// end of stream: the client closed the connection, wait for the next one
			clientSocket.close();
			throw new EOFException("Client closed the connection");
		}

		return request;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalrenor.comm.CommServer#writeResponse(java.lang.StringBuilder)
	 */
	@Override
	public void writeResponse(StringBuilder response) throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Writing client response...");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Client response: \n" + response.toString());
		}

		// With no client connected, the response is dropped and only a warning is logged.
		if (clientSocket != null) {

			try {
				OutputStream outputStream = clientSocket.getOutputStream();
				// getBytes uses the platform default charset, while readRequest maps each byte to
				// one char.
				outputStream.write(response.toString().getBytes());
				outputStream.write(END_OF_MESSAGE);
				outputStream.flush();
				
				if (logger.isLoggable(Level.INFO)) {
					logger.info("Client resposne was successfully written");
				}
			} catch (Exception e) {
				logger.warning("Error occured while writing client response: " + e.getMessage());
				logger.log(Level.WARNING, e.getMessage(), e);

				clientSocket.close();
				throw e;
			}
		} else {
			logger.warning("Error!!! null clientSocket!");
		}
	}
}
