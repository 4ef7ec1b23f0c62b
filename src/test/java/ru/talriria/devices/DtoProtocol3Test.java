/*
 * Round-trips one packet through DtoProtocol3.encode and readPacket. The data holds bytes that
 * need escaping, and the frame is read after two bytes of leading noise. A bit flipped in the last
 * byte, or a frame too short for its length, makes readPacket throw IOException.
 */
package ru.talriria.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class DtoProtocol3Test {

	private static DtoProtocol3.Packet read(byte[] bytes) throws IOException {
		// The stream's read method is the byte source and returns -1 at the end of the array.
		return DtoProtocol3.readPacket(new ByteArrayInputStream(bytes)::read);
	}

	@Test
	public void framesEscapeAndCheck() throws Exception {
		byte[] data = {(byte) 0xC1, (byte) 0xFE, (byte) 0xFD, 0x45};
		byte[] frame = DtoProtocol3.encode(0xFD, data);
		// After STX and the length, STX and ESC stand only as escapes.
		for (int i = 3; i < frame.length; i++) {
			assertFalse(frame[i] == (byte) 0xFE);
		}
		// The two bytes before the frame must be skipped while the reader looks for the start.
		byte[] noise = new byte[frame.length + 2];
		noise[0] = 0x11;
		noise[1] = (byte) 0xAA;
		System.arraycopy(frame, 0, noise, 2, frame.length);
		DtoProtocol3.Packet packet = read(noise);
		assertEquals(0xFD, packet.id);
		assertArrayEquals(data, packet.data);

		// Flipping the low bit of the last byte makes the frame fail its check.
		frame[frame.length - 1] ^= 0x01;
		assertThrows(IOException.class, () -> read(frame));
		assertThrows(IOException.class, () -> read(new byte[] {(byte) 0xFE, 4, 0, 1}));
	}
}
