package com.zalrenor.snmp.traps;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpTimeticks;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.AppConfig;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpTrapUtils {
	// The OID for the system up time - sent in every trap
    public static final String sysUpTime = ".1.3.6.1.2.1.1.3.0";
    // The OID of the snmpTrapOID variable binding
    public static final String snmpTrapOID = ".1.3.6.1.6.3.1.1.4.1.0";
	private Logger logger = Logger.getLogger(getClass().getName());

    private static SnmpTrapUtils instance = null; // the singleton it is initialized later
    /**
     * Read once at class load. Later changes to the configuration have no effect.
     */
    private static final boolean logTraps = AppConfig.getInstance().getBoolean("LogTraps", false);

    private boolean trapRingerOn = false; // is a ringer already running
    private Thread ringer = null;

    // The AdventNet SNMP API instance
    SnmpAPI api = null;

    // AdventNet SNMP Session
    private SnmpSession session = null;

    /**
     * A failed open is only logged. sendTrap retries opening before each send.
     */
    public static synchronized SnmpTrapUtils getInstance() {
        if (instance == null) {
            instance = new SnmpTrapUtils();
            instance.api = new SnmpAPI();
            instance.session = new SnmpSession(instance.api);
            try {
                instance.session.open();
            } catch (SnmpException e) {
                instance.logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return instance;
    }

    public synchronized boolean IsTrapRingerRunning() {
        return trapRingerOn;
    }

    /**
     * Synchronized so that the ringer thread and direct callers do not interleave on the shared
     * session.
     */
    public synchronized void sendTrap(String[] ips, String trapOid,
            SnmpVarBind[] vbArray) {
        for (String ip : ips) { // sends the trap to all the requested IPs
            SnmpPDU pdu = new SnmpPDU();
            UDPProtocolOptions udpProtOpts = new UDPProtocolOptions(
                    "localhost");
            udpProtOpts.setRemoteHost(ip);
            // the target port is configurable, 162 by default
            udpProtOpts.setRemotePort(AppConfig.getInstance().getInt("SnmpTrapTargetPortNum", 162));
            pdu.setProtocolOptions(udpProtOpts);
            // -89 is 0xA7 as a signed byte.
            pdu.setCommand((byte) -89); // SNMPv2 trap
            pdu.setCommunity("public");
            pdu.setVersion(1);
            // The SysUpTime (hundredths of a second since the gateway started) is added first
            pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(sysUpTime),
                    new SnmpTimeticks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
            // The snmpTrapOID is added next
            pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(snmpTrapOID),
                    new SnmpOID(trapOid)));
            // Caller bindings follow sysUpTime and snmpTrapOID, which an SNMPv2 trap carries first
            // and second. Uptime is JVM uptime in hundredths; for example, 4,567 ms gives 456.
            for (SnmpVarBind vb: vbArray) {
                pdu.addVariableBinding(vb);
            }
            boolean pduWasSent = false;
            // The same PDU is resent. After three failures this address is skipped with a warning,
            // and the remaining addresses are still tried.
            for (int i = 0; i < 3; i++) { // up to three attempts
                try {
                    if (!session.isSessionEstablished())
                        session.open(); // if it did not open at start
                    session.send(pdu);
                    if (logTraps) {
                        logger.info(String.format("Sent Trap with OID %1s to %2s", trapOid, ip));
                    }
                    pduWasSent = true;
                    break;
                } catch (SnmpException e) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                    continue;
                }
            }
            if (!pduWasSent) {
                logger.log(Level.WARNING, "The Trap PDU could not be sent.");
            }
        }
    }

    public void startTrapRinger(String[] ips, String trapOid,
            SnmpVarBind[] vbArray, int tickTime) {
        ringer = new RingerThread(ips, trapOid, vbArray, tickTime);
        ringer.start();
        trapRingerOn = true;
    }

    public void stopTrapRinger() {
        ringer.interrupt();
        trapRingerOn = false;
    }
}
