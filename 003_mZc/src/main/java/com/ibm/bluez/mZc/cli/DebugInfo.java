package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.FileLineMap;
import com.ibm.bluez.mZc.NotSupportedException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembly debugging information file. Represents method level information
 * to create sequence points and scope of local variables.
 */
public class DebugInfo {
    /**
     * Read data from file.
     * @param fileName file name.
     * @return new {@link DebugInfo} object.
     */
    public static DebugInfo readDebugInfo(String fileName) {
        // Opening in try-with-resources closes the reader even when parsing throws, so a malformed
        // file never leaves the handle open.
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            return new DebugInfo(reader);
        } catch (FileNotFoundException e) {
            // A missing file reports only the message from the JDK, which already names the path.
            throw new ConverterException(e.getMessage(), e);
        } catch (IOException e) {
            throw new ConverterException("Can't read file " + fileName + ". " + e.getMessage(), e);
        } catch (Exception e) {
            // Parse errors such as NumberFormatException or NotSupportedException are wrapped
            // here, so callers see only ConverterException.
            throw new ConverterException("Unable to read debug information", e);
        }
    }

    /** Method information by method id. */
    private final Map<Long, Method> methodInfo = new HashMap<Long, Method>();

    /**
     * Parse debug information.
     * @param reader input stream.
     * @throws IOException if an I/O error occurs.
     */
    private DebugInfo(BufferedReader reader) throws IOException {
        // Source numbers are declared before use: a point whose source number was never declared
        // maps to null.
        Map<Integer, String> sourceNums = new HashMap<Integer, String>();

        LineReader lineReader = new LineReader(reader);
        String line = lineReader.readLine();
        Method currentMethod = null;
        while (line != null) {
            // The reader already skips blank lines, so this check matters only for the null-safe
            // loop shape.
            if (!"".equals(line)) {
                boolean codePoints = false;
                // Before the first method header, a line with '=' declares a source as "num=path";
                // any other line starts a method.
                if (currentMethod == null) {
                    if (line.indexOf('=') >= 0) {
                        String sourceData[] = line.split("=");
                        // "3=" splits to one element, so the source maps to an empty name and no
                        // line map file is loaded for it.
                        sourceNums.put(parseInt(sourceData[0]), (sourceData.length > 1)? sourceData[1] : "");
                        if (sourceData.length > 1) {
                            // Reading the map file here, during the parse, keeps the map loaded
                            // before any method that uses this source.
                            FileLineMap.fileLineMap.readMapFile(sourceData[1]);
                        }
                    } else {
                        codePoints = true;
                    }
                } else {
                    // Inside a method, ".local" lines attach to the last method read; any other
                    // line starts the next method.
                    if (line.startsWith(".local")) {
                        // Drops the 6-character ".local" prefix; the limit of 6 keeps any extra
                        // text in the last element.
                        currentMethod.addLocalVar(new LocalVar(line.substring(6).trim().split(" +", 6)));
                    } else {
                        codePoints = true;
                    }
                }
                if (codePoints) {
                    String sourceFile = null;
                    String methodLine = null;

                    // After a method header comes a count line, then exactly that many six-field
                    // point lines.
                    int numPoints = parseInt(lineReader.readLine());
                    SequencePoint[] points = new SequencePoint[numPoints];
                    for (int i = 0; i < numPoints; ++i) {
                        String pointData[] = lineReader.readLine(6);
                        points[i] = new SequencePoint(pointData);
                        // The first point's start row becomes the method line, e.g. points at rows
                        // 12 and 15 give "12".
                        if (methodLine == null) {
                            methodLine = "" + points[i].getStartRow();
                        }
                        String pointSrc = sourceNums.get(parseInt(pointData[5]));
                        if (sourceFile == null) {
                            sourceFile = pointSrc;
                        } else {
                            // All points of one method must map to the same source number; a mix
                            // throws instead of picking one.
                            if (!sourceFile.equals(pointSrc)) {
                                throw new NotSupportedException("Spreading method code to several files (e.g. #line directive) is not supported.");
                            }
                        }
                    }
                    // The method id is the hex text after the last "0x" in the header, e.g. "...
                    // 0x0600001A" gives 0x0600001A.
                    String methodId = line.substring(line.lastIndexOf("0x") + 2);
                    Long methodIndex = Long.parseLong(methodId, 16);
                    currentMethod = new Method(sourceFile, methodLine, points);
                    // A repeated method id replaces the earlier entry.
                    methodInfo.put(methodIndex, currentMethod);
                }
            }
            line = lineReader.readLine();
        }
    }

    /**
     * Information about method.
     * @return method information
     */
    public Map<Long, Method> getMethodInfo() {
        // Read-only view; the Method objects inside are still the same instances.
        return Collections.unmodifiableMap(methodInfo);
    }

    /**
     * Internal class for input data processing.
     */
    private static class LineReader {
        /** Buffered Stream reader. */
        private final BufferedReader reader;
        /** Line number. */
        private int line = 0;

        /**
         * Constructor.
         * @param reader stream reader.
         */
        public LineReader(BufferedReader reader) {
            this.reader = reader;
        }

        /**
         * Read a line of text. Exclude empty lines from result.
         * @return A String containing the contents of the line
         * @throws IOException If an I/O error occurs
         */
        public String readLine() throws IOException {
            String line = null;
            // Repeats while a line is empty after comments are stripped, so comment-only lines are
            // skipped too; end of stream gives null.
            do {
                // Counts every physical line, skipped ones included, so the number in errors
                // matches the file.
                ++this.line;
                line = stripComments(reader.readLine());
            } while ("".equals(line));
            return line;
        }

        /**
         * Get the current line number.
         * @return current line number.
         */
        public int getLine() {
            return line;
        }

        /**
         * Read a line of text. Exclude empty lines from result. Also read
         * expected number of elements split by " +".
         * @param requiredLength required number of elements.
         * @return split string array.
         * @throws IOException If an I/O error occurs or not expected number of elements found.
         */
        public String[] readLine(int requiredLength) throws IOException {
            // At end of stream readLine returns null and this split throws NullPointerException.
            String[] lineData = readLine().split(" +");
            // Only an exact field count is accepted; fewer or more fields throw with the line
            // number.
            if (lineData.length == requiredLength) {
                return lineData;
            } else {
                throw new ConverterException("Debug information file is malformed. Line " + getLine());
            }
        }

        /**
         * Delete comments from line.
         * @param line source string.
         * @return line without comments.
         */
        private static String stripComments(String line) {
            if (line == null) {
                return null;
            } else {
                // Everything after the first ';' is a comment.
                int pos = line.indexOf(';');
                if (pos >= 0) {
                    return line.substring(0, pos).trim();
                } else {
                    return line.trim();
                }
            }
        }
    }

    /**
     * Parse string which can be in both hex and decimal formats.
     * @param str String to parse.
     * @return integer value.
     */
    private static int parseInt(String str) {
        // Only lowercase "0x" marks hex; "0X10" fails as decimal.
        if (str.startsWith("0x")) {
            // Hex is read as signed int, so values above 0x7FFFFFFF throw.
            return Integer.parseInt(str.substring(2), 16);
        } else {
            return Integer.parseInt(str);
        }
    }

    /**
     * This class provide information for map IL code and source file.
     */
    public static class SequencePoint {
        /** offset. */
        private final int ilOffset;
        /** Start line. */
        private final int startRow;
        /** Start column. */
        private final int startColumn;
        /** End line. */
        private final int endRow;
        /** End column. */
        private final int endColumn;

        /**
         * Constructor.
         * @param data information about sequence point.
         */
        private SequencePoint(String[] data) {
            // Extra fields are ignored; the sixth field is the source number, read by the caller.
            if (data.length < 5) {
                throw new IllegalArgumentException("Sequence point constructor requires five arguments.");
            }
            this.ilOffset = parseInt(data[0]);
            this.startRow = parseInt(data[1]);
            this.startColumn = parseInt(data[2]);
            this.endRow = parseInt(data[3]);
            this.endColumn = parseInt(data[4]);
        }

        /**
         * Textual representation.
         * @return textual representation.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder().append(startRow).append(":").append(startColumn).append("-");
            // The end row is printed only when it differs, e.g. "5:3-9" for one line, "5:3-7:9"
            // for several.
            if (startRow != endRow) {
                sb.append(endRow).append(":");
            }
            return sb.append(endColumn).toString();
        }

        /**
         * Get IL Offset.
         * @return IL code offset.
         */
        public int getILOffset() {
            return ilOffset;
        }

        /**
         * Get start row.
         * @return start row.
         */
        public int getStartRow() {
            return startRow;
        }

        /**
         * Get start column.
         * @return start column.
         */
        public int getStartColumn() {
            return startColumn;
        }
    }

    /**
     * This class stores information about local variables.
     */
    public static class LocalVar {
        /** Variable name. */
        private final String name;
        /** IL Index. */
        private final int ilIndex;
        /** IL Start offset. */
        private final int ilStart;
        /** IL End offset. */
        private final int ilEnd;

        /**
         * Constructor.
         * @param data information about local variable.
         */
        private LocalVar(String[] data) {
            // Fields past the fourth are ignored.
            if (data.length < 4) {
                throw new IllegalArgumentException("LocalVar constructor requires 4 or more arguments.");
            }
            this.name = data[0];
            this.ilIndex = parseInt(data[1]);
            this.ilStart = parseInt(data[2]);
            this.ilEnd = parseInt(data[3]);
        }

        /**
         * Variable name.
         * @return Variable name.
         */
        public String getName() {
            return name;
        }

        /**
         * Get IL Index.
         * @return IL index.
         */
        public int getIlIndex() {
            return ilIndex;
        }

        /**
         * Get start offset.
         * @return variable start offset.
         */
        public int getIlStart() {
            return ilStart;
        }

        /**
         * Get end offset.
         * @return variable end offset.
         */
        public int getIlEnd() {
            return ilEnd;
        }
    }

    /**
     * Class provides access to method debugging information.
     */
    public static class Method {
        /** Source file name. */
        private final String fileName;
        /** Method start line. */
        private final String lineNumber;
        /**  Sequence points. */
        private final List<SequencePoint> points;
        /**  Local variables. */
        private final List<LocalVar> locals = new ArrayList<LocalVar>();

        /**
         * Constructor.
         *
         * @param fileName    source file name
         * @param lineNumber	line number
         * @param points      sequence points
         */
        private Method(String fileName, String lineNumber, SequencePoint[] points) {
            this.fileName = fileName;
            this.lineNumber = lineNumber;
            // Arrays.asList wraps the array without copying; the unmodifiable view blocks changes
            // through the list.
            this.points = Collections.unmodifiableList(Arrays.asList(points));
        }

        /**
         * Add local variable info to list.
         * @param var local variable info.
         */
        private void addLocalVar(LocalVar var) {
            locals.add(var);
        }

        /**
         * File name.
         * @return file name.
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * Method start line.
         * @return method start line.
         */
        public String getLineNumber() {
            return lineNumber;
        }

        /**
         * Source sequence points.
         * @return sequence point.
         */
        public List<SequencePoint> getPoints() {
            return points;
        }

        /**
         * Local variables information.
         * @return  local variables.
         */
        public List<LocalVar> getLocalVars() {
            return Collections.unmodifiableList(locals);
        }

        /**
         * Find nearest sequence point for IL offset.
         * @param ilOffset IL offset.
         * @return sequence point.
         */
        public SequencePoint getNearestPoint(int ilOffset) {
            // Returns null when the method has no points.
            SequencePoint result = null;
            for (SequencePoint point : points) {
                if (result == null) {
                    result = point;
                } else {
                    // Prefers the highest point at or below the offset, and failing that the
                    // lowest point above it. For points at 0, 8 and 20, offset 10 gives 8, and
                    // offset 25 gives 20.
                    if ((result.ilOffset < point.ilOffset) && (point.ilOffset <= ilOffset) ||
                            (ilOffset <= point.ilOffset) && (point.ilOffset < result.ilOffset)) {
                        result = point;
                    }
                }
            }
            return result;
        }
    }
}
