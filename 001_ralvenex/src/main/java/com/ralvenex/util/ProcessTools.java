/*
 * Manages Windows processes by running the taskkill and tasklist commands through Runtime.exec.
 * killCSIs force-kills each name in CSIS. isRunning and exec capture a child process's standard
 * output with a StreamReaderThread, which starts reading as soon as it is constructed. A second
 * such thread drains standard error so the child can't stall on a full pipe. IOException and
 * interruption are swallowed throughout, so a failure shows up only as no effect, false, or empty
 * or partial output.
 */
package com.ralvenex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
*
* Class for killing problem processes. 
*
*/
public class ProcessTools {

	
	
	private static String WLAN_CSI = "UspCsi.exe";
	private static String AMAZON_CSI = "CuspCsi.exe";
	private static String GOSPEL_CSI = "MwpCsi.exe";
	private static String CUSP_SERIAL_CSI = "CuspSerialCsi.exe";
	
	
	public static String SERVER_PROCESS = "PMServer.exe";
	public static String[] CSIS = new String[] {WLAN_CSI, AMAZON_CSI, GOSPEL_CSI, CUSP_SERIAL_CSI};
	
	
	public static void killCSIs() {
		killByNames(CSIS);
	}
	
	private static void killByNames(String[] names) {
		for(String name: names)
			killByName(name);
	}
	
	public static void killByName(String pocessName) {
		 try {
			// /im matches by image name, /t also ends the process's child processes, and /f forces
			// termination; a failed launch is ignored.
			java.lang.Runtime.getRuntime().exec("taskkill /im \""+pocessName+"\" /t /f");
		} catch (IOException e) {

		}
	}
	

	
	
	
	
	
	
	public static boolean isRunning(String processName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			 java.lang.Process p = java.lang.Runtime.getRuntime().exec("tasklist /fo csv");
			 
			StreamReaderThread sc = new StreamReaderThread(p.getInputStream(), new StreamReaderListener() {
				public void dataReceived(int ch) {
						baos.write(ch);
				}
			});
			StreamReaderThread se = new StreamReaderThread(p.getErrorStream(), null);			 
			// Wait for the application to finish 
			p.waitFor(); 
			// Joining after waitFor ensures every byte of output has reached baos before it is
			// parsed.
			sc.join();
			se.join();
		} catch (IOException e) {

		} catch (InterruptedException ex) {

		}
		
		String[] lines = baos.toString().split("\n");
		for(String line: lines) 
			if(line.replace("\"", "").split(",")[0].equals(processName)) return true;
		return false;
	}	
	
	
	/**
	 * Runs a command and returns what it printed, or "" where it can't be run.
	 */
	public static String exec(String command) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			java.lang.Process p = java.lang.Runtime.getRuntime().exec(command);
			StreamReaderThread sc = new StreamReaderThread(p.getInputStream(), new StreamReaderListener() {
				public void dataReceived(int ch) {
					if (ch != -1) baos.write(ch);
				}
			});
			StreamReaderThread se = new StreamReaderThread(p.getErrorStream(), null);
			p.waitFor();
			sc.join();
			se.join();
		} catch (IOException e) {

		} catch (InterruptedException ex) {

		}
		return baos.toString();
	}

	public static void startProcess(String path) {
		try {
			// The process is started without waiting, and its output is never read.
			java.lang.Runtime.getRuntime().exec(path);
		} catch (IOException e) {			
		}
	}
	
}
