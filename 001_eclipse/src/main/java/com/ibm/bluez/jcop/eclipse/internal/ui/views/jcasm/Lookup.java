/*
 * Indexes a package's debug component so bytecode offsets and source lines can be mapped to each
 * other. Building a Package builds each Class, which in turn builds its Methods and Fields. Those
 * constructors write back into the package's shared maps of method and static-field offsets and
 * into per-file SourceFile objects, so the package's maps must exist before any class is built.
 * Each Method records its line-table ranges on shared SourceLine objects and marks its highest
 * line as a method's last line, which getLastLine then refuses to return.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import com.ibm.bluez.jcop.eclipse.internal.cap.ClassDebugInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.DebugComponent;
import com.ibm.bluez.jcop.eclipse.internal.cap.FieldDebugInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.LineInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.MethodDebugInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.VariableInfo;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.SetMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Lookup {

	public static class Package {
		private Map methodOffsets;
		private Map staticFieldOffsets;
		private Map classOffsets;
		private Map classes;
		private Map files;
		
		/**
		 * All five maps are created before any Class is built, because the Class, Method, Field
		 * and SourceFile constructors write into them.
		 */
		public Package(DebugComponent info) {
			methodOffsets = new HashMap();
			staticFieldOffsets = new HashMap();
			classOffsets = new HashMap();
			classes = new HashMap();
			files = new HashMap();
			for (int i = 0; i < info.classes.length; i++) {
				Class cl = new Class(this,info.classes[i],info.strings_table);
				classes.put(cl.name,cl);
				// Classes are keyed by the location from their debug info, which getClass(int)
				// looks up.
				classOffsets.put(new Integer(info.classes[i].location), cl);
			}
		}
		
		/**
		 * A file exists only after some method's class named it as its source; unknown names give
		 * null.
		 */
		public SourceFile getFile(String name) {
			return (SourceFile)files.get(name);
		}
		
		/**
		 * Only an offset equal to a method's start location matches; an offset inside a method
		 * body gives null.
		 */
		public Method getMethod(int location) {
			return (Method)methodOffsets.get(new Integer(location));
		}
		
		public Field getStaticField(int location) {
			return (Field)staticFieldOffsets.get(new Integer(location));
		}
		
		public Class getClass(int location) {
			return (Class)classOffsets.get(new Integer(location));
		}
	}
	

	
	public static class Class {
		public final Package pkg;
		public final String name;
		public final String source;
		public final Field[] fields;
		private SetMap methods;
		
		public Class(Package pkg, ClassDebugInfo info, String[] table) {
			this.pkg = pkg;
			name = table[info.name_index];
			source = table[info.source_file_index];
			methods = new SetMap();
			// Methods are grouped by name in a SetMap, so overloads share one key and getMethod
			// tells them apart by signature.
			for (int i = 0; i < info.methods.length; i++) {
				Method m = new Method(this,info.methods[i],table);
				methods.put(m.name, m);
			}
			fields = new Field[info.fields.length];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new Field(this,info.fields[i],table);
			}
		}
		
		/**
		 * Among the methods with this name, the first one whose signature string is equal wins; if
		 * none matches, the result is null.
		 */
		public Method getMethod(String name, String sig) {
			Set set = methods.get(name);
			Iterator it = set.iterator();
			while (it.hasNext()) {
				Method m = (Method)it.next();
				if (m.sig.equals(sig)) {
					return m;
				}
			}
			return null;
		}
	}
	
	public static class Field {
		public final Class clazz;
		public final String name;
		public final String descriptor;
		
		/**
		 * Only the low 8 bits of contents form the static-field key, so contents 0x1234 is stored
		 * under 0x34. A later field with the same key replaces the earlier one.
		 */
		public Field(Class clazz, FieldDebugInfo info, String[] table) {
			this.clazz = clazz;
			name = table[info.name_index];
			descriptor = table[info.descriptor_index];
			// static (0x08) and either non-final (0x10) or an array
			if ((info.access_flags & 0x08) != 0 &&
					((info.access_flags & 0x10) == 0 || descriptor.startsWith("["))) {
				// Note: could have a field which is static final array, in which case we *do* need to load its AI,
				// so the AI offset will be here, but not necessarily the actual info that you get when you
				// set the break point.
				clazz.pkg.staticFieldOffsets.put(
						new Integer(info.contents & 0xFF), this);
			}
		}
	}
	
	public static class Method {
		public final Class clazz;
		public final String name;
		public final String sig;
		public final int location;
		public final int start_line;
		public final int end_line;
		public final int header_size;
		public final int body_size;
		public final SourceLine[] source_lines;
		public final LocalVariable[][] locals;
		
		public Method(Class clazz, MethodDebugInfo info, String[] table) {
			this.clazz = clazz;
			name = table[info.name_index];
			sig = table[info.descriptor_index];
			location = info.location;
			header_size = info.header_size;
			body_size = info.body_size;
			// min and max track the lowest and highest source line in the line table. With an
			// empty table they stay at Integer.MAX_VALUE and MIN_VALUE, so start_line exceeds
			// end_line and findMethod(int) never matches this method.
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			SourceFile sf = SourceFile.get(clazz.source,clazz.pkg);
			// Several line-table entries can name the same source line. The set keeps one
			// SourceLine for each line, while every entry still adds its own pc range.
			Set set = new HashSet(); // for removing duplicates
			SourceLine lastline = null;
			for (int i = 0; i < info.line_table.length; i++) {
				LineInfo li = info.line_table[i];
				SourceLine sl = sf.getLine(li.source_line,true);
				set.add(sl);
				sl.addRange(this,li.start_pc,li.end_pc);
				if (li.source_line < min) {
					min = li.source_line;
				}
				// lastline follows max, so it ends up as the SourceLine of the highest line.
				if (li.source_line > max) {
					max = li.source_line;
					lastline = sl;
				}
			}
			if (lastline != null) {
				// Marking the highest line stops SourceFile.getLastLine from returning a line that
				// ends a method.
				lastline.last = true;
			}
			// The set is hashed, so source_lines carries no line order.
			source_lines = (SourceLine[])Helpers.toArray(set,SourceLine.class);
			start_line = min;
			end_line = max;
			sf.addMethod(this);
			// Method start locations become the keys of the package's offset map read by
			// Package.getMethod.
			clazz.pkg.methodOffsets.put(new Integer(location), this);
			
			// Local variables are grouped by slot index, so locals[i] lists every variable using
			// slot i, each with its own pc range. For example, entries with slots 0 and 2 give
			// three groups, the middle one empty.
			List list = new ArrayList();
			for (int i = 0; i < info.variable_table.length; i++) {
				LocalVariable lv = new LocalVariable(info.variable_table[i],table);
				getList(list, lv.idx).add(lv);
			}
			locals = new LocalVariable[list.size()][];
			for (int i = 0; i < locals.length; i++) {
				locals[i] = (LocalVariable[])Helpers.toArray((Collection)list.get(i),LocalVariable.class);
			}
		}
		
		private static List getList(List list, int idx) {
			// Pads the list with empty lists up to idx, so any slot index becomes a valid
			// position.
			while (idx >= list.size()) {
				list.add(new ArrayList());
			}
			return (List)list.get(idx);
		}
	}
	
	public static class Range {
		public final Method method;
		public final int start;
		public final int end;
		
		public Range(Method method, int start, int end) {
			this.method = method;
			this.start = start;
			this.end = end;
		}
	}
	
	public static class LocalVariable {
		public final String name;
		public final String sig;
		public final int idx;
		public final int start;
		public final int end;
		
		public LocalVariable(VariableInfo info, String[] table) {
			name = table[info.name_index];
			sig = table[info.descriptor_index];
			idx = info.index;
			start = info.start_pc;
			// end is start plus length, so start_pc 4 with length 6 gives end 10.
			end = start + info.length;
		}
	}
	
	/**
	 * There is one SourceLine per line number per file, shared by every method whose line table
	 * names that line, so its ranges and methods can come from several methods.
	 */
	public static class SourceLine {
		public final SourceFile sf;
		public final int line;
		private boolean last;
		private List ranges;
		private Set methods;
		
		public SourceLine(SourceFile sf, int line) {
			this.sf = sf;
			this.line = line;
			last = false;
			ranges = new ArrayList();
			methods = new HashSet();
		}
		
		public Range addRange(Method method, int start_pc, int end_pc) {
			// Keeping methods in a set lists each method once, even when it has several ranges on
			// this line.
			methods.add(method);
			Range r = new Range(method, start_pc, end_pc);
			ranges.add(r);
			return r;
		}
		
		public Method[] getMethods() {
			return (Method[])Helpers.toArray(methods,Method.class);
		}
		
		/**
		 * Ranges keep insertion order, which is the order in which the line-table entries were
		 * processed.
		 */
		public Range[] getRanges() {
			return (Range[])Helpers.toArray(ranges,Range.class);
		}
	}
	
	public static class SourceFile {
		public final String name;
		private SortedMap lines;
		private SetMap methods;
		
		/**
		 * Creates the file on first use and caches it in the package, so all classes that name the
		 * same source share one SourceFile.
		 */
		public static SourceFile get(String name, Package pkg) {
			SourceFile sf = (SourceFile)pkg.files.get(name);
			if (sf == null) {
				sf = new SourceFile(name);
				pkg.files.put(name, sf);
			}
			return sf;
		}
		
		private SourceFile(String name) {
			this.name = name;
			lines = new TreeMap();
			methods = new SetMap();
		}
		
		public SourceLine getLine(int line, boolean create) {
			Integer key = new Integer(line);
			SourceLine sline = (SourceLine)lines.get(new Integer(line));
			// With create false, an unknown line gives null.
			if (sline == null && create) {
				sline = new SourceLine(this, line);
				lines.put(key, sline);
			}
			return sline;
		}
		
		/**
		 * Return the nearest known line with lower number, or null if there is none
		 * or it is the last line of a method.
		 */
		public SourceLine getLastLine(int line) {
			SortedMap sm = lines.headMap(new Integer(line));
			if (sm.isEmpty()) {
				return null;
			}
			SourceLine sl = (SourceLine)sm.get(sm.lastKey());
			if (sl != null && sl.last) {
				sl = null;
			}
			return sl;
		}
		
		public void addMethod(Method method) {
			methods.put(method.name, method);
		}
		
		public Method findMethod(int line) {
			// Scans every name group; the first method met whose line span covers the line is
			// returned.
			Iterator it = methods.iterator();
			while (it.hasNext()) {
				Set set = (Set)it.next();
				Iterator it2 = set.iterator();
				while (it2.hasNext()) {
					Method m = (Method)it2.next();
					if (m.start_line <= line && m.end_line >= line) {
						return m;
					}
				}
			}
			return null;
		}
		
		public Method findMethod(String name, String sig) {
			// Same name-then-signature match as Class.getMethod, but across every class that uses
			// this source file.
			Set set = methods.get(name);
			Iterator it = set.iterator();
			while (it.hasNext()) {
				Method m = (Method)it.next();
				if (m.sig.equals(sig)) {
					return m;
				}
			}
			return null;
		}
	}
	

}
