/*
 * Keeps a shell command history like a line editor, optionally persisted to a file in the plugin
 * state location. history holds executed commands at indices 0 to max-1, plus a scratch entry at
 * max for the line being typed, and idx is the browsing cursor. up and down first store the
 * caller's current text in the slot being left, so edits survive navigation. exec commits the
 * scratch line and opens a new one, and save writes at most capacity of the newest commands.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CommandHistory {
    private List history;
    private int idx;
    private int max;
    private File histfile;
    private int capacity;
    
    public CommandHistory() {
	this(null);
    }

    public CommandHistory(String file) {
	this(file, 100);
    }

    public CommandHistory(String file, int capacity) {
	this.capacity = capacity;
	if (file != null) {
	    histfile = JCPlugin.getDefault().getStateLocation().append(file).toFile();
	} else {
	    histfile = null;
	}
	history = load(histfile);
	// Loaded lines become past commands, and the cursor starts on the new empty scratch slot: with
	// 3 lines loaded, max is 3 and history has 4 entries.
	idx = max = history.size();
	history.add(idx, ""); //$NON-NLS-1$
    }

    public static List load(File file) {
	List al = new ArrayList();
	if (file != null && file.exists()) {
	    BufferedReader br = null;
	    try {
		br = new BufferedReader(new FileReader(file));
		String s;
		while ( (s = br.readLine()) != null) {
		    al.add(s);
		}
	    } catch (IOException e) {
		JCPlugin.log(e);
	    } finally {
		if (br != null) {
		    try {
			br.close();
		    } catch (IOException e) {
		    }
		}
	    }
	}
	return al;
    }
    
    public void save() {
	// nothing to save, or no file to save to
	if (max == 0 || histfile == null) {
	    return;
	}
	PrintWriter pw = null;
	try {
	    pw = new PrintWriter(new FileWriter(histfile));

	    // Keeps only the newest capacity entries: with max 150 and capacity 100, entries 50 to 149
	    // are written.
	    for (int i = Math.max(0, max - capacity); i < max; i++) {
		pw.println(history.get(i));
	    }
	} catch (IOException e) {
	    JCPlugin.log(e);
	} finally {
	    if (pw != null) {
		pw.close();
	    }
	}
    }

    public String up(String current) {
	// null tells the caller there is no older entry.
	if (idx == 0) {
	    return null;
	} else {
	    history.set(idx, current);
	    return (String)history.get(--idx);
	}
    }

    public String down(String current) {
	// null tells the caller the cursor is already on the scratch line.
	if (idx == max) {
	    return null;
	} else {
	    history.set(idx, current);
	    return (String)history.get(++idx);
	}
    }

    public void exec(String current) {
	// A null command commits nothing but still moves the cursor back to the scratch line.
	if (current != null) {
	    // The command overwrites the scratch slot, then a fresh empty slot is appended after it.
	    history.set(max, current);
	    history.add(++max, ""); //$NON-NLS-1$
	}
	idx = max;
    }

    public String bang(String startsWith) {
	// Searches newest to oldest and skips the scratch slot at max.
	for (int i = max - 1; i >= 0; i--) {
	    String s = (String)history.get(i);
	    if (s.startsWith(startsWith)) {
		return s;
	    }
	}
	return null;
    }
}
