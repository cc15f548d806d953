/*
 * Parses an SXP text file into an Assembly model by recursive descent, and runs a command-line
 * tool that writes that model out through one of three writers. main checks the arguments, parses
 * each referenced file and registers its assembly in Repository.instance, then parses the primary
 * file, registers it too and passes it to the writer chosen by the format flag. Parsing starts at
 * the instance readAssembly(): header() creates the Assembly, and then namespace, class, interface
 * and delegate blocks build ExportClazz objects with their fields, methods and attributes. All
 * rule methods share the token cursor state: jj_2_* and jj_3_* scan two tokens ahead without
 * consuming them to choose between alternatives, and the jj_la1 records feed
 * generateParseException's list of expected tokens.
 */
package com.ibm.bluez.mZc.stubs;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.Assembly;
import com.ibm.bluez.mZc.Attribute;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.MemberAccess;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * SXP to source program converter. <br>
 */
@SuppressWarnings("hiding")
public class StubGen implements StubGenConstants {

	/**
	 * Compared with the text after the first space of the header token; a mismatch only prints a
	 * warning and parsing goes on.
	 */
	private static final String SXP_VERSION = "2.0"; //$NON-NLS-1$

	/**
	 * Created by header() and filled by clazz(), intf() and delegate(); the static readAssembly
	 * returns it after a successful parse.
	 */
	private Assembly assembly;
	/**
	 * Set by namespace(); clazzType() prefixes it to unqualified class names, so it only affects
	 * names read after the namespace block.
	 */
	private String namespace;

	/**
	 * token is the last consumed token; its next chain holds tokens already fetched by lookahead,
	 * so they are not read from the lexer twice.
	 */
	public StubGenTokenManager token_source;
	JavaCharStream jj_input_stream;
	public Token token;
	public Token jj_nt;
	/**
	 * Cached kind of the token after token; -1 means not fetched yet, and every consume resets it
	 * to -1.
	 */
	private int jj_ntk;
	/**
	 * jj_scanpos is the lookahead cursor; jj_lastpos is the furthest token the current scan has
	 * reached.
	 */
	private Token jj_scanpos;
	private Token jj_lastpos;
	/**
	 * Tokens still allowed in the current lookahead; jj_scan_token counts it down each time the
	 * scan moves past jj_lastpos.
	 */
	private int jj_la;

	/**
	 * Main program.
	 */
	public static void main(String[] args) {
		// Index of the primary SXP file in args: 1 when the first argument suppresses the banner,
		// otherwise 0.
		int first = 0;
		if (args.length > 0
				&& (args[0].equals("-nologo") || args[0].equals("--nologo"))) { //$NON-NLS-1$ //$NON-NLS-2$
			first = 1;
		} else {
			System.out.println("Mote Runner Stubs Generator"); //$NON-NLS-1$
			System.out.println("(C) IBM Corp.  All rights reserved.\n"); //$NON-NLS-1$
		}
		// The format flag must be the second-to-last argument. For example, with "-nologo a.sxp
		// b.sxp -java out", first is 1, format is "-java", a.sxp is the primary file, b.sxp is
		// referenced and "out" is the target.
		String format = null;
		if (args.length - 2 >= 0) {
			format = args[args.length - 2];
			if (!"-cs".equals(format) && !"-java".equals(format) && !"-json".equals(format)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				format = null;
			}
		}
		// Three arguments is the minimum (file, flag, target). Usage errors exit with status 1 and
		// missing input files with status 2.
		if (args.length < 3 || args[first].endsWith("-help") || format == null) { //$NON-NLS-1$
			System.out
					.println("usage: java -jar stubs.jar [-nologo] " //$NON-NLS-1$
							+ "sxp-file [referenced-sxp-file...] {-java output-dir | -cs file.cs | -json filename}"); //$NON-NLS-1$
			System.exit(1);
		}
		// Every input file, the primary one included, is checked before any parsing starts.
		for (int i = first; i < args.length - 2; i++) {
			if (!new File(args[i]).exists()) {
				System.out.println("file not found: " + args[i]); //$NON-NLS-1$
				System.exit(2);
			}
		}

		// Referenced assemblies are put in Repository.instance before the primary file is parsed
		// and written.
		for (int i = first + 1; i < args.length - 2; i++) {
			addlib(args[i]);
		}

		// The last argument is an output directory or a file name, depending on the format.
		pr(args[first], format, args[args.length - 1]);
	}

	private static void addlib(String file) {
		Assembly assembly = readAssembly(file);
		Repository.instance.add(assembly);
	}

	/**
	 * Parses, registers and then writes. main has already validated the format, so the else branch
	 * is reached only by other callers passing an unknown flag.
	 */
	private static void pr(String srcFile, String fmt, String destDir) {
		Assembly assembly = readAssembly(srcFile);
		Repository.instance.add(assembly);
		if ("-cs".equals(fmt)) { //$NON-NLS-1$
			AssemblyToCSharp.write(assembly, destDir);
		} else if ("-java".equals(fmt)) { //$NON-NLS-1$
			AssemblyToJava.write(assembly, destDir);
		} else if ("-json".equals(fmt)) { //$NON-NLS-1$
			AssemblyToJson.write(assembly, destDir);
		} else {
			throw new IllegalArgumentException("Unknown output format " + fmt); //$NON-NLS-1$
		}
	}

	/**
	 * Reads an SXP source file. <br>
	 * 
	 * @param filename SXP source file name
	 * @return an assembly
	 */
	public static Assembly readAssembly(String filename) {
		// Checked exceptions and TokenMgrError are both wrapped in IllegalStateException, so
		// callers handle a single unchecked type for any read, lex or parse failure. The input is
		// decoded as UTF-8.
		InputStream inputStream;
		StubGen parser;
		try {
			inputStream = new FileInputStream(filename);
			parser = new StubGen(inputStream, "UTF-8"); //$NON-NLS-1$
			parser.readAssembly();
		} catch (Exception | TokenMgrError e) {
			throw new IllegalStateException(e);
		}
		return parser.assembly;
	}
	
