/*
 * Parses a lenient JSON-like text into plain Java values, then reads, edits and prints those
 * values. Objects and arrays are both flat Object[]. An object holds key/value pairs at even/odd
 * slots. An array keeps null in every even slot and its elements at odd slots, so a null slot 0 is
 * what tells the two apart. A private instance holds the text cursor and an atom stack while the
 * recursive-descent parse methods run, and each finished container replaces its atoms on that
 * stack. The static accessors all go through handleAccess, whose writes may return a reallocated
 * array that the caller must keep in place of the old one.
 */
package com.ibm.bluez.mZc;

import java.math.BigInteger;

/** Simple Object Notation (SON).  */
public class SON {
	/**
	 * Sentinel for a missing value, compared by identity and distinct from null. A pair whose key
	 * or value is UNDEFINED counts as a free slot. Its toString prints "undefined".
	 */
	public static final Object UNDEFINED = new Object() { public String toString() { return "undefined"; } } ;
	/**
	 * Zero length reads as an empty object. Writes through handleAccess always allocate a new
	 * array, so this shared instance is never filled in place.
	 */
	public static final Object EMPTYOBJECT = new Object[]{};
	/**
	 * A single null slot marks an array with zero elements (length / 2 == 0). Every write to it
	 * likewise allocates a new array.
	 */
	public static final Object EMPTYARRAY = new Object[]{null};

	public static final String TYPE_NULL = "null";
	public static final String TYPE_UNDEFINED = "undefined";
	public static final String TYPE_NUMBER = "number";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_ARRAY = "array";
	public static final String TYPE_OBJECT = "object";

	String source;
	/**
	 * lineno counts the newlines seen while skipping whitespace and comments. linepos is the text
	 * offset just after the last newline that skipWhiteSpace consumed, and it is used to compute
	 * the column.
	 */
	int lineno;
	int linepos;
	/**
	 * Index of the next char to read. nextChar and skipWhiteSpace leave it one past the char they
	 * return, which is why callers follow them with pushBackChar.
	 */
	int pos;
	char[] text;
	Object scope;	// Optional object used to resolve identifiers found as values

	/**
	 * Stack of parsed atoms, with currAtom as its size. A container collapses its atoms into one
	 * Object[] stored at the stack position where it began.
	 */
	Object[] atoms;
	int currAtom;

	Object[] lvalobj;
	int lvalidx;

	/**
	 * When true, object attribute keys are always output within quotes, see {@link #format(Object, int)}.
	 * When false, the attribute keys are left naked unless the key values contain special characters.
	 * Default is true (quoted keys).
	 */
	public static boolean STRICT = true;

	/**
	 * getValue compares this selector by reference to mean "the object itself". This lets the
	 * array converters reuse the scalar getters on a single element.
	 */
	private static final String USEOBJ = "\001";

	/**
	 * The column is pos - linepos + 1. This method always throws, so no caller continues past it.
	 */
	private void parseError(String msg)
	{ throw new RuntimeException(((source == null)?"":source + ": ") + " line=" + lineno + "/pos=" + (pos - linepos + 1) + ": " + msg); }

	/**
	 * Grows by 64 slots while there are fewer than 256 atoms, and by 256 after that. Returns its
	 * argument so parse methods can push and return in one step.
	 */
	private Object pushAtom(Object atom)
	{
		if (currAtom >= atoms.length) {
			Object[] newatoms = new Object[atoms.length + ((currAtom < 256)?64:256)];
			System.arraycopy(atoms, 0, newatoms, 0, atoms.length);
			atoms = newatoms;
		}

		atoms[currAtom++] = atom;

		return atom;
	}

	private int peekChar()
	{ return (pos >= text.length)?-1:((int)text[pos]); }

	/**
	 * Advances even past the end and returns -1 there, so a following pushBackChar puts pos back
	 * to text.length.
	 */
	private int nextChar()
	{ return (++pos > text.length)?-1:((int)text[pos - 1]); }

	private void pushBackChar()
	{ pos--; }

	/**
	 * Consumes through the newline, or to the end of text, and counts that line.
	 */
	private void skipTilEOL()
	{
		int ch;
		while ((ch = nextChar()) > 0 && ch != '\n') {};

		lineno++;
	}

