package com.ibm.bluez.jcop.eclipse.hosttests;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;

/**
 * Runs every JUnit test class (a class named *Test) in this fragment inside the running workbench,
 * off the UI thread, when the IDE was started with -Djcop.hosttests=&lt;results file&gt;
 * (-Djcop.hosttests.only=ATest,BTest picks classes by simple name), each class within
 * -Djcop.hosttests.classTimeout seconds (150). Writes one line per failed test, the time per class
 * and a closing line "N passed, N failed" to the results file, then closes the workbench.
 */
public class HostTestRunner implements IStartup {

	/**
	 * Symbolic name of the bundle whose *Test classes are run; the bundle is looked up among the
	 * host's bundles.
	 */
	public static final String FRAGMENT = "com.ibm.bluez.jcop.eclipse.hosttests";

	/** Seconds a test class may take (-Djcop.hosttests.classTimeout). */
	static final int CLASS_TIMEOUT = Integer.getInteger("jcop.hosttests.classTimeout", 150).intValue();

	public void earlyStartup() {
		final String out = System.getProperty("jcop.hosttests");
		// Without the property the runner does nothing, so a normal IDE start is unaffected.
		if (out == null || out.length() == 0)
			return;
		Thread t = new Thread(new Runnable() {
			public void run() {
				runAll(Paths.get(out));
			}
		}, "jcop host tests");
		// A daemon thread, so a hung test cannot keep the JVM alive after the workbench closes.
		t.setDaemon(true);
		t.start();
	}

	static void runAll(final Path out) {
		int passed = 0, failed = 0;
		try {
			// Files.write truncates by default, so results from a previous run are cleared before
			// the first line.
			Files.write(out, new byte[0]);
			waitForWorkbenchWindow();
			for (Class c : testClasses()) {
				final List<String> lines = new ArrayList<String>();
				JUnitCore core = new JUnitCore();
				core.addListener(new RunListener() {
					// Lines collect per test and are written at testFinished. Results up to a
					// hanging test are therefore already in the file.
					public void testFailure(Failure f) {
						lines.add("FAIL " + f.getDescription().getDisplayName() + ": " + trace(f.getException()));
					}
					public void testAssumptionFailure(Failure f) {
						lines.add("SKIP " + f.getDescription().getDisplayName() + ": " + f.getMessage());
					}
					public void testFinished(Description d) {
						write(out, lines);
						lines.clear();
					}
				});
				write(out, Collections.singletonList("RUN  " + c.getName()));
				// each class in a thread of its own, so one that hangs costs its time budget only
				final Result[] r = new Result[1];
				Thread t = new Thread(new Runnable() {
					public void run() {
						// r[0] stays null until the whole class has run. That null is how a
						// timeout is told apart from a finished class.
						r[0] = core.run(c);
					}
				}, "jcop host test " + c.getSimpleName());
				t.setDaemon(true);
				long start = System.currentTimeMillis();
				t.start();
				t.join(CLASS_TIMEOUT * 1000L);
				long secs = (System.currentTimeMillis() - start) / 1000;
				if (r[0] == null) {
					// interrupt only asks the thread to stop; a test that ignores it keeps running
					// on its daemon thread. A timed-out class counts as one failure, however many
					// tests it has.
					t.interrupt();
					lines.add("FAIL " + c.getName() + ": no end after " + secs + " s");
					write(out, lines);
					failed++;
					continue;
				}
				lines.add("     " + secs + " s");
				write(out, lines);
				failed += r[0].getFailureCount();
				passed += r[0].getRunCount() - r[0].getFailureCount();
			}
		} catch (Throwable e) {
			// Any error here skips the remaining classes, counts as one failure, and still lets
			// the summary line and the close happen.
			failed++;
			write(out, Collections.singletonList("FAIL runner: " + trace(e)));
		}
		write(out, Collections.singletonList(passed + " passed, " + failed + " failed"));
		final IWorkbench wb = PlatformUI.getWorkbench();
		// The workbench must be closed on the UI thread. asyncExec queues the close without
		// blocking this thread.
		wb.getDisplay().asyncExec(new Runnable() {
			public void run() {
				wb.close();
			}
		});
	}

	/** The concrete *Test classes of this fragment, by name; -Djcop.hosttests.only narrows them. */
	static List<Class> testClasses() throws ClassNotFoundException {
		// The test classes live in a fragment, so they are loaded through the host bundle's class
		// loader. The fragment is used only to list entries.
		Bundle host = Platform.getBundle("com.ibm.bluez.jcop.eclipse");
		Bundle fragment = null;
		for (Bundle b : host.getBundleContext().getBundles())
			if (FRAGMENT.equals(b.getSymbolicName()))
				fragment = b;
		String only = System.getProperty("jcop.hosttests.only");
		// Names match the simple class name exactly: "ATest, BTest" would not select BTest because
		// of the space.
		List<String> wanted = only == null || only.isEmpty() ? null : Arrays.asList(only.split(","));
		List<String> names = new ArrayList<String>();
		Enumeration<URL> e = fragment.findEntries("/", "*Test.class", true);
		while (e != null && e.hasMoreElements()) {
			String p = e.nextElement().getPath();
			// Nested and anonymous classes contain '$'; entries under /lib/ belong to bundled
			// jars, not to this fragment.
			if (p.indexOf('$') >= 0 || p.startsWith("/lib/"))
				continue;
			// For example, "/com/x/FooTest.class" becomes "com.x.FooTest".
			String name = p.substring(1, p.length() - ".class".length()).replace('/', '.');
			if (wanted == null || wanted.contains(name.substring(name.lastIndexOf('.') + 1)))
				names.add(name);
		}
		// Sorted, so every run goes through the classes in the same order.
		Collections.sort(names);
		List<Class> classes = new ArrayList<Class>();
		for (String n : names) {
			// Abstract base classes match *Test too, so they are loaded but not run.
			Class c = host.loadClass(n);
			if (!Modifier.isAbstract(c.getModifiers()))
				classes.add(c);
		}
		return classes;
	}

	private static void waitForWorkbenchWindow() throws InterruptedException {
		final boolean[] up = new boolean[1];
		// At most 600 waits of 100 ms, i.e. 60 s. If no window appears, the loop ends without an
		// error and the tests run anyway.
		for (int i = 0; i < 600 && !up[0]; i++) {
			if (PlatformUI.isWorkbenchRunning()) {
				Display d = PlatformUI.getWorkbench().getDisplay();
				// The active window may only be asked for on the UI thread, so syncExec blocks
				// until the answer is in.
				d.syncExec(new Runnable() {
					public void run() {
						up[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null;
					}
				});
			}
			if (!up[0])
				Thread.sleep(100);
		}
	}

	private static String trace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// without the frames of JUnit, reflection and this runner
		return sw.toString().trim().replaceAll("\\n\\s*at (org\\.junit\\.|java\\.base/jdk\\.internal\\.reflect\\.|java\\.base/java\\.lang\\.reflect\\.|java\\.base/java\\.lang\\.Thread\\.|com\\.ibm\\.bluez\\.jcop\\.eclipse\\.hosttests\\.HostTestRunner)[^\\n]*", "");
	}

	/**
	 * Synchronized because each class's test thread and the runner thread both append to the same
	 * file.
	 */
	private static synchronized void write(Path out, List<String> lines) {
		try {
			Files.write(out, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
