/*
 * Reads and writes string values in the Windows registry by building reg query and reg add command
 * lines and running them through ProcessTools.exec from the process package.
 */
package com.ralvenex.util;

public class RegistryUtils {

	   private static final String REG_COMMAND = "reg";
	   private static final String REG_QUERY = "query";
	   private static final String REG_ADD = "add";
	   private static final String REGSTR_TOKEN = "REG_SZ";
	  
	   public static final String HKLM = "HKEY_LOCAL_MACHINE";
	   public static final String HKCU = "HKEY_CURRENT_USER";
		   
	   public static String readString( String subKey, String value, String hive){	
		   String result = com.ralvenex.util.process.ProcessTools.exec(REG_COMMAND + " " + REG_QUERY + " " + quoteString(hive + "\\" + subKey) + " /v " + quoteString(value));
		   int p = result.indexOf(REGSTR_TOKEN);		   
		   if(p==-1) return "";
		   // Everything after the first REG_SZ in the output is returned trimmed, so "    Path
		   // REG_SZ    C:\Tools" gives C:\Tools. Output without that token gives "".
		   return result.substring(p + REGSTR_TOKEN.length()).trim();
		}

	   private static String quoteString(String s) {
		   // The quotes keep hive paths and names that contain spaces together as one argument.
		   return "\"" + s + "\"";
	   }
	   
	   public static void setString(String subKey, String value, String hive, String data) {
		   // /f overwrites an existing value without prompting, and the command's output is
		   // discarded.
		   com.ralvenex.util.process.ProcessTools.exec(REG_COMMAND + " " + REG_ADD + " " + quoteString(hive + "\\" + subKey) + " /v " + quoteString(value) + " /t " + REGSTR_TOKEN + " /d " + quoteString(data) + " /f " );
	   }
}
