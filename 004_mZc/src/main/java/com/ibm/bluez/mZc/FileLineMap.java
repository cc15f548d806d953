/*
 * Maps line numbers of generated files back to source files and lines, using .map files in a
 * "filtered" folder under Converter.tempDir. readMapFile loads entries into fileHash, keyed by the
 * name it is given. mapSourceFile picks the source file for a line and stores the matched list in
 * currentFile, which mapLineNumber then reads. Read or parse failures fall back to returning the
 * input text.
 */
package com.ibm.bluez.mZc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

public class FileLineMap {
	
	/**
	 * A single map entry: generated lines after dstBegin come from srcFile, counted from srcBegin.
	 */
	class FileLineItem
	{
		int dstBegin;
		int srcBegin;
		String srcFile;
		
		FileLineItem(String file,int dstbegin,int srcbegin) {
			srcFile = file;
			srcBegin = srcbegin;
			dstBegin = dstbegin;
		}
	}
	//use this mapfile
	public static FileLineMap fileLineMap = new FileLineMap();
	public HashMap<String,ArrayList<FileLineItem>> fileHash = null;
	ArrayList<FileLineItem> currentFile  = null;

	public void readMapFile(String filename) {
		// Names containing '$' and names already loaded are skipped, so a map that loaded
		// successfully is not read again.
		if (filename.indexOf('$') != -1 ||
				(fileHash != null && fileHash.containsKey(filename))) {
			return;
		}
		String newfilename = filename;
		// Only the last path component names the .map file, but fileHash is keyed on the full name
		// given.
		if (filename.lastIndexOf(File.separator) > 0) {
			newfilename = filename.substring(filename.lastIndexOf(File.separator)+1);
		}
		try {
			FileReader fr = new FileReader(Converter.tempDir + "filtered" +
					File.separator +newfilename + ".map");
			BufferedReader br = new BufferedReader(fr);

			String line;
			ArrayList<FileLineItem> cFile = new ArrayList<FileLineItem>();
			while ((line = br.readLine()) != null) {
				// Reading stops at the first empty line, which also keeps charAt(0) from failing;
				// lines starting with '#' are skipped.
				if ("".equals(line))
					break;
				if (line.charAt(0) != '#') {
					int a = line.indexOf(' ');
					int b = line.lastIndexOf(' ');
					// An entry line is "dstBegin file srcBegin", split at the first and last
					// space, so the file name may contain spaces. Lines without two distinct
					// spaces are dropped. A non-numeric field throws, and the whole file is then
					// left unloaded.
					if (a > 0 && b > a) {
						cFile.add(new FileLineItem(line.substring(a + 1, b),
								Integer.parseInt(line.substring(0, a)),
								Integer.parseInt(line.substring(b + 1))));
					}
				}
			}
			if (fileHash == null) {
				fileHash = new HashMap<String,ArrayList<FileLineItem>>();
			}
			fileHash.put(filename, cFile);
		} catch (Exception ee) {
			 return;
		}
	}
	public String	mapSourceFile(String dstFile,String line) {
		try {
			if (line.indexOf(':') != -1) {
				line = line.substring(0, line.indexOf(':'));
			}
			int dstLine = Integer.parseInt(line);
			ArrayList<FileLineItem> cFile = fileHash.get(dstFile);
			if (cFile != null) {
			currentFile = cFile;
			int s = currentFile.size();
			for (int i = 0;i < s;i++) {
			  FileLineItem f = currentFile.get(i);
			  if (f.dstBegin < dstLine) {
                if (i == s - 1) {
			      return f.srcFile;
                } else if (currentFile.get(i + 1).dstBegin > dstLine) {
                	return f.srcFile;
                }
			  }
			}
		     }

			 // With no map or no matching entry, dstFile is returned. A null fileHash or a bad
			 // number lands in the catch and also returns dstFile.
			 return dstFile;
		} catch (Exception ee) {

		    return dstFile;
		}
	}
	public String mapLineNumber(String srcLine) {
		ArrayList<FileLineItem> cFile = currentFile;
		String anotherFile = "";
		if ("".equals(srcLine))
			return srcLine;
        
		// With no current file, srcLine is expected as "line file". The file after the space,
		// minus any bracketed suffix, selects the map; if there is none, the text is returned
		// unchanged.
		if (currentFile == null) {
		  //clr line exception
		  if (srcLine.indexOf(' ') == -1)
			  return srcLine;
			anotherFile = srcLine.substring(srcLine.indexOf(' '));
			anotherFile =anotherFile.trim();
			//in inverse mode, java will print clr line number, eg:xxx.class:5 [xxx.cs]
			//in this case, we map it
			if (anotherFile.indexOf('[') != -1) {
				anotherFile = anotherFile.substring(0,anotherFile.indexOf('['));
				anotherFile = anotherFile.trim();
			}
			currentFile = fileHash.get(anotherFile);
			if (currentFile == null) {
				return srcLine;
			}
		}
		if (srcLine.indexOf(':') != -1) {
			srcLine = srcLine.substring(0, srcLine.indexOf(':'));
		} else if (srcLine.indexOf(' ') != -1) {
			 // In the "line file" form, cFile switches to that file's map for this call only, and
			 // the line number is the part before the space.
			 anotherFile = srcLine.substring(srcLine.indexOf(' '));
			 anotherFile =anotherFile.trim();

             cFile = fileHash.get(anotherFile);
			 srcLine = srcLine.substring(0, srcLine.indexOf(' '));
		}
		// also updates currentFile when a mapping for anotherFile exists
		String anotherFileName = mapSourceFile(anotherFile,srcLine);
		int l = Integer.parseInt(srcLine);
		if (cFile == null) {
			if (currentFile == null) {
				return "" + l + " " + anotherFileName + " ";
			} else {
				cFile = currentFile;
			}
		}
		try {
		int cnt = cFile.size();
		for (int i = 0;i < cnt;i++) {
			FileLineItem fi = (FileLineItem)cFile.get(i);
			if (fi.dstBegin < l) {
				if (i == cnt - 1) {
					return "" + (fi.srcBegin + (l - fi.dstBegin)) + " " + anotherFileName + " ";
				} else {
                     if (((FileLineItem)cFile.get(i + 1)).dstBegin > l)
                     {
                    	 return "" + (fi.srcBegin + (l - fi.dstBegin)) + " " + anotherFileName + " ";
                     }
				}
			}
		}
		} catch (Exception o) {
			
		}
		
		// With no matching entry, only the parsed number is returned, without a file name.
		return "" + l;
	}
}
