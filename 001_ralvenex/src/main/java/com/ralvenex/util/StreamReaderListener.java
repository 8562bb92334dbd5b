package com.ralvenex.util;

/*
 * 
 * Observer for reading input stream of the process. 
 * 
 */
interface StreamReaderListener {
	
	/**
	* 
	* @param ch byte read from the InputStream, or -1 at its end  
	* 
	*/
	public void dataReceived(int ch);
}
