/*
 * Merges a shipped copy of a settings file (orgPath) into the installed one (localPath), keeping
 * every value already in the installed file and adding only what it lacks. Both public methods
 * follow the same path: normalize backslashes, load both files when the installed one exists, add
 * missing entries, write the installed file back, then delete the shipped copy. When no installed
 * file exists, copyFile simply copies the shipped copy into place. mergePropertiesFiles handles
 * java.util.Properties files, and mergeConfigurationFiles handles files read through
 * WsConfiguration, whose values are grouped by scope. Failures are printed and rethrown to the
 * caller.
 */
package com.jalvetec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class WsFilesComparator {

	
	/**
	 * Adds org keys missing from the local properties, and existing local values always win: org
	 * {a=1, b=2} with local {a=9} leaves local as {a=9, b=2}. If the local file exists but the org
	 * file does not, nothing happens.
	 */
	public static void mergePropertiesFiles(String orgPath,String localPath) throws Exception
	{
		try {
			
			// Backslashes become forward slashes, so Windows-style paths given by callers resolve
			// the same way through File.
			orgPath = orgPath.replace('\\', '/');
			localPath = localPath.replace('\\', '/');
		
			File localFile= new File(localPath);
			if (localFile.exists())
			{
				File orgFile= new File(orgPath);
				if (orgFile.exists())
				{
					Properties orgProps = new Properties();
					try (FileInputStream orgIn = new FileInputStream(orgFile)) {
						orgProps.load(orgIn);
					}
					Properties props = new Properties();
					try (FileInputStream localIn = new FileInputStream(localFile)) {
						props.load(localIn);
					}
					
					
					// Set only when a key was added, so an unchanged local file is not rewritten.
					boolean save= false;
					Iterator<Map.Entry<Object,Object>> iterator = orgProps.entrySet().iterator();
			    	while (iterator.hasNext()) {
						Map.Entry<Object,Object> entry = iterator.next();
			    		Object orgKey = entry.getKey();
			    		if (!props.containsKey(orgKey))
			    		{
			    			props.put(orgKey, entry.getValue());
			    			save= true;
			    		}
			    	}
			    	if (save)
			    	{
			    		try (FileOutputStream localOut = new FileOutputStream(localFile)) {
			    			// store rewrites the whole file from the in-memory map, so comments
			    			// and key order of the old local file are not kept.
			    			props.store(localOut, "");
			    		}
			    	}
			    	// The org copy is deleted once merged, whether or not anything was added.
			    	orgFile.delete();
				}
			}
			else // new properties file
			{
				File orgFile= new File(orgPath);
				// copyFile returns false when the org file is missing; the exists check skips that
				// case quietly, so only a failed copy of an existing file raises the IOException.
				if (!copyFile(orgFile,localFile) && orgFile.exists())
					throw new IOException("Cannot copy " + orgPath + " to " + localPath);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Streams the source into the destination in 1024-byte chunks, creating or truncating the
	 * destination. Returns true only when the whole copy finished; a null file, a missing source
	 * or an I/O error gives false, with errors printed rather than thrown.
	 */
	private static boolean copyFile(File sourceFile, File destFile) {
		if (sourceFile != null
				&& sourceFile.exists() 
				&& destFile!= null) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(sourceFile);
				out = new FileOutputStream(destFile);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				return true;
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed in finally, so they are released on the error paths too;
				// close errors are only printed.
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	
	/**
	 * Merges per scope and key, and a key missing locally is added from org. For string values the
	 * local one wins. For arrays the local array is kept unless it is shorter than org's; then org
	 * elements not already present are appended, and string arrays are sorted. Example: local [b,
	 * a] with org [a, b, c] gives [a, b, c]. A local array as long as org's or longer is left
	 * alone even if org has elements it lacks.
	 */
	public static void mergeConfigurationFiles(String orgPath,String localPath) throws Exception
	{
		try {
			
			orgPath = orgPath.replace('\\', '/');
			localPath = localPath.replace('\\', '/');
		
			File localFile= new File(localPath);
			if (localFile.exists())
			{
				File orgFile= new File(orgPath);
				if (orgFile.exists())
				{
					WsConfiguration orgConf= new WsConfiguration(orgFile);
					Map<String,Map<String,Object>> orgConfMap= orgConf.getConfiguration();
					WsConfiguration localConf= new WsConfiguration(localFile);
					Map<String,Map<String,Object>> localConfMap= localConf.getConfiguration();

					Set<Entry<String, Map<String, Object>>> entrySet = orgConfMap.entrySet();
					for (Entry<String, Map<String, Object>> entry : entrySet) 
					{
						String orgScope= entry.getKey();
						Map<String, Object> orgMap= entry.getValue();
						// Null when the scope exists only in org; every key of that scope is then
						// added.
						Map<String, Object> localMap= localConfMap.get(orgScope);
						
						Set<Entry<String, Object>> entrySetValues = orgMap.entrySet();
						for (Entry<String, Object> orgEnrty : entrySetValues) 
						{
							String orgKey= orgEnrty.getKey();
							Object orgValue= orgEnrty.getValue();
							if (orgValue != null)
							{
								// String[] is tested before Object[] because a String[] is also an
								// Object[], so the Object[] branch only sees other array types.
								if (isStringValue(orgValue)) 
								{
									if (localMap!= null && localMap.containsKey(orgKey))
										continue;
									localConf.setValue(orgScope, orgKey, orgValue.toString());
								}
								else if (isStringArray(orgValue)) 
								{
									String [] tempArr = (String[]) orgValue;	 			
									if (localMap!= null && localMap.containsKey(orgKey)) {
										Object object = localMap.get(orgKey);
										// A local value that is null or not a string array is
										// replaced by the org array.
										if (object != null && isStringArray(object)) 
										{
											boolean setValue=false;
											String [] localArr= (String[]) object;
											if (localArr.length<tempArr.length)  // configuration was changed
											{
												List<String> newList = new ArrayList<String>();
												newList.addAll(Arrays.asList(localArr));
												
												for (String obj : tempArr) 
												{
													if (!newList.contains(obj))
													{
														setValue=true;
														newList.add(obj);
													}
												}
												if (setValue)
												{
													Collections.sort(newList);
													localConf.setStringValues(orgScope, orgKey, newList.toArray(new String[newList.size()]));
												}
											}
										}
										else{
											localConf.setStringValues(orgScope, orgKey, tempArr);
										}
									}
									else{
										localConf.setStringValues(orgScope, orgKey, tempArr);
									}
								}
								else if (isObjectArray(orgValue)) 
								{
									Object [] tempArr = (Object[]) orgValue;	 			
									if (localMap!= null && localMap.containsKey(orgKey)) {
										Object object = localMap.get(orgKey);
										if (object != null && isObjectArray(object)) 
										{
											boolean setValue=false;
											Object [] localArr= (Object[]) object;
											if (localArr.length<tempArr.length)  // configuration was changed
											{
												List<Object> newList = new ArrayList<Object>();
												newList.addAll(Arrays.asList(localArr));
												
												for (Object obj : tempArr) 
												{
													if (!newList.contains(obj))
													{
														setValue=true;
														newList.add(obj);
													}
												}
												if (setValue)
													localConf.setValues(orgScope, orgKey, newList.toArray());
											}
										}
										else{
											localConf.setValues(orgScope, orgKey, tempArr);
										}
									}
									else{
										localConf.setValues(orgScope, orgKey, tempArr);
									}
								}
							}
						}
					}
					// Written even when nothing was added, then the org copy is removed.
					localConf.writeConfiguration();
					orgFile.delete();
				}
			}
			else // new configuration file
			{
				File orgFile= new File(orgPath);
				if (!copyFile(orgFile,localFile) && orgFile.exists())
					throw new IOException("Cannot copy " + orgPath + " to " + localPath);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Each of these helpers returns false for null, since instanceof is false for null.
	 */
	private static boolean isStringValue(Object obj){
		if (obj instanceof String)
			return true;
		return false;
	}
	private static boolean isObjectArray(Object obj){
		if (obj instanceof Object[]) 
			return true;
		return false;
	}
	private static boolean isStringArray(Object obj){
		if (obj instanceof String[]) 
			return true;
		return false;
	}
	
	/**
	 * Manual run that merges a sample properties pair; exceptions are only printed.
	 */
	public static void main(String[] args) {
		try {
			mergePropertiesFiles("D:\\Workspace\\SampleServer\\sample.properties.org","D:\\Workspace\\SampleServer\\sample.properties");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
