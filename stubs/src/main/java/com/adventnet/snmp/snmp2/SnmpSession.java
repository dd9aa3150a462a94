// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP endpoint on one UDP socket (SNMPv1 and SNMPv2c).
 * <ul>
 * <li>{@link #open()} binds UDP on the protocol options' local port (0 or unset = ephemeral) on all interfaces.</li>
 * <li>Every PDU received that is not a response (traps, informs, requests) goes to each {@link SnmpClient} in
 * registration order: {@code authenticate(pdu, community)}, then, if that returned true,
 * {@code callback(this, pdu, requestID)}; a callback returning true stops the round.</li>
 * <li>{@link #send(SnmpPDU)} sends without blocking; the response to a request, or {@code null} when it timed out,
 * goes to the clients the same way.</li>
 * <li>{@link #syncSend(SnmpPDU)} sends a request and waits for its response; nothing goes to the clients.</li>
 * </ul>
 * Client calls run on one dispatch thread per session, never inside {@code send}, one at a time. Received PDUs carry
 * {@link UDPProtocolOptions} with the sender's dotted IP and port. The session may be opened again after
 * {@link #close()}. All methods are thread-safe.
 */
public class SnmpSession {

	private static final Logger logger = Logger.getLogger(SnmpSession.class.getName());
	private static final AtomicInteger dispatcherCount = new AtomicInteger();

	private final SnmpAPI api;
	private final List<SnmpClient> clients = new CopyOnWriteArrayList<SnmpClient>();
	private final Object stateLock = new Object();
	private volatile UDPProtocolOptions protocolOptions = new UDPProtocolOptions();
	private volatile Channel channel;

	public SnmpSession(SnmpAPI api) {
		this.api = api;
	}

	/** Local port to bind at {@link #open()}, and the default remote host/port for PDUs that have no host. */
	public void setProtocolOptions(UDPProtocolOptions protocolOptions) {
		this.protocolOptions = protocolOptions == null ? new UDPProtocolOptions() : protocolOptions;
	}

	public void addSnmpClient(SnmpClient client) {
		if (client != null && !clients.contains(client)) {
			clients.add(client);
		}
	}

	/**
	 * Binds the UDP socket and starts listening. Does nothing if already open.
	 *
	 * @throws SnmpException if the port cannot be bound (in use, or a port below 1024 without privileges)
	 */
	public void open() throws SnmpException {
		synchronized (stateLock) {
			if (channel != null) {
				return;
			}
			int port = protocolOptions.getLocalPort();
			if (port < 0 || port > 65535) {
				throw new SnmpException("Invalid local port " + port);
			}
			Snmp snmp = null;
			try {
				DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
						new UdpAddress(InetAddress.getByName("0.0.0.0"), port), false);
				MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
				dispatcher.addMessageProcessingModel(new MPv1());
				dispatcher.addMessageProcessingModel(new MPv2c());
				snmp = new Snmp(dispatcher, transport);
				Channel c = new Channel(snmp, transport);
				snmp.addCommandResponder(c);
				snmp.listen();
				c.localPort = transport.getListenAddress().getPort();
				channel = c;
			}
			catch (IOException | RuntimeException e) {
				if (snmp != null) {
					try {
						snmp.close();
					}
					catch (IOException ignored) {
						// nothing more to release
					}
				}
				throw new SnmpException("Cannot open UDP port " + port + ": " + e.getMessage(), e);
			}
			if (api != null) {
				api.register(this);
			}
		}
	}

	/** Closes the socket. Requests still pending get no callback. Does nothing if not open. */
	public void close() {
		Channel c;
		synchronized (stateLock) {
			c = channel;
			channel = null;
		}
		if (c == null) {
			return;
		}
		if (api != null) {
			api.unregister(this);
		}
		c.executor.shutdown();
		try {
			c.snmp.close();
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Closing SNMP session", e);
		}
	}

	/** Same as {@link #close()}. */
	public void interrupt() {
		close();
	}

	/** True while the session is open and its socket is listening. */
	public boolean isSessionEstablished() {
		Channel c = channel;
		return c != null && c.transport.isListening();
	}

	/** True while the session is open. */
	public boolean isAlive() {
		return channel != null;
	}

	/**
	 * Sends {@code pdu} without blocking.
	 * <p>
	 * The destination is the PDU's {@link UDPProtocolOptions} remote host and port (else the session's); community,
	 * version (0 = v1, 1 = v2c), command, timeout per try and retries come from the PDU, as do the varbinds (a null
	 * value goes out as NULL). The request id is the PDU's {@link SnmpPDU#getRequestID()} if it is not 0, else a fresh
	 * one; the PDU object is not changed, so sending it again with id 0 gives it a new id.
	 * <p>
	 * For a confirmed command (GET, GETNEXT, SET, GETBULK, INFORM) exactly one delivery follows on the dispatch thread:
	 * the response PDU (its protocol options give the agent's IP and port; its community, timeout and retries are the
	 * request's; its request id is the returned one), or {@code pdu == null} after the last retry timed out. Traps and
	 * other unconfirmed commands are just sent.
	 *
	 * @return the request id used
	 * @throws SnmpException if the session is not open, the host is unknown, the version is unsupported or the send
	 *             fails; then no callback follows
	 */
	public int send(SnmpPDU pdu) throws SnmpException {
		Channel c = requireOpen();
		if (pdu == null) {
			throw new SnmpException("PDU is null");
		}
		PDU request = pdu.toPdu4j();
		CommunityTarget target = pdu.toTarget(protocolOptions);
		try {
			if (request.isConfirmedPdu()) {
				c.snmp.send(request, target, null,
						new AsyncListener(c, target.getAddress(), pdu.getVersion(), pdu.getCommunity(), pdu.getTimeout(),
								pdu.getRetries()));
			}
			else {
				c.snmp.send(request, target);
			}
		}
		catch (IOException | RuntimeException e) {
			throw new SnmpException("Cannot send to " + target.getAddress() + ": " + e.getMessage(), e);
		}
		return request.getRequestID().getValue();
	}

	/**
	 * Sends a request and waits for the response (at most timeout &times; (retries + 1)). Addressing and contents as
	 * for {@link #send(SnmpPDU)}; the clients are not called.
	 *
	 * @return the response (check {@link SnmpPDU#getErrstat()}), or null on timeout or for an unconfirmed command
	 * @throws SnmpException if the session is not open, the host is unknown, the version is unsupported or the send
	 *             fails
	 */
	public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
		Channel c = requireOpen();
		if (pdu == null) {
			throw new SnmpException("PDU is null");
		}
		PDU request = pdu.toPdu4j();
		CommunityTarget target = pdu.toTarget(protocolOptions);
		ResponseEvent event;
		try {
			event = c.snmp.send(request, target);
		}
		catch (IOException | RuntimeException e) {
			throw new SnmpException("Cannot send to " + target.getAddress() + ": " + e.getMessage(), e);
		}
		if (event == null || event.getResponse() == null) {
			if (event != null && event.getError() != null) {
				throw new SnmpException("Request to " + target.getAddress() + " failed: " + event.getError().getMessage(),
						event.getError());
			}
			return null;
		}
		return SnmpPDU.fromPdu4j(event.getResponse(), pdu.getVersion(), SnmpPDU.toBytes(pdu.getCommunity()),
				peerOf(event.getPeerAddress(), target.getAddress()), c.localPort, pdu.getTimeout(), pdu.getRetries());
	}

	private Channel requireOpen() throws SnmpException {
		Channel c = channel;
		if (c == null) {
			throw new SnmpException("SNMP session is not open");
		}
		return c;
	}

	private static UdpAddress peerOf(Address peer, Address fallback) {
		if (peer instanceof UdpAddress) {
			return (UdpAddress) peer;
		}
		return fallback instanceof UdpAddress ? (UdpAddress) fallback : null;
	}

	/** Hands {@code pdu} (null = timeout) to the clients on the dispatch thread of {@code c}. */
	private void deliver(Channel c, SnmpPDU pdu, int requestID) {
		try {
			c.executor.execute(() -> {
				if (channel != c) {
					return;
				}
				for (SnmpClient client : clients) {
					try {
						if (pdu != null && !client.authenticate(pdu, pdu.getCommunity())) {
							continue;
						}
						if (client.callback(this, pdu, requestID)) {
							break;
						}
					}
					catch (RuntimeException e) {
						logger.log(Level.WARNING, "SnmpClient " + client + " failed on request " + requestID, e);
					}
				}
			});
		}
		catch (RejectedExecutionException e) {
			// the session was closed meanwhile
		}
	}

	/** One open socket with its SNMP4J stack and its dispatch thread. */
	private final class Channel implements CommandResponder {
		final Snmp snmp;
		final DefaultUdpTransportMapping transport;
		final ThreadPoolExecutor executor;
		volatile int localPort;

		Channel(Snmp snmp, DefaultUdpTransportMapping transport) {
			this.snmp = snmp;
			this.transport = transport;
			String name = "SnmpSession-dispatch-" + dispatcherCount.incrementAndGet();
			ThreadFactory factory = r -> {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			};
			executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
			executor.allowCoreThreadTimeOut(true);
		}

		@Override
		public void processPdu(CommandResponderEvent event) {
			PDU pdu = event.getPDU();
			if (pdu == null) {
				return;
			}
			SnmpPDU received = SnmpPDU.fromPdu4j(pdu, event.getMessageProcessingModel(), event.getSecurityName(),
					peerOf(event.getPeerAddress(), null), localPort, 0, 0);
			deliver(this, received, received.getRequestID());
		}
	}

	/** Turns the SNMP4J response or timeout of one {@link #send(SnmpPDU)} into a delivery. */
	private final class AsyncListener implements ResponseListener {
		private final Channel c;
		private final Address destination;
		private final int version;
		private final String community;
		private final int timeout;
		private final int retries;

		AsyncListener(Channel c, Address destination, int version, String community, int timeout, int retries) {
			this.c = c;
			this.destination = destination;
			this.version = version;
			this.community = community;
			this.timeout = timeout;
			this.retries = retries;
		}

		@Override
		public void onResponse(ResponseEvent event) {
			((Snmp) event.getSource()).cancel(event.getRequest(), this);
			int requestID = event.getRequest().getRequestID().getValue();
			PDU response = event.getResponse();
			if (response == null) {
				deliver(c, null, requestID);
				return;
			}
			deliver(c, SnmpPDU.fromPdu4j(response, version, SnmpPDU.toBytes(community),
					peerOf(event.getPeerAddress(), destination), c.localPort, timeout, retries), requestID);
		}
	}
}
