// Part of the stand-ins in stubs/ (not from the outside card library): the Java Card API
// packages a converted package may import, with their AIDs and versions. The JCInfo stand-in
// uses it for package nicknames, the CapConverter stand-in for the Import component.
package cardtools.stubs;

public final class ApiPackages {
	private ApiPackages() {
	}

	/** name, AID (hex), major, minor. */
	public static final Object[][] PACKAGES = {
		{ "java.lang", "A0000000620001", 1, 0 },
		{ "java.io", "A0000000620002", 1, 0 },
		{ "java.rmi", "A0000000620003", 1, 0 },
		{ "javacard.framework", "A0000000620101", 1, 2 },
		{ "javacard.security", "A0000000620102", 1, 2 },
		{ "javacard.framework.service", "A0000000620103", 1, 0 },
		{ "javacardx.crypto", "A0000000620201", 1, 2 },
	};

	public static Object[] byName(String name) {
		for (Object[] p : PACKAGES)
			if (p[0].equals(name))
				return p;
		return null;
	}

	public static Object[] byAid(String hex) {
		for (Object[] p : PACKAGES)
			if (((String) p[1]).equalsIgnoreCase(hex))
				return p;
		return null;
	}
}
