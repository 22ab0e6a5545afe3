/*
 * Drives one RXTX serial port and frames messages as STX, payload, ETX, then an XOR checksum
 * (LRC). Incoming bytes arrive on the port's event thread in serialEvent. A lone byte with nothing
 * pending is delivered at once as a reply; anything else is added to previousData until it
 * validates as a frame. The result goes into availableData and the monitor is notified, which
 * wakes readRequest, the only consumer. Writers call resetData before sending, so a reply is never
 * matched with older data. The device must be constructed and then opened before reading or
 * writing; close and ownershipChange release the port.
 */
package com.calmenia.comm;

import com.calmenia.comm.exception.EndCharacterMissingException;
import com.calmenia.comm.exception.InvalidLengthException;
import com.calmenia.comm.exception.InvalidLrcException;
import com.calmenia.comm.exception.StartCharacterMissingException;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

/**
 * Serial port comm handler...
 */
public class SerialDevice implements SerialPortEventListener, CommPortOwnershipListener {

	/**
	 * Maps one-letter parity codes to SerialPort constants; getParity falls back to no parity for
	 * any other letter.
	 */
	private static final Hashtable PARITY_TABLE = new Hashtable(); 

	private static final String COM_PORT_PREFIX = "COM";

	/**
	 * Owner name passed to the port when it is opened.
	 */
	private static final String COM_DESCRIPTOR = "SerialPortDevice";

	/**
	 * The ASCII control codes ACK, NACK, STX and ETX.
	 */
	public static final byte BYTE_ACK = 6;

	public static final byte BYTE_NACK = 21;

	public static final byte BYTE_START = 2;

	public static final byte BYTE_END = 3;

	private static Logger logger = Logger.getLogger(SerialDevice.class);

	private boolean traceActive;

	/**
	 * The number following "COM"; SerialCommManager compares it to decide whether to reuse this
	 * device.
	 */
	private int serialPortNumber;

	private CommPortIdentifier portID;

	private SerialPort port;

	private BufferedInputStream bis;

	private BufferedOutputStream bos;

	private int bufferSize;

	/**
	 * Lock shared by the event thread, which notifies it, and readRequest, which waits on it.
	 */
	private Object monitor;

	/**
	 * Bytes of a frame still being assembled across several data events.
	 */
	private byte[] previousData; 

	/**
	 * A complete message or single-byte reply waiting for the next readRequest, which takes it and
	 * clears it.
	 */
	private byte[] availableData;

	/**
	 * A failure from the event thread, rethrown once by the next readRequest.
	 */
	private IOException error;

	/**
	 * Used both as the number of send attempts in writeResponse and as the number of unvalidated
	 * fragments allowed before a partial frame is dropped.
	 */
	private int triesLimit;

	private int triesCounter;

	static {
		PARITY_TABLE.put("N", new Integer(SerialPort.PARITY_NONE));
		PARITY_TABLE.put("E", new Integer(SerialPort.PARITY_EVEN));
		PARITY_TABLE.put("M", new Integer(SerialPort.PARITY_MARK));
		PARITY_TABLE.put("O", new Integer(SerialPort.PARITY_ODD));
		PARITY_TABLE.put("S", new Integer(SerialPort.PARITY_SPACE));
	}

	public SerialDevice(int pPortNumber, int pBufferSize, int pTriesLimit, boolean pTraceActive) 
	throws NoSuchPortException {

		traceActive=pTraceActive;
		serialPortNumber=pPortNumber;
		portID=locatePort(pPortNumber);

		// Registering as ownership listener lets ownershipChange release the port when another
		// application asks for it.
		portID.addPortOwnershipListener(this);

		monitor=new Object();
		bufferSize=pBufferSize;
		triesLimit=pTriesLimit;
	}

	public SerialDevice(String pPortName, int pBufferSize, int pTriesLimit, boolean pTraceActive) 
	throws NoSuchPortException {

		traceActive=pTraceActive;

		try {
			// "COM3" gives 3; a name that does not start with a three-letter prefix followed by
			// digits leaves the number at 0.
			serialPortNumber=Integer.parseInt(pPortName.substring(COM_PORT_PREFIX.length()));
		}
		catch(Throwable e) {
		}

		logger.debug("serialPortNumber="+serialPortNumber);
		logger.debug("serialPortName="+pPortName);

		portID=locatePort(pPortName);

		portID.addPortOwnershipListener(this);

		monitor=new Object();
		bufferSize=pBufferSize;
		triesLimit=pTriesLimit;
	}

	private CommPortIdentifier locatePort(int pPortNumber) 
	throws NoSuchPortException {
		String portName_=COM_PORT_PREFIX+pPortNumber;

		return CommPortIdentifier.getPortIdentifier(portName_);
	}

