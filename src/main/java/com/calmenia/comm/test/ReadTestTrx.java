package com.calmenia.comm.test;

import com.calmenia.comm.SerialCommManager;

/**
 * Example: "ReadTestTrx PORT [TIMEOUT_MS]" opens COM + PORT, waits for one framed transaction,
 * answers it with ACK, prints it and closes the port.
 */
public class ReadTestTrx {

	public static void main(String[] args) {
		String timeout_= args.length>1 ? args[1] : "30000";

		if(!"0".equals(SerialCommManager.openPort(args[0], "9600", "N", "8", "1", "1024", "2000", "3", "3"))) {
			System.out.println("Cannot open port COM"+args[0]);
			System.exit(1);
		}

		String trx_= SerialCommManager.read(timeout_, "1");
		SerialCommManager.closePort();

		if(trx_.length()==0) {
			System.out.println("Nothing arrived in "+timeout_+" ms");
			System.exit(1);
		}

		System.out.println(trx_);
	}
}
