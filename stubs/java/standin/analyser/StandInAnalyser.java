/*
 * STAND-IN: plays the gas analyser, a device that cannot be had here. It speaks the analyser's
 * frames (see valrodor.serinus.remote.Packet) over an input and an output stream, answering each
 * request from its own state on one long-lived thread: a 240x128 screen that its keys change,
 * parameter values computed from the ID and the time, its clock, a day of logged records, and
 * the error answer (command 0) to a bad frame or an unknown command.
 */
package standin.analyser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

import valrodor.serinus.remote.Packet;

public class StandInAnalyser implements Runnable {

	public static final int WIDTH = 240;
	public static final int HEIGHT = 128;
	// The parameters each logged record holds: Gas 1, 2 and 3 Conc.
	public static final int[] LOGGED_IDS = { 50, 51, 52 };
	public static final int LOG_INTERVAL_MINUTES = 10;

	private static final byte MULTIDROP_ID = 1;
	private static final int BLOCK = 8; // rows a screen packet carries
	// Its serial line: 115200 baud, 10 bits a byte. Answers take the time they would on it.
	private static final int LINE_BYTES_PER_SECOND = 11520;
	// How long it takes to start answering a request.
	private static final int TURNAROUND_MS = 50;

	private final InputStream mIn;
	private final OutputStream mOut;
	private final Thread mThread = new Thread(this, "stand-in analyser");
	private volatile boolean mRunning;

	// The screen, one bit a pixel, 30 bytes a row, bit 0 leftmost.
	private final byte[] mScreen = new byte[HEIGHT * WIDTH / 8];
	// The cursor that the arrow keys move, in 8-pixel cells.
	private int mCursorX = 14, mCursorY = 7;
	private char mLastKey = ' ';
	private boolean mInverted;

	public StandInAnalyser(InputStream fromApp, OutputStream toApp) {
		mIn = fromApp;
		mOut = toApp;
		drawScreen();
	}

