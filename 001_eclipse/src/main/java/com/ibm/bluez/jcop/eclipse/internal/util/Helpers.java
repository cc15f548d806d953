package com.ibm.bluez.jcop.eclipse.internal.util;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.StatusInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class Helpers {

    /* ---------------------------------------------------------------
     * Map
     * --------------------------------------------------------------- */

    /**
     * Lookup specified key from map. If not found, instantiate new object of specified class,
     * put it in map and return it.
     */
    public static Object getObject(Map map, Object key, Class clazz) {
        Object o = map.get(key);
        if (o == null) {
            try {
            	// Creation needs a public no-argument constructor; if it fails, null is returned
            	// and nothing is put in the map.
            	o = clazz.newInstance();
            } catch (Exception e) {
            	return null;
            }
            map.put(key, o);
        }
        return o;
    }
    
    public static boolean equals(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 == null)
                return true;
            else
                return false;
        }
        return o1.equals(o2);
    }


    
    /* ---------------------------------------------------------------
     * Collection
     * --------------------------------------------------------------- */

    /**
     * Add array of objects to specified collection
     */
    public static void addAll(Collection list, Object[] elements) {
        for (int x=0;x < elements.length; x++)
            list.add(elements[x]);
    }

    static Class stringClass;

    /**
     * Split string into tokens, the delimiter is the specified character.
     * Returns tokens as an array of strings.
     * If an empty string was specified, an empty array is returned.
     */
    public static String[] split(String s, char ch) {
        List list = new ArrayList();
        Helpers.split(s,ch,list);
        // The String class is looked up once and kept in a static field for later calls.
        Class c = stringClass;
        if (c == null) {
            try {
				c = Class.forName("java.lang.String");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
        	stringClass = c;
        }
        return (String[]) Helpers.toArray(list, c);
    }

    /**
     * Split string into tokens, the delimiter is the specified character.
     * Tokens are added to specified list.
     * If an empty string was specified, nothing is added to the list.
     */
    public static void split(String s, char ch, List list) {
        // An empty string adds nothing, while a lone delimiter "," adds two empty tokens.
        if (s.length()==0) return; /* do nothing */
        int off, a;
        for (off=0;;) {
            if (-1 == (a = s.indexOf(ch, off))) {
                list.add(s.substring(off));
                break;
            }
            else {
                list.add(s.substring(off, a));
                off = a+1;
            }
        }
    }

    /**
     * Converts objects to strings
     */
    public interface Stringifyer {
        String toString(Object o);

        public static Stringifyer STANDARD_STRINGIFYER = new Stringifyer() {
            public String toString(Object o) {
                return String.valueOf(o);
            }
        };
    }
    
    /**
     * Join the elements together into a string, using the delimiter.
     */
    static public String join(Object[] arr, String delim) {
    	return join(arr, delim, Stringifyer.STANDARD_STRINGIFYER);
    }

    /**
     * Join the elements together into a string, using the delimiter.
     */
    static public String join(Collection col, String delim) {
    	return join(col, delim, Stringifyer.STANDARD_STRINGIFYER);
    }

    /**
     * Join the elements together into a string, using the delimiter.
     * Use the stringifyer to convert elements to string.
     */
    static public String join(Object[] arr, String delim, Stringifyer s) {
    	StringBuffer buf = new StringBuffer();
    	boolean first = true;
    	for (int a=0; a<arr.length; a++) {
    		String str = s.toString(arr[a]);
    		// A null result from the stringifyer drops that element entirely, with no delimiter
    		// added for it.
    		if (str != null) {
    	    	if (!first)
    	    		buf.append(delim);
    	    	else
    	    		first=false;
    	    	buf.append(str);
    		}
    	}
    	return buf.toString();
    }

    /**
     * Join the elements together into a string, using the delimiter.
     * Use the stringifyer to convert elements to string.
     */
    static public String join(Collection col, String delim, Stringifyer s) {
    	StringBuffer buf = new StringBuffer();
    	boolean first = true;
    	for (Iterator it = col.iterator(); it.hasNext(); ) {
    		String str = s.toString(it.next());
    		if (str != null) {
    	    	if (!first)
    	    		buf.append(delim);
    	    	else
    	    		first=false;
    	    	buf.append(str);
    		}
    	}
    	return buf.toString();
    }
    
    
    /**
     * Return array containing the same elements as the collection
     */
    public static Object[] toArray(Collection l, Class c) {
        return l!= null ? l.toArray((Object[])Array.newInstance(c, l.size())) :
        				  (Object[])Array.newInstance(c, 0);
    }
    
    /**
     * Create a list,filled with the specified values
     */
    public static List toList(Object[] a){
        List list = new ArrayList(a.length);
        for (int x=0; x<a.length; x++)
            list.add(a[x]);
        return list;
    }

    /**
	 * Converts a <b>file:/</b> URL to an IPath. If the file part of the
	 * URL contains an Aboslute Windows Path (aka "Device Path"), then
	 * the first "/" preceeding the path will be removed.
	 */
	public static IPath urlToPath(URL url) {
        if (url == null)
            return null;
        String file = url.getFile();
        if (file.length() == 0)
            return Path.EMPTY;
        // Only a leading '/' followed somewhere by ':' is removed, so "/C:/dir" becomes "C:/dir"
        // while "/usr/lib" is kept.
        if (file.charAt(0) == '/')
        	/* Check for "Device Path" (by searching for ':') */
        	if (file.indexOf(':') != -1)
        		file = file.substring(1); // remove first '/'
        return new Path(file);
	}

    /**
     * Check if a string contains only digits
     */
    public static boolean containsOnlyDigits(String s) {
        // An empty string counts as all digits, and parseInt then rejects it in the validators.
        char[] a = s.toCharArray();
        for (int x = 0; x < a.length; x++) {
            if (a[x] < '0' || a[x] > '9')
                return false;
        }
        return true;
    }

    /**
     * Validate that a text string represents a valid integer between two limits
     */
    public static IStatus validateInt(String text, int lower, int upper) {
        // The digit check rejects signs and whitespace, so negative input always fails even if
        // lower is negative.
        if (containsOnlyDigits(text)) {
            try {
                int n = Integer.parseInt(text);
                if (n >= lower && n <= upper)
                    return Status.OK_STATUS;
            } catch (NumberFormatException e) {}
        }
        return new StatusInfo(IStatus.ERROR, UIUtil.msg("helpers.invalidInt", Integer.toString(lower), Integer.toString(upper))); //$NON-NLS-1$
    }

    /**
     * Validate that a text string represents a valid integer between two limits
     */
    public static boolean validateInt2(String text, int lower, int upper) {
        if (containsOnlyDigits(text)) {
            try {
                int n = Integer.parseInt(text);
                if (n >= lower && n <= upper)
                    return true;
            } catch (NumberFormatException e) {}
        }
        return false;
    }
    
    /**
     * Find an object in an array
     */
    public static int indexOf(Object[] arr, Object obj) {
        if (obj == null) {
            for (int x=0; x<arr.length; x++) {
                if (arr[x] == null)
                    return x;
            }
            return -1;
        } else {
            for (int x=0; x<arr.length; x++) {
                if (obj.equals(arr[x]))
                    return x;
            }
            return -1;
        }
    }
    
    /**
     * Check if two object arrays are equal
     */
    public static boolean arraysEqual(Object[] a1, Object[] a2) {
        if (a1 == null) {
            if (a2 == null)
                return true;
            else
                return false;
        }
        if (a2 == null)
            return false;
        if (a1.length != a2.length)
            return false;
        for (int x=0; x<a1.length; x++) {
            if (a1[x] == null) {
                if (a2[x] != null)
                    return false;
            } else {
                if (!a1[x].equals(a2[x]))
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Create a reverse iterator
     */
    public static Iterator reverseIterator(final List list) {
        return new Iterator() {
            private ListIterator it;
            {
                // Starts past the last element so that previous() walks from the end back to the
                // start.
                it = list.listIterator(list.size());
            }
            
            public boolean hasNext() {
                return it.hasPrevious();
            }
            
            public Object next() {
                return it.previous();
            }

            // Removes the element last returned by next(), in the same way as
            // ListIterator.remove().
            public void remove() {
                it.remove();
            }
        };
    }
    
    public static void addAllSorted(List src, List destination) {
        Object[] arr = src.toArray();
        // Elements must be mutually Comparable, otherwise sorting throws ClassCastException.
        Arrays.sort(arr);
        for (int x=0, max=arr.length; x < max; x++)
            destination.add(arr[x]);
    }

    public static void addAllSorted(Map src, List destination) {
        Object[] arr = src.keySet().toArray();
        Arrays.sort(arr);
        // Values are appended in the order of their sorted keys, not sorted by value.
        for (int x=0, max=arr.length; x < max; x++)
            destination.add(src.get(arr[x]));
    }
    
    /* ---------------------------------------------------------------
     * String
     * --------------------------------------------------------------- */

    /**
     * Create new string consisting of repeated characters
     */
    public static String charString(char ch, int len) {
        if (len > 0) {
        	char[] s = new char[len];
        	Arrays.fill(s,ch);
        	return new String(s);
        } else
            return ""; //$NON-NLS-1$
    }

    /**
     * Create hexadecimal string of a number
     */
    public static String toHexString(int value, int len) {
	    String s = Integer.toHexString(value);
        int n=s.length();
	    // Keeps only the low-order digits, e.g. value 0x12345 with len 4 gives "2345".
	    if (n > len) 
	    	return s.substring(n-len); // return lower bits
	    // Pads on the left, e.g. value 0xA with len 4 gives "000a".
	    if (n < len) {
	    	StringBuffer buf = new StringBuffer();	    
	    	while (n++ < len)
	    		buf.append('0'); // pad with zeroes
	    	buf.append(s);
	    	return buf.toString();
	    }
	    return s;
	}

    
    /**
     * Convert string to number
     */
    public static int strToNum(String s, int min, int max, int def) {
        // Null, unparsable and out-of-range input all fall back to def.
        if (s == null)
            return def; // use default value
        int n;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def; // use default value
        }
        if (n < min || n > max)
            return def; // use default value
        return n;
    }

    /**
     * Make sure a value is between two limits
     */
    public static int bounded(int val, int min, int max) {
        // If min is greater than max, any val below min returns min.
        return val < min ? min : (val > max ? max : val);
    }
    

    /* ---------------------------------------------------------------
     * InputStream
     * --------------------------------------------------------------- */
    
    /**
     * Read nb bytes as a value, most significant byte first
     */
    public static int readMSBF(InputStream in, int nb) throws IOException {
        int n,v;
        for (v=0; nb-- > 0;){
            // End of stream in the middle of a value raises EOFException rather than returning a
            // partial value.
            if ((n=in.read())==-1) throw new EOFException();
            v <<= 8;
            v  += n;
        }
        return v;
    }
    public static void readFully(InputStream in, byte[] b) throws IOException {
        int n;
        for (int l = b.length, o = 0; l > 0;) {
            n = in.read(b, o, l);
            if (n == -1) throw new EOFException();
            l -= n;
            o += n;
        }
    }

    public static String rndNumStr(int n) {
        char[] s = new char[n];
        byte[] r = new byte[n];
        Random rnd = new Random();
        rnd.nextBytes(r);
        for (int x=0; x<n; x++)
            s[x] = (char)('0'+(r[x]&0xff)%10);
        return new String(s);
    }
    
    
    /**
     * Copy file
     */
    public static void copyFile(IPath from, IPath to, boolean overwrite) {
        try {
            File outfile = to.toFile();
            // When the target is a directory, the source file name is kept inside it.
            if (outfile.isDirectory())
                outfile = to.append(from.lastSegment()).toFile();
            // Checked before anything is opened, so an existing target stays untouched when
            // overwrite is false.
            if (!overwrite && outfile.exists())
                return;
            byte[] buf = new byte[2048];
            FileInputStream fin = new FileInputStream(from.toFile());
            FileOutputStream fout = new FileOutputStream(outfile);
            int n;
            while (-1 != (n = fin.read(buf)))
                fout.write(buf, 0, n);
            fout.flush();
            fout.close();
            fin.close();
        } catch (IOException e) {
            JCPlugin.log(e);
        }
    }

    /**
     * Copy file
     */
    public static void copyFile(File from, File to, boolean overwrite) {
        try {
            if (to.isDirectory())
                to = new File(to,from.getName());
            if (!overwrite && to.exists())
                return;
            byte[] buf = new byte[2048];
            FileInputStream fin = new FileInputStream(from);
            FileOutputStream fout = new FileOutputStream(to);
            int n;
            while (-1 != (n = fin.read(buf)))
                fout.write(buf, 0, n);
            fout.flush();
            fout.close();
            fin.close();
        } catch (IOException e) {
            JCPlugin.log(e);
        }
    }

}
