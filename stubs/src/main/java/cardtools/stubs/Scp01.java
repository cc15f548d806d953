// Part of the stand-ins in stubs/ (not from the outside card library): the secure channel
// arithmetic (session keys, cryptograms, command MAC) shared by the CardManager stand-in and
// the simulator, so that both sides really check each other.
package cardtools.stubs;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Scp01 {
	private Scp01() {
	}

	/** 16-byte (two-key) or 24-byte triple DES key as a DESede key. */
	private static SecretKeySpec key(byte[] k) {
		byte[] k24 = new byte[24];
		if (k.length == 16) {
			System.arraycopy(k, 0, k24, 0, 16);
			System.arraycopy(k, 0, k24, 16, 8);
		} else if (k.length == 24) {
			System.arraycopy(k, 0, k24, 0, 24);
		} else if (k.length == 8) {
			for (int i = 0; i < 3; i++)
				System.arraycopy(k, 0, k24, i * 8, 8);
		} else
			throw new IllegalArgumentException("bad DES key length " + k.length);
		return new SecretKeySpec(k24, "DESede");
	}

	public static byte[] ecb(byte[] k, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(k));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ISO 9797-1 method 2 padding. */
	public static byte[] pad(byte[] data) {
		int n = (data.length / 8 + 1) * 8;
		byte[] r = new byte[n];
		System.arraycopy(data, 0, r, 0, data.length);
		r[data.length] = (byte) 0x80;
		return r;
	}

	/** Triple DES CBC over whole blocks, no padding (a null icv is zeros). */
	public static byte[] cbc(byte[] k, byte[] icv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(k), new IvParameterSpec(icv == null ? new byte[8] : icv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Full triple DES CBC MAC over the padded data, last block. */
	public static byte[] mac(byte[] k, byte[] icv, byte[] data) {
		byte[] r = cbc(k, icv, pad(data));
		return Bytes.sub(r, r.length - 8, 8);
	}

	/** Session key from a static key, card and host challenge. */
	public static byte[] sessionKey(byte[] staticKey, byte[] hostCh, byte[] cardCh) {
		byte[] dd = new byte[16];
		System.arraycopy(cardCh, 4, dd, 0, 4);
		System.arraycopy(hostCh, 0, dd, 4, 4);
		System.arraycopy(cardCh, 0, dd, 8, 4);
		System.arraycopy(hostCh, 4, dd, 12, 4);
		return ecb(staticKey, dd);
	}

	public static byte[] cardCryptogram(byte[] sEnc, byte[] hostCh, byte[] cardCh) {
		return mac(sEnc, null, Bytes.concat(hostCh, cardCh));
	}

	public static byte[] hostCryptogram(byte[] sEnc, byte[] hostCh, byte[] cardCh) {
		return mac(sEnc, null, Bytes.concat(cardCh, hostCh));
	}

	/**
	 * C-MAC of a command whose header already has the secure messaging bit set in CLA and Lc
	 * counting the 8 MAC bytes; apdu holds header, Lc and data without the MAC.
	 */
	public static byte[] commandMac(byte[] sMac, byte[] icv, byte[] apdu) {
		return mac(sMac, icv, apdu);
	}
}
