// Part of the card simulator stand-in (stubs/, not from the outside card library): the
// profiling class a debugger (MemInfoView, over JDWP/JDI) reads in the simulator's JVM. It has
// to sit in the unnamed package with these names: the static int field memFieldCount and the
// static methods memFieldKey(int) and memFieldValue(int).
import cardtools.stubs.sim.SimCard;

public class VmProfiling {
	/** EEPROM: free persistent bytes; then total and used persistent bytes, loaded packages, installed applets. */
	private static final String[] KEYS = { "EEPROM", "EEPROM_TOTAL", "EEPROM_USED", "PACKAGES", "APPLETS" };

	/** Number of memory figures. */
	public static int memFieldCount = KEYS.length;

	/** The simulated card the figures are read from; set by the simulator. */
	static volatile SimCard card;

	public static void setCard(SimCard c) {
		card = c;
	}

	public static String memFieldKey(int n) {
		return n >= 0 && n < KEYS.length ? KEYS[n] : null;
	}

	public static int memFieldValue(int n) {
		SimCard c = card;
		if (c == null)
			return 0;
		switch (n) {
			case 0:
				return SimCard.PERSISTENT_SIZE - c.persistentUsed();
			case 1:
				return SimCard.PERSISTENT_SIZE;
			case 2:
				return c.persistentUsed();
			case 3:
				return c.packageCount();
			case 4:
				return c.appletCount();
		}
		return 0;
	}
}