	/**
	 * Maps keyword text to a ClazzAccess constant by building its enum name, for example a
	 * modifier "abstract" becomes ACC_ABSTRACT. null maps to 0, and text with no matching constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private int kwToClazzFlag(String modifier) {
		return modifier == null ? 0 : ClazzAccess.valueOf("ACC_"+modifier.toUpperCase()).getValue(); //$NON-NLS-1$
	}
	
	/**
	 * null means the optional keyword slot was empty and leaves flag unchanged.
	 */
	private int addClazzFlag(int flag, String modifier) throws ParseException {
		if (modifier == null) {
			return flag;
		} else {
			int nf = kwToClazzFlag(modifier);
			// A keyword repeats when all of its bits are already set. For "public public", the
			// second call finds ACC_PUBLIC's bits in flag and throws.
			if ((flag & nf) == nf) {
				throw new ParseException("Keyword `" + modifier + "' repeated."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return flag | nf;
		}
	}
	
	/**
	 * The member counterpart of kwToClazzFlag, resolving through MemberAccess instead.
	 */
	private int kwToMemberFlag(String modifier) {
		return modifier == null ? 0 : MemberAccess.valueOf("ACC_"+modifier.toUpperCase()).getValue(); //$NON-NLS-1$
	}
	
	private int addMemberFlag(int flag, String modifier) throws ParseException {
		if (modifier == null) {
			return flag;
		} else {
			int nf = kwToMemberFlag(modifier);
			if ((flag & nf) == nf) {
				throw new ParseException("Keyword `" + modifier + "' repeated."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return flag | nf;
		}
	}
		
	/**
	 * Collects the doc text from the comments the lexer attached to t. specialToken links point
	 * backward, so the code first walks to the oldest one and then forward through next. Only
	 * images starting with ";;!" are kept, joined without separators; the result is "" when there
	 * are none.
	 */
	private String doc(Token t) {
		if (t.specialToken == null) return ""; //$NON-NLS-1$
		Token temp = t.specialToken;
		while (temp.specialToken != null) temp = temp.specialToken;
		StringBuilder sb = new StringBuilder();
		while (temp != null) {
			if (temp.image.startsWith(";;!")) { //$NON-NLS-1$
				sb.append(temp.image);
			}
			temp = temp.next;
		}
		return sb.toString();
	}
	
	/**
	 * Grammar: Assembly := Header (Namespace | Clazz | Interface | Delegate)* End EOF <br>
	 */
	private final void readAssembly() throws ParseException {
		// header() must run first because it creates the Assembly that the later blocks add to.
		header();
		
		SEC1: while (true) {
			// Each listed kind can start a block. A two-token lookahead then decides between
			// namespace, class and interface, because leading attributes (kind 44) can begin more
			// than one of them.
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 10:
			case 12:
			case 13:
			case 14:
			case 44:
				// Each jj_2_n call scans ahead without consuming tokens and records its attempt
				// for error reporting.
				if (jj_2_1(2)) {
					namespace();
				} else if (jj_2_2(2)) {
					clazz();
				} else if (jj_2_3(2)) {
					intf();
				} else {
					switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
					case 14:
					case 44: // attribute
						delegate();
						break;
					default:
						// Storing jj_gen in jj_la1 marks this choice point as failed at the
						// current token, so generateParseException can list the kinds it would
						// have accepted.
						jj_la1[1] = jj_gen;
						jj_consume_token(-1);
						throw new ParseException();
					}
				}
				continue SEC1;
			default:
				jj_la1[0] = jj_gen;
				break;
			}
			break;
		}
		// Kind 11 closes the assembly and kind 0 is end of input, so trailing tokens after the end
		// keyword are rejected.
		jj_consume_token(11);
		jj_consume_token(0);
	}

	/**
	 * Reads a number token as an int.
	 */
	private final int num() throws ParseException {
		// Integer.parseInt throws NumberFormatException for values outside int range; that
		// exception is not a ParseException, and the static readAssembly wraps it like any other.
		return Integer.parseInt(jj_consume_token(43).image);
	}

	/**
	 * Reads an identifier; type keywords are accepted as identifiers too. <br>
	 */
	private final String id() throws ParseException {
		String s;

		// Besides kind 39, the kinds that simpleType() and type() treat as type keywords are also
		// accepted as names, and their text is returned unchanged.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
			s = jj_consume_token(20).image;
			break;
		case 21:
			s = jj_consume_token(21).image;
			break;
		case 22:
			s = jj_consume_token(22).image;
			break;
		case 23:
			s = jj_consume_token(23).image;
			break;
		case 24:
			s = jj_consume_token(24).image;
			break;
		case 25:
			s = jj_consume_token(25).image;
			break;
		case 26:
			s = jj_consume_token(26).image;
			break;
		case 27:
			s = jj_consume_token(27).image;
			break;
		case 28:
			s = jj_consume_token(28).image;
			break;
		case 39:
			s = jj_consume_token(39).image;
			break;
		default:
			jj_la1[2] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		return s;
	}

	/**
	 * Grammar: NamespaceList := (Id | Num) NamespaceList?
	 */
	private final List<String> namespaceList() throws ParseException {
		// Numbers are accepted as items and kept as their text.
		String first;
		List<String> rest = new ArrayList<String>();

		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 39:
			first = id();
			break;
		case 43:
			first = jj_consume_token(43).image;
			break;
		default:
			jj_la1[3] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		// Recurses while another item follows, so recursion depth equals the list length.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 39:
		case 43:
			rest = namespaceList();
			break;
		default:
			jj_la1[4] = jj_gen;
		}
		// Inserting at index 0 after the recursive call keeps source order. For items x y z, the
		// innermost call returns [z], then [y, z], then [x, y, z].
		rest.add(0, first);
		return rest;
	}

	/**
	 * Reads the required assemblies: each entry is a name, optionally followed by a
	 * quoted string and a namespace list, and may be followed by further entries.
	 */
	private final Map<String, List<String>> requires() throws ParseException {
		// Each entry starts with kind 8. A namespace list is read only after a quoted string (kind
		// 45), so an entry without a string keeps an empty list.
		String symId;
		String externName = null;
		List<String> externReqs = new ArrayList<String>();
		Map<String, List<String>> nextReqs = new HashMap<String, List<String>>();

		jj_consume_token(8);
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 39:
			symId = id();
			break;
		case 43:
			symId = jj_consume_token(43).image;
			break;
		default:
			jj_la1[5] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 45:
			externName = jj_consume_token(45).image;
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 39:
			case 43:
				externReqs = namespaceList();
				break;
			default:
				jj_la1[6] = jj_gen;
				break;
			}
			break;
		default:
			jj_la1[7] = jj_gen;
		}
		// Later entries are parsed recursively first and their map is returned here; this entry is
		// then put into it. With two entries both named A, the inner put happens first and the
		// outer put replaces it, so the first occurrence wins.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 8:
			nextReqs = requires();
			break;
		default:
			jj_la1[8] = jj_gen;
		}
		// The quoted text goes at index 0, ahead of the namespace list. For an image "a\"b" the
		// quotes are dropped, leaving a\"b, which becomes a"b.
		if (externName != null) {
			// strip the quotes and unescape
			externReqs
					.add(
						0,
						externName
							.substring(1, externName.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\").replace("\\ ", " ")); //$NON-NLS-1$
		}
		nextReqs.put(symId, externReqs);
		return nextReqs;
	}

	/**
	 * Grammar:
	 * <p>
	 * Header := HeaderKw AsmKw (Id | Num) [Requires]
	 */
	private final void header() throws ParseException {
		String namespace;
		Map<String, List<String>> reqs = null;
		// The header token's image carries the version; only its text after the first space is
		// used below.
		String sxpHeader = jj_consume_token(6).image;
		jj_consume_token(7);
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 39:
			namespace = id();
			break;
		case 43:
			namespace = jj_consume_token(43).image;
			break;
		default:
			jj_la1[9] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		// reqs stays null when there is no requires clause, and setRequires receives that null.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 8:
			reqs = requires();
			break;
		default:
			jj_la1[10] = jj_gen;
		}

		// put in the assembly

		this.assembly = new Assembly(namespace);
		this.assembly.setRequires(reqs);
		// For an image whose text after its first space is 2.0, version is "2.0". With no space,
		// indexOf gives -1, so the whole image is compared.
		String version = sxpHeader.substring(sxpHeader.indexOf(" ") + 1); //$NON-NLS-1$
		if (!version.equals(SXP_VERSION)) {
			System.err
					.println("! warning: Sxp file version not supported: " + version + " (suppored " + SXP_VERSION + ")."); //$NON-NLS-1$
		}
	}

	/**
	 * Grammar:
	 * <p>
	 * Namespace := &#60;NAMESPACE&#62; Id <br>
	 */
	private final void namespace() throws ParseException {
		// A later namespace block replaces the value, and only classes read afterwards see the new
		// prefix.
		jj_consume_token(10);
		this.namespace = id();
	}

	/**
	 * Grammar:
	 * <p>
	 * KwPuPrFi := <b>PUBLIC</b> | <b>PRIVATE</b> | <b>FINAL</b>
	 * <p>
	 * KwPuPrFiAb := KwPuPrFi | <b>ABSTRACT</b>
	 * <p>
	 * KwPuPrFiSt := KwPuPrFi | <b>STATIC</b>
	 * <p>
	 * KwPuPrFiStAbNaOv := KwPuPrFi | <b>ABSTRACT</b> | <b>STATIC</b> | <b>NATIVE</b> | <b>OVERRIDE</b>
	 * <p>
	 */
	private final String kwPuPrFi() throws ParseException {
		// Returns the keyword text rather than a flag; kwToClazzFlag or kwToMemberFlag converts it
		// later, so the keyword spelling must match an enum constant name once "ACC_" is prefixed
		// and the text is upper-cased.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29:
			return jj_consume_token(29).image;
		case 30:
			return jj_consume_token(30).image;
		case 32:
			return jj_consume_token(32).image;
		default: {
			jj_la1[11] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		}
	}
	
	/**
	 * Adds kind 31 to the shared set; used for class modifiers.
	 */
	private final String kwPuPrFiAb() throws ParseException {
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29: case 30: case 32:
			return kwPuPrFi();
		case 31:
			return jj_consume_token(31).image;
		default: {
			jj_la1[12] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		}
	}
	
	/**
	 * Adds kind 33 to the shared set; used for field modifiers.
	 */
	private final String kwPuPrFiSt() throws ParseException {
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29: case 30: case 32:
			return kwPuPrFi();
		case 33:
			return jj_consume_token(33).image;
		default: {
			jj_la1[13] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		}
	}
	
	/**
	 * The widest set, adding kinds 31, 33, 34 and 35; used for method and constructor modifiers.
	 */
	private final String kwPuPrFiStAbNaOv() throws ParseException {
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29: case 30: case 32:
			return kwPuPrFi();
		case 31:
			return jj_consume_token(31).image;
		case 33:
			return jj_consume_token(33).image;
		case 34:
			return jj_consume_token(34).image;
		case 35:
			return jj_consume_token(35).image;
		default: {
			jj_la1[14] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		}
	}
	
	/**
	 * KwPuPrFiAb{1,3}
	 */
	private final int flagsClazz() throws ParseException {
		// The nested switches allow one to three keywords. A fourth is left in the stream, where
		// clazzType() then fails because it expects kind 39.
		int flags = 0;
		String a1, a2 = null, a3 = null;

		a1 = kwPuPrFiAb();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29:
		case 30:
		case 31:
		case 32:
			a2 = kwPuPrFiAb();
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 29:
			case 30:
			case 31:
			case 32:
				a3 = kwPuPrFiAb();
				break;
			default:
				jj_la1[15] = jj_gen;
			}
			break;
		default:
			jj_la1[16] = jj_gen;
		}
		// Null slots add nothing, and a repeated keyword raises ParseException through
		// addClazzFlag.
		flags = addClazzFlag(flags, a1);
		flags = addClazzFlag(flags, a2);
		flags = addClazzFlag(flags, a3);
		return flags;
	}
	
	/**
	 * KwPuPrFiSt{1,3}
	 */
	private final int flagsField() throws ParseException {
		// The same scheme as flagsClazz, but with the field keyword set and MemberAccess flags.
		int flags = 0;
		String a1, a2 = null, a3 = null;

		a1 = kwPuPrFiSt();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29:
		case 30:
		case 32:
		case 33:
			a2 = kwPuPrFiSt();
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 29:
			case 30:
			case 32:
			case 33:
				a3 = kwPuPrFiSt();
				break;
			default:
				jj_la1[17] = jj_gen;
			}
			break;
		default:
			jj_la1[18] = jj_gen;
		}
		flags = addMemberFlag(flags, a1);
		flags = addMemberFlag(flags, a2);
		flags = addMemberFlag(flags, a3);
		return flags;
	}
	
	/**
	 * KwPuPrFiStAbNaOv{1,5}
	 */
	private final int flagsMethod() throws ParseException {
		// Reads one to five method keywords. Five is the most the nesting accepts, and extra
		// keywords fail in the rule that follows.
		int flags = 0;
		String a1, a2 = null, a3 = null, a4 = null, a5 = null;

		a1 = kwPuPrFiStAbNaOv();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			a2 = kwPuPrFiStAbNaOv();
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
				a3 = kwPuPrFiStAbNaOv();
				switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
					a4 = kwPuPrFiStAbNaOv();
					switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
						a5 = kwPuPrFiStAbNaOv();
						break;
					default:
						jj_la1[19] = jj_gen;
					}
					break;
				default:
					jj_la1[20] = jj_gen;
				}
				break;
			default:
				jj_la1[21] = jj_gen;
			}
			break;
		default:
			jj_la1[22] = jj_gen;
		}
		flags = addMemberFlag(flags, a1);
		flags = addMemberFlag(flags, a2);
		flags = addMemberFlag(flags, a3);
		flags = addMemberFlag(flags, a4);
		flags = addMemberFlag(flags, a5);
		// The warning fires only when both the protected and native bits are set; the flags are
		// still returned unchanged.
		int protectedNative = MemberAccess.ACC_PROTECTED.getValue() | MemberAccess.ACC_NATIVE.getValue();
		if ((flags & protectedNative) == protectedNative) {
			System.err.println("! warning: protected native method found; make it public or non-native."); //$NON-NLS-1$
		}
		return flags;
	}

	/**
	 * Reads a class name; unqualified names are prefixed with the current namespace.
	 */
	private final ClazzType clazzType() throws ParseException {
		// For example, with namespace "a.b", the name "C" becomes "a.b.C", while "x.C" is used as
		// written.
		String name = jj_consume_token(39).image;
		if (name.indexOf('.') < 0) { // not qualified name
			name = this.namespace + '.' + name;
		}
		return Type.getClazzTypeForName(name);
	}

	/**
	 * Grammar: ClassIds := ClassId | ClassId Separator ClassIds <br>
	 */
	private final List<ClazzType> clazzTypeList() throws ParseException {
		ClazzType first;
		List<ClazzType> rest = new ArrayList<ClazzType>();

		// Items are separated by kind 40 and joined by the same recursion and index-0 insert as
		// namespaceList, so source order is kept.
		first = clazzType();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 40:
			jj_consume_token(40);
			rest = clazzTypeList();
			break;
		default:
			jj_la1[23] = jj_gen;
		}
		rest.add(0, first);
		return rest;
	}

	/**
	 * Grammar:
	 * <p>
	 * SimpleType := <b>BOOLEAN_T</b> | <b>BYTE_T</b> | <b>CHAR_T</b> | <b>USHORT_T</b>
	 * | <b>SHORT_T</b> | <b>INT_T</b>
	 */
	private final Type simpleType() throws ParseException {

		// Kinds 20 to 25 map one to one onto the primitive Type constants. Kind 26 is not a value
		// type here; methodSignature handles it as void.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
			jj_consume_token(20);
			return Type.BOOLEAN_T;
		case 21:
			jj_consume_token(21);
			return Type.BYTE_T;
		case 22:
			jj_consume_token(22);
			return Type.CHAR_T;
		case 23:
			jj_consume_token(23);
			return Type.USHORT_T;
		case 24:
			jj_consume_token(24);
			return Type.SHORT_T;
		case 25:
			jj_consume_token(25);
			return Type.INT_T;
		default:
			jj_la1[24] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
	}

	//Type
	private final Type fieldSignature() throws ParseException {
		return type();
	}

	/**
	 * Grammar:
	 * <p>
	 * Field := Attribute* FieldKw [SlotIndex] KwPuPrFiSt{1,3} Type Id [InitValue] <br>
	 * Either the slot index or the init value must be present.
	 */
	private final void field(Clazz clazz) throws ParseException {
		// Both stay null unless their optional clauses appear. At least one must be set, which is
		// checked after parsing.
		Integer initId = null, offset = null;
		String name;
		Type type;

		List<Attribute> attrs = attributes();
		// The doc comes from comments attached to the field keyword token itself.
		Token t = jj_consume_token(18);
		String doc = doc(t);
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		// Kind 9 introduces a slot index, parsed as a number into offset.
		case 9:
			jj_consume_token(9);
			offset = num();
			break;
		default:
			jj_la1[25] = jj_gen;
		}
		int flags = flagsField();
		type = fieldSignature();
		name = id();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		// Kind 40 followed by a number gives the init value.
		case 40:
			jj_consume_token(40);
			initId = num();
			break;
		default:
			jj_la1[26] = jj_gen;
		}
		// The attribute order is init value, then slot, then the leading attributes.
		FieldMember field = new FieldMember(clazz, name, type, flags);
		if (initId != null) {
			field.addAttribute(new Attribute.InitValue(initId));
		}
		if (offset != null) {
			field.addAttribute(new Attribute.Slot(offset));
		}
		// This check raises IllegalStateException, not ParseException, and the field is not added
		// to the class.
		if (initId == null && offset == null) {
			throw new IllegalStateException("Slot index must be provided for all non-constant fields."); //$NON-NLS-1$
		}
		for(Attribute a : attrs){
			field.addAttribute(a);
		}
		// The doc is set on the member that addFieldMember returns.
		clazz.addFieldMember(field).setDoc(doc);
	}

	/**
	 * Grammar:
	 * <p>
	 * IntfField := Attribute* IntfFieldKw SlotIndex <b>PUBLIC</b> <b>STATIC</b> <b>FINAL</b> Type Id <br>
	 */
	private final void ifield(Clazz intf) throws ParseException {
		Type type;
		String name;

		// Interface fields take a required slot and keywords in the fixed order of kinds 29, 33,
		// 32.
		List<Attribute> attrs = attributes();
		Token t = jj_consume_token(41);
		String doc = doc(t);
		jj_consume_token(9);
		int index = num();
		jj_consume_token(29);
		jj_consume_token(33);
		jj_consume_token(32);
		type = fieldSignature();
		name = id();
		// The flags are fixed as public, static and final, regardless of the keyword tokens, which
		// are only checked for order.
		int flags = MemberAccess.ACC_PUBLIC.getValue()
				| MemberAccess.ACC_STATIC.getValue()
				| MemberAccess.ACC_FINAL.getValue();
		FieldMember field = new FieldMember(intf, name, type, flags);
		field.addAttribute(new Attribute.Slot(index));
		field.setDoc(doc);
		for(Attribute a : attrs){
			field.addAttribute(a);
		}
		intf.addFieldMember(field);
	}

	/**
	 * Grammar:
	 * <p>
	 * Type := (SimpleType | ObjectKw [Separator ClassId] | DelegateKw Separator ClassId) [ArrayMark] <br>
	 * A bare object keyword denotes Object.
	 */
	private final Type type() throws ParseException {
		boolean isArray = false;
		boolean isDelegate = false;
		// Starts as OBJECT_T, so a bare object keyword (kind 27) with no separator and class name
		// means Object.
		Type t = ClazzType.OBJECT_T;

		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			t = simpleType();
			break;
		case 27:
			jj_consume_token(27);
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 42:
				jj_consume_token(42);
				t = clazzType();
				break;
			default:
				jj_la1[27] = jj_gen;
			}
			break;
		// The delegate keyword requires the separator (kind 42) and a class name.
		case 28:
			jj_consume_token(28);
			isDelegate = true;
			jj_consume_token(42);
			t = clazzType();
			break;
		default:
			jj_la1[28] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 36:
			jj_consume_token(36);
			isArray = true;
			break;
		default:
			jj_la1[29] = jj_gen;
		}
		// The delegate wrapper is applied before the array wrapper, so a delegate type with the
		// array mark becomes ArrayType(DelegateType(X)).
		if (isDelegate) {
			t = new DelegateType((ClazzType) t);
		}
		if (isArray) {
			t = new ArrayType(t);
		}
		return t;
	}

	/**
	 * Grammar: 
	 * <p>
	 * Argument := Type [Id]
	 * <p>
	 * Arguments := Argument | Argument Separator Arguments
	 */
	private final List<Arg> argList() throws ParseException {
		// An argument name is optional and defaults to "". For "int, object:X y", the list is
		// [Arg("", int), Arg("y", X)], in source order through the index-0 insert.
		List<Arg> arglist = new ArrayList<Arg>();
		String name = ""; //$NON-NLS-1$
		Type t;

		t = type();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 39:
			name = id();
			break;
		default:
			jj_la1[30] = jj_gen;
		}
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 40:
			jj_consume_token(40);
			arglist = argList();
			break;
		default:
			jj_la1[31] = jj_gen;
		}
		arglist.add(0, new Arg(name, t));
		return arglist;
	}

	/**
	 * Kind 37 opens the argument list and 38 closes it. Kind 26 is accepted only as the return
	 * type, where it maps to VOID_T, and not as an argument type.
	 */
	private final Type methodSignature() throws ParseException {
		MethodType sig;
		List<Arg> args = new ArrayList<Arg>();
		Type ret;

		jj_consume_token(37);
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
			args = argList();
			break;
		default:
			jj_la1[32] = jj_gen;
		}
		jj_consume_token(38);
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
			ret = type();
			break;
		case 26:
			jj_consume_token(26);
			ret = Type.VOID_T;
			break;
		default:
			jj_la1[33] = jj_gen;
			jj_consume_token(-1);
			throw new ParseException();
		}
		sig = new MethodType(args.toArray(new Arg[args.size()]), ret);

		return sig;
	}

	/**
	 * Like methodSignature but with no return type; used for constructors, whose signature returns
	 * VOID_T.
	 */
	private final Type methodSignatureNoRet() throws ParseException {
		MethodType sig;
		List<Arg> args = new ArrayList<Arg>();

		jj_consume_token(37);
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
			args = argList();
			break;
		default:
			jj_la1[34] = jj_gen;
		}
		jj_consume_token(38);
		sig = new MethodType(args.toArray(new Arg[args.size()]), Type.VOID_T);
		return sig;
	}
	
	/**
	 * The slot index (kind 9 and a number) is required by the grammar but discarded.
	 */
	private final void ctor(Clazz clazz) throws ParseException{
		String doc;
		List<Attribute> attrs = attributes();
		Token t = jj_consume_token(19);
		doc = doc(t);
		jj_consume_token(9);
		num(); // slot index is not recorded for constructors
		int flags = flagsMethod();
		id(); // the declared name is replaced by <init> or <clinit>
		Type sig = methodSignatureNoRet();
		String nk = "<init>"; //$NON-NLS-1$
		// The static flag selects the class initializer name. Unlike regular methods, constructors
		// do not get ACC_VIRTUAL.
		if ((flags & MemberAccess.ACC_STATIC.getValue()) != 0) {
			nk = "<clinit>"; //$NON-NLS-1$
		}
		MethodMember method = new MethodMember(clazz, nk, sig, flags);
		method.setCode(null); // don't have code
		method.setDoc(doc);
		for(Attribute a : attrs){
			method.addAttribute(a);
		}
		clazz.addMethodMember(method);
	}

	private final void method(Clazz clazz) throws ParseException {
		Integer index = null;
		String name, doc;
		Type sig;

		// The two-token lookahead detects a constructor (attributes, kind 19, then kind 9);
		// otherwise a regular method with kind 17 is expected.
		if(jj_2_4(2)){
			ctor(clazz);
		}else{
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 17:
			case 44:
				List<Attribute> attrs = attributes();
				Token t = jj_consume_token(17);
				doc = doc(t);
				switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
				case 9:
					jj_consume_token(9);
					index = num();
					break;
				default:
					jj_la1[35] = jj_gen;
				}
				int flags = flagsMethod();
				name = id();
				// A regular method needs a slot index unless it is native.
				sig = methodSignature();
	
				// interface does not need the following conditions
				if (index == null && (flags & MemberAccess.ACC_NATIVE.getValue()) == 0) {
					throw new ParseException("Either slot index or `native' keyword missed."); //$NON-NLS-1$
				}
	
				// Every non-static method is marked virtual.
				if ((flags & MemberAccess.ACC_STATIC.getValue()) == 0) {
					flags |= MemberAccess.ACC_VIRTUAL.getValue();
				}
	
				MethodMember method = new MethodMember(clazz, name, sig, flags);
				// The slot attribute goes before the leading attributes.
				if (index != null) {
					method.addAttribute(new Attribute.Slot(index));
				}
				method.setCode(null); // don't have code
				method.setDoc(doc);
				method.unPrepare();
				for(Attribute a : attrs){
					method.addAttribute(a);
				}
				clazz.addMethodMember(method);
				break;
			default:
				jj_la1[36] = jj_gen;
				jj_consume_token(-1);
				throw new ParseException();
			}
		}
	}

	private final void imethod(Clazz intf) throws ParseException {
		int index;
		String name, doc;
		Type sig;

		List<Attribute> attrs = attributes();
		Token t = jj_consume_token(17);
		doc = doc(t);
		jj_consume_token(9);
		index = num();
		// An optional kind 29 keyword is consumed and ignored; the flags below are fixed as public
		// and virtual.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 29:
			jj_consume_token(29);
			break;
		default:
			jj_la1[37] = jj_gen;
		}
		name = id();
		sig = methodSignature();

		int flags = MemberAccess.ACC_PUBLIC.getValue()
				| MemberAccess.ACC_VIRTUAL.getValue();
		MethodMember method = new MethodMember(intf, name, sig, flags);
		method.setCode(null);
		method.setDoc(doc);
		// The slot index is required for interface methods and is recorded as a Slot attribute.
		method.addAttribute(new Attribute.Slot(index));
		for(Attribute a : attrs){
			method.addAttribute(a);
		}
		intf.addMethodMember(method);
	}

	/**
	 * Grammar:
	 * <p>
	 * Class := Attribute* ClassKw SlotIndex KwPuPrFiAb{1,3} ClassId [ExtendsKw ClassId]
	 * [ImplementsKw ClassIds] Field* Method* End
	 * <p>
	 * Note: class names are resolved against the current namespace.
	 */
	private final void clazz() throws ParseException {
		int index;
		String doc;
		// Class bodies are built as ExportClazz objects.
		Clazz clazz = new ExportClazz();
		ClazzType type, supType = null;
		List<ClazzType> intfTypes = new ArrayList<ClazzType>();

		List<Attribute> attrs = attributes();
		Token t = jj_consume_token(13);
		doc = doc(t);
		jj_consume_token(9);
		index = num();
		int flag = flagsClazz();
		type = clazzType();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 15:
			jj_consume_token(15);
			supType = clazzType();
			break;
		default:
			jj_la1[38] = jj_gen;
		}
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 16:
			jj_consume_token(16);
			intfTypes = clazzTypeList();
			break;
		default:
			jj_la1[39] = jj_gen;
		}
		clazz.setAccess(flag);
		clazz.setType(type);
		// supType is null when there is no extends clause (kind 15); interfaces come from the
		// implements clause (kind 16) and default to an empty array.
		clazz.setSuper(supType);
		clazz.setInterfaces(intfTypes.toArray(new ClazzType[intfTypes.size()]));
		clazz.setDoc(doc);
		clazz.addAttribute(new Attribute.Slot(index));
		for(Attribute a : attrs){
			clazz.addAttribute(a);
		}
		// The class is added to the assembly before its body is parsed; fields and methods are
		// then added to the already registered object.
		assembly.add(clazz);

		// All fields must come before the methods. A field after a method leaves a field keyword
		// where kind 11 is expected, which raises ParseException.
		while (jj_2_5(2)) {
			field(clazz);
		}

		label_6: while (true) {
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
				case 17:
				case 19:
				case 44:
					method(clazz);
					break;
				default:
					jj_la1[40] = jj_gen;
					break label_6;
			}
		}
		jj_consume_token(11);
	}

	/**
	 * Grammar:
	 * <p>
	 * Interface := Attribute* InterfaceKw SlotIndex <b>PUBLIC</b> [<b>ABSTRACT</b>] ClassId
	 * [ImplementsKw ClassIds] IntfField* IntfMethod* End
	 */
	private final void intf() throws ParseException {
		// Any leading attributes are collected before the interface keyword.
		int index;
		String doc;
		ClazzType type;
		Clazz intf = new ExportClazz();
		List<ClazzType> intfTypes = new ArrayList<ClazzType>();

		List<Attribute> attrs = attributes();
		Token t = jj_consume_token(12);
		doc = doc(t);
		jj_consume_token(9);
		index = num();
		jj_consume_token(29);
		// The optional abstract keyword (kind 31) is consumed but does not change the access
		// flags.
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 31:
			jj_consume_token(31);
			break;
		default:
			jj_la1[41] = jj_gen;
		}
		type = clazzType();
		switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
		case 16:
			jj_consume_token(16);
			intfTypes = clazzTypeList();
			break;
		default:
			jj_la1[42] = jj_gen;
		}

		label_8: while (true) {
			// Each interface field is detected with a two-token lookahead (attributes, kind 41,
			// kind 9).
			if(jj_2_6(2)){
			ifield(intf);
			}else{
				break label_8;
			}
		}

		label_9: while (true) {
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 17:
			case 44:
				imethod(intf);
				break;
			default:
				jj_la1[43] = jj_gen;
				break label_9;
			}
		}
		jj_consume_token(11);
		// Interface access is fixed as public and interface. No super type is set, and unlike
		// clazz() the interface is added to the assembly only after its whole body has been read.
		intf.setAccess(ClazzAccess.ACC_PUBLIC.getValue()
				| ClazzAccess.ACC_INTERFACE.getValue());
		intf.setType(type);
		intf.setInterfaces(intfTypes.toArray(new ClazzType[intfTypes.size()]));
		intf.setDoc(doc);
		intf.addAttribute(new Attribute.Slot(index));
		for(Attribute a : attrs){
			intf.addAttribute(a);
		}
		assembly.add(intf);
	}

	/**
	 * Grammar:
	 * <p>
	 * Delegate := Attribute* DelegateKw <b>PUBLIC</b> ClassId MethodSignature <br>
	 * Creates a class with an abstract <code>invoke</code> method and a constructor taking an object.
	 */
	private final void delegate() throws ParseException {
		String doc;
		ClazzType type;
		Type sig;
		Clazz clazz = new ExportClazz();

		List<Attribute> attrs = attributes();
		Token t = jj_consume_token(14);
		doc = doc(t);
		jj_consume_token(29);
		type = clazzType();
		sig = methodSignature();
		// A delegate gets no slot attribute and no super type, only its access flags, type, doc
		// and two synthetic members.
		clazz.setAccess(ClazzAccess.ACC_PUBLIC.getValue()
				| ClazzAccess.ACC_DELEGATE.getValue());
		clazz.setType(type);
		clazz.setDoc(doc);
		// invoke takes the declared signature and is public and abstract, with no code.
		MethodMember invoke = new MethodMember(clazz, "invoke", sig, //$NON-NLS-1$
				MemberAccess.ACC_PUBLIC.getValue()
						| MemberAccess.ACC_ABSTRACT.getValue());
		invoke.setCode(null);
		clazz.addMethodMember(invoke);

		// The constructor's MethodType is built from Type.VOID_T and ClazzType.OBJECT_T.
		MethodMember ctor = new MethodMember(clazz, "<init>", new MethodType(Type.VOID_T, //$NON-NLS-1$
				ClazzType.OBJECT_T), MemberAccess.ACC_PUBLIC.getValue());
		ctor.setCode(null);
		clazz.addMethodMember(ctor);
		for(Attribute a : attrs){
			clazz.addAttribute(a);
		}
		assembly.add(clazz);
	}

	private final List<Attribute> attributes() throws ParseException{
		List<Attribute> attrs = new ArrayList<Attribute>();
		// Every kind-44 token is consumed. Only the exact image "[Deprecated]" yields an
		// attribute; any other attribute is read and dropped.
		while (true) {
			switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
			case 44:
				Token attr = jj_consume_token(44);
				if("[Deprecated]".equals(attr.image)){ //$NON-NLS-1$
					attrs.add(new Attribute.Depsolete());
				}
				break;
			default:
				jj_la1[44] = jj_gen;
				return attrs;
			}
		}
	}

	/**
	 * Sets the budget and starts scanning at the current token. jj_3_1 returns true on a mismatch,
	 * hence the negation. LookaheadSuccess means the budget ran out on a match, which counts as
	 * success. jj_save records the attempt in slot 0 so error reporting can replay it.
	 */
	private final boolean jj_2_1(int xla) {
		jj_la = xla;
		jj_lastpos = jj_scanpos = token;
		try {
			return !jj_3_1();
		}
		catch (LookaheadSuccess ls) {
			return true;
		}
		finally {
			jj_save(0, xla);
		}
	}

	/**
	 * The same scheme for the class lookahead, recorded in slot 1.
	 */
	private final boolean jj_2_2(int xla) {
		jj_la = xla;
		jj_lastpos = jj_scanpos = token;
		try {
			return !jj_3_2();
		}
		catch (LookaheadSuccess ls) {
			return true;
		}
		finally {
			jj_save(1, xla);
		}
	}

	/**
	 * The same scheme for the interface lookahead, recorded in slot 2.
	 */
	private final boolean jj_2_3(int xla) {
		jj_la = xla;
		jj_lastpos = jj_scanpos = token;
		try {
			return !jj_3_3();
		}
		catch (LookaheadSuccess ls) {
			return true;
		}
		finally {
			jj_save(2, xla);
		}
	}

	/**
	 * The same scheme for the constructor lookahead, recorded in slot 3.
	 */
	private final boolean jj_2_4(int xla) {
		jj_la = xla;
		jj_lastpos = jj_scanpos = token;
		try {
			return !jj_3_4();
		}
		catch (LookaheadSuccess ls) {
			return true;
		}
		finally {
			jj_save(3, xla);
		}
	}
	
	/**
	 * The same scheme for the field lookahead, recorded in slot 4.
	 */
	private final boolean jj_2_5(int xla) {
		jj_la = xla;
		jj_lastpos = jj_scanpos = token;
		try {
			return !jj_3_5();
		}
		catch (LookaheadSuccess ls) {
			return true;
		}
		finally {
			jj_save(4, xla);
		}
	}
	
	/**
	 * The same scheme for the interface field lookahead, recorded in slot 5.
	 */
	private final boolean jj_2_6(int xla) {
		jj_la = xla;
		jj_lastpos = jj_scanpos = token;
		try {
			return !jj_3_6();
		}
		catch (LookaheadSuccess ls) {
			return true;
		}
		finally {
			jj_save(5, xla);
		}
	}

	/**
	 * In the jj_3 methods, true means no match and false means the scanned tokens fit.
	 */
	private final boolean jj_3_5() {
		if (jj_3R_11()) {
			return true;
		}
		return false;
	}

	private final boolean jj_3R_15() {
		if (jj_scan_token(9)) {
			return true;
		}
		return false;
	}

	/**
	 * The interface field pattern: attributes, then kind 41, then kind 9.
	 */
	private final boolean jj_3R_12() {
		if (jj_3R_14()) {
			return true;
		}
		if (jj_scan_token(41)) {
			return true;
		}
		if (jj_scan_token(9)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries each name kind in turn and resets jj_scanpos after each miss; it fails only if none
	 * matches.
	 */
	private final boolean jj_3R_13() {
		Token xsp;
		xsp = jj_scanpos;
		if (jj_scan_token(20)) {
			jj_scanpos = xsp;
			if (jj_scan_token(21)) {
				jj_scanpos = xsp;
				if (jj_scan_token(22)) {
					jj_scanpos = xsp;
					if (jj_scan_token(23)) {
						jj_scanpos = xsp;
						if (jj_scan_token(24)) {
							jj_scanpos = xsp;
							if (jj_scan_token(25)) {
								jj_scanpos = xsp;
								if (jj_scan_token(26)) {
									jj_scanpos = xsp;
									if (jj_scan_token(27)) {
										jj_scanpos = xsp;
										if (jj_scan_token(28)) {
											jj_scanpos = xsp;
											if (jj_scan_token(39)) {
												return true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The constructor pattern: attributes, then kind 19, then kind 9.
	 */
	private final boolean jj_3R_10() {
		if (jj_3R_14()) {
			return true;
		}
		if (jj_scan_token(19)) {
			return true;
		}
		if (jj_scan_token(9)) {
			return true;
		}
		return false;
	}

	private final boolean jj_3_3() {
		if (jj_3R_9()) {
			return true;
		}
		return false;
	}

	private final boolean jj_3R_19() {
		if (jj_3R_20()) {
			return true;
		}
		return false;
	}

	private final boolean jj_3R_17() {
		if (jj_scan_token(44)) {
			return true;
		}
		return false;
	}

	/**
	 * A field modifier: one of kinds 29, 30, 32 through jj_3R_20, or kind 33.
	 */
	private final boolean jj_3R_18() {
		Token xsp;
		xsp = jj_scanpos;
		if (jj_3R_19()) {
			jj_scanpos = xsp;
			if (jj_scan_token(33)) {
				return true;
			}
		}
		return false;
	}

	private final boolean jj_3_1() {
		if (jj_3R_7()) {
			return true;
		}
		return false;
	}

	/**
	 * The class pattern: attributes, then kind 13, then kind 9.
	 */
	private final boolean jj_3R_8() {
		if (jj_3R_14()) {
			return true;
		}
		if (jj_scan_token(13)) {
			return true;
		}
		if (jj_scan_token(9)) {
			return true;
		}
		return false;
	}

	/**
	 * Matches zero or more attributes and cannot fail. The cursor is restored to just before the
	 * first non-attribute token.
	 */
	private final boolean jj_3R_14() {
		Token xsp;
		while (true) {
			xsp = jj_scanpos;
			if (jj_3R_17()) {
				jj_scanpos = xsp;
				break;
			}
		}
		return false;
	}

	private final boolean jj_3_6() {
		if (jj_3R_12()) {
			return true;
		}
		return false;
	}

	private final boolean jj_3R_20() {
		Token xsp;
		xsp = jj_scanpos;
		if (jj_scan_token(29)) {
			jj_scanpos = xsp;
			if (jj_scan_token(30)) {
				jj_scanpos = xsp;
				if (jj_scan_token(32)) {
					return true;
				}
			}
		}
		return false;
	}

	private final boolean jj_3R_16() {
		if (jj_3R_18()) {
			return true;
		}
		return false;
	}

	private final boolean jj_3_4() {
		if (jj_3R_10()) {
			return true;
		}
		return false;
	}

	/**
	 * The interface pattern: attributes, then kind 12, then kind 9.
	 */
	private final boolean jj_3R_9() {
		if (jj_3R_14()) {
			return true;
		}
		if (jj_scan_token(12)) {
			return true;
		}
		if (jj_scan_token(9)) {
			return true;
		}
		return false;
	}

	/**
	 * The field pattern: attributes, kind 18, an optional slot marker, then a field modifier. A
	 * missing slot marker only restores the cursor.
	 */
	private final boolean jj_3R_11() {
		if (jj_3R_14()) {
			return true;
		}
		if (jj_scan_token(18)) {
			return true;
		}
		Token xsp;
		xsp = jj_scanpos;
		if (jj_3R_15()) {
			jj_scanpos = xsp;
		}
		if (jj_3R_16()) {
			return true;
		}
		return false;
	}

	/**
	 * The namespace pattern: kind 10 followed by a name.
	 */
	private final boolean jj_3R_7() {
		if (jj_scan_token(10)) {
			return true;
		}
		if (jj_3R_13()) {
			return true;
		}
		return false;
	}

	private final boolean jj_3_2() {
		if (jj_3R_8()) {
			return true;
		}
		return false;
	}

	public boolean lookingAhead = false;
	private boolean jj_semLA;

	private int jj_gen;
	/**
	 * There is one entry per choice point, 45 in all; an entry equal to jj_gen means that point
	 * failed at the current token.
	 */
	private final int[] jj_la1 = new int[45];
	/**
	 * Static per-choice-point bitsets: bit j of jj_la1_0[i] stands for token kind j, and bit j of
	 * jj_la1_1[i] for kind 32+j.
	 */
	private static int[] jj_la1_0;
	private static int[] jj_la1_1;

	private static void jj_la1_0() {
		jj_la1_0 = new int[] { 0x7400, 0x4000, 0x1ff00000, 0x1ff00000, 0x1ff00000,
				0x1ff00000, 0x1ff00000, 0x000, 0x100, 0x1ff00000, 0x100,
				0x60000000, 0xe0000000, 0x60000000, 0xe0000000, 0xe0000000,
				0xe0000000, 0x60000000, 0x60000000, 0xe0000000, 0xe0000000,
				0xe0000000, 0xe0000000, 0x000, 0x03f00000, 0x200, 0x000,
				0x000, 0x1bf00000, 0x000, 0x1ff00000, 0x000, 0x1bf00000,
				0x1ff00000, 0x1bf00000, 0x200, 0x20000, 0x20000000, 0x8000,
				0x10000, 0xa0000, 0x80000000, 0x10000, 0x20000, 0x000, };
	}

	private static void jj_la1_1() {
		jj_la1_1 = new int[] { 0x1000, 0x1000, 0x80, 0x880, 0x880, 0x880, 0x880,
				0x2000, 0x000, 0x880, 0x000, 0x01, 0x01, 0x03, 0x0f, 0x01, 0x01,
				0x03, 0x03, 0x0f, 0x0f, 0x0f, 0x0f, 0x100, 0x000, 0x000, 0x100,
				0x400, 0x000, 0x10, 0x80, 0x100, 0x000, 0x000, 0x000, 0x000,
				0x1000, 0x000, 0x000, 0x000, 0x1000, 0x000, 0x000, 0x1000, 0x1000, };
	}

	/**
	 * One chain of saved lookahead attempts for each of the six jj_2_n methods.
	 */
	private final JJCalls[] jj_2_rtns = new JJCalls[6];
	private boolean jj_rescan = false;
	/**
	 * Counts successful consumes since the saved lookahead records were last pruned.
	 */
	private int jj_gc = 0;

	@SuppressWarnings("hiding")
	public StubGen(InputStream stream) {
		// Passes a null encoding on to the two-argument constructor.
		this(stream, null);
	}

	@SuppressWarnings("hiding")
	public StubGen(InputStream stream, String encoding) {
		try {
			// An unsupported encoding name is rethrown as RuntimeException.
			jj_input_stream = new JavaCharStream(stream, encoding, 1, 1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		token_source = new StubGenTokenManager(jj_input_stream);
		// An empty starting token; its next link becomes the first real token.
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		// All choice points start as never failed, at -1, below any jj_gen value.
		for (int i = 0; i < 45; i++)
			jj_la1[i] = -1;
		for (int i = 0; i < jj_2_rtns.length; i++)
			jj_2_rtns[i] = new JJCalls();
	}

	public void ReInit(InputStream stream) {
		ReInit(stream, null);
	}

	/**
	 * Reinitialise.
	 */
	public void ReInit(InputStream stream, String encoding) {
		try {
			// Reuses the existing char stream and lexer and resets all parser state to match a
			// fresh instance.
			jj_input_stream.ReInit(stream, encoding, 1, 1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		token_source.ReInit(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 45; i++)
			jj_la1[i] = -1;
		for (int i = 0; i < jj_2_rtns.length; i++)
			jj_2_rtns[i] = new JJCalls();
	}

	@SuppressWarnings("hiding")
	public StubGen(Reader stream) {
		// Same setup as the InputStream constructor, but reads characters directly, with no
		// encoding.
		jj_input_stream = new JavaCharStream(stream, 1, 1);
		token_source = new StubGenTokenManager(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 45; i++)
			jj_la1[i] = -1;
		for (int i = 0; i < jj_2_rtns.length; i++)
			jj_2_rtns[i] = new JJCalls();
	}

	/**
	 * Reinitialise.
	 */
	public void ReInit(Reader stream) {
		jj_input_stream.ReInit(stream, 1, 1);
		token_source.ReInit(jj_input_stream);
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 45; i++)
			jj_la1[i] = -1;
		for (int i = 0; i < jj_2_rtns.length; i++)
			jj_2_rtns[i] = new JJCalls();
	}

	@SuppressWarnings("hiding")
	public StubGen(StubGenTokenManager tm) {
		// Uses the given lexer; jj_input_stream stays unset.
		token_source = tm;
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 45; i++)
			jj_la1[i] = -1;
		for (int i = 0; i < jj_2_rtns.length; i++)
			jj_2_rtns[i] = new JJCalls();
	}

	/**
	 * Reinitialise.
	 */
	public void ReInit(StubGenTokenManager tm) {
		token_source = tm;
		token = new Token();
		jj_ntk = -1;
		jj_gen = 0;
		for (int i = 0; i < 45; i++)
			jj_la1[i] = -1;
		for (int i = 0; i < jj_2_rtns.length; i++)
			jj_2_rtns[i] = new JJCalls();
	}

	/**
	 * Takes the next token from the lookahead chain or from the lexer. On a kind mismatch, token
	 * is restored and the failed expected kind is stored in jj_kind for the error message.
	 */
	private final Token jj_consume_token(int kind) throws ParseException {
		Token oldToken;
		if ((oldToken = token).next != null)
			token = token.next;
		else
			token = token.next = token_source.getNextToken();
		jj_ntk = -1;
		if (token.kind == kind) {
			jj_gen++;
			// After every 100 successful consumes, saved lookahead records older than the current
			// generation drop their token reference, so consumed tokens can be released.
			if (++jj_gc > 100) {
				jj_gc = 0;
				for (int i = 0; i < jj_2_rtns.length; i++) {
					JJCalls c = jj_2_rtns[i];
					while (c != null) {
						if (c.gen < jj_gen)
							c.first = null;
						c = c.next;
					}
				}
			}
			return token;
		}
		token = oldToken;
		jj_kind = kind;
		throw generateParseException();
	}

	@SuppressWarnings("serial")
	private static final class LookaheadSuccess extends Error {}

	/**
	 * A single preallocated instance is thrown each time.
	 */
	private final LookaheadSuccess jj_ls = new LookaheadSuccess();

	private final boolean jj_scan_token(int kind) {
		// At the frontier, the scan extends the chain by one token and uses one unit of budget;
		// behind the frontier it just follows next.
		if (jj_scanpos == jj_lastpos) {
			jj_la--;
			if (jj_scanpos.next == null) {
				jj_lastpos = jj_scanpos = jj_scanpos.next = token_source
																	.getNextToken();
			} else {
				jj_lastpos = jj_scanpos = jj_scanpos.next;
			}
		} else {
			jj_scanpos = jj_scanpos.next;
		}
		// In rescan mode, the kind tried at each offset from token is recorded to build
		// expected-token sequences for error messages.
		if (jj_rescan) {
			int i = 0;
			Token tok = token;
			while (tok != null && tok != jj_scanpos) {
				i++;
				tok = tok.next;
			}
			if (tok != null)
				jj_add_error_token(kind, i);
		}
		if (jj_scanpos.kind != kind)
			return true;
		// A match that uses up the budget at the frontier ends the whole lookahead as a success.
		if (jj_la == 0 && jj_scanpos == jj_lastpos)
			throw jj_ls;
		return false;
	}

	/**
	 * Get the next Token.
	 */
	public final Token getNextToken() {
		// Advances without checking the kind and bumps jj_gen as a consume would.
		if (token.next != null)
			token = token.next;
		else
			token = token.next = token_source.getNextToken();
		jj_ntk = -1;
		jj_gen++;
		return token;
	}

	/**
	 * Get the specific Token.
	 */
	public final Token getToken(int index) {
		// Index 0 returns the base token itself; larger indexes fetch from the lexer as needed
		// without consuming.
		Token t = lookingAhead ? jj_scanpos : token;
		for (int i = 0; i < index; i++) {
			if (t.next != null)
				t = t.next;
			else
				t = t.next = token_source.getNextToken();
		}
		return t;
	}

	private final int jj_ntk() {
		// Peeks at the next token's kind, fetching it if needed, and caches it in jj_ntk.
		if ((jj_nt = token.next) == null)
			return (jj_ntk = (token.next = token_source.getNextToken()).kind);
		else
			return (jj_ntk = jj_nt.kind);
	}

	/**
	 * Holds the expected-token sequences, each an array of kinds, gathered for one ParseException.
	 */
	private Vector<int[]> jj_expentries = new Vector<int[]>();
	private int[] jj_expentry;
	private int jj_kind = -1;
	/**
	 * The sequence being built during a rescan; positions of 100 or more are ignored.
	 */
	private int[] jj_lasttokens = new int[100];
	private int jj_endpos;

	static {
		// Fills the static bitsets before any parser instance can report an error.
		jj_la1_0();
		jj_la1_1();
	}

	private void jj_add_error_token(int kind, int pos) {
		if (pos >= 100)
			return;
		// A kind at the next position extends the current sequence. Otherwise the finished
		// sequence is stored if no equal one exists, and building restarts at pos.
		if (pos == jj_endpos + 1) {
			jj_lasttokens[jj_endpos++] = kind;
		} else if (jj_endpos != 0) {
			jj_expentry = new int[jj_endpos];
			for (int i = 0; i < jj_endpos; i++) {
				jj_expentry[i] = jj_lasttokens[i];
			}
			boolean exists = false;
			for (Enumeration<int[]> e = jj_expentries.elements(); e.hasMoreElements();) {
				int[] oldentry = e.nextElement();
				if (oldentry.length == jj_expentry.length) {
					exists = true;
					for (int i = 0; i < jj_expentry.length; i++) {
						if (oldentry[i] != jj_expentry[i]) {
							exists = false;
							break;
						}
					}
					if (exists)
						break;
				}
			}
			if (!exists)
				jj_expentries.addElement(jj_expentry);
			if (pos != 0)
				jj_lasttokens[(jj_endpos = pos) - 1] = kind;
		}
	}
	
 /**
  * Marks the failed consume kind and every kind allowed by choice points that failed at the
  * current generation. For example, a set bit 4 in jj_la1_1[i] adds kind 36. Replayed lookaheads
  * then add multi-token sequences.
  */
 public ParseException generateParseException() {
	 jj_expentries.removeAllElements();
	 // Covers 46 token kinds, 0 through 45.
	 boolean[] la1tokens = new boolean[46];
	 for (int i = 0; i < 46; i++) {
	 	la1tokens[i] = false;
	 }
	 if (jj_kind >= 0) {
	 	la1tokens[jj_kind] = true;
	 	jj_kind = -1;
	 }
	 for (int i = 0; i < 45; i++) {
	 	if (jj_la1[i] == jj_gen) {
	 		for (int j = 0; j < 32; j++) {
	 			if ((jj_la1_0[i] & (1 << j)) != 0) {
	 				la1tokens[j] = true;
	 			}
	 			if ((jj_la1_1[i] & (1 << j)) != 0) {
	 				la1tokens[32 + j] = true;
	 			}
	 		}
	 	}
	 }
	 for (int i = 0; i < 46; i++) {
	 	if (la1tokens[i]) {
	 		jj_expentry = new int[1];
	 		jj_expentry[0] = i;
	 		jj_expentries.addElement(jj_expentry);
	 	}
	 }
	 jj_endpos = 0;
	 jj_rescan_token();
	 // Flushes the last sequence that the rescan was building.
	 jj_add_error_token(0, 0);
	 int[][] exptokseq = new int[jj_expentries.size()][];
	 for (int i = 0; i < jj_expentries.size(); i++) {
	 	exptokseq[i] = (int[]) jj_expentries.elementAt(i);
	 }
	 // Reports the last consumed token, whose next is the offending one.
	 return new ParseException(token, exptokseq, tokenImage);
 }

 public final void enable_tracing() {
 }

 public final void disable_tracing() {
 }

	/**
	 * Replays each saved lookahead that reached past the current generation, with rescan mode on
	 * so jj_scan_token records what it tried. LookaheadSuccess is swallowed here because only the
	 * recording matters.
	 */
	private final void jj_rescan_token() {
		jj_rescan = true;
		for (int i = 0; i < 6; i++) {
			try {
				JJCalls p = jj_2_rtns[i];
				do {
					if (p.gen > jj_gen) {
						jj_la = p.arg;
						jj_lastpos = jj_scanpos = p.first;
						switch (i) {
						case 0:
							jj_3_1();
							break;
						case 1:
							jj_3_2();
							break;
						case 2:
							jj_3_3();
							break;
						case 3:
							jj_3_4();
							break;
						case 4:
							jj_3_5();
							break;
						case 5:
							jj_3_6();
							break;
						}
					}
					p = p.next;
				}
				while (p != null);
			}
			catch (LookaheadSuccess ls) {
			}
		}
		jj_rescan = false;
	}

	/**
	 * Reuses the first record in the chain whose generation is not past jj_gen, or appends a new
	 * one.
	 */
	private final void jj_save(int index, int xla) {
		JJCalls p = jj_2_rtns[index];
		while (p.gen > jj_gen) {
			if (p.next == null) {
				p = p.next = new JJCalls();
				break;
			}
			p = p.next;
		}
		// The generation the scan reached. With xla 2 and both tokens scanned, jj_la is 0 and gen
		// is jj_gen+2; after a mismatch on the first new token, jj_la is 1 and gen is jj_gen+1.
		p.gen = jj_gen + xla - jj_la;
		p.first = token;
		p.arg = xla;
	}

	/**
	 * One saved lookahead: the token it started from, its budget, the generation it reached, and
	 * the next record in the chain.
	 */
	static final class JJCalls {
		int gen;
		Token first;
		int arg;
		JJCalls next;
	}

}
