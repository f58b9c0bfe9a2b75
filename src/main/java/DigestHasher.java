/** MD5 message digest (RFC 1321) computed on an MD5Context
 */

final class DigestHasher {
	/* per-round shift amounts */
	private static final int S[] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	/* T[i] = integer part of 4294967296 * abs(sin(i + 1)) */
	private static final int T[] = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
		0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
		0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
		0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
		0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
		0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
		0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
		0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
		0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

	private static final char HEX[] = "0123456789abcdef".toCharArray();

	private MD5Context context;

	/**
	 * Starts a new MD5 computation that has taken in the data
	 * 
	 * @param data the first bytes to hash.
	 */
	public DigestHasher(byte[] data) {
		context = new MD5Context();
		update(data);
	}

	/**
	 * Takes in more data, transforming each 64-byte block once it is full
	 * 
	 * @param data the bytes to hash.
	 */
	public void update(byte[] data) {
		int i;
		for (i = 0; i < data.length; ++i) {
			// byteCount counts every byte taken so far, so & 63 is the position in the current
			// 64-byte block.
			context.buffer[(int) (context.byteCount & 63)] = data[i];
			++context.byteCount;
			// A block is transformed as soon as it fills; a partial block waits in the buffer for
			// more data or for digest().
			if ((context.byteCount & 63) == 0) {
				transform();
			}
		}
	}

	/**
	 * Pads the message, appends its bit length and returns the 16-byte digest;
	 * the hasher is then reset for a new computation
	 */
	public byte[] digest() {
		int i;
		// The length must be taken before the padding goes through update(), which raises
		// byteCount. Shifting drops the high bits, giving the length mod 2^64.
		long bits = context.byteCount << 3;
		int used = (int) (context.byteCount & 63);
		// Pads to 56 mod 64 and leaves 8 bytes for the length. For used 55, that is 9 bytes (total
		// 64). For used 56, it is 72 bytes (total 128), because 0x80 no longer fits before the
		// length.
		byte padding[] = new byte[(used < 56 ? 56 : 120) - used + 8];
		padding[0] = (byte) 0x80;
		for (i = 0; i < 8; ++i) {
			// The bit length goes in least significant byte first.
			padding[padding.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		update(padding);
		byte result[] = new byte[16];
		for (i = 0; i < 16; ++i) {
			// The state words are written out least significant byte first: byte i comes from word
			// i >> 2, shift 8 * (i & 3).
			result[i] = (byte) (context.state[i >> 2] >>> (8 * (i & 3)));
		}
		// A fresh context lets the same hasher start a new hash; the test that hashes twice relies
		// on this.
		context = new MD5Context();
		return result;
	}

	/* one MD5 transform of the full 64-byte buffer into the state */
	private void transform() {
		int i, f, g, s, tmp;
		// A new zeroed array each call, so |= builds each word from nothing.
		int x[] = new int[16];
		for (i = 0; i < 64; ++i) {
			// & 0xff stops sign extension of negative bytes from setting high bits.
			x[i >> 2] |= (context.buffer[i] & 0xff) << (8 * (i & 3));
		}
		int a = context.state[0], b = context.state[1], c = context.state[2], d = context.state[3];
		for (i = 0; i < 64; ++i) {
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (b & d) | (c & ~d);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			// i >> 4 picks the round's four shifts, and i & 3 cycles through them. For i = 17 the
			// index is 5, so the shift is 9.
			s = S[((i >> 4) << 2) | (i & 3)];
			// int overflow wraps mod 2^32, as MD5's additions require.
			tmp = a + f + T[i] + x[g];
			a = d;
			d = c;
			c = b;
			// Rotate left; s is never 0 or 32, so both shifts are meaningful.
			b += (tmp << s) | (tmp >>> (32 - s));
		}
		context.state[0] += a;
		context.state[1] += b;
		context.state[2] += c;
		context.state[3] += d;
	}

	/**
	 * Lowercase hex, two characters a byte
	 */
	public static String toHexString(byte[] hash) {
		StringBuffer buf = new StringBuffer(hash.length * 2);
		int i;
		for (i = 0; i < hash.length; ++i) {
			// >> 4 sign-extends negative bytes and & 15 keeps only the nibble. For example, byte
			// -1 gives "ff".
			buf.append(HEX[(hash[i] >> 4) & 15]).append(HEX[hash[i] & 15]);
		}
		return buf.toString();
	}
}
