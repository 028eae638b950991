/*
 * Drives SerinusService the way the screens do: connect waits for state 3, requests go through the
 * service's methods, and every Message the service posts to the main-looper handler is copied into
 * messages. read picks out the Packet objects of what-2 messages by the command in arg2, and has
 * looks for a what/arg1 pair. Each test waits on these through AnalyserRig.await until the
 * expected answers arrive. The service is stopped after each test.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.analyser.StandInAnalyser;

/** SerinusService against the stand-in analyser, used the way the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class SerinusServiceTest {

	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles a Message once handleMessage
			// returns, which would clear the fields of the one kept in the list.
			messages.add(Message.obtain(msg));
		}
	};
	private SerinusService service;

	private SerinusService connect(AnalyserRig rig) {
		service = new SerinusService(RuntimeEnvironment.getApplication(), handler);
		service.connect(rig.device);
		// Returns only after a what 1 message with arg1 3 arrives, so tests send their requests to
		// a connected service.
		AnalyserRig.await("connected", () -> has(1, 3));
		return service;
	}

	@After
	public void stop() {
		// service stays null if a test failed before connecting.
		if (service != null)
			service.stop();
	}

	private List<Packet> read(int command) {
		List<Packet> packets = new ArrayList<Packet>();
		for (Message m : messages)
			if (m.what == 2 && m.arg2 == command)
				packets.add((Packet) m.obj);
		return packets;
	}

	private boolean has(int what, int arg1) {
		for (Message m : messages)
			if (m.what == what && m.arg1 == arg1)
				return true;
		return false;
	}

	@Test
	public void reportsStatesAndTheDeviceName() throws Exception {
		connect(new AnalyserRig(true));
		assertTrue(has(1, 2));
		assertTrue(has(1, 3));
		boolean named = false;
		for (Message m : messages)
			named |= m.what == 4 && AnalyserRig.NAME.equals(m.getData().getString("device_name"));
		assertTrue(named);
	}

	@Test
	public void streamsTheScreenUntilStopped() throws Exception {
		connect(new AnalyserRig(true));
		service.GetScreen();
		// More than 16 screen packets means a second screen has started. The first 16 packets
		// carry leading bytes 16 to 31 in order, and each is 241 bytes long.
		AnalyserRig.await("a second screen", () -> read(8).size() > 16);
		for (int i = 0; i < 16; i++)
			assertEquals(16 + i, read(8).get(i).getData()[0]);
		assertEquals(241, read(8).get(0).getData().length);
		// After stopping, the count taken after a pause must not grow over a further 800 ms.
		service.GetScreenStop();
		Thread.sleep(400);
		AnalyserRig.await("idle", () -> true);
		int count = read(8).size();
		Thread.sleep(800);
		AnalyserRig.await("idle", () -> true);
		assertEquals(count, read(8).size());
	}

	@Test
	public void sendsAKeyThatTheAnalyserApplies() throws Exception {
		AnalyserRig rig = new AnalyserRig(true);
		connect(rig);
		// The key answer echoes '>', and afterwards the cell at column 15, row 7 (in 8-pixel
		// units) is lit, next to the one at column 14 checked before.
		assertTrue(rig.analyser.pixel(14 * 8, 7 * 8));
		service.SendKey('>');
		AnalyserRig.await("key answer", () -> read(9).size() == 1);
		assertEquals('>', read(9).get(0).getData()[0]);
		assertTrue(rig.analyser.pixel(15 * 8, 7 * 8));
	}

	@Test
	public void runsThroughEveryParameterUpToTheLastAnswer() throws Exception {
		connect(new AnalyserRig(true));
		service.GetParameters();
		// The run yields 21 answers to command 1 plus one answer each to commands 3, 5 and 7.
		AnalyserRig.await("the last answer", () -> read(1).size() == 21);
		assertEquals(1, read(3).size());
		assertEquals(1, read(5).size());
		assertEquals(1, read(7).size());
		int next = 0;
		// Records are 5 bytes long, each starting with its parameter number read unsigned. The
		// last packet holds 3 records (15 bytes) and the first 20 together hold 200, giving the
		// numbers 0 to 202, 203 in all.
		for (Packet p : read(1))
			for (int i = 0; i < p.getData().length; i += 5)
				assertEquals(next++, p.getData()[i] & 0xFF);
		assertEquals(203, next);
		assertEquals(15, read(1).get(20).getData().length);
		// No further answers arrive after the last one.
		Thread.sleep(500);
		AnalyserRig.await("idle", () -> true);
		assertEquals(21, read(1).size());
	}

	@Test
	public void asksOnceForChosenValues() throws Exception {
		connect(new AnalyserRig(true));
		service.GetParameters(new int[] { 50, 52 });
		AnalyserRig.await("values", () -> read(1).size() == 1);
		byte[] d = read(1).get(0).getData();
		// Two 5-byte records: the second starts at byte 5 with its number and carries its value in
		// bytes 6 to 9, which getIEEEValue decodes.
		assertEquals(10, d.length);
		assertEquals(52, d[5]);
		float value = ParametersActivity.getIEEEValue(d[6], d[7], d[8], d[9]);
		assertEquals(StandInAnalyser.value(52, System.currentTimeMillis()), value, 0.5);
	}

	@Test
	public void downloadsBlocksUpToTheEmptyOneAndDropsTheRestWhenStopped() throws Exception {
		connect(new AnalyserRig(true));
		Calendar end = Calendar.getInstance();
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.HOUR_OF_DAY, -3);
		service.DownloadData(stamp(begin), stamp(end));
		// The download ends with a block of zero length, and each record is 17 bytes.
		AnalyserRig.await("the empty end", () -> !read(2).isEmpty() && read(2).get(read(2).size() - 1).getData().length == 0);
		int records = 0;
		for (Packet p : read(2))
			records += p.getData().length / 17;
		// Allowing 17 to 19 records covers where the edges of the three-hour window fall.
		assertTrue("about 18 records in 3 hours: " + records, records >= 17 && records <= 19);

		messages.clear();
		// Widens the window to 23 hours, stops after the first block, and expects fewer than 3
		// blocks in total.
		begin.add(Calendar.HOUR_OF_DAY, -20);
		service.DownloadData(stamp(begin), stamp(end));
		AnalyserRig.await("a first block", () -> !read(2).isEmpty());
		service.DownloadDataStop();
		Thread.sleep(1000);
		AnalyserRig.await("idle", () -> true);
		assertTrue(read(2).size() < 3);
	}

	private static byte[] stamp(Calendar c) {
		// Takes the low 32 bits, most significant byte first: s = 0x01020304 gives 1, 2, 3, 4.
		long s = StandInAnalyser.stamp(c);
		return new byte[] { (byte) (s >> 24), (byte) (s >> 16), (byte) (s >> 8), (byte) s };
	}

	@Test
	public void cutsFramesOutOfNoiseAndHandsOnTheErrorAnswer() throws Exception {
		AnalyserRig rig = new AnalyserRig(true);
		connect(rig);
		// With the analyser stopped, bytes are written straight into the socket's input.
		rig.analyser.stop();
		rig.analyser = null;
		OutputStream line = shadowOf(rig.device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
				.getInputStreamFeeder();
		byte[] error = new Packet((byte) 1, (byte) 0, (byte) 0, new byte[0]).toBytes();
		// Four noise bytes, then the first 3 bytes of the error packet, a pause, and the rest: the
		// service must skip the noise and join the split frame, handing on one packet with command
		// 0.
		line.write(new byte[] { 9, 9, 2, 1 });
		line.write(error, 0, 3);
		line.flush();
		Thread.sleep(100);
		line.write(error, 3, error.length - 3);
		line.flush();
		AnalyserRig.await("the error answer", () -> read(0).size() == 1);
	}

	@Test
	public void reportsAnUnansweredRequest() throws Exception {
		AnalyserRig rig = new AnalyserRig(true);
		// The silenced rig leaves the request unanswered, which is reported as what 6 with arg1 1.
		rig.silence();
		connect(rig);
		service.GetParameters(new int[] { 1 });
		AnalyserRig.await("the timeout", () -> has(6, 1));
	}

	@Test
	public void reportsALostConnection() throws Exception {
		AnalyserRig rig = new AnalyserRig(true);
		connect(rig);
		service.SendKey('1');
		AnalyserRig.await("key answer", () -> read(9).size() == 1);
		// Stopping the analyser drops the service back to state 0 and posts the lost-connection
		// toast as what 5.
		rig.analyser.stop();
		AnalyserRig.await("lost", () -> service.getState() == 0);
		boolean toast = false;
		for (Message m : messages)
			toast |= m.what == 5 && "Device connection was lost".equals(m.getData().getString("toast"));
		assertTrue(toast);
	}
}
