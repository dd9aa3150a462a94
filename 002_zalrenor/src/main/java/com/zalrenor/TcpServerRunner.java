package com.zalrenor;

import com.zalrenor.comm.tcp.TcpServerImpl;
import com.zalrenor.message.MessageHandler;
import com.zalrenor.snmp.SnmpGetSet;
import com.jalvetec.util.AppConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main class to run powerweb project as a server. This will start a listener on
 * class object and runs indefinitely listening on requests.
 */

public class TcpServerRunner {

	private static final int TCP_PORT = AppConfig.getInstance().getInt("TcpPortNum", 2243);
	private Logger logger = null;

	public TcpServerRunner(String appName) {
		initLogger();

		logger.info("----------------------------");
		logger.info(appName + "- " + Version.getNumber());
		logger.info("Build: " + Version.getDate());
		logger.info("----------------------------");
		logger.info("");
		logger.info("");

		try {
			// Initialize Trap listening
			initTrapHandling();

			TcpServerImpl commServer = new TcpServerImpl(TCP_PORT);
			commServer.addRequestProcessor(new MessageHandler());
			commServer.start();

		} catch (Exception e) {
			// Any exception here means the server can't be started
			logger.log(Level.SEVERE, e.getMessage(), e);
			System.exit(1);
		}
	}

	private void initLogger() {
		AppUtils.readLogConfiguration();
		logger = Logger.getLogger(this.getClass().getName());
	}

	/**
	 * Starts listening on Trap objects for manager(snmp passive mode).
	 */
	private void initTrapHandling() {
		SnmpGetSet.getInstance();
	}

	/**
	 * Application start point for the server
	 *
	 */
	public static void main(String[] args) {
		// Get app name either from command-line arguments or from properties
		// file
		String appName = Version.getAppName();
		if (args.length > 0) {
			appName = args[0];
			appName = appName.replaceAll("_", " ");
		}
		new TcpServerRunner(appName);
	}
}
