/*
 * Exposes one shared serial device through static calls that take strings and return status
 * strings, "0" for success and "1" for failure. openPort parses its arguments, gets the device
 * through getDevice and opens it. After that, read, write, acceptsMessage and refusesMessage all
 * use that same device; before it exists they return "" or "1", or do nothing. Failures are
 * printed and turned into a status or an empty string rather than thrown.
 */
package com.calmenia.comm;

import gnu.io.NoSuchPortException;

/**
 * Generic serial port manager.
 */
public class SerialCommManager {

	/**
	 * Two flag characters read by the device's setMiscParam: the first sets DTR and the second
	 * RTS, so "11" raises both lines.
	 */
	public static final String MISC_DEFAULT = "11"; 

	private static SerialDevice device;

	public static String openPort(String pPortNumber, String pRate, String pParity, 
			String pDatabits, String pStopbits,String pBufferSize, String pTimeout,
			String pTriesLimit, String pTraceParam) {

		return openPort(
				pPortNumber, 
				pRate, 
				pParity, 
				pDatabits, 
				pStopbits, 
				pBufferSize, 
				MISC_DEFAULT, 
				pTimeout,
				pTriesLimit, 
				pTraceParam);
	}

	public static String openPort(String pPortNumber, String pRate, String pParity,
			String pDatabits, String pStopbits, String pBufferSize, String pMisc,
			String pTimeout, String pTriesLimit, String pTraceParam) {

		try {

			// Any parse or port failure lands in the catch and yields "1"; trace level "3" is the
			// only value that turns tracing on.
			SerialDevice device_=
				getDevice(
						Integer.parseInt(pPortNumber), 
						Integer.parseInt(pBufferSize), 
						Integer.parseInt(pTriesLimit), 
						"3".equals(pTraceParam));
			
			device_.open(
					Integer.parseInt(pRate), 
					Integer.parseInt(pDatabits), 
					Integer.parseInt(pStopbits), 
					pParity, 
					pMisc, 
					Integer.parseInt(pTimeout));

			return "0";
		} 

		catch(Throwable e) {
			e.printStackTrace();
			return "1";
		}
	}

	public static void closePort() {
		if(device!=null) {
			device.close();
		}
	}
	
	public static String read(String pTimeout, String pSendAck) {
		
		if(device==null) return "";

		boolean sendAck_="1".equals(pSendAck);
		
		try {
			byte[] answer_= device.readRequest(Integer.parseInt(pTimeout));
			
			// The ACK goes out only after a message was actually read; a timeout or error returns
			// "" without sending it.
			if(sendAck_) {
				acceptsMessage();	
			}
			
			return new String(answer_);
		} 
		
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return "";
	}

	public static String write(String pMessage) {
		
		if(device==null) return "1";
		
		try {
			// The message is sent raw, without framing; "0" needs the first reply byte to be ACK,
			// and the device retries up to its tries limit.
			byte answer_= device.writeResponse(pMessage.getBytes());
			
			return answer_==SerialDevice.BYTE_ACK ? "0" : "1";
		} 
		
		catch(Throwable e) {
			e.printStackTrace();
			return "1";
		}
	}

	public static void acceptsMessage() {
		if(device!=null) {
			try {
				device.sendAck();
			} 

			catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void refusesMessage() {
		if(device!=null) {
			try {
				device.sendNack();
				// Three NACKs are sent in all, 200 ms apart.
				for(int i = 0; i < 2; i++) {
					try {
						Thread.sleep( 200);
					}
					catch(InterruptedException e) {
					}
					device.sendNack();
				}
			} 

			catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized  SerialDevice getDevice(
			int pPortNumber, 
			int pBufferSize, 
			int pTriesLimit, 
			boolean pTraceActive) 
	throws NoSuchPortException{

		// A device on the same port number is reused, so its old buffer size, tries limit and
		// trace setting stay in force; a different port closes the old device before replacing it.
		if(device==null) {
			device=new SerialDevice(pPortNumber, pBufferSize, pTriesLimit, pTraceActive);
		} else if(device.getSerialPortNumber()!=pPortNumber) {
			device.close();
			device=new SerialDevice(pPortNumber, pBufferSize, pTriesLimit, pTraceActive);
		}

		return device;
	}
}