	private CommPortIdentifier locatePort(String pPortName) 
	throws NoSuchPortException {

		logger.debug("Locating "+pPortName);
		return CommPortIdentifier.getPortIdentifier(pPortName);
	}

	/**
	 * Requires an open port; for example "10" sets DTR on and RTS off, and "" sets both off.
	 */
	private void setMiscParam(String pMisc) {
		char[] misc_=pMisc.toCharArray();

		trace("setting dtr to "+(misc_.length>0 && misc_[0]=='1'));
		port.setDTR(misc_.length>0 && misc_[0]=='1');
		
		trace("setting rts to "+(misc_.length>1 && misc_[1]=='1'));
		port.setRTS(misc_.length>1 && misc_[1]=='1');
	}

	public void open(int pRate, int pDatabits, int pStopbits, String pParity, String pMisc, int pTimeout) 
	throws PortInUseException, TooManyListenersException, UnsupportedCommOperationException {

		open(pRate, pDatabits, pStopbits, getParity(pParity), pMisc, pTimeout);
	}

	public void open(int pRate, int pDatabits, int pStopbits, int pParity, String pMisc, int pTimeout) 
	throws PortInUseException, TooManyListenersException, UnsupportedCommOperationException {

		// Closing any previous port and dropping its data first is what lets open be called again
		// on the same object.
		cleanObject();

		// Open port
		port = (SerialPort) portID.open(COM_DESCRIPTOR, pTimeout);

		// add event listeners
		port.addEventListener(this);
		// Without this the port raises no DATA_AVAILABLE events, and no data would ever be read.
		port.notifyOnDataAvailable(true);

		// set port parameters 
		port.setSerialPortParams(pRate, pDatabits, pStopbits, pParity);

		// disable flow control
		port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

		// set port misc parameters
		setMiscParam(pMisc);

		trace(
				"cd,cts,dsr,dtr,ri,rts="
				+port.isCD()
				+","
				+port.isCTS()
				+","
				+port.isDSR()
				+","
					+port.isDTR()
					+","
					+port.isRI()
					+","
					+port.isRTS());
	}

