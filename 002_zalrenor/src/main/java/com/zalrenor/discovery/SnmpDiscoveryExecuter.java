/*
 * Sends an SNMP get for a fixed set of OIDs to every address of a range or list, each from its own
 * thread, and returns the bindings of the hosts that answered, keyed by address. exec feeds each
 * address to findAddress, which starts a DiscoveryTask. Once pageSize requests are out, or the
 * last address is sent, findAddress polls every three seconds until all of that page's outcomes
 * are counted. A task may first ping through DiscoveryManager.icmpPing and skip SNMP for a silent
 * host. Every outcome goes through onResponse, which counts it and stores successful bindings
 * under the instance lock.
 */
package com.zalrenor.discovery;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.zalrenor.AppUtils;
import com.zalrenor.snmp.SnmpGetSet;
import com.zalrenor.snmp.SnmpTargetException;
import com.jalvetec.discovery.IPAddressRange;
import com.jalvetec.util.AppConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpDiscoveryExecuter
{
	/**
	 * Requests per page, from config key SnmpPingPageSize with 100 as the default.
	 */
	private static final int pageSize = AppConfig.getInstance().getInt("SnmpPingPageSize", 100);
	private static final boolean logSnmp = AppConfig.getInstance().getBoolean("LogSnmp", false);
	private int snmpPort = AppConfig.getInstance().getInt("SnmpPortNum", 161);
	private Logger logger = Logger.getLogger(getClass().getName());
	private int sendCount = 0;
	private int receivedCount = 0;
	/**
	 * Maps each address to the bindings of its successful get; it is written only in onResponse
	 * and rebuilt on every exec call.
	 */
	private Map<String, SnmpVarBind[]> responseMap = null;
	private SnmpOID[] oids;
	private boolean useIcmpPing = false;
	private String community;
	private List<String> ipRangeList = null;
	private String firstIp;
	private String lastIp;
	private int timeout;
	private int retries;

	/**
	 * The range constructors leave ipRangeList null, which makes exec iterate the range. The list
	 * constructors leave firstIp and lastIp null, which shows only in the start log.
	 */
	public SnmpDiscoveryExecuter(String firstIp, String lastIp, int timeout, int retries, SnmpOID[] oids, String community)
	{
		this.firstIp = firstIp;
		this.lastIp = lastIp;
		this.timeout = timeout;
		this.retries = retries;
		this.oids = oids; 
		this.community = community;
	}
	
	public SnmpDiscoveryExecuter(String firstIp, String lastIp, int timeout, int retries, SnmpOID[] oids, String community, boolean useIcmpPing)
	{
		this(firstIp, lastIp, timeout, retries, oids, community);
		this.useIcmpPing = useIcmpPing;
	}
	
	public SnmpDiscoveryExecuter(List<String> ipRangeList, int timeout, int retries, SnmpOID[] oids, String community)
	{
		this.ipRangeList = ipRangeList;
		this.timeout = timeout;
		this.retries = retries;
		this.oids = oids; 
		this.community = community;
	}
	
	public SnmpDiscoveryExecuter(List<String> ipRangeList, int timeout, int retries, SnmpOID[] oids, String community, boolean useIcmpPing)
	{
		this(ipRangeList, timeout, retries, oids, community);
		this.useIcmpPing = useIcmpPing;
	}
	
	public Map<String, SnmpVarBind[]> exec()
	{
		responseMap = new HashMap<String, SnmpVarBind[]>();
				
		try
        {
			if(logSnmp)
		    {
			    String s = String.format("Perform SNMP %1s Discovery. Range: %2s - %3s, Timeout: %4s, Retries: %4s ", useIcmpPing ? "(Using ICMP)" : "", firstIp, lastIp, timeout, retries);
			    logger.info(s);
		    }
		    
			// Both branches compute isLast so that the final, possibly partial page is waited for;
			// for example, 230 list entries give pages of 100, 100 and 30, and isLast ends the
			// last one. An empty list starts nothing and returns an empty map.
			if(ipRangeList == null)
			{
				IPAddressRange address = new IPAddressRange(lastIp, firstIp);
				
				for(Iterator<InetAddress> iterator = address.iterator(); iterator.hasNext();)
				{
					InetAddress inetAddress = iterator.next();
					String hostAddress = inetAddress.getHostAddress();
					boolean isLast = !iterator.hasNext();
					
					findAddress(hostAddress, isLast);
				}
			}
			else
			{
				for(int i=0; i<ipRangeList.size(); i++)
				{
					String hostAddress = ipRangeList.get(i);
					boolean isLast = i == ipRangeList.size() - 1;
					
					findAddress(hostAddress, isLast);
				}
			}
        }
        catch (UnknownHostException e)
        {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
		
		if(logSnmp)
		{
		    String s = String.format("SNMP Discovery Performed. Adress : %1s", responseMap.keySet());
		    logger.info(s);
		}
		
		return responseMap;
	}

	/**
	 * Increments sendCount and starts the task, then either pauses 100 ms or, at a page end,
	 * blocks until the whole page has reported.
	 */
	private void findAddress(String address, boolean isLast)
	{
		sendCount++;
		
		if(logSnmp)
            logger.info(String.format("Send SNMP Request to %1s, req. count: %2s", address, sendCount));
				
		DiscoveryTask task = new DiscoveryTask(
			address,
			timeout,
			retries,
			community,
			useIcmpPing
		);
		
		new Thread(task).start();
		
		// wait for the whole page to answer before sending more requests
		if(sendCount >= pageSize || isLast)
		{
			boolean wait = true;
			
			while(wait)
			{
				try
                {
	                // An interrupt is printed and polling goes on, so only a full count ends the
	                // wait.
	                Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
	                e.printStackTrace();
                }
                
				if(getReceivedCount() == sendCount)
				{
					resetCounters();
					wait = false;
				}
			}
		}
		else
		{
			try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
		}
	}

	private void resetCounters()
	{
		receivedCount = 0;
		sendCount = 0;
	}
	
	/**
	 * Counts each outcome; fromIcmp only changes the timeout log text, and only successes are
	 * stored.
	 */
	private synchronized void onResponse(String ipAddress, boolean res, SnmpVarBind[] varBinds, boolean fromIcmp)
	{
		incrementReceiveCount();
		
		if(logSnmp)
		{
			if(res)
                logger.info(String.format("Ping Response - %1s, res. count: %2s Res Size: %3s", ipAddress, receivedCount, varBinds.length));
			else
                logger.info(String.format("Ping Timeout %1s - %2s, res. count: %3s", fromIcmp ? "(From Ping)" : "", ipAddress, receivedCount));
		}
		
		if(res)
		{
			responseMap.put(ipAddress, varBinds);
		}
		
	}
	
	private synchronized void incrementReceiveCount()
	{	
		receivedCount++;
	}
	
	// under the lock of onResponse, so the responses counted are in the map
	private synchronized int getReceivedCount()
	{
		return receivedCount;
	}
	
	class DiscoveryTask implements Runnable
	{
		private String ipAddress;
		private int timeout;
		private int retries;
		private boolean useIcmpPing;
		private String community;
		
		public DiscoveryTask(String ipAddress, int timeout, int retries, String community, boolean useIcmpPing)
		{
			this.ipAddress = ipAddress;
			this.timeout = timeout;
			this.retries = retries;
			this.community = community;
			this.useIcmpPing = useIcmpPing;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Defaults to true so that, without the ICMP pre-check, the SNMP get always runs.
				boolean pingRes = true;
				
				if(useIcmpPing)
				{
					pingRes = DiscoveryManager.getInstance().icmpPing(
						ipAddress,
						timeout,
						retries,
						logSnmp
					);
					
					// A silent host is reported here and pingRes stays false, so the SNMP get
					// below is skipped.
					if(!pingRes)
						onResponse(ipAddress, false, null, true);
				}
				
				if(pingRes)
				{
					try
					{
						// Uses the outer instance's oids and port with this task's timeout,
						// retries and community, and the returned bindings are stored as they
						// come.
						SnmpVarBind[] binds = SnmpGetSet.getInstance().SnmpGetVariableBindings(
							oids,
							ipAddress, 
							community,
							timeout,
							retries,
							snmpPort
						);
						
						onResponse(ipAddress, true, binds, false);
					}
					catch (SnmpTargetException e)
					{
						// A failed get counts as a non-response, so the host is left out of
						// responseMap.
						AppUtils.logSnmpException(e, logger);
						
						onResponse(ipAddress, false, null, false);
					}
				}	
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
				
				onResponse(ipAddress, false, null, false); // counted as no response, so that the page wait ends
			}
		}
	}
}
