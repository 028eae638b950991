/*
 * Checks Packet's frame format in both directions: toBytes builds a frame, the byte[] constructor
 * parses one, and isValid tells whether the parse passed. frame turns int literals into bytes so
 * frames read as plain numbers.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest {

	private static byte[] frame(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			b[i] = (byte) bytes[i];
		return b;
	}

	@Test
	public void buildsAndParsesTheDocumentedFrame() {
		// As the reject labels name them, byte 0 is the start marker, byte 2 the command, byte 3
		// the data marker, byte 4 the data length, byte 5 the checksum and byte 6 the end byte.
		// With no data a frame is 7 bytes.
		byte[] bytes = new Packet((byte) 1, (byte) 3, (byte) 0, new byte[0]).toBytes();
		assertArrayEquals(frame(2, 1, 3, 3, 0, 2, 4), bytes);
		Packet p = new Packet(bytes);
		assertTrue(p.isValid());
		assertEquals(3, p.Command);
	}

	@Test
	public void readsTheLengthUnsignedAndIgnoresBytesAfterTheFrame() {
		byte[] data = new byte[200];
		data[199] = 7;
		// 200 in a byte reads -56 when signed, so this payload parses only if the length is read
		// unsigned; the 3 extra bytes after the frame must be ignored.
		byte[] bytes = new Packet((byte) 1, (byte) 1, (byte) 200, data).toBytes();
		byte[] longer = java.util.Arrays.copyOf(bytes, bytes.length + 3);
		Packet p = new Packet(longer);
		assertTrue(p.isValid());
		assertEquals(200, p.getData().length);
		assertEquals(7, p.getData()[199]);
	}

	@Test
	public void rejectsBadChecksumMarkersEndByteAndShortStreams() {
		assertFalse("checksum", new Packet(frame(2, 1, 3, 3, 0, 9, 4)).isValid());
		assertFalse("start marker", new Packet(frame(1, 1, 3, 3, 0, 2, 4)).isValid());
		assertFalse("data marker", new Packet(frame(2, 1, 3, 0, 0, 2, 4)).isValid());
		assertFalse("end byte", new Packet(frame(2, 1, 3, 3, 0, 2, 5)).isValid());
		assertFalse("under 7 bytes", new Packet(frame(2, 1, 3, 3, 0, 2)).isValid());
		// Length 2 is declared but no data follows, so the stream is shorter than the frame it
		// announces.
		assertFalse("shorter than its length", new Packet(frame(2, 1, 1, 3, 2, 5, 4)).isValid());
	}
}
