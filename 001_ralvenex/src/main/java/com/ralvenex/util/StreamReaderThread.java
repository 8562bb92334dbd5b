package com.ralvenex.util;

import java.io.InputStream;

/*
 * 
 * Thread that reads and passes to StreamReaderListener data from <code>InputStream<code>. 
 * 
 */
class StreamReaderThread extends Thread {

	private InputStream inputStream;
	private StreamReaderListener listener;

	
	public StreamReaderThread(InputStream inputStream) {
		this(inputStream, null);
	}
	
    public StreamReaderThread(InputStream inputStream, StreamReaderListener listener){
		// Daemon, so a reader blocked on a stream does not keep the JVM alive. The constructor
		// starts the thread itself, so callers must not call start.
		setDaemon(true);
		setName("StreamReaderThread");
		this.listener = listener;
		this.inputStream = inputStream;
		start();
	}
    
    
    /**
	* 
	* Thread oberver that notifies StreamReaderListener with data received from InputStream  
	* 
	*/
    @Override
	public void run() {
    	try {
    		int ch = -1;
    		while ((ch = inputStream.read()) != -1)
    			notify(ch);
    		// The listener gets -1 exactly once, at end of stream or after a read error.
    		notify(-1); // Logical end of stream.    			
    	} catch (Exception ex) {
    		notify(-1);
    	}
	}
    
    private void notify(int ch){
    	if(listener!=null)
    		listener.dataReceived(ch);
    }
    
}
