package com.calmenia.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmenia.comm.exception.InvalidLrcException;
import com.calmenia.comm.exception.TefIOException;
import com.calmenia.comm.test.ReadTestTrx;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests the calls on two socat pseudo-terminal pairs, COM1/PEER and COM2/PEER2, made in the working
 * directory. PEER and PEER2 play the payment terminal. Each test opens a new shared device (fresh),
 * so it has the settings the test states; gnu.io drops the identifier of a port that is open while
 * it scans, so ports are looked up only while the shared device holds none.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SerialCommManagerTest {

	private static final String HELLO_FRAME = "\u0002HELLO\u0003A";

	private static Process line1;

	private static Process line2;

	private static Terminal peer;

	private static Terminal peer2;

	/**
	 * The terminal's end of a pair, read and written as a plain file.
	 */
	private static class Terminal {
		final FileInputStream in;
		final FileOutputStream out;

		Terminal(String pLink) throws Exception {
			in = new FileInputStream(pLink);
			out = new FileOutputStream(pLink);
		}

		/** What arrives within pMillis, up to pCount bytes. */
		byte[] gets(int pCount, long pMillis) throws Exception {
			ByteArrayOutputStream got_ = new ByteArrayOutputStream();
			long end_ = System.currentTimeMillis() + pMillis;
			while(got_.size() < pCount && System.currentTimeMillis() < end_) {
				int available_ = Math.min(in.available(), pCount - got_.size());
				if(available_ > 0) {
					byte[] data_ = new byte[available_];
					got_.write(data_, 0, in.read(data_));
				} else {
					Thread.sleep(10);
				}
			}
			return got_.toByteArray();
		}

		/** Sends one chunk and gives the device time to take it as one event. */
		void sends(String pData) throws Exception {
			out.write(pData.getBytes("ISO-8859-1"));
			out.flush();
			Thread.sleep(200);
		}
	}

	private static Process line(String pPort, String pPeer) throws Exception {
		Files.deleteIfExists(Paths.get(pPort));
		Files.deleteIfExists(Paths.get(pPeer));
		Process socat_ = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pPort,
				"pty,raw,echo=0,link=" + pPeer).start();
		for(int i = 0; i < 100 && !(Files.exists(Paths.get(pPort)) && Files.exists(Paths.get(pPeer))); i++) {
			Thread.sleep(50);
		}
		return socat_;
	}

	@BeforeClass
	public static void startLines() throws Exception {
		line1 = line("COM1", "PEER");
		line2 = line("COM2", "PEER2");
		peer = new Terminal("PEER");
		peer2 = new Terminal("PEER2");
	}

	@AfterClass
	public static void stopLines() {
		SerialCommManager.closePort();
		line1.destroy();
		line2.destroy();
	}

	@Before
	public void drainTerminals() throws Exception {
		peer.gets(Integer.MAX_VALUE, 50);
		peer2.gets(Integer.MAX_VALUE, 50);
	}

	private static String open(String pPort, String pTrace) {
		return SerialCommManager.openPort(pPort, "9600", "N", "8", "1", "1024", "1000", "3", pTrace);
	}

	/** Replaces the shared device by one for the other port, so that open makes a new one. */
	private static String fresh(String pPort, String pTrace) throws Exception {
		SerialCommManager.getDevice("1".equals(pPort) ? 2 : 1, 1024, 3, false);
		return open(pPort, pTrace);
	}

	private static <T> Future<T> meanwhile(Callable<T> pTask) {
		return Executors.newSingleThreadExecutor().submit(pTask);
	}

	/** Plays the terminal for a write: takes a pLength-byte message, then answers it, once a reply. */
	private static Future<String> answers(final int pLength, final byte... pReplies) {
		return meanwhile(() -> {
			ByteArrayOutputStream got_ = new ByteArrayOutputStream();
			for(byte reply_ : pReplies) {
				got_.write(peer.gets(pLength, 5000));
				peer.out.write(reply_);
			}
			return got_.toString();
		});
	}

	/** Another owner opens the port, or throws PortInUseException, and closes it again. */
	private static void othersOpen(CommPortIdentifier pId) throws Exception {
		pId.open("other", 1000).close();
	}

	/** What pTask prints on System.out. */
	private static String printed(Callable<?> pTask) throws Exception {
		PrintStream out_ = System.out;
		ByteArrayOutputStream printed_ = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed_));
		try {
			pTask.call();
		} finally {
			System.setOut(out_);
		}
		return printed_.toString();
	}

	@Test
	public void opensPortByNumber() throws Exception {
		SerialCommManager.getDevice(2, 1024, 3, false);
		assertEquals("0", SerialCommManager.openPort("1", "9600", "O", "8", "1", "1024", "1000", "3", "0"));
		assertEquals("0", SerialCommManager.openPort("1", "9600", "N", "8", "1", "1024", "10", "1000", "3", "0"));
		assertEquals("1", open("x", "0"));
		assertEquals("1", open("9", "0"));
	}

	@Test
	public void readsFramesWholeAndAcks() throws Exception {
		assertEquals("0", fresh("1", "0"));

		peer.sends("\u0002HEL");
		peer.sends("LO\u0003A");
		assertEquals(HELLO_FRAME, SerialCommManager.read("1000", "1"));
		assertArrayEquals(new byte[] {SerialDevice.BYTE_ACK}, peer.gets(2, 300));

		meanwhile(() -> {
			Thread.sleep(200);
			peer.sends(HELLO_FRAME);
			return null;
		});
		assertEquals(HELLO_FRAME, SerialCommManager.read("2000", "0"));
		assertEquals(0, peer.gets(1, 300).length);

		assertEquals("", SerialCommManager.read("300", "1"));
		assertEquals(0, peer.gets(1, 100).length);
	}

	@Test
	public void rejectsBadFrames() throws Exception {
		assertEquals("0", fresh("1", "0"));
		SerialDevice device_ = SerialCommManager.getDevice(1, 1024, 3, false);

		peer.sends("\u0002HELLO\u0003B");
		assertEquals("", SerialCommManager.read("300", "1"));
		assertArrayEquals(new byte[] {SerialDevice.BYTE_NACK}, peer.gets(2, 300));

		peer.sends("\u0002HELLO\u0003B");
		try {
			device_.readRequest(300);
			fail("a wrong LRC must reach the reader");
		} catch(InvalidLrcException e) {
			assertEquals("04", e.getErrorCode());
		}
		assertArrayEquals(new byte[] {SerialDevice.BYTE_NACK}, peer.gets(2, 300));

		// Kept and joined until the third failed chunk, then dropped with one NACK.
		peer.sends("xyz");
		peer.sends("xyz");
		assertEquals(0, peer.gets(1, 100).length);
		peer.sends("xyz");
		assertArrayEquals(new byte[] {SerialDevice.BYTE_NACK}, peer.gets(2, 300));
		try {
			device_.readRequest(300);
			fail("the dropped data must reach the reader");
		} catch(TefIOException e) {
			assertEquals(TefIOException.ERROR_CODE_START_CHARACTER_MISSING, e.getErrorCode());
		}
	}

	@Test
	public void writesUntilAck() throws Exception {
		assertEquals("0", fresh("1", "0"));

		Future<String> got_ = answers(5, SerialDevice.BYTE_ACK);
		assertEquals("0", SerialCommManager.write("HELLO"));
		assertEquals("HELLO", got_.get());

		got_ = answers(5, SerialDevice.BYTE_NACK, SerialDevice.BYTE_ACK);
		assertEquals("0", SerialCommManager.write("HELLO"));
		assertEquals("HELLOHELLO", got_.get());

		got_ = answers(5, SerialDevice.BYTE_NACK, SerialDevice.BYTE_NACK, SerialDevice.BYTE_NACK);
		assertEquals("1", SerialCommManager.write("HELLO"));
		assertEquals("HELLOHELLOHELLO", got_.get());
		assertEquals(0, peer.gets(1, 300).length);
	}

	@Test
	public void acceptsAndRefuses() throws Exception {
		assertEquals("0", fresh("1", "0"));

		SerialCommManager.acceptsMessage();
		assertArrayEquals(new byte[] {SerialDevice.BYTE_ACK}, peer.gets(2, 300));

		long start_ = System.currentTimeMillis();
		SerialCommManager.refusesMessage();
		assertTrue(System.currentTimeMillis() - start_ >= 400);
		assertArrayEquals(new byte[] {SerialDevice.BYTE_NACK, SerialDevice.BYTE_NACK, SerialDevice.BYTE_NACK},
				peer.gets(4, 300));
	}

	@Test
	public void closesPort() throws Exception {
		assertEquals("0", fresh("1", "0"));
		SerialCommManager.closePort();
		othersOpen(CommPortIdentifier.getPortIdentifier("COM1"));
	}

	@Test
	public void keepsOneDevicePerPort() throws Exception {
		assertEquals("0", fresh("1", "0"));
		SerialDevice first_ = SerialCommManager.getDevice(1, 1024, 3, false);
		assertSame(first_, SerialCommManager.getDevice(1, 1024, 3, false));

		assertEquals("0", open("2", "3"));
		assertNotSame(first_, SerialCommManager.getDevice(2, 1024, 3, true));
		othersOpen(CommPortIdentifier.getPortIdentifier("COM1"));
	}

	@Test
	public void opensDeviceByName() throws Exception {
		SerialCommManager.closePort();
		SerialDevice device_ = new SerialDevice("COM2", 1024, 3, false);
		device_.open(9600, 8, 1, "S", "11", 1000);
		try {
			Future<byte[]> got_ = meanwhile(() -> {
				byte[] frame_ = peer2.gets(5, 2000);
				peer2.out.write(SerialDevice.BYTE_ACK);
				return frame_;
			});
			assertEquals(SerialDevice.BYTE_ACK, device_.writeResponse(new byte[] {'H', 'I'}, true));
			assertArrayEquals(new byte[] {2, 'H', 'I', 3, 'H' ^ 'I' ^ 3}, got_.get());
		} finally {
			device_.close();
		}
	}

	@Test
	public void frameRules() throws Exception {
		assertArrayEquals(new byte[] {2, 65, 3, 66}, SerialDevice.formatMessage(new byte[] {65}));
		assertEquals('A', SerialDevice.calculateLrc(HELLO_FRAME.getBytes(), 1, 7));
		assertEquals(SerialPort.PARITY_EVEN, SerialDevice.getParity("E"));
		assertEquals(SerialPort.PARITY_NONE, SerialDevice.getParity("X"));

		assertEquals("69", printed(() -> {
			SerialDevice.main(new String[0]);
			return null;
		}).trim());
	}

	@Test
	public void tracesOnlyWhenAsked() throws Exception {
		StringWriter log_ = new StringWriter();
		WriterAppender appender_ = new WriterAppender(new SimpleLayout(), log_);
		Logger.getRootLogger().addAppender(appender_);
		try {
			assertEquals("0", fresh("2", "3"));
			SerialCommManager.acceptsMessage();
			assertTrue(log_.toString().contains("[SEND] 06"));

			assertEquals("0", fresh("1", "0"));
			log_.getBuffer().setLength(0);
			SerialCommManager.acceptsMessage();
			assertFalse(log_.toString().contains("[SEND]"));
		} finally {
			Logger.getRootLogger().removeAppender(appender_);
		}
	}

	@Test
	public void givesPortUpOnRequest() throws Exception {
		SerialCommManager.closePort();
		CommPortIdentifier id_ = CommPortIdentifier.getPortIdentifier("COM1");
		assertEquals("0", fresh("1", "0"));
		othersOpen(id_);
		assertEquals("1", SerialCommManager.write("HELLO"));
	}

	@Test
	public void exampleReadsOneTransaction() throws Exception {
		SerialCommManager.getDevice(2, 1024, 3, false);
		meanwhile(() -> {
			Thread.sleep(300);
			peer.sends(HELLO_FRAME);
			return null;
		});
		assertEquals(HELLO_FRAME + System.lineSeparator(), printed(() -> {
			ReadTestTrx.main(new String[] {"1", "2000"});
			return null;
		}));
		assertArrayEquals(new byte[] {SerialDevice.BYTE_ACK}, peer.gets(2, 300));
	}
}
