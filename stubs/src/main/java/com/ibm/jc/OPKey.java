// Stand-in for the outside card library's com.ibm.jc.OPKey (stubs/, not the real library):
// one card manager key (key set version, key id, key type, key bytes).
package com.ibm.jc;

public class OPKey {
	private final int keyset;
	private final int id;
	private final int type;
	private final byte[] key;

	public OPKey(int keyset, int id, int type, byte[] key) {
		if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
			throw new JCException("key must be 8, 16 or 24 bytes");
		this.keyset = keyset;
		this.id = id;
		this.type = type;
		this.key = key.clone();
	}

	public int getKeyset() {
		return keyset;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public byte[] getKey() {
		return key.clone();
	}
}
