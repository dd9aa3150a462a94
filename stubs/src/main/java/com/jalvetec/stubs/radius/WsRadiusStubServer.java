package com.jalvetec.stubs.radius;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

/**
 * Stands in for the site's RADIUS server (the sign-in service that
 * WsRadiusLoginModule asks), which can't be had here. Built on TinyRadius's
 * RadiusServer, it listens on 127.0.0.1 for Access-Requests (PAP), checks
 * them against a users file and answers an Access-Accept carrying the user's
 * profile name in the profile attribute, or an Access-Reject.
 * <p/>
 * The users file has one user a line, "username:password:profile"; blank
 * lines and lines starting with '#' are skipped.
 * <p/>
 * Usage: WsRadiusStubServer [usersFile [port [sharedSecret [profileAttributeType]]]],
 * defaults radius-users.txt, 1812, testing123, 25 (Class).
 */
public class WsRadiusStubServer extends RadiusServer {

	private static final Logger logger = Logger.getLogger("radius.stub");

	private final Map<String, String[]> users = new HashMap<String, String[]>();

	private final String sharedSecret;

	private final int profileAttributeType;

	public WsRadiusStubServer(String usersFile, int port, String sharedSecret, int profileAttributeType) throws IOException {
		this.sharedSecret = sharedSecret;
		this.profileAttributeType = profileAttributeType;
		setAuthPort(port);
		setListenAddress(InetAddress.getLoopbackAddress());
		try (BufferedReader reader = new BufferedReader(new FileReader(usersFile, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(":", 3);
				if (fields.length == 3) {
					users.put(fields[0], fields);
				}
			}
		}
	}

	/** Binds the authentication port, then serves it on a thread of its own until stop(). */
	public void startServer() throws SocketException {
		getAuthSocket();
		start(true, false);
	}

	@Override
	public String getSharedSecret(InetSocketAddress client) {
		return sharedSecret;
	}

	@Override
	public String getUserPassword(String username) {
		String[] user = users.get(username);
		return user == null ? null : user[1];
	}

	@Override
	public RadiusPacket accessRequestReceived(AccessRequest request, InetSocketAddress client) throws RadiusException {
		RadiusPacket answer = super.accessRequestReceived(request, client);
		if (answer.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
			byte[] profile = users.get(request.getUserName())[2].getBytes(StandardCharsets.UTF_8);
			answer.addAttribute(new RadiusAttribute(profileAttributeType, profile));
		}
		logger.info(request.getUserName() + ": " + (answer.getPacketType() == RadiusPacket.ACCESS_ACCEPT ? "accepted" : "rejected"));
		return answer;
	}

	public static void main(String[] args) throws Exception {
		String usersFile = args.length > 0 ? args[0] : "radius-users.txt";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 1812;
		String secret = args.length > 2 ? args[2] : "testing123";
		int attributeType = args.length > 3 ? Integer.parseInt(args[3]) : 25;
		WsRadiusStubServer server = new WsRadiusStubServer(usersFile, port, secret, attributeType);
		server.startServer();
		System.out.println("RADIUS stand-in on 127.0.0.1:" + port + ", users from " + usersFile);
	}
}
