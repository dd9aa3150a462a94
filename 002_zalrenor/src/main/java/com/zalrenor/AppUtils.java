package com.zalrenor;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.zalrenor.snmp.SnmpGetSet;
import com.zalrenor.snmp.SnmpTargetException;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.WsUtils;
import com.jalvetec.util.logging.WsLogFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AppUtils {
	
	// global flag to enable or disable application log
	public static final boolean logEnable = AppConfig.getInstance().getBoolean("DebugLogEnable", false);

	/**
	 * Creates file logger
	 * 
	 * @param loggerName
	 * @return
	 */
	public static Logger createLogger(String loggerName){
		
		// FileHandler does not create missing directories, so this must run before the handler is
		// opened.
		WsUtils.createDirectory("logs");

		Logger logger = Logger.getLogger(loggerName);
		// Keeps records from also reaching the root handlers, which would print them twice. Each
		// call adds another file and console handler to the same named logger.
		logger.setUseParentHandlers(false);

		FileHandler handler;
		try
		{
			// Rotates over 10 files of up to LogMaxSize bytes each (default 1048576, i.e. 1 MiB)
			// and appends on restart. With no %g in the pattern, the generation number is added
			// after a dot, e.g. appLog.log.0.
			handler = new FileHandler("logs/appLog.log",AppConfig.getInstance().getInt("LogMaxSize", 1048576),10,true);
			if(AppConfig.getInstance().getBoolean("DebugLogEnable", false)){
				// Level.parse throws IllegalArgumentException for an unknown name, which is not
				// caught below and escapes this method.
				handler.setLevel(Level.parse(AppConfig.getInstance().getString("LogLevel", "INFO")));
			}
			handler.setFormatter(new WsLogFormatter());
			logger.addHandler(handler);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Added even when the file handler failed, so output still reaches the console.
		ConsoleHandler cHandler = new ConsoleHandler();
		cHandler.setLevel(Level.FINE);
		if(AppConfig.getInstance().getBoolean("DebugLogEnable", false)){
			cHandler.setLevel(Level.parse(AppConfig.getInstance().getString("LogLevel", "INFO")));	
		}
		cHandler.setFormatter(new WsLogFormatter());
		logger.addHandler(cHandler);
		return logger;
	}
	
	private static Logger logger = Logger.getLogger(AppUtils.class.getName());

	/**
	 * Utility to get OID in string format and convert to SnmpOID objects.
	 * 
	 * @param oidsName
	 * @return
	 */
	public static SnmpOID[] getSnmpOids(String[] oidsName) {
		SnmpOID[] snmpOids = new SnmpOID[oidsName.length];
		for (int i = 0; i < snmpOids.length; i++) {
			snmpOids[i] = SnmpGetSet.getInstance().getMibOps().getSnmpOID(oidsName[i]);
		}
		return snmpOids;
	}

	public static void logSnmpException(SnmpTargetException e, Logger localLogger) {
		// Timeouts are recognized only by this message text and are logged at INFO without a stack
		// trace.
		if(e.getMessage().indexOf("Request Timed Out") != -1){
			localLogger.log(Level.INFO, e.getMessage());
		}else{
			localLogger.log(Level.WARNING, e.getMessage(), e);
		}
	}
	
	public static int createPbErrorCode(SnmpTargetException e) {
		// A timeout maps to 0xff (255); any other failure uses the target's own error code.
		if(e.getMessage().indexOf("Request Timed Out") != -1){
			return 0xff;
		}else{
			return e.getSnmpTarget().getErrorCode();
		}
	}

	public static boolean readLogConfiguration() {
		boolean success = false;
		try {
			try (FileInputStream in = new FileInputStream("logging.properties")) {
				LogManager.getLogManager().readConfiguration(in);
			}
			// The name "temp" has no dots, so this logger's parent is the root logger.
			Logger log = Logger.getLogger("temp");
			log.setUseParentHandlers(true);
			
			// logEnable is read once at class load, so this ignores later config changes; when it
			// is off, every root handler is raised to WARNING.
			if(logEnable == false){		
				for(int i = 0;i < log.getParent().getHandlers().length;i++){
					log.getParent().getHandlers()[i].setLevel(Level.WARNING);
				}
			}
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// False on any failure, including a missing logging.properties in the working directory.
		return success;
	}

	/**
	 * Fetch the lines of a text file, and return them in a List. This
	 * style of implementation does not throw Exceptions to the caller.
	 * 
	 * @param aFile
	 *            is a file which already exists and can be read.
	 */
	public static List<String> getLines(File aFile) {
		List<String> lineList = new ArrayList<String>();

		try {
			// use buffering, reading one line at a time
			// FileReader always assumes default encoding is OK!
			BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in
				 * a row.
				 */
				while ((line = input.readLine()) != null) {
					lineList.add(line);
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			// Lines read before the error are still returned; a missing file gives an empty list.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		return lineList;
	}

	/**
	 * Fetch the entire contents of a text file, and return it in a String. This
	 * style of implementation does not throw Exceptions to the caller.
	 * 
	 * @param aFile
	 *            is a file which already exists and can be read.
	 */
	public static String getText(File aFile) {
		String ret = null;
		try {
			// use buffering, reading one line at a time
			// FileReader always assumes default encoding is OK!
			BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in
				 * a row.
				 */
				while ((line = input.readLine()) != null) {
					// ret stays null for an empty file as well as for a read error, never "".
					if (ret == null) {
						ret = "";
					}

					// Lines are joined without separators: "a\nb" becomes "ab".
					ret += line;
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		return ret;
	}
}
