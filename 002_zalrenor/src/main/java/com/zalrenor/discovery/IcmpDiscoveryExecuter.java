/*
 * Pings every address of a range, each from its own thread, and collects the ones that answer.
 * exec launches one IcmpPingTask per address, 100 ms apart. After each page of pageSize launches,
 * or after the last address, it polls every second until every reply of that page has arrived; for
 * example, 250 addresses with a page size of 100 run as pages of 100, 100 and 50. Tasks report
 * through onResponse, which counts each reply and appends responders under the instance lock.
 */
package com.zalrenor.discovery;

import com.jalvetec.discovery.IPAddressRange;
import com.jalvetec.util.AppConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IcmpDiscoveryExecuter
{
	/**
	 * Launches per page, from config key ICMPPingPageSize with 100 as the default.
	 */
	private static final int pageSize = AppConfig.getInstance().getInt("ICMPPingPageSize", 100);
	private static final boolean logIcmp = AppConfig.getInstance().getBoolean("LogIcmp", false);
	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Pings launched in the current page; exec's wait ends when receivedCount reaches this, and
	 * then both counters reset.
	 */
	private int sendCount = 0;
	private int receivedCount = 0;
	private List<String> ipList = null;
	private String firstIp;
	private String lastIp;
	private int timeout;
	private int retries;

	public IcmpDiscoveryExecuter(String firstIp, String lastIp, int timeout, int retries)
	{
		this.firstIp = firstIp;
		this.lastIp = lastIp;
		this.timeout = timeout;
		this.retries = retries;
	}
	
	public List<String> exec()
	{
		// Holds responders in reply order, not address order, and is rebuilt on every exec call.
		ipList = new ArrayList<String>();
		
		try
        {
			if(logIcmp)
		    {
			    String s = String.format("Perform ICMP Discovery. Range: %1s - %2s, Timeout: %3s, Retries: %4s ", firstIp, lastIp, timeout, retries);
			    logger.info(s);
		    }
		    
			// If the range iterator yields nothing, no task starts and the list comes back empty;
			// an UnknownHostException is logged and whatever was collected is returned.
			IPAddressRange address = new IPAddressRange(lastIp, firstIp);
			
			for(Iterator<InetAddress> iterator = address.iterator(); iterator.hasNext();)
			{
				sendCount++;
				
				InetAddress inetAddress = iterator.next();
				
				if(logIcmp)
		            logger.info(String.format("Send Ping to %1s, req. count: %2s", inetAddress.getHostAddress(), sendCount));
				
				IcmpPingTask task = new IcmpPingTask(
					inetAddress.getHostAddress(),
					timeout,
					retries
				);
				
				new Thread(task).start();
				
				// wait for the whole page to answer before sending more pings
				if(sendCount >= pageSize || !iterator.hasNext())
				{
					boolean wait = true;
					
					while(wait)
					{
						try
                        {
	                        // An interrupt is printed and polling goes on, so only a full count
	                        // ends the wait.
	                        Thread.sleep(1000);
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
        }
        catch (UnknownHostException e)
        {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
		
		if(logIcmp)
		{
		    String s = String.format("ICMP Discovery Performed. Adress : %1s", ipList);
		    logger.info(s);
		}
		
		return ipList;
	}

	private void resetCounters()
	{
		receivedCount = 0;
		sendCount = 0;
	}
	
	/**
	 * Counts every finished ping, answered or not; only answered ones enter ipList.
	 */
	private synchronized void onResponse(String ipAddress, boolean res)
	{
		incrementReceiveCount();
		
		if(logIcmp)
		{
			if(res)
                logger.info(String.format("Ping Response - %1s, res. count: %2s", ipAddress, receivedCount));
			else
                logger.info(String.format("Ping Timeout - %1s, res. count: %2s", ipAddress, receivedCount));
		}
		
		if(res)
		    ipList.add(ipAddress);
	}
	
	private synchronized void incrementReceiveCount()
	{	
		receivedCount++;
	}
	
	// under the lock of onResponse, so the responses counted are in the list
	private synchronized int getReceivedCount()
	{
		return receivedCount;
	}
	
	class IcmpPingTask implements Runnable
	{
		private String ipAddress;
		private int timeout;
		private int retries;
		
		public IcmpPingTask(String ipAddress, int timeout, int retries)
		{
			this.ipAddress = ipAddress;
			this.timeout = timeout;
			this.retries = retries;
		}
		
		@Override
		public void run()
		{
			try
			{			
				// Runs the shared manager's ping with this task's own copies of timeout and
				// retries.
				boolean res = DiscoveryManager.getInstance().icmpPing(
					ipAddress,
					timeout,
					retries,
					logIcmp
				);
				
				onResponse(ipAddress, res);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
				
				onResponse(ipAddress, false); // counted as no response, so that the page wait ends
			}
		}
	}
}