	public void start() {
		mRunning = true;
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Ends the thread; the app then sees the connection lost. */
	public void stop() {
		mRunning = false;
		mThread.interrupt();
		try {
			mThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The pixel at x, y of the screen as the analyser shows it. */
	public synchronized boolean pixel(int x, int y) {
		return (mScreen[y * WIDTH / 8 + x / 8] & (1 << (x % 8))) != 0;
	}

	@Override
	public void run() {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		while (mRunning) {
			int n;
			try {
				n = mIn.read(buffer);
			} catch (InterruptedIOException e) {
				return;
			} catch (IOException e) {
				// A pipe whose last writer has ended: nothing to read yet.
				if (!pause())
					return;
				continue;
			}
			if (n < 0)
				return;
			pending.write(buffer, 0, n);
			byte[] rest = answerFrames(pending.toByteArray());
			pending.reset();
			pending.write(rest, 0, rest.length);
		}
	}

	private boolean pause() {
		try {
			Thread.sleep(20);
			return mRunning;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Answers every whole frame and returns the bytes of a frame not yet whole. */
	private byte[] answerFrames(byte[] bytes) {
		int start = 0;
		while (bytes.length - start >= 5) {
			if (bytes[start] != 2) {
				start++;
				continue;
			}
			int length = (bytes[start + 4] & 0xFF) + 7;
			if (bytes.length - start < length)
				break;
			Packet request = new Packet(Arrays.copyOfRange(bytes, start, start + length));
			start += length;
			try {
				if (request.isValid())
					answer(request.Command, request.getData());
				else
					send(Packet.COMMAND_CommunicationError, new byte[0]);
			} catch (IOException e) {
				// The app no longer reads: the answer is dropped.
			}
		}
		return Arrays.copyOfRange(bytes, start, bytes.length);
	}

	private void answer(int command, byte[] data) throws IOException {
		try {
			Thread.sleep(TURNAROUND_MS);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		switch (command) {
		case Packet.COMMAND_GetScreen:
			for (int block = 0; block < HEIGHT / BLOCK; block++)
				send(command, screenBlock(block));
			break;
		case Packet.COMMAND_SendKeys:
			if (data.length > 0)
				pressKey((char) data[0]);
			send(command, data);
			break;
		case Packet.COMMAND_GetIEEEValue:
			ByteBuffer values = ByteBuffer.allocate(data.length * 5);
			for (byte id : data)
				values.put(id).putFloat(value(id & 0xFF, System.currentTimeMillis()));
			send(command, values.array());
			break;
		case Packet.COMMAND_GetVersion:
			send(command, new byte[] { 3, 2, 0, 17 });
			break;
		case Packet.COMMAND_GetInstrumentType:
			// type 3, model 0, variant 1 (H), internal pump
			send(command, new byte[] { 3, 0, 1, 0 });
			break;
		case Packet.COMMAND_ReadSetClock:
			send(command, clock(Calendar.getInstance()));
			break;
		case Packet.COMMAND_GetLoggedData:
			if (data.length < 8) {
				send(Packet.COMMAND_CommunicationError, new byte[0]);
				break;
			}
			sendLog(unsigned(data, 0), unsigned(data, 4));
			break;
		default:
			send(Packet.COMMAND_CommunicationError, new byte[0]);
		}
	}

	private void send(int command, byte[] data) throws IOException {
		byte[] frame = new Packet(MULTIDROP_ID, (byte) command, (byte) data.length, data).toBytes();
		mOut.write(frame);
		mOut.flush();
		try {
			Thread.sleep(frame.length * 1000L / LINE_BYTES_PER_SECOND);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	/** A parameter's value at a time: its ID plus a slow wave, so plots move. */
	public static float value(int id, long millis) {
		return id + (float) Math.sin(millis / 60000.0 + id) * 5;
	}

	private static byte bcd(int n) {
		return (byte) ((n / 10) * 16 + n % 10);
	}

	static byte[] clock(Calendar c) {
		return new byte[] { bcd(c.get(Calendar.SECOND)), bcd(c.get(Calendar.MINUTE)),
				bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.DAY_OF_MONTH)),
				bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.DAY_OF_WEEK) - 1),
				bcd(c.get(Calendar.YEAR) - 2000) };
	}

	/**
	 * Packs a time as the analyser stamps its records, most significant first: year-2000 in 6
	 * bits, month (1-based) in 4, day in 5, hour in 5, minute in 6, second in 6. Stamps so packed
	 * order as the times do.
	 */
	public static long stamp(Calendar c) {
		return ((long) (c.get(Calendar.YEAR) - 2000) << 26) | ((long) (c.get(Calendar.MONTH) + 1) << 22)
				| ((long) c.get(Calendar.DAY_OF_MONTH) << 17) | ((long) c.get(Calendar.HOUR_OF_DAY) << 12)
				| ((long) c.get(Calendar.MINUTE) << 6) | c.get(Calendar.SECOND);
	}

	private static long unsigned(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 4).getInt() & 0xFFFFFFFFL;
	}

	/**
	 * Sends the records of the last day stamped from begin to end, whole records to a packet,
	 * then an empty packet. A record is its count, its stamp and per parameter the ID and the
	 * three high bytes of the value's float.
	 */
	private void sendLog(long begin, long end) throws IOException {
		int recordSize = 5 + 4 * LOGGED_IDS.length;
		ByteBuffer block = ByteBuffer.allocate(255 / recordSize * recordSize);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / LOG_INTERVAL_MINUTES * LOG_INTERVAL_MINUTES);
		c.add(Calendar.DAY_OF_MONTH, -1);
		for (int i = 0; i <= 24 * 60 / LOG_INTERVAL_MINUTES; i++, c.add(Calendar.MINUTE, LOG_INTERVAL_MINUTES)) {
			long stamp = stamp(c);
			if (stamp < begin || stamp > end)
				continue;
			if (block.remaining() < recordSize) {
				send(Packet.COMMAND_GetLoggedData, Arrays.copyOf(block.array(), block.position()));
				block.clear();
			}
			block.put((byte) LOGGED_IDS.length).putInt((int) stamp);
			for (int id : LOGGED_IDS) {
				byte[] value = ByteBuffer.allocate(4).putFloat(value(id, c.getTimeInMillis())).array();
				block.put((byte) id).put(value, 0, 3);
			}
		}
		if (block.position() > 0)
			send(Packet.COMMAND_GetLoggedData, Arrays.copyOf(block.array(), block.position()));
		send(Packet.COMMAND_GetLoggedData, new byte[0]);
	}

	private synchronized byte[] screenBlock(int block) {
		byte[] data = new byte[1 + BLOCK * WIDTH / 8];
		data[0] = (byte) (16 + block);
		System.arraycopy(mScreen, block * BLOCK * WIDTH / 8, data, 1, data.length - 1);
		return data;
	}

	/** Arrows move the cursor a cell, '#' inverts the screen, any other key is shown. */
	private synchronized void pressKey(char key) {
		switch (key) {
		case '<': mCursorX = Math.max(0, mCursorX - 1); break;
		case '>': mCursorX = Math.min(WIDTH / 8 - 1, mCursorX + 1); break;
		case '^': mCursorY = Math.max(0, mCursorY - 1); break;
		case 'v': mCursorY = Math.min(HEIGHT / 8 - 1, mCursorY + 1); break;
		case '#': mInverted = !mInverted; break;
		default: mLastKey = key;
		}
		drawScreen();
	}

	/**
	 * A border, the cursor as a filled cell, and along the bottom one bar per digit of the last
	 * key (a dot for '.').
	 */
	private synchronized void drawScreen() {
		Arrays.fill(mScreen, (byte) 0);
		for (int x = 0; x < WIDTH; x++) {
			set(x, 0);
			set(x, HEIGHT - 1);
		}
		for (int y = 0; y < HEIGHT; y++) {
			set(0, y);
			set(WIDTH - 1, y);
		}
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				set(mCursorX * 8 + x, mCursorY * 8 + y);
		int bars = Character.isDigit(mLastKey) ? mLastKey - '0' : (mLastKey == '.' ? 1 : 0);
		for (int b = 0; b < bars; b++)
			for (int y = HEIGHT - 12; y < HEIGHT - 4; y++)
				for (int x = 4 + b * 12; x < 4 + b * 12 + (mLastKey == '.' ? 2 : 8); x++)
					set(x, y);
		if (mInverted)
			for (int i = 0; i < mScreen.length; i++)
				mScreen[i] = (byte) ~mScreen[i];
	}

	private void set(int x, int y) {
		mScreen[y * WIDTH / 8 + x / 8] |= (byte) (1 << (x % 8));
	}
}
