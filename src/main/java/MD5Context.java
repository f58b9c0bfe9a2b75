/** Structure typed holding the MD5 Context
 */

final class MD5Context {
	/* state (ABCD) */
	int state[];

	long byteCount;

	/* input buffer */
	byte buffer[];

	public MD5Context() {
		// The buffer holds one 64-byte MD5 block.
		buffer = new byte[64];
		byteCount = 0;
		state = new int[4];
		// Standard MD5 initial values for words A, B, C and D.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	/**
	 * Returns a new MD5 context based on the source context
	 * 
	 * @param source the source context.
	 */
	public MD5Context(MD5Context source) {
		// This allocates fresh arrays, so the copy shares no storage with the source.
		this();
		int i;
		for (i = 0; i < buffer.length; ++i) {
			buffer[i] = source.buffer[i];
		}
		for (i = 0; i < state.length; ++i) {
			state[i] = source.state[i];
		}
		byteCount = source.byteCount;
	}
}
