/*
 * Opens each class-path string as a jar, a zip, a directory or a single file, chosen first by
 * suffix and then by the file system. Each entry can report the Saguaro-Assembly-Name attribute
 * from its manifest, and can pass every file it holds to a Listener, one stream per call. Jar and
 * zip files are opened during construction, and the constructor fails with an IOException at the
 * first path that cannot be opened.
 */
package com.ibm.bluez.mZc.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents a java class path made of several entries.
 */
class JPath {
  static final String MF_FN = "META-INF/MANIFEST.MF";
  static final String SAGUARO_ASM_NAME = "Saguaro-Assembly-Name";

  /**
   * The suffix check ignores case, so "lib.Jar" counts as a jar.
   */
  private static boolean isJar(String s) {
    return s.toUpperCase().endsWith(".JAR");
  }

  private static boolean isZip(String s) {
    return s.toUpperCase().endsWith(".ZIP");
  }

  private Entry[] entries;

  public JPath(String[] jfs) throws IOException {
    entries = new Entry[jfs.length];
    for (int i = 0; i < entries.length; i++) {
      Entry entry = null;
      String s = jfs[i];
      if (isJar(s)) {
        try {
          entry = new JEntry(new JarFile(s));
        } catch (Exception e) {
          // Any failure, not only an IOException, is rethrown with just its message, so the
          // cause's stack trace is lost.
          throw new IOException("invalid jar file " + s + ": " + e.getMessage());
        }
      } else if (isZip(s)) {
        try {
          entry = new ZEntry(new ZipFile(s));
        } catch (Exception e) {
          throw new IOException("invalid zip file " + s + ": " + e.getMessage());
        }
      } else {
        File f = new File(s);
        // A path that does not exist fails here instead of becoming an empty entry.
        if (!f.exists())
          throw new IOException("invalid file " + s);
        if (f.isDirectory())
          entry = new DEntry(f);
        else
          entry = new FEntry(f);
      }
      entries[i] = entry;
    }
  }

  public Entry[] getEntries() {
    return entries;
  }

  /**
   * An abstract entry of the classpath, giving you an opportunity to
   * separately load the different entries.
   */
  public static abstract class Entry {
    public abstract String getName();

    public abstract String getAssemblyName() throws IOException;

    public abstract void load(Listener listener) throws IOException;
  }

  public interface Listener {
    /**
     * File and directory entries close the stream once this call returns, so it must be consumed
     * within the call.
     */
    public void load(Entry entry, String s, InputStream is) throws IOException;
  }

  // single file
  public static class FEntry extends Entry {
    private File f;

    public FEntry(File f) {
      this.f = f;
    }

    public String getName() {
      return f.getAbsolutePath();
    }

    public String getAssemblyName() throws IOException {
      return null;
    }

    public void load(Listener listener) throws IOException {
      FileInputStream is = null;
      try {
        is = new FileInputStream(f);
        // Only the bare file name is passed, not its path.
        listener.load(this, f.getName(), is);
      } finally {
        // If opening failed, is is still null, and the exception from close is swallowed so the
        // open failure propagates.
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }
  }

  // directory
  public static class DEntry extends Entry {
    private File f;

    public DEntry(File f) {
      this.f = f;
    }

    public String getAssemblyName() throws IOException {
      // try the default MF object first (META-INF/MANIFEST.MF...).
      File mf_f = new File(f, MF_FN);
      // Tries the exact-case manifest path first and then an all-lower-case one, which differ on
      // case-sensitive file systems.
      if (mf_f.exists())
        return readAssemblyName(new FileInputStream(mf_f));
      mf_f = new File(f, MF_FN.toLowerCase());
      if (mf_f.exists())
        return readAssemblyName(new FileInputStream(mf_f));
      return null;
    }

    public String getName() {
      return f.getAbsolutePath();
    }

    public void load(Listener listener) throws IOException {
      loadAll(this.f, f, listener);
    }

    private void loadAll(File f, File child, Listener listener)
        throws IOException {
      if (!child.isDirectory()) {
        FileInputStream is = null;
        try {
          is = new FileInputStream(child);
          // The name is the path below the root: root /cp and file /cp/a/B.class give a/B.class,
          // and the +1 drops the separator.
          listener.load(this, child.getAbsolutePath().substring(
              f.getAbsolutePath().length()+1), is);
        } finally {
          try {
            is.close();
          } catch (Exception e) {
          }
        }
      } else {
        for (File gc : child.listFiles()) {
          // The original root is passed down so that every name stays relative to it.
          loadAll(f, gc, listener);
        }
      }
    }
  }

  // .jar file
  public static class JEntry extends Entry {
    private JarFile jf;

    public JEntry(JarFile jf) {
      this.jf = jf;
    }

    public String getName() {
      return jf.getName();
    }

    public String getAssemblyName() throws IOException {
      // getManifest returns null for a jar without a manifest; no name is available then.
      Manifest mf = jf.getManifest();
      if (mf == null)
        return null;
      // Returns null when the manifest lacks the attribute.
      return mf.getMainAttributes().getValue(SAGUARO_ASM_NAME);
    }

    public void load(Listener listener) throws IOException {
      for (Enumeration e = jf.entries(); e.hasMoreElements();) {
        ZipEntry ze = (ZipEntry) e.nextElement();
        // Each archive entry, directories included, gets a fresh stream that this loop never
        // closes.
        listener.load(this, ze.getName(), jf.getInputStream(ze));
      }
    }
  }

  // .zip file
  public static class ZEntry extends Entry {
    private ZipFile zf;

    public ZEntry(ZipFile zf) {
      this.zf = zf;
    }

    public String getName() {
      return zf.getName();
    }

    public String getAssemblyName() throws IOException {
      // Unlike the jar case, a zip without a manifest is an error rather than a null name, and
      // only the upper-case path is looked up.
      ZipEntry mfze = zf.getEntry(MF_FN);
      if (mfze == null) {
        throw new IOException("no manifest found in " + zf.getName());
      }
      Manifest mf = new Manifest(zf.getInputStream(mfze));
      return mf.getMainAttributes().getValue(SAGUARO_ASM_NAME);
    }

    public void load(Listener listener) throws IOException {
      for (Enumeration e = zf.entries(); e.hasMoreElements();) {
        ZipEntry ze = (ZipEntry) e.nextElement();
        listener.load(this, ze.getName(), zf.getInputStream(ze));
      }
    }
  }

  /**
   * Parses a manifest from a directory entry and returns the attribute, or null when it is absent.
   */
  private static String readAssemblyName(InputStream is) throws IOException {
    Manifest mf = new Manifest(is);
    return mf.getMainAttributes().getValue(SAGUARO_ASM_NAME);
  }
}
