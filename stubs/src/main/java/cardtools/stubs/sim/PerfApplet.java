// Part of the card simulator stand-in (stubs/, not from the outside card library): stands in for
// the perf-test demo's card applet (class AID "perflet.app" in the plug-in's resources/perflet.cap),
// which is not in the sources. Its behaviour is worked out from the demo's host side (MiniPurse,
// PerfTest): ISO erase (INS 0E) clears the purse; get/put bytes (04, 02, 06; response length in
// P1 P2); a session opened with a 3DES key of zeros (12: host challenge -> card data and
// cryptogram; 14: host cryptogram -> 3-byte balance); increment (16, binary amount) and decrement
// (18, BCD amount) with a 3DES CBC MAC under the session key -> 4-byte balance; random bytes (80);
// 3DES of P1 bytes (82); and the timing commands that loop P2 or P1 times: 3DES (84), MAC (A2),
// BCD to binary (86), binary to BCD (88), array copies of the data (8A, 8C; 8E and A0 ten times).
package cardtools.stubs.sim;

import static cardtools.stubs.sim.SimCard.ok;
import static cardtools.stubs.sim.SimCard.sw;

import java.security.SecureRandom;
import java.util.Arrays;

import cardtools.stubs.Bytes;
import cardtools.stubs.Scp01;

class PerfApplet {
	static final byte[] AID = "perflet.app".getBytes();

	private final SecureRandom rnd = new SecureRandom();
	private final byte[] buf = new byte[256];
	private byte[] sessionKey = new byte[24], cardData = new byte[8];
	private int balance;

	/** Answers one command APDU (header, Lc, data) sent to a selected instance. */
	byte[] process(byte[] apdu, int p1, int p2, byte[] data) {
		switch (apdu[1] & 0xFF) {
			case 0x0E:
				balance = 0;
				return ok(new byte[0]);
			case 0x02:
			case 0x04:
			case 0x06:
				int n = (apdu[1] & 0xFF) == 0x02 ? 0 : (p1 << 8) | p2;
				return n > 256 ? sw(0x6700) : ok(Arrays.copyOf(buf, n));
			case 0x12: {
				if (data.length != 8)
					return sw(0x6700);
				rnd.nextBytes(cardData);
				byte[] k = Scp01.ecb(new byte[24], Bytes.concat(data, cardData));
				sessionKey = Bytes.concat(k, Bytes.sub(k, 0, 8));
				return ok(Bytes.concat(cardData, Scp01.ecb(sessionKey, data)));
			}
			case 0x14:
				if (!Arrays.equals(data, Scp01.ecb(sessionKey, cardData)))
					return sw(0x6300);
				return ok(Bytes.sub(value(), 1, 3));
			case 0x16:
			case 0x18: {
				if (data.length != 28)
					return sw(0x6700);
				if (!Arrays.equals(Bytes.sub(data, 20, 8), mac(Bytes.sub(apdu, 1, 24))))
					return sw(0x6982);
				if ((apdu[1] & 0xFF) == 0x16)
					balance += ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
				else
					balance -= bcdToBin(data, 17);
				return ok(value());
			}
			case 0x80: {
				byte[] r = new byte[p1];
				rnd.nextBytes(r);
				return ok(r);
			}
			case 0x82:
			case 0x84:
			case 0xA2: {
				if (p1 == 0 || p1 % 8 != 0)
					return sw(0x6700);
				byte[] in = Arrays.copyOf(buf, p1), r = new byte[0];
				int times = (apdu[1] & 0xFF) == 0x82 ? 1 : p2;
				for (int i = 0; i < times; i++)
					r = (apdu[1] & 0xFF) == 0xA2 ? mac(in) : Scp01.ecb(sessionKey, in);
				return ok((apdu[1] & 0xFF) == 0x84 ? new byte[0] : r);
			}
			case 0x86: {
				if (data.length != 3)
					return sw(0x6700);
				int v = 0;
				for (int i = 0; i < Math.max(1, p1); i++)
					v = bcdToBin(data, 0);
				return ok(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
			}
			case 0x88: {
				if (data.length != 4)
					return sw(0x6700);
				int v = ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
				byte[] r = new byte[3];
				for (int i = 0; i < Math.max(1, p1); i++)
					for (int d = 0, x = v; d < 6; d++, x /= 10)
						r[2 - d / 2] = (byte) (d % 2 == 0 ? x % 10 : (r[2 - d / 2] | (x % 10) << 4));
				return ok(r);
			}
			case 0x8A:
			case 0x8C:
			case 0x8E:
			case 0xA0: {
				int ins = apdu[1] & 0xFF, times = p1 * (ins == 0x8E || ins == 0xA0 ? 10 : 1);
				for (int i = 0; i < times; i++)
					System.arraycopy(data, 0, buf, 0, data.length);
				return ok(new byte[0]);
			}
		}
		return sw(0x6D00);
	}

	private byte[] value() {
		return new byte[] { (byte) (balance >> 24), (byte) (balance >> 16), (byte) (balance >> 8), (byte) balance };
	}

	/** Six BCD digits at off to their value. */
	private static int bcdToBin(byte[] bcd, int off) {
		int v = 0;
		for (int i = 0; i < 3; i++)
			v = v * 100 + ((bcd[off + i] >> 4) & 0xF) * 10 + (bcd[off + i] & 0xF);
		return v;
	}

	/** 3DES CBC MAC (zero IV, no padding) under the session key: the last cipher block. */
	private byte[] mac(byte[] data) {
		byte[] r = Scp01.cbc(sessionKey, null, data);
		return Bytes.sub(r, r.length - 8, 8);
	}
}
