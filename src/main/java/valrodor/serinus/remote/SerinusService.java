package valrodor.serinus.remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the Bluetooth serial connection to the analyser and speaks its frames (see Packet). Every
 * valid frame read is handed to the current handler as MESSAGE_READ with its command in arg2;
 * state changes, the device name, toasts and timeouts go the same way.
 */
public class SerinusService {

	// The serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// A request left unanswered this long gives MESSAGE_TIMEOUT.
	private static final long TIMEOUT_MS = 3000;
	private static final byte MULTIDROP_ID = 1;
	// The parameters run asks for IDs 0..LAST_PARAMETER_ID, this many at a time.
	private static final int LAST_PARAMETER_ID = 202;
	private static final int PARAMETERS_PER_REQUEST = 10;
	// Screen answers carry 16 + block in data[0]; block 15 is the last of a screen.
	private static final int LAST_SCREEN_BLOCK = 16 + 15;

	private volatile Handler mHandler;
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	private volatile boolean mScreenOn;
	private boolean mScreenOutstanding;
	private volatile boolean mParametersOn;
	private int mNextParameterId;
	private volatile boolean mDownloadOn;

	// The command whose answer is awaited, or -1, and when it is due.
	private int mPendingCommand = -1;
	private long mDeadline;

	public SerinusService(Context context, Handler handler) {
		mHandler = handler;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(ControlActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Connects to the device on a thread of its own, dropping any earlier connection.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		Message msg = mHandler.obtainMessage(ControlActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(ControlActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * Ends the connection and every running request.
	 */
	public synchronized void stop() {
		mScreenOn = mParametersOn = mDownloadOn = false;
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mScreenOutstanding = false;
		mPendingCommand = -1;
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(ControlActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(ControlActivity.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private synchronized void connectionFailed() {
		mConnectThread = null;
		toast("Unable to connect device");
		setState(STATE_NONE);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread != thread)
			return;
		mConnectedThread = null;
		mScreenOn = mParametersOn = mDownloadOn = false;
		toast("Device connection was lost");
		setState(STATE_NONE);
	}

	/**
	 * Sends one request and awaits its answer. Nothing is sent while not connected.
	 */
	private synchronized void send(int command, byte[] data) {
		if (mState != STATE_CONNECTED || mConnectedThread == null)
			return;
		byte[] frame = new Packet(MULTIDROP_ID, (byte) command, (byte) data.length, data).toBytes();
		expect(command);
		mConnectedThread.write(frame);
	}

	private synchronized void expect(int command) {
		mPendingCommand = command;
		mDeadline = System.currentTimeMillis() + TIMEOUT_MS;
	}

	private synchronized void answered(int command) {
		if (mPendingCommand == command)
			mPendingCommand = -1;
	}

	/**
	 * Streams the analyser's screen, 16 blocks a screen, until GetScreenStop.
	 */
	public synchronized void GetScreen() {
		mScreenOn = true;
		if (!mScreenOutstanding) {
			mScreenOutstanding = true;
			send(Packet.COMMAND_GetScreen, new byte[0]);
		}
	}

	public synchronized void GetScreenStop() {
		mScreenOn = false;
		answered(Packet.COMMAND_GetScreen);
	}

	public void SendKey(char key) {
		send(Packet.COMMAND_SendKeys, new byte[] { (byte) key });
	}

	/**
	 * Asks for the version, the instrument type and the clock, then for the values of every
	 * parameter, each request once the previous answer has come.
	 */
	public synchronized void GetParameters() {
		mParametersOn = true;
		mNextParameterId = 0;
		send(Packet.COMMAND_GetVersion, new byte[0]);
	}

	public synchronized void GetParametersStop() {
		mParametersOn = false;
	}

	/**
	 * Asks once for the values of the given parameters.
	 */
	public void GetParameters(int[] ids) {
		byte[] data = new byte[ids.length];
		for (int i = 0; i < ids.length; i++)
			data[i] = (byte) ids[i];
		send(Packet.COMMAND_GetIEEEValue, data);
	}

	private void requestNextParameters() {
		int count = Math.min(PARAMETERS_PER_REQUEST, LAST_PARAMETER_ID + 1 - mNextParameterId);
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++)
			data[i] = (byte) (mNextParameterId + i);
		mNextParameterId += count;
		send(Packet.COMMAND_GetIEEEValue, data);
	}

	/**
	 * Asks for the logged records stamped between begin and end (4 bytes each); the answer is
	 * blocks of records ending with an empty one.
	 */
	public synchronized void DownloadData(byte[] begin, byte[] end) {
		mDownloadOn = true;
		byte[] data = new byte[8];
		System.arraycopy(begin, 0, data, 0, 4);
		System.arraycopy(end, 0, data, 4, 4);
		send(Packet.COMMAND_GetLoggedData, data);
	}

	public synchronized void DownloadDataStop() {
		mDownloadOn = false;
		answered(Packet.COMMAND_GetLoggedData);
	}

	/**
	 * Hands a frame read to the handler and sends the request that follows it in a running
	 * stream, parameters run or download.
	 */
	private synchronized void received(Packet packet) {
		int command = packet.Command;
		byte[] data = packet.getData();
		switch (command) {
		case Packet.COMMAND_GetScreen:
			if (data.length > 0 && (data[0] & 0xFF) == LAST_SCREEN_BLOCK) {
				mScreenOutstanding = false;
				answered(command);
			} else if (mScreenOn) {
				expect(command);
			}
			if (!mScreenOn)
				return;
			deliver(packet);
			if (!mScreenOutstanding) {
				mScreenOutstanding = true;
				send(command, new byte[0]);
			}
			return;
		case Packet.COMMAND_GetLoggedData:
			if (!mDownloadOn)
				return;
			if (data.length == 0) {
				mDownloadOn = false;
				answered(command);
			} else {
				expect(command);
			}
			deliver(packet);
			return;
		default:
			answered(command);
			if (command == Packet.COMMAND_CommunicationError)
				mPendingCommand = -1;
			deliver(packet);
		}
		if (!mParametersOn)
			return;
		if (command == Packet.COMMAND_GetVersion)
			send(Packet.COMMAND_GetInstrumentType, new byte[0]);
		else if (command == Packet.COMMAND_GetInstrumentType)
			send(Packet.COMMAND_ReadSetClock, new byte[0]);
		else if (command == Packet.COMMAND_ReadSetClock)
			requestNextParameters();
		else if (command == Packet.COMMAND_GetIEEEValue) {
			if (mNextParameterId > LAST_PARAMETER_ID)
				mParametersOn = false;
			else
				requestNextParameters();
		}
	}

	private void deliver(Packet packet) {
		mHandler.obtainMessage(ControlActivity.MESSAGE_READ, packet.getLength() & 0xFF, packet.Command, packet)
				.sendToTarget();
	}

	/**
	 * Reports a request whose answer is overdue, once.
	 */
	private synchronized void checkTimeout() {
		if (mPendingCommand < 0 || System.currentTimeMillis() < mDeadline)
			return;
		int command = mPendingCommand;
		mPendingCommand = -1;
		if (command == Packet.COMMAND_GetScreen)
			mScreenOutstanding = false;
		mHandler.obtainMessage(ControlActivity.MESSAGE_TIMEOUT, command, -1).sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				mSocket.connect();
				synchronized (SerinusService.this) {
					if (mConnectThread != this)
						return;
					connected(mSocket, mDevice);
				}
			} catch (IOException e) {
				cancel();
				synchronized (SerinusService.this) {
					if (mConnectThread == this)
						connectionFailed();
				}
			}
		}

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the socket, cuts it into frames of length byte + 7 and hands on each valid one; it
	 * also reports overdue answers.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mIn;
		private final OutputStream mOut;
		private final Thread mWatchdog;
		private volatile boolean mRunning = true;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mSocket = socket;
			mIn = socket.getInputStream();
			mOut = socket.getOutputStream();
			mWatchdog = new Thread() {
				@Override
				public void run() {
					while (mRunning) {
						checkTimeout();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			mWatchdog.setDaemon(true);
		}

		@Override
		public void run() {
			mWatchdog.start();
			byte[] buffer = new byte[1024];
			byte[] frames = new byte[0];
			while (mRunning) {
				try {
					int n = mIn.read(buffer);
					if (n < 0)
						throw new IOException("end of stream");
					frames = cutFrames(concat(frames, buffer, n));
				} catch (IOException e) {
					if (mRunning) {
						mRunning = false;
						connectionLost(this);
					}
				}
			}
		}

		private byte[] concat(byte[] head, byte[] tail, int n) {
			byte[] all = Arrays.copyOf(head, head.length + n);
			System.arraycopy(tail, 0, all, head.length, n);
			return all;
		}

		/**
		 * Hands on every whole frame and returns the bytes left over; bytes before a start
		 * marker, and a frame that does not parse, are skipped one byte at a time.
		 */
		private byte[] cutFrames(byte[] bytes) {
			int start = 0;
			while (true) {
				while (start < bytes.length && bytes[start] != 2)
					start++;
				if (bytes.length - start < 5)
					break;
				int length = (bytes[start + 4] & 0xFF) + 7;
				if (bytes.length - start < length)
					break;
				Packet packet = new Packet(Arrays.copyOfRange(bytes, start, start + length));
				if (packet.isValid()) {
					received(packet);
					start += length;
				} else {
					start++;
				}
			}
			return Arrays.copyOfRange(bytes, start, bytes.length);
		}

		void write(byte[] frame) {
			try {
				mOut.write(frame);
				mOut.flush();
			} catch (IOException e) {
				mRunning = false;
				connectionLost(this);
			}
		}

		void cancel() {
			mRunning = false;
			interrupt();
			mWatchdog.interrupt();
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