	/**
	 * Close the serial connection.
	 */
	public void close() {

		logger.debug("closing serial connections");

		if(port != null) {
			logger.debug("removing listener");
			// The listener is removed before the port closes, so that a later open can add it
			// again.
			port.removeEventListener();

			// close streams
			logger.debug("closing streams");

			if( bis != null) {
				try {
					bis.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				
				// Nulling the streams makes getBos and getBis build new ones on the next port; a
				// second call to close does nothing because port is then null.
				bis = null;
			}

			if(bos != null) {
				try {
					bos.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}

				bos = null;
			}

			// close port
			logger.debug("closing port");
			port.close();
			port = null;
		}
	}

	public void sendAck() 
	throws IOException {

		writeInt(BYTE_ACK);
	}

	public void sendNack() 
	throws IOException {

		writeInt(BYTE_NACK);
	}

	public void writeInt(int pValue)
	throws IOException {

		trace(new byte[] {(byte)pValue}, "SEND");

		// Clearing the data before writing discards any earlier reply, so the next read sees only
		// the answer to this byte.
		resetData();

		BufferedOutputStream bos_= getBos();
		bos_.write(pValue);
		bos_.flush();
	}

	public byte writeResponse(byte[] pMsg)
	throws IOException {

		return writeResponse(pMsg, false);
	}

	public byte writeResponse(byte[] pMsg, boolean pFormat)
	throws IOException {

		byte[] msg_= pFormat ? formatMessage(pMsg) : pMsg;

		trace(msg_, "SEND");

		resetData();

		BufferedOutputStream bos_= getBos();

		int tries_= 0;
		byte answer_= -1;
		boolean finish_=false;

		while(!finish_) {
			bos_.write(msg_);
			bos_.flush();

			// A missing reply makes readRequest throw "Read time out", which leaves this method.
			// Only a reply that is not ACK leads to another attempt. With a tries limit of 3 and
			// three NACK replies, the message is written three times and 21 is returned.
			byte[] received_= readRequest(10000);
			if(received_!=null && received_.length>0) {
				answer_= received_[0];
			}

			tries_++;
			finish_= tries_>=triesLimit || answer_==BYTE_ACK;

			if(!finish_) {

				// wait before retrying
				try {
					Thread.sleep(100);
				} 
				
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		return answer_;
	}

	public byte[] readRequest(int pTimeout) 
	throws IOException {

		trace("waiting "+pTimeout+" for request...");

		synchronized(monitor) {

			// Waits only when nothing is buffered; a reply already stored by the event thread is
			// returned without blocking. A timeout of 0 waits until notified.
			if(availableData==null || availableData.length==0) {

				try {
					monitor.wait(pTimeout);
				} 

				catch(InterruptedException e) {
					e.printStackTrace();
				}
				
				// An error is reported once: it is cleared before being thrown.
				if(error!=null) {
					IOException error_=error;
					error=null;

					throw error_;
				}
			}
		}

		// Reached after a timeout, an interrupt or a notify that left no data.
		if(availableData==null || availableData.length==0) {
			throw new IOException("Read time out");
		}

		byte[] answer_=availableData;
		availableData=null;

		return answer_;
	}

	private byte[] readData()
	throws IOException {

		ByteArrayOutputStream baos_= new ByteArrayOutputStream(bufferSize);
		BufferedInputStream bis_= getBis();

		int available_;
		// Drains only the bytes already available, so the result may be part of a frame; with
		// nothing available it is an empty array.
		while((available_= bis_.available())>0) {

			byte[] data_= new byte[available_];
			int read_= bis_.read(data_);

			if(read_!=-1) {
				baos_.write(data_, 0, read_);
			}
		}

		byte[] answer_=baos_.toByteArray();

		trace(answer_, "RECV");

		return answer_;
	}

	/**
	 * Handle an event on the serial port. Reads the available data and wakes up the waiting reader.
	 */
	public void serialEvent(SerialPortEvent event) {
		logger.debug(
				"serialEvent: "+
				"[type="+event.getEventType()+"]"+
				"[oldValue="+event.getOldValue()+"]"+
				"[newValue="+event.getNewValue()+"]"+
				"[source="+event.getSource()+"]");

		switch (event.getEventType()) {

			case SerialPortEvent.BI:
			case SerialPortEvent.OE:
			case SerialPortEvent.FE:
			case SerialPortEvent.PE:
			case SerialPortEvent.CD:
			case SerialPortEvent.CTS:
			case SerialPortEvent.DSR:
			case SerialPortEvent.RI:
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				break;

			case SerialPortEvent.DATA_AVAILABLE:

				boolean notify_=false;

				try{
					byte[] tmpData_= readData();

					if(tmpData_!=null && tmpData_.length>0) {

						// A single byte with no partial frame pending is taken as a reply such as
						// ACK or NACK and passed through without framing checks.
						if(tmpData_.length<=1 && (previousData==null || previousData.length<=0)) {
							availableData=tmpData_;

							notify_=true;
						}
						else {

							try {
								tmpData_= appendData(tmpData_);
								validateMessage(tmpData_);

								availableData=tmpData_;
								notify_=true;
							} 

							catch(InvalidLrcException e) {
								// A bad checksum drops the accumulated bytes and answers NACK at
								// once.
								previousData=null;
								sendNack();

								throw e;
							}

							catch(IOException e) {

								// Length, start or end errors usually mean the frame is still
								// incomplete, so the bytes are kept and the next event appends to
								// them. With a limit of 3, a frame that needs a fourth fragment
								// fails when the third one arrives.
								triesCounter++;
								if(triesCounter>=triesLimit) {

									e.printStackTrace();
									previousData=null;
									sendNack();

									throw e;
								}
							}
						}
					}
				} 

				catch(IOException e) {
					e.printStackTrace();
					error= e;

					notify_=true;
				}

				if(notify_) {
					// The counter restarts after every delivered message or reported error.
					triesCounter=0;

					synchronized(monitor) {
						monitor.notify();
					}
				}
		}
	}

	/**
	 * Synchronized so that caller threads and the event thread, which sends NACKs, create at most
	 * one stream.
	 */
	private synchronized BufferedOutputStream getBos() 
	throws IOException {

		if(bos == null) {
			bos= new BufferedOutputStream(port.getOutputStream(), bufferSize);
		}

		return bos;
	}

	private synchronized BufferedInputStream getBis() 
	throws IOException {

		if(bis == null) {
			bis= new BufferedInputStream(port.getInputStream(), bufferSize);
		}

		return bis;
	}

	/**
	 * XOR of the bytes from pOffset up to, but not including, index pEndIndex. For example, for
	 * {2, 65, 3, lrc}, calculateLrc(msg, 1, 3) is 65 ^ 3 = 66.
	 */
	public static byte calculateLrc(byte[] pMessage, int pOffset, int pEndIndex) {
		// The XOR is built directly from the bytes, so pOffset must be a valid index; if the range
		// is empty, that byte alone is returned.
		int answer_= pMessage[pOffset];

		for (int i= pOffset + 1; i<pEndIndex; i++) {
			answer_^= pMessage[i];
		}

		if(answer_>127) {
			answer_-= 256;
		}

		return (byte)answer_;
	}

	private void validateMessage(byte[] pMessage) 
	throws IOException {

		int realLrc_= 0;
		// Three bytes is the smallest frame possible: STX, ETX and LRC with no payload.
		if(pMessage==null || pMessage.length<3) {
			throw new InvalidLengthException();
		}

		if(pMessage[0]!=BYTE_START) {
			throw new StartCharacterMissingException();
		}

		if(pMessage[pMessage.length-2]!=BYTE_END) {
			throw new EndCharacterMissingException();
		}

		// The LRC covers everything after STX up to and including ETX; {2, 65, 3, 66} passes. Both
		// outcomes clear previousData so the next data starts a new frame.
		if((realLrc_= calculateLrc(pMessage, 1, pMessage.length-1))!=pMessage[pMessage.length-1]) {
			previousData=null;

			throw new InvalidLrcException(pMessage[pMessage.length-1], realLrc_);
		}
		else {
			previousData=null;
		}
	}

	private void trace(String pMessage) {
		if(traceActive) {
			logger.info(pMessage);
		}
	}

	private void trace(byte[] pData, String pDescriptor) {
		if(traceActive) {

			StringBuffer buff_= new StringBuffer("["+pDescriptor+"]");
			for(int i=0; i<pData.length; i++) {
				// Negative bytes give strings such as "ffffffff", and the last two characters keep
				// the right digits: -1 prints "ff" and 10 prints "0a".
				String hexa_= "00"+Integer.toHexString(pData[i]);
				buff_.append(" "+hexa_.substring(hexa_.length()-2));
			}

			logger.info(buff_);
		}
	}

	/**
	 * Joins new bytes onto the pending fragment and stores the result as the new pending fragment.
	 */
	private byte[] appendData(byte[] pData) {

		if(previousData!=null && previousData.length>0) {

			byte[] answer_=new byte[previousData.length+pData.length];
			for(int i=0; i<previousData.length; i++) {
				answer_[i]=previousData[i];
			}

			for(int i=0; i<pData.length; i++) {
				answer_[previousData.length+i]=pData[i];
			}

			previousData=answer_;
			return answer_;
		}

		previousData=pData;
		return pData;
	}

	/**
	 * {65} becomes {2, 65, 3, 66}; an empty payload gives {2, 3, 3}.
	 */
	public static byte[] formatMessage(byte[] pArray) {
		byte[] answer_=new byte[pArray.length+3];

		answer_[0]=BYTE_START;
		answer_[answer_.length-2]=BYTE_END;

		for(int i=0; i<pArray.length; i++) {
			answer_[i+1]=pArray[i];
		}

		answer_[answer_.length-1]= calculateLrc(answer_, 1, answer_.length-1);
		return answer_;
	}

	/**
	 * The lookup is case-sensitive, so "e" also falls back to no parity.
	 */
	public static int getParity(String pId) {
		Integer answer_=(Integer)PARITY_TABLE.get(pId);

		return answer_==null ? SerialPort.PARITY_NONE : answer_.intValue();
	}

	public int getSerialPortNumber() {
		return serialPortNumber;
	}

	@Override
	protected void finalize()
	throws Throwable {

		close();
		super.finalize();
	}

	public void ownershipChange(int ownershipType) {
		logger.debug("ownershipChange");

		// Only an ownership request from elsewhere closes the port and clears the buffered data;
		// other ownership events are just logged.
		if(ownershipType==CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			cleanObject();
		}
	}

	public void resetData() {
		logger.debug("resetting data");

		previousData=null;
		availableData=null;

		error=null;

		System.gc();
	}

	private void cleanObject() {

		close();
		resetData();
	}

	public void setTraceActive(boolean pValue) {
		traceActive=pValue;
	}

	/**
	 * Prints the LRC computed over a fixed sample, from its second byte up to its last.
	 */
	public static void main(String[] args) {
		byte[] b=new byte[]{
				2, 0, 98, 54, 48, 48, 48, 48, 48, 48, 48, 48, 48, 49, 48, 48, 48, 32, 32, 48,
				28, 52, 48, 0, 0, 28, 52, 49, 0, 0, 28, 56, 48, 0, 0, 28, 52, 50, 0, 0,
				28, 53, 51, 0, 0, 28, 56, 49, 0, 0, 28, 56, 50, 0, 0, 28, 56, 51, 0, 0,
				28, 56, 52, 0, 0, 3, 71,
				2, 0, 98, 54, 48, 48, 48, 48, 48, 48, 48, 48, 48, 49, 48, 48, 48, 32, 32, 48,
				28, 52, 48, 0, 0, 28, 52, 49, 0, 0, 28, 56, 48, 0, 0, 28, 52, 50, 0, 0,
				28, 53, 51, 0, 0, 28, 56, 49, 0, 0, 28, 56, 50, 0, 0, 28, 56, 51, 0, 0,
				28, 56, 52, 0, 0, 3, 71
		};

		System.out.println(calculateLrc(b, 1, b.length-1));
	}
}
