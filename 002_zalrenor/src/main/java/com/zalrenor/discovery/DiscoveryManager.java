/*
 * Finds the hosts that answer in an address range and collects their SNMP system values. For
 * switches it also finds which port each MAC and IP sits behind. pbSepecificDiscovery runs the
 * chain: an ICMP sweep, the local ARP map, an SNMP read of five values per host, then
 * pollBridgeTable on switches, whose MAC-to-port result is joined with the ARP map. The worker
 * threads of both executers call icmpPing through getInstance, so one shared instance serves many
 * threads, and its instance fields are set only at construction.
 */
package com.zalrenor.discovery;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.zalrenor.AppUtils;
import com.zalrenor.KeysConstants;
import com.zalrenor.snmp.SnmpGetSet;
import com.zalrenor.snmp.SnmpTargetException;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.WsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryManager
{
	/**
	 * BRIDGE-MIB forwarding-table columns for the learned MAC and its port; pollBridgeTable
	 * requests them in that order.
	 */
	private static final String dot1dTpFdbPort = ".1.3.6.1.2.1.17.4.3.1.2";
	private static final String dot1dTpFdbAddress = ".1.3.6.1.2.1.17.4.3.1.1";
	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Port for every SNMP request made here, from config key SnmpPortNum with 161 as the default.
	 */
	private int snmpPort = AppConfig.getInstance().getInt("SnmpPortNum", 161);
	private static DiscoveryManager instance = null;
	
	public static DiscoveryManager getInstance()
	{
		if(instance == null)
			instance = new DiscoveryManager();
		
		return instance;
	}
	
	private DiscoveryManager()
	{
		
	}

	/**
	 * Runs the system ping with retries + 1 echoes, so retries = 2 sends three, and returns true
	 * at the first output line that shows a reply from ipAddress. The output is read only after
	 * the process ends, and an IOException is logged and gives false.
	 */
	public boolean icmpPing(String ipAddress, int timeout, int retries, boolean logIcmp)
	{
		ProcessBuilder pb = new ProcessBuilder("ping", "-w", timeout + "", "-n", (retries + 1) + "", ipAddress);
		
		try
		{
			Process p = pb.start();
			
			try
			{
				p.waitFor();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			long startTime = System.currentTimeMillis();
			long currentTime = System.currentTimeMillis();
			String line = null;
			
			while((line = reader.readLine()) != null)
			{
				if(line != null)
				{
					currentTime = System.currentTimeMillis();
				
					if(logIcmp)
					    logger.fine("Test From ping - " + ipAddress + " : " + line);
					
					if(line.indexOf(ipAddress) > -1 && line.matches(".+=\\d.+"))
					{
						p.destroy(); // closes the process streams
						return true;
					}
				}
			}
			
			if(logIcmp)
		        logger.fine("Ping Timed Out - " + ipAddress + " Time: " + (currentTime - startTime) + "Ms");
			
			p.destroy(); // closes the process streams
			return false;
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Maps each ICMP responder to its property map, first seeded with its ARP MAC, which is null
	 * if the address is not in the ARP map. The SNMP read uses a fixed 3000 timeout and 2 retries;
	 * the caller's timeout and retries go only to the ICMP sweep and the bridge walks.
	 */
	public Map<String, Object> pbSepecificDiscovery(String firstIp, String lastIp, String community, int timeout, int retries, List<String> switchSysNames)
	{
		Map<String, Object> retMap = new HashMap<String, Object>();
		
		IcmpDiscoveryExecuter icmpDiscovery = new IcmpDiscoveryExecuter(firstIp, lastIp, timeout, retries);
		List<String> icmpAddresses = icmpDiscovery.exec();
		
		Map<String, String> arpMap = WsUtils.getArpMap(AppUtils.logEnable ? logger : null);
		
		SnmpDiscoveryExecuter snmpDiscovery = new SnmpDiscoveryExecuter(
			icmpAddresses,
			3000,
			2,
			AppUtils.getSnmpOids(new String[]{
				"sysObjectID.0",
				"sysUpTime.0",
				"sysContact.0",
				"sysName.0",
				"sysLocation.0"
			}),
			community,
			false // we already know that they all are returning icmp response.
		);
		
		Map<String, SnmpVarBind[]> snmpDiscoveryResponse = snmpDiscovery.exec();
		
		for(int i=0; i<icmpAddresses.size(); i++)
		{
			String ipAddress = icmpAddresses.get(i);
			Map<String, Object> netElement = new HashMap<String, Object>();
			netElement.put(KeysConstants.MAC_ADDRESS, arpMap.get(ipAddress));
			retMap.put(ipAddress, netElement);
		}
		
		List<String> switchOids = getSwitchsOids();
		
		Iterator<String> iterator = snmpDiscoveryResponse.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String ipAddress = iterator.next();
			
			SnmpVarBind[] vars = snmpDiscoveryResponse.get(ipAddress);
			
			if(vars == null)
				continue;
			
			try
			{
				Map<String, Object> snmpElement = WsUtils.generifyMap((Map<?, ?>)retMap.get(ipAddress), String.class, Object.class);
				
				if(snmpElement == null)
					snmpElement = new HashMap<String, Object>();
				
				// These indices follow the order of the five OIDs requested above.
				String sysObjId = vars[0].getVariable().getVarObject().toString();
				// A non-numeric uptime throws before any put, so the catch below leaves this host
				// without SNMP values.
				Long upTime = Long.parseLong(vars[1].getVariable().getVarObject().toString());
				String contacts = vars[2].getVariable().getVarObject().toString();
				String name = vars[3].getVariable().getVarObject().toString();
				String location = vars[4].getVariable().getVarObject().toString();
			
				snmpElement.put(KeysConstants.TYPE, sysObjId);
				snmpElement.put(KeysConstants.UP_TIME, upTime);
				snmpElement.put(KeysConstants.CONTACT, contacts);
				snmpElement.put(KeysConstants.NAME, name);
				snmpElement.put(KeysConstants.LOACTION, location);
				
				// A host counts as a switch if its sysObjectID is listed in switchOids.cfg or its
				// sysName is in the caller's list; a null list skips the name test.
				boolean isSwitch = switchOids.contains(sysObjId) || (switchSysNames != null && switchSysNames.contains(name));
				
				if(isSwitch)
				{
					Map<String, Integer> macToPortMap = pollBridgeTable(ipAddress, community, timeout, retries);
					
					// A null result, from a failed walk or null rows, adds none of the three maps.
					if(macToPortMap != null)
					{
						snmpElement.put(KeysConstants.MAC_ADDRES_TO_PORT_MAP, macToPortMap);
						snmpElement.put(KeysConstants.IP_ADDRES_TO_PORT_MAP, createIpToPortMap(macToPortMap, arpMap));
						snmpElement.put(KeysConstants.MAC_TO_IP_MAP, flipArpMap(arpMap));
					}
				}
			}
			catch(Exception e)
			{
				// Errors are caught per host, so one bad reply doesn't stop the loop.
				logger.warning("Error occured while processing " + ipAddress);
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		logger.info(retMap.toString());
		
		return retMap;
	}
	
	/**
	 * Maps each forwarding entry's MAC, formatted by getMacString, to its port, and a repeated MAC
	 * keeps the last port read. Returns null on null rows or SnmpTargetException; other
	 * exceptions, such as a non-integer port, reach the caller's catch.
	 */
	private Map<String, Integer> pollBridgeTable(String address, String readCommunity, int timeout, int retries)
	{
		Map<String, Integer> retMap = new HashMap<String, Integer>();
		
		SnmpOID[] oids = new SnmpOID[]{
			new SnmpOID(dot1dTpFdbAddress),
			new SnmpOID(dot1dTpFdbPort)
		};
		
		try
        {
			SnmpVar[][] rows = SnmpGetSet.getInstance().SnmpGetAllSnmpVar(
				oids,
				address, 
				readCommunity,
				timeout,
				retries,
				snmpPort
			);
			
			if(rows != null)
			{
				for(int i=0; i<rows.length; i++)
				{
					SnmpVar[] row = rows[i];
					String macStr = row[0].getVarObject().toString();
					char[] charArray = macStr.toCharArray();
					String mac = getMacString(charArray);
					int port = Integer.parseInt(row[1].getVarObject().toString());
					retMap.put(mac, port);
				}
			}
			else 
				return null;
		}
		catch (SnmpTargetException e)
        {
			AppUtils.logSnmpException(e, logger);
			return null;
        }
	
		return retMap;
	}
	
	/**
	 * Gives each IP whose ARP MAC equals a forwarding-table MAC that entry's port. Every pair is
	 * compared by exact string equality, so both maps need the same MAC format.
	 */
	private Map<String, Integer> createIpToPortMap(Map<String, Integer> macToPortMap, Map<String, String> arpMap)
	{
		Map<String, Integer> retMap = new HashMap<String, Integer>();
		
		Iterator<String> macIter = macToPortMap.keySet().iterator();
		
		while(macIter.hasNext())
		{
			String mac = macIter.next();
			Integer port = macToPortMap.get(mac);
			
			Iterator<String> arpIter = arpMap.keySet().iterator();
			
			while(arpIter.hasNext())
			{
				String ip = arpIter.next();
				String macFromArp = arpMap.get(ip);
				
				if(macFromArp.equals(mac))
				{
					// found .. put them in out map
					if(ip != null)
						retMap.put(ip, port);
				}
			}
		}
		
		return retMap;
	}
	
	/**
	 * Inverts IP-to-MAC; when several IPs share a MAC, only the one iterated last is kept.
	 */
	private Map<String, String> flipArpMap(Map<String, String> arpMap)
	{
		Map<String, String> retMap = new HashMap<String, String>(); 
		Iterator<String> ipIter = arpMap.keySet().iterator();
		
		while(ipIter.hasNext())
		{
			String ip = ipIter.next();
			String mac = arpMap.get(ip);
		
			retMap.put(mac, ip);
		}
		
		return retMap;
	}
	
	/**
	 * Renders each char as two or more lowercase hex digits joined by colons; for example, chars
	 * 0x00, 0x1A and 0x2B give 00:1a:2b. An empty array makes substring(0, -1) throw.
	 */
	private String getMacString(char[] charArray)
	{
		String ret = "";
		
		for(int i=0; i<charArray.length; i++)
		{
			char c = charArray[i];
			String s = Integer.toHexString(c);
			
			if(s.length() == 1)
				s = "0" + s;
			
			ret += s + ":";
		}
		
		ret = ret.substring(0, ret.length() - 1);
		
		return ret;
	}
	
	private List<String> getSwitchsOids()
	{
		List<String> ret = new ArrayList<String>();
		
		List<String> lines = AppUtils.getLines(new File("switchOids.cfg"));
		
		for(String line : lines)
		{
			if(!line.isEmpty() && !line.startsWith("#"))
			{
				if(!line.startsWith("."))
					line = "." + line;
				
				ret.add(line);
			}
		}
		
		return ret;
	}
	
	/**
	 * Prints whether two sample reply lines match an address-prefixed pattern that needs two
	 * '=digit' groups, then exits the JVM.
	 */
	public static void main(String[] args)
	{
		String s = "192.168.10.2 cevab\u0131: bayt=32 ssre<1ms TTL=128";
		
		System.out.println(s.matches("192.168.10.2.+=\\d.+=\\d.+"));
		
		String ip = "192.168.10.2";
		
		ip = ip.replaceAll("\\.", "\\.");
		
		System.out.println("192.168.10.2 cevab?: bayt=32 s?re<1ms TTL=128".matches(ip + ".+=\\d.+=\\d.+"));
		
		System.exit(0);
	}
}