	private int skipWhiteSpace()
	{
		int ch;

		for (;;) {
			while ((ch = nextChar()) >= 0 && (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
				if (ch == '\n') {
					linepos = pos;
					lineno++;
				}
			}

			if (ch == '/' && peekChar() == '*') {
				nextChar();
				while ((ch = nextChar()) != '*' || peekChar() != '/') {
					if (ch < 0) parseError("Unterminated /* comment");
				}
				nextChar();
			} else if (ch == '#' || (ch == '/' && peekChar() == '/')) {
				skipTilEOL();
			} else {
				break;
			}
		}

		return ch;
	}

	/**
	 * Consumes the next significant char and fails unless it is ch1, or ch2 when ch2 >= 0. The
	 * error shows up to 16 chars from the offending one. The char is returned so callers can tell
	 * which of the two matched.
	 */
	private int expect(int ch1, int ch2)
	{
		int ch = skipWhiteSpace();

		if (ch != ch1 && (ch2 < 0 || ch != ch2))
			parseError("Expecting `" + ((char)ch1) + ((ch2 < 0)?"":("' or `" + ((char)ch2))) + "': " + (new String(text, pos - 1, Math.min(16, text.length - pos + 1)) + "..."));

		return ch;
	}

	private static int isDigit(int ch)
	{ return (ch >= (int)'0' && ch <= (int)'9')?(ch - (int)'0'):-1; }

	private static int isHexDigit(int ch)
	{
		if (ch >= (int)'0' && ch <= (int)'9') return ch - (int)'0';
		if (ch >= (int)'a' && ch <= (int)'f') return ch - (int)'a' + 10;
		if (ch >= (int)'A' && ch <= (int)'F') return ch - (int)'A' + 10;

		return -1;
	}

	/**
	 * Accepts ASCII letters and underscore; digits are allowed only when start is false.
	 */
	private static boolean isIdentifierChar(int ch, boolean start)
	{
		return (ch >= (int)'a' && ch <= (int)'z') ||
			   (ch >= (int)'A' && ch <= (int)'Z') ||
			   (ch == (int)'_') ||
			   (!start && ch >= (int)'0' && ch <= (int)'9'); 
	}

	/**
	 * Reads an unsigned decimal or 0x-hex integer into a Long, with no sign, fraction or exponent.
	 * Values past the long range wrap as Java long arithmetic does. For example, "0x1F" gives
	 * 1*16+15 = 31.
	 */
	private Long parseNumber()
	{
		long number = 0;
		int ch;
		int radix = 10;
		int digit, ch2;

		if ((digit = isDigit(ch = skipWhiteSpace())) < 0) parseError("Expecting a number");

		// skipWhiteSpace has already consumed the first digit. For hex, nextChar eats the x, and
		// at least one hex digit must follow.
		if (ch == (int)'0' && ((ch2 = peekChar()) == (int)'x' || ch2 == (int)'X')) { // HEX
			do {
				nextChar();
				if (isHexDigit(peekChar()) < 0) parseError("Malformed hex number");

				while ((digit = isHexDigit(ch2 = nextChar())) >= 0) {
				  number = (number << 4) + digit;
				}
			} while (false);
		} else { // decimal
			do {
				// digit already holds the first digit's value and each pass reads one more, so
				// "42" gives 4*10+2 = 42.
				number = (number * 10) + digit;
				digit = isDigit(ch2 = nextChar());
			} while (digit >= 0);
		}

		// Both branches stop after consuming the first non-digit char, so it is put back for the
		// caller.
		pushBackChar();

		return (Long)pushAtom(new Long(number));
	}

	/**
	 * Accepts either quote kind and ends only at the same kind, so 'a"b' gives the three chars
	 * a"b. With no escapes the result is a plain slice of text. The first backslash switches to a
	 * buffer seeded with the chars before it.
	 */
	private String parseString()
	{
		StringBuffer buf = null;

		int limit = expect((int)'"', (int)'\'');
		int anchor = pos;
		int lineno2 = lineno;
		int ch;

		while ((ch = nextChar()) != limit) {
			if (ch == (int)'\\') {
				if (buf == null) {
					buf = new StringBuffer();
					buf.append(text, anchor, pos - 1 - anchor);
				}
				
				switch (ch = nextChar()) {
					case (int)'u':
					case (int)'x': {
						int u = 0;

						for (int n = (ch == (int)'u')?4:2; n > 0; n--) { // number of hex digits
							int digit;
							if ((digit = isHexDigit(nextChar())) < 0) parseError("Malformed \\uXXXX character");
							u = (u << 4) + digit;
						}

						ch = u;
						break;
					}

					case (int)'n': ch = (int)'\n'; break;
					case (int)'r': ch = (int)'\r'; break;
					case (int)'t': ch = (int)'\t'; break;
					case (int)'b': ch = (int)'\010'; break;
					case (int)'f': ch = (int)'\014'; break;
				}
			}

			// This also catches the end of text coming right after a backslash.
			if (ch < 0) parseError("Unterminated string (started on line " + lineno2 + ")");

			if (buf != null)
				buf.append((char)ch);
		}

		int anchor2 = pos;

		// pos is one past the closing quote, so the slice ends at anchor2 - 1.
		return (String)pushAtom((buf == null)?(new String(text, anchor, (anchor2 - 1) - anchor)):buf.toString());
	}

	/**
	 * With autoeval, the words null, undefined, true and false become their values; any other word
	 * stays a String. Object labels call this with autoeval false, so a key written null is the
	 * string "null".
	 */
	private Object parseIdentifier(boolean autoeval)
	{
		int anchor = -1;
		int ch;

		if ((ch = skipWhiteSpace()) < 0) {
			parseError("Unexpected EOF");
		}

		anchor = pos - 1;

		if (!isIdentifierChar(ch, true))
			parseError("Expecting identifier");

		while (isIdentifierChar(nextChar(), false)) {}

		pushBackChar();

		Object identifier = new String(text, anchor, pos - anchor);

		if (autoeval) {
			if (identifier.equals("null"))
				identifier = null;
			else if (identifier.equals("undefined"))
				identifier = UNDEFINED;
			else if (identifier.equals("true"))
				identifier = Boolean.TRUE;
			else if (identifier.equals("false"))
				identifier = Boolean.FALSE;
		}

		return pushAtom(identifier);
	}
	
	/**
	 * Parses one value, or several joined by '+'. position is where this value's single atom will
	 * sit.
	 */
	private Object parseValue()
	{
		Object term = null;
		int position = currAtom;
		int ch;

		do {
			// Peeks at the first significant char; each branch reads it again itself.
			ch = skipWhiteSpace();
			pushBackChar();
			switch (ch) {
				case (int)'{': term = parseObject(); break;
				case (int)'[': term = parseArray(); break;
				case (int)'"':
				case (int)'\'': term = parseString(); break;
				default:
					if (isDigit(ch) >= 0) term = parseNumber();
					else if (isIdentifierChar(ch, true)) {
						term = parseIdentifier(true);
						// A plain identifier, together with any .name or [key] accessors after it,
						// is looked up in scope. Without a scope it becomes UNDEFINED. Keywords
						// are no longer Strings at this point, so they skip this step.
						if (term != null && term instanceof String) {
							int position1 = currAtom;
							Object[] accessors = parseAccessorsExpr(term.toString());
							term = (scope == null)?UNDEFINED:handleGetValue(scope, accessors); // Autoeval identifier?
							// Drops the atoms pushed while parsing the accessors and overwrites
							// the identifier's atom with the looked-up value, leaving one atom for
							// this term.
							currAtom = position1;
							atoms[currAtom-1] = term;
						}
					} else parseError("Illegal term: " + (new String(text, pos, Math.min(text.length - pos, 10))) + "...");
			}

			// A second part leaves two atoms, which are merged into one string. For example, 'a' +
			// 1 + 'b' gives "a1", then "a1b".
			if (position + 2 == currAtom) {
				term = atoms[position] = atoms[position].toString() + term.toString();
				currAtom = position + 1;
			}
		} while ((ch = skipWhiteSpace()) == (int)'+'); // '+' joins multiple atoms (creates a string)

		pushBackChar();	// Push back the char that ended the value

		return term;
	}

	/**
	 * Gathers the element atoms pushed since position and builds [null, v0, null, v1, ...]. An
	 * empty list gives the one-slot {null}. A comma before ']' is accepted, as in [1,2,].
	 */
	private Object[] parseArray()
	{
		int position = currAtom;
		int lineno2 = lineno;
		int ch;

		expect((int)'[', -1);

		while ((ch = skipWhiteSpace()) != ']') {
			if (ch < 0)
				parseError("Missing terminating ] - opening [ on line " + lineno2);

			pushBackChar();

			parseValue();

			if (expect((int)',', (int)']') == ']') break;
		}

		Object[] array = new Object[currAtom == position?1:((currAtom - position) * 2)];

		for (int i = 1; i < array.length; i += 2) {
			// Odd slot i takes element i/2, so slots 1, 3 and 5 take the atoms at position,
			// position+1 and position+2.
			array[i] = atoms[position + (i / 2)];
		}

		// The array replaces the first element atom, and the rest are popped.
		atoms[position] = array;

		currAtom = position + 1;

		return array;
	}

	/**
	 * A label may be a quoted string, a Long number or a bare identifier. It stays on the atom
	 * stack for parseObject.
	 */
	private Object parseAttributeLabel()
	{
		int ch;

		if ((ch = skipWhiteSpace()) >= 0) {
			pushBackChar();

			if (ch == (int)'\'' || ch == (int)'\"') return parseString();
			if (isDigit(ch) >= 0) return parseNumber();
			if (isIdentifierChar(ch, true)) return parseIdentifier(false);
		}

		parseError("Expecting object attribute");

		return null;
	}

	/**
	 * Each attribute pushes a label atom and then a value atom, so the atoms since position
	 * already form the key/value layout and are copied as they are. "{}" yields a zero-length
	 * array. Duplicate keys are all kept, and lookups find the first one.
	 */
	private Object[] parseObject()
	{
		int position = currAtom;
		int lineno2 = lineno;
		int ch;

		expect((int)'{', -1);

		while ((ch = skipWhiteSpace()) != '}') {
			if (ch < 0)
				parseError("Missing terminating } - opening { on line " + lineno2);

			pushBackChar();

			parseAttributeLabel();

			expect((int)':', -1);

			parseValue();

			if (expect((int)',', (int)'}') == '}') break;
		}

		Object[] object = new Object[currAtom - position];
		System.arraycopy(atoms, position, object, 0, object.length);
		atoms[position] = object;

		currAtom = position + 1;

		return object;
	}

	/**
	 * Builds the accessors of a dotted or bracketed path, padded with nulls, and readers stop at
	 * the first null. With startingString null, a leading name needs no dot, so "a.b[0]" gives
	 * {"a","b",0L}. With a startingString, the loop ends quietly at the first char that is not '.'
	 * or '['; otherwise such a char is an error. The local pos here indexes tmp, not the text.
	 */
	private Object[] parseAccessorsExpr(String startingString)
	{
		Object[] tmp = new Object[16];
		boolean startingStringImplicit = false;
		int pos = 0;

		if (startingString == null) {
			int ch = skipWhiteSpace();
			if (ch != (int)'[' && ch != (int)'.') startingStringImplicit = true;
			pushBackChar();
		} else {
			tmp[pos++] = startingString;
  		}

		int ch;

		while ((ch = skipWhiteSpace()) >= 0) {
			if (startingStringImplicit) {
				startingStringImplicit = false;
				pushBackChar();
				ch = '.';
			} else if (ch != (int)'.' && ch != (int)'[') {
				if (startingString != null) {
					pushBackChar();
					break;
				}
				parseError("Unknown term");
			}

			int ch2 = skipWhiteSpace();

			pushBackChar();

			// Digits give a Long key, and a name after a dot is taken as text. Inside brackets, a
			// name is parsed as a full value, so [x] is looked up in scope (UNDEFINED without
			// one); anything else must be a quoted string.
			Object accessor;

			// Note: !! Remember accessor key can be a 'computed' value,
			// i.e. can be an arbitrary atom, i.e. string, number or expression, etc...

			if (isDigit(ch2) >= 0)
				accessor = parseNumber();
			else if (ch == (int)'.')
				accessor = (String)parseIdentifier(false);
			else if (isIdentifierChar(ch2, true))
				accessor = parseValue();
			else
				accessor = parseString();

			// A bracketed key must be closed by ']'.
			if (ch == (int)'[') expect((int)']', -1);

			// Grows by 16 when full, and the unused tail stays null.
			if (pos >= tmp.length) {
				Object[] newtmp = new Object[pos + 16];
				System.arraycopy(tmp, 0, newtmp, 0, pos);
				tmp= newtmp;
			}

			tmp[pos++] = accessor;
	  }

	  return tmp;
	}

	private SON(String source, int lineno, char[] text, Object scope)
	{
		this.source = source;
		this.lineno = lineno;
		this.linepos = 0;
		this.text = text;
		this.scope = scope;

		atoms = new Object[32];

		currAtom = 0;
	}

	/**
	 * An Object[] is classified by slot 0, where null means array. A Boolean reaches the last
	 * branch and reports its class name.
	 */
	public static String typeOf(Object obj)
	{
		return obj == null?
				TYPE_NULL:
				(obj == UNDEFINED?
					TYPE_UNDEFINED:
					((obj instanceof Number)?
						TYPE_NUMBER:
						((obj instanceof BigInteger)?TYPE_NUMBER:
						((obj instanceof String)?
							TYPE_STRING:
							((obj instanceof Object[])?
								((((Object[])obj).length >= 1 && ((Object[])obj)[0] == null)?TYPE_ARRAY:TYPE_OBJECT):
								 obj.getClass().getName())))));
	}

	/**
	 * Copies each container and recurses only into value slots at odd indices, so keys and
	 * non-container leaves are shared. This suits both layouts, since array elements also sit at
	 * odd slots.
	 */
	public static Object deepCopy(Object obj)
	{
		if (obj instanceof Object[]) {
			Object[] obj2 = ((Object[])obj).clone();
			for (int i = 0; i + 1 < obj2.length; i += 2) {
				obj2[i + 1] = deepCopy(obj2[i + 1]);
			}
			return obj2;
		} else {
			return obj;
		}
	}

	/**
	 * INT_ACCESSOR addresses by idx instead of key, and SET_VALUE writes value instead of reading.
	 */
	private final static int INT_ACCESSOR = 0x01;
	private final static int SET_VALUE = 0x02;

	/**
	 * Reads return the value or UNDEFINED. Writes return the container: the same array when
	 * updated in place, a new one when it had to grow or shrink. Callers must therefore store the
	 * result.
	 */
	private static Object handleAccess(int flags, Object obj, Object key, int idx, Object value)
	{
		if (!(obj instanceof Object[]) || obj == null || obj == UNDEFINED)
			throw new RuntimeException("Objects of type " + SON.typeOf(obj) + " do not have any attributes");

		if ((flags & INT_ACCESSOR) == 0 && (key == null || key == UNDEFINED))
			throw new RuntimeException("Accessor may not be null or undefined");

		Object[] hashTable = (Object[])obj;
		int tableLen = hashTable.length;

		// A null first element marks an array
		if (tableLen > 0 && hashTable[0] == null) { // Array?
			// Automatic conversion from string to number is expected here
			if ((flags & INT_ACCESSOR) == 0) {
				// "length" is a pseudo-key. Reading it gives the element count as a Long. Writing
				// it returns a new array truncated or padded with null elements, leaving the
				// original untouched.
				if (key instanceof String && key.equals("length")) {
					// Reading returns the array length, writing returns a copy resized to the given length
					if ((flags & SET_VALUE) == 0) return new Long(tableLen / 2);

					idx = 0;

					if (value == null || value == UNDEFINED || !(value instanceof Number || value instanceof BigInteger) || (idx = ((value instanceof Number)?(((Number)value).intValue()):(((BigInteger)value).intValue()))) < 0)
						throw new RuntimeException("Bad array length: " + ((idx<0)?Integer.toString(idx):SON.typeOf(value)), null);

					// For example, 2 elements (4 slots) set to length 3 gives 6 slots with the
					// last element null. Length 0 gives the one-slot empty array.
					Object[] intArray = new Object[(idx <= 0)?1:(idx * 2)];

					System.arraycopy(hashTable, 0, intArray, 0, (hashTable.length < intArray.length)?hashTable.length:intArray.length);

					return intArray;
				}

				// A non-numeric key is parsed as decimal text, so "2" addresses element 2. Text
				// that is not a number reads as UNDEFINED and throws on write.
				if (key instanceof Number) // obj[numObj]
					idx = ((Number)key).intValue();
				else if (key instanceof BigInteger) // obj[numObj]
					idx = ((BigInteger)key).intValue();
				else {
					try {
						idx = Integer.parseInt(key.toString());// obj[strObj]
					} catch (NumberFormatException nfe) {
					if ((flags & SET_VALUE) == 0) return UNDEFINED;
					throw new RuntimeException("Array index");
					}
				}
			}
			
			// Negative index: reading returns undefined, writing fails
			if (idx < 0) {
				if ((flags & SET_VALUE) == 0) return UNDEFINED;
				throw new RuntimeException("Array index is negative");
			}

			// Writing past the end reallocates to (idx + 1) * 2 slots with the new elements set to
			// UNDEFINED. Writing UNDEFINED past the end changes nothing.
			if (idx >= hashTable.length / 2) { // We are about to grow array...
				if ((flags & SET_VALUE) == 0) return UNDEFINED;
				if (value == UNDEFINED) return hashTable;

				Object[] newObj = new Object[(idx + 1) * 2];

				System.arraycopy(hashTable, 0, newObj, 0, hashTable.length);

				// i walks the odd slots down from the new last one while they lie beyond the old
				// array. For example, 4 old slots and idx 4 give 10 slots, and i visits 9, 7 and
				// 5.
				for (int i = newObj.length + 1; (i -= 2) >= hashTable.length;
					 newObj[i] = UNDEFINED);

				hashTable = newObj;
			}

			if ((flags & SET_VALUE) == 0) // Reading?
				return hashTable[(idx * 2) + 1];

			// Storing UNDEFINED in the last element removes it, along with any UNDEFINED elements
			// just before it. For example, [a, undefined, b] with idx 2 starts at i = 4; slot 3 is
			// UNDEFINED so i becomes 2; slot 1 holds a, so 2 slots are kept, giving [a].
			if (value == UNDEFINED && idx + 1 == hashTable.length/2) { // Setting to undefined and it is the last element: shrink
				int i = hashTable.length - 2;
				while (i > 0 && hashTable[i - 1] == UNDEFINED) i -= 2;
				if (i == 0) i = 1; // Always leave an empty array, not null

				System.arraycopy(hashTable, 0, hashTable = new Object[i], 0, i);
			} else {
				hashTable[(idx * 2) + 1] = value;
			}

			return hashTable;
		} else { // Object
			// On an object, getArraySlot and setArraySlot use the index as a Long key. Through the
			// toString comparison below, that key also matches "3".
			if ((flags & INT_ACCESSOR) != 0) { // Integer accessor on an object: the index is the key
				key = new Long(idx);
			}

			int idx2 = -1;

			// A pair is free when its key is null or UNDEFINED or its value is UNDEFINED. Keys
			// match by identity, by equals or by equal toString, so Long 1 and "1" are the same
			// key. Setting a value to UNDEFINED therefore deletes that attribute.
			for (int i = 0; i < hashTable.length; i += 2) { // Search existing keys
				if (hashTable[i] != null && hashTable[i] != UNDEFINED && hashTable[i + 1] != UNDEFINED) { // Existing key
					if (hashTable[i] == null || (hashTable[i] != key && !hashTable[i].equals(key) && !hashTable[i].toString().equals(key.toString())))
						continue;

					if ((flags & SET_VALUE) == 0) // Reading?
						return hashTable[i + 1];

					hashTable[i + 1] = value;

					return hashTable;
				} else {
					// Remembers the last free pair seen, which is where a new key goes.
					idx2 = i; // Find an empty place for the new key
				}
			}

			if ((flags & SET_VALUE) == 0) return UNDEFINED; // Reading? No such key so return UNDEFINED

			// The object is copied with one more pair only when no pair is free. Objects from
			// newObject(n) therefore fill their free pairs in place, highest first.
			if (idx2 < 0) { // No free place so grow object
				System.arraycopy(hashTable, 0, hashTable = new Object[(idx2 = hashTable.length) + 2], 0, idx2);
			}

			hashTable[idx2] = key;
			hashTable[idx2 + 1] = value;

			return hashTable;
		}
	}

	/**
	 * Follows accessors from obj up to the first null entry. A missing or non-container step
	 * yields UNDEFINED instead of throwing.
	 */
	private static Object handleGetValue(Object obj, Object[] accessors)
	{
		Object value = obj;

		for (int i = 0; i < accessors.length; i++) {
			if (accessors[i] == null) break;

			if (value == null || value == UNDEFINED || !(value instanceof Object[])) return UNDEFINED;

			value = handleAccess(0, value, accessors[i], 0, null);
		}

		return value;
	}

	/**
	 * Parses exactly one value, and anything after it other than whitespace or comments is an
	 * error. Values found through scope are returned as the same references, not copies.
	 */
	public static Object parse(String source, int lineno, String str, Object scope)
	{
		SON parser = new SON(source, lineno, str.toCharArray(), scope);

		Object value = parser.parseValue();

		if (parser.skipWhiteSpace() >= 0) {
			parser.parseError("Unexpected garbage after value");
		}
			
		return value;
	}

	public static Object parse(String source, int lineno, String str)
	{ return parse(source, lineno, str, (Object)null); }

	public static Object parse(String str)
	{ return parse(null, 1, str); }

	/**
	 * Parses twice. The first pass, with no scope, turns every plain identifier into UNDEFINED;
	 * the second resolves identifiers against that result. So {a:1, b:a} gives b = 1, but in {a:1,
	 * b:a, c:b} c stays UNDEFINED, because b was undefined after the first pass.
	 */
	public static Object parseWithSelfScope(String str)
	{ Object scope = parse(null, 1, str); return parse(null, 1, str, scope); }

	public static Object parse(String str, Object scope)
	{ return parse(null, 1, str, scope); }

	/**
	 * The selector text also serves as the label in error messages.
	 */
	public static Object[] parseAccessors(String expr)
	{ return (new SON(expr, 1, expr.toCharArray(), null)).parseAccessorsExpr(null); }

	/**
	 * Writes value at the path relSelector, creating objects for missing intermediate steps.
	 * objStack[i] holds the container reached after i accessors. The returned root may be a new
	 * array.
	 */
	public static Object setValue(Object obj, String relSelector, Object value)
	{
		Object accessors[] = SON.parseAccessors(relSelector);
		Object objStack[] = new Object[accessors.length];
		Object nextObj = null;
		int accessorsLastValidIndex;

		// Finds the last real accessor, skipping the null padding.
		for (accessorsLastValidIndex = accessors.length - 1; accessors[accessorsLastValidIndex] == null; accessorsLastValidIndex--) {}

		objStack[0] = obj;
		for (int i = 0; i <= accessorsLastValidIndex; i++) {
			if (i < accessorsLastValidIndex) {
				objStack[i + 1] = nextObj = SON.getAttribute(objStack[i], accessors[i]);
			}
			// A missing step is first set to EMPTYOBJECT. The next iteration's write then
			// allocates a real object, which is attached to its parent below.
			if (i == accessorsLastValidIndex || nextObj == null || nextObj == UNDEFINED) {
				Object newObj = SON.setAttribute(objStack[i], accessors[i], (i == accessorsLastValidIndex) ? value : (objStack[i + 1] = EMPTYOBJECT));
				if (newObj != objStack[i] && i > 0)
					setAttribute(objStack[i - 1], accessors[i - 1], newObj); // Attach a reallocated object to its parent
				objStack[i] = newObj;
			}
		}

		return objStack[0];
	}

	/**
	 * Wrappers over handleAccess. The two setters return the container to keep, since it may be
	 * reallocated.
	 */
	public static Object getAttribute(Object obj, Object keyObj)
	{ return handleAccess(0, obj, keyObj, 0, null); }

	public static Object setAttribute(Object obj, Object keyObj, Object value)
	{ return handleAccess(SET_VALUE, obj, keyObj, 0, value); }

	public static Object getArraySlot(Object obj, int idx)
	{ return handleAccess(INT_ACCESSOR, obj, null, idx, null); }

	public static Object setArraySlot(Object obj, int idx, Object value)
	{ return handleAccess(INT_ACCESSOR | SET_VALUE, obj, null, idx, value); }

	/**
	 * Returns obj when its length already matches. Otherwise it returns a new array with the
	 * leading elements copied and any extra elements null. A non-array obj is replaced by newlen
	 * null elements and its contents are dropped.
	 */
	public static Object setArrayLength(Object obj, int newlen)
	{
		Object retObj;

		if (obj instanceof Object[] && ((Object[])(retObj = obj)).length != 0 && ((Object[])retObj)[0] == null) {
			if (((Object[])retObj).length / 2 == newlen) return retObj; // No change in length

			Object[] newarr = (Object[])(retObj = newArray(newlen));

			System.arraycopy(((Object[])obj), 0, ((Object[])retObj), 0, newarr.length < ((Object[])obj).length?newarr.length:((Object[])obj).length);
		} else {
			retObj = newArray(newlen);
		}

		return retObj;
	}

	/**
	 * Gives the element count for arrays and 0 for anything else, including objects.
	 */
	public static int getArrayLength(Object obj)
	{
		Object[] array;
		return ((obj instanceof Object[]) && (array = (Object[])obj) != null && array.length != 0 && ((Object[])array)[0] == null)?((Object[])array).length / 2:0;
	}

	/**
	 * Counts pair slots, so free pairs are included. For an array it gives the element count.
	 */
	public static int countObjectAttributes(Object obj)
	{ return (obj == null || !(obj instanceof Object[]))?0:(((Object[])obj).length / 2); }

	/**
	 * Raw access by pair index with no bounds or free-slot checks, so callers may see null or
	 * UNDEFINED.
	 */
	public static Object getAttributeKey(Object obj, int idx)
	{ return ((Object[])obj)[idx * 2]; }

	public static Object getAttributeValue(Object obj, int idx)
	{ return ((Object[])obj)[(idx * 2) + 1]; }

	/**
	 * USEOBJ returns obj unchanged. Any other selector is parsed anew on each call.
	 */
	public static Object getValue(Object obj, String relSelector)
	{ return (relSelector == USEOBJ)?obj:handleGetValue(obj, parseAccessors(relSelector)); }

	public static Object getObjectValue(Object obj, String relSelector)
	{ return SON.getValue(obj, relSelector); }

	public static Object getObjectValue(Object obj, String relSelector, Object defObj)
	{ Object val = getValue(obj, relSelector); return (val == UNDEFINED)?defObj:val; }

	/**
	 * null and UNDEFINED both give null here. The next overload gives the default only for
	 * UNDEFINED.
	 */
	public static String getStringValue(Object obj, String relSelector)
	{ Object val = getObjectValue(obj, relSelector); return (val == null || val == UNDEFINED)?null:val.toString(); }

	public static String getStringValue(Object obj, String relSelector, String defStr)
	{ Object val = getObjectValue(obj, relSelector); return (val == null)?null:((val == UNDEFINED)?defStr:val.toString()); }

	/**
	 * Numeric strings are parsed. Anything else is cast to Number, so a missing value, a Boolean
	 * or a non-numeric string throws ClassCastException. Wider numbers are truncated by intValue.
	 */
	public static int getIntValue(Object obj, String relSelector)
	{ Object val = getObjectValue(obj, relSelector);
	  try { if (val instanceof String) return Integer.parseInt((String)val); } catch (Exception e) {}
	  return (val instanceof BigInteger)?((BigInteger)val).intValue():((Number)val).intValue();
	}

	/**
	 * Only UNDEFINED yields the default; null still reaches the Number cast.
	 */
	public static int getIntValue(Object obj, String relSelector, int defInt)
	{ Object val = getValue(obj, relSelector);
	  if (val == UNDEFINED) return defInt;
	  try { if (val instanceof String) return Integer.parseInt((String)val); } catch (Exception e) {}
	  return (val instanceof BigInteger)?((BigInteger)val).intValue():((Number)val).intValue();
	}

	public static long getLongValue(Object obj, String relSelector)
	{ Object val = getObjectValue(obj, relSelector);
	  try { if (val instanceof String) return Long.parseLong((String)val); } catch (Exception e) {}
	  return (val instanceof BigInteger)?((BigInteger)val).longValue():((Number)val).longValue();
	}

	public static long getLongValue(Object obj, String relSelector, long defLong)
   	{ Object val = getValue(obj, relSelector);
	  if (val == UNDEFINED) return defLong;
	  try { if (val instanceof String) return Long.parseLong((String)val); } catch (Exception e) {}
	  return (val instanceof BigInteger)?((BigInteger)val).longValue():((Number)val).longValue();
	}

	/**
	 * null and UNDEFINED are false. A number is false only when its longValue is 0, so 0.5 is
	 * false. A string is false only when empty. Any other value, including an empty object or
	 * array, is true.
	 */
	public static boolean booleanValue(Object obj)
	{ return (obj == UNDEFINED || obj == null)?false:((obj instanceof Boolean)?((Boolean)obj):((obj instanceof Number)?((((Number)obj).longValue())!=0):((obj instanceof String)?(((String)obj).length() > 0):true))); }

	public static boolean getBoolValue(Object obj, String relSelector)
	{ return booleanValue(getObjectValue(obj, relSelector)); }

	/**
	 * The path is resolved twice: once to test for UNDEFINED, once to convert.
	 */
	public static boolean getBoolValue(Object obj, String relSelector, boolean defBool)
	{ return (getValue(obj, relSelector) == UNDEFINED)?defBool:booleanValue(getObjectValue(obj, relSelector)); }

	/**
	 * Returns numBytes elements, all null; 0 returns the shared EMPTYARRAY.
	 */
	public static Object newArray(int numBytes)
	{ return (numBytes == 0)?EMPTYARRAY:(new Object[numBytes * 2]); }

	/**
	 * Returns numBytes free pairs. Slot 0 is set to UNDEFINED because a null there would make
	 * typeOf and handleAccess treat the result as an array.
	 */
	public static Object newObject(int numBytes)
	{ if (numBytes == 0) return EMPTYOBJECT; Object[] obj = new Object[numBytes * 2]; obj[0] = UNDEFINED; return obj; }

	/**
	 * length counts raw slots, not pairs, so two pairs need length 4. If the first copied key is
	 * null, the result reads as an array.
	 */
	public static Object newObject(Object[] attributesArray, int offset, int length)
	{ if (length == 0) return EMPTYOBJECT; Object[] obj = new Object[length]; System.arraycopy(attributesArray, offset, obj, 0, length); return obj; }

	public static Object newObject(Object... attributesArray)
	{ return newObject(attributesArray, 0, attributesArray.length); }

    /**
     * Booleans, numbers and UNDEFINED print bare, so numeric keys stay unquoted even when STRICT
     * is set. With nakedKey, a string made only of identifier chars prints without quotes.
     * Anything else is quoted and escaped.
     */
    private static void format(Object obj, boolean nakedKey, StringBuffer buf)
	{
		if (obj == null) {
			buf.append("null");
		} else if ((obj instanceof Boolean) || (obj instanceof Number) || (obj instanceof BigInteger) || obj == UNDEFINED) {
			buf.append(obj.toString());
		} else {
			String str = obj.toString();
			int len = str.length();
			char ch;

			// Identifier-like keys may be written without quotes
			if (nakedKey && len > 0 && isIdentifierChar((int)str.charAt(0), true)) {
				int i = 1;
				while (i < len && isIdentifierChar((int)str.charAt(i), false)) i++;
				if (i >= len) {
					buf.append(str);
					return;
				}
			}

			buf.append((char)0x22);

			for (int i = 0; i < len; i++) {
				switch (ch = str.charAt(i)) {
					case 0x0A: buf.append("\\n"); break;
					case 0x0D: buf.append("\\r"); break;
					case 0x09: buf.append("\\t"); break;
					case 0x22: buf.append("\\\""); break;
					case 0x5C: buf.append("\\\\"); break;
					case 0x08: buf.append("\\b"); break;
					case 0x0C: buf.append("\\f"); break;
					default:
					  if (ch < 0x20 || ch > 0x7E) {
						  buf.append("\\u");
						  for (int j = 12; j >= 0; j -= 4) buf.append("0123456789ABCDEF".charAt((ch >> j) & 0x0F));
					  } else buf.append(ch);
			  }
			}
			buf.append((char)0x22);
		}
	}

	/**
	 * indent2 is the indentation step. When it is positive, every item after the first goes on its
	 * own line, aligned indent2 columns right of the opening bracket.
	 */
	private static void formatValue(Object obj, StringBuffer buf, int indent2)
	{
		if (obj instanceof Object[]) {
			Object[] array = (Object[])obj;
			boolean isObject = (array.length == 0 || array[0] != null);
			// The column where the bracket is about to go, plus the step; lastIndexOf gives -1
			// before the first newline.
			int indent = indent2 + buf.length() - buf.lastIndexOf("\n") - 1;

			buf.append(isObject?'{':'[');

			// Starting at slot 1 makes array[i] the value and array[i - 1] the key. The first item
			// gets indent2 - 1 spaces after the bracket, which puts it in the same column as the
			// later items. With step 4 at column 0, the output is "{   \"a\":1,\n    \"b\":2}".
			for (int i = 1, needcomma = 0, ind = indent2 - 1; i < array.length; i += 2) { // Value is supposed to be in next array item
				// Free pairs are left out of objects, but arrays print every element, including
				// undefined ones.
				if (isObject && (array[i - 1] == null || array[i - 1] == UNDEFINED || array[i] == UNDEFINED)) continue;

				if (needcomma != 0) {
					buf.append(',');
					if (indent2 > 0) buf.append('\n');
					// With step 0 no newline is written and ind is 0, which gives compact output.
					ind = (indent2 > 0)?indent:0;
				}
		  		needcomma = 1;
		  		for (int j = 0; j < ind; j++) buf.append(' ');

				if (isObject) {
					format(array[i - 1], !STRICT, buf); buf.append(':');
				}

				formatValue(array[i], buf, indent2);
			}

			buf.append(isObject?'}':']');
		} else {
			format(obj, false, buf);
		}
	}

	/**
	 * Format into JSON the object passed as argument
	 * 
	 * @param obj the object to be formatted into JSON
	 * @param indentation number of characters for indentation
	 */
	public static String format(Object obj, int indentation)
	{ StringBuffer buf = new StringBuffer(); formatValue(obj, buf, indentation); return buf.toString(); }

	/**
	 * Formats with a step of 4 and deletes the newlines, keeping the padding: {"a":1,"b":2}
	 * becomes "{   \"a\":1,    \"b\":2}".
	 */
	public static String prettify(Object obj)
	{ return format(obj, 4).replace("\n", ""); }

	// Set the defined attributes of obj1 on obj2 (or on a new object if obj2 is missing)
	public static Object mergeAttributes(Object obj1, Object obj2)
	{
		// A missing target starts as EMPTYOBJECT, so the first write allocates a fresh object.
		if (obj2 == null || obj2 == UNDEFINED) obj2 = EMPTYOBJECT;
		if (obj1 == null || obj1 == UNDEFINED) return obj2;

		// Values from obj1 are not deep copied
		Object[] array2 = (Object[])obj1;

		// Only live pairs are copied, so an array obj1, whose key slots are null, adds nothing. An
		// existing obj2 is changed in place where it has room, and the returned reference must
		// replace it.
		for (int i = 0; i < array2.length; i += 2) {
			if (array2[i] != null && array2[i] != UNDEFINED && array2[i + 1] != UNDEFINED)
				obj2 = setAttribute(obj2, array2[i], array2[i + 1]);
		}

		return obj2;
	}

	/**
	 * Each index stays below the array length, so every setArraySlot writes in place. Elements are
	 * stored as Integer, and an empty argument returns the shared EMPTYARRAY.
	 */
	public static Object newIntArray(int... intArray)
	{
		if (intArray == null) return null;

		Object obj = newArray(intArray.length);

		for (int i = 0; i < intArray.length; i++) {
			obj = setArraySlot(obj, i, new Integer(intArray[i]));
		}

		return obj;
	}

	/**
	 * Converts each element with getIntValue through USEOBJ, so numeric strings are parsed. A
	 * non-array obj gives an empty int[].
	 */
	public static int[] parseIntArray(Object obj)
	{
		if (obj == SON.UNDEFINED || obj == null) return null;

		int[] intArray = new int[getArrayLength(obj)];

		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = getIntValue(getArraySlot(obj, i), SON.USEOBJ);
		}

		return intArray;
	}

	public static Object newStringArray(String... stringArray)
	{
		if (stringArray == null) return null;

		Object obj = newArray(stringArray.length);

		for (int i = 0; i < stringArray.length; i++) {
			obj = setArraySlot(obj, i, stringArray[i]);
		}

		return obj;
	}

	public static Object newObjectArray(Object... objArray)
	{
		if (objArray == null) return null;

		Object obj = newArray(objArray.length);

		for (int i = 0; i < objArray.length; i++) {
			obj = setArraySlot(obj, i, objArray[i]);
		}

		return obj;
	}

	/**
	 * null and UNDEFINED elements become null, and other elements are converted with toString.
	 */
	public static String[] parseStringArray(Object obj)
	{
		if (obj == SON.UNDEFINED || obj == null) return null;

		String[] stringArray = new String[getArrayLength(obj)];

		for (int i = 0; i < stringArray.length; i++) {
			stringArray[i] = getStringValue(getArraySlot(obj, i), USEOBJ);
		}

		return stringArray;
	}
}
