/*
 * Measures how fast a JavaCard applet answers APDUs and reports the timings as progress messages
 * and, optionally, as an HTML frameset. The constructor opens the terminal, selects the client's
 * applet by AID, sends an erase command, and then times commands through a TimeJCTerminal. execute
 * first works out the transport overhead by having the client build test 2 probe commands through
 * cmdGetBytes. It then runs each client test through send, subtracts the probe time for the same
 * command and reply lengths, and sums the client-weighted results. setupOutput must run before
 * execute for HTML to be written, and completeValuation writes the final factor and closes the
 * streams.
 */
package com.ibm.bluez.jcop.eclipse.internal.perftest;

import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.terminal.TimeJCTerminal;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.graphics.RGB;

public class PerfTest implements PerfTestServer {
  
	public static final int ITER_DEFAULT = 10;
	public static final int TRACELEVEL_DEFAULT = 2;
	
	private static final int MAIN_WINDOW = 0;
	private static final int NAV_WINDOW = 1;
	/**
	 * Header of an ISO 7816 SELECT by name (CLA 00, INS A4, P1 04, P2 00); the constructor puts
	 * the AID length in byte 4 and the AID from byte 5.
	 */
	private static final byte[] SEL_CMD = new byte[]{0,(byte)0xa4,4,0};
	/**
	 * Timing wrapper; send reads the last command's duration from it and resets it after each
	 * exchange.
	 */
	TimeJCTerminal tt;
	JCTerminal term;
	JCard card;
	int tracelevel;
	String atr = "";
	/**
	 * Command buffers of 261 bytes: a 5-byte header plus up to 256 data bytes. send copies each
	 * reply back into them, so the client reads its response from the same array.
	 */
	byte[] apdu;
	byte[] apdu2;
	/**
	 * Two ints shared with the client's execute. For test 2 they hold the bytes to send and
	 * receive; for measured tests they hold the repetition count or the two sweep parameters.
	 */
	int[] overheads;
	/**
	 * Set by every send: Lc of the last command, and the reply length without the two status
	 * bytes. Measured tests use them to request a matching overhead probe.
	 */
	int lastReplyLength, lastCmdLength;
	
	PrintStream out = System.out;
	PrintStream out2;
	boolean html = false;
	
	String datafile;
	
	/**
	 * SHA digest of everything written to the navigation window; it stays null when the algorithm
	 * is unavailable, and then no digest footer is written.
	 */
	MessageDigest md;
	
	private PerfTestClient testee;
	private String cardName = null;
	
	private IProgressMonitor monitor;
	
	public PerfTest(String termSpec, String optSpec, String cardName, int level, PerfTestClient client, IProgressMonitor monitor) {
		// A NullProgressMonitor stands in when none is given, so TRACE and execute can call the
		// monitor without null checks.
		if(monitor == null){
			this.monitor = new NullProgressMonitor();
		}else{
			this.monitor = monitor;
		}
		this.cardName = cardName;
		tracelevel = level;
		// A failing client initialize is only printed; construction goes on and the later getAid
		// call still needs the client.
		try {
			testee = client;
			testee.initialize(this);
		}  catch (Exception e) {
			System.out.println("Can't install "+client+" without exception: "+e);
		}
		
		try{
			md = MessageDigest.getInstance("SHA");
		}catch(NoSuchAlgorithmException e){
			md = null;
		}
		apdu = new byte[261];
		apdu2 = new byte[261];
		overheads = new int[2];
		term = JCTerminal.getInstance(termSpec, optSpec);
		
		TRACE(8,"term = "+term.toString());
		
		term.open();
		card = new JCard(term, null, 0);
		atr = JCInfo.detailedATR(card.getATR());
		tt = new TimeJCTerminal();
		term = tt.init(term);
		System.arraycopy(SEL_CMD, 0, apdu, 0, SEL_CMD.length);
		// The assignment inside the call stores the AID length as Lc in apdu[4] and also serves as
		// the copy length. For a 7-byte AID, bytes 5..11 are filled and Lc is 7.
		System.arraycopy(testee.getAid(), 0, apdu, 5, (apdu[4]=(byte)testee.getAid().length));
		send(apdu, 1);
		TRACE(5, "Time for select = "+tt.getCmdTime(0));
		byte[] tmp = new byte[]{0,0x0e,0,0,0};  // ISO Erase
		System.arraycopy(tmp, 0, apdu, 0, tmp.length);
		send(apdu, 1);
		// Clears the time of the setup commands so that measuring starts fresh.
		tt.reset();
	}
	
	/**
	 * Shows msg as a monitor subtask only when level is at or below the configured trace level.
	 * With tracelevel 2, levels 0 to 2 show and level 5 probe details do not.
	 */
	public void TRACE(int level, String msg){
		if(level <= tracelevel){
			monitor.subTask(msg);
		}
	}
	
	/** Saves one HTML chunk */
	void log(int window, String html){
		if(this.html){
			if(window==0){
				out.print(html);
			}else{
				out2.print(html);
				if(md != null) md.update(html.getBytes());
			}
		}
	}

	/**
	 * Turns on HTML logging, makes outf the navigation stream, and keeps the data page name that
	 * navigation links point to.
	 */
	void doHTMLOutput(PrintStream outf, String datafile){
		html = true;
		this.datafile = datafile;
		out2 = outf;
	}

	/**
	 * Sends cmd iter times and returns the shortest time seen. Any reply whose last two bytes are
	 * not 90 00 aborts the whole test with a RuntimeException. On return cmd holds the reply, and
	 * lastCmdLength and lastReplyLength describe the exchange.
	 */
	private long send(byte[] cmd, int iter){
		long time, min=Long.MAX_VALUE;
		byte[] tmp=(byte[])null;
		lastCmdLength = cmd[4] & 0xFF;
		// CLA 0x90 means the data field must be refilled with fresh random bytes before each send;
		// the real command then goes out with CLA 0.
		boolean genRand = (cmd[0] == (byte)0x90);
		// Header bytes are rewritten here, before timing, so every iteration sends the same
		// adjusted header: INS 06 with Lc 0 becomes INS 04, and the cases below set P2 or P1 for
		// certain INS values.
		if(cmd[1] == (byte)0x6 && cmd[4]==0){
			cmd[1] = 4;
		}
		if(cardName != null && cardName.startsWith("Gemplus") &&
			(cmd[1]==(byte)0x4 || cmd[1]==(byte)0x6) &&
			cmd[2]==0 && cmd[3]==0)
		{
			cmd[3]=1;
		}
		if(cmd[1] == (byte)0x80 && cmd[2]==(byte)0x0){
			cmd[2]=(byte)0x08;
		}
		if(cmd[1] == (byte)0x82 && cmd[2]==(byte)0x0){
			cmd[2]=(byte)0x08;
		}
		if(cmd[1] == (byte)0x84 && cmd[2]==(byte)0x0){
			cmd[2]=(byte)0x08;
		}
		if(cmd[1] == (byte)0xA2 && cmd[2]==(byte)0x0){
			cmd[2]=(byte)0x08;
		}
		for(int i=0;i<iter;i++){
			// genRand was fixed before the loop, so clearing CLA here does not stop later
			// iterations from drawing new random data.
			if(genRand){
				cmd[0] = 0;
				try{
					SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "SUN");
					byte[] data = new byte[cmd[4] & 0xFF];
					sr.nextBytes(data);
					System.arraycopy(data, 0, cmd, 5, data.length);
					cmd[0] = 0;
				}catch(NoSuchAlgorithmException e){
					System.out.println("Couldn't generate randomness: No algorithm");
				}catch(NoSuchProviderException e){
					System.out.println("Couldn't generate randomness: No provider");
				}
			}
			TRACE(8, "Effectively sending: "+Hex.toString(cmd, 0, (cmd[4]&0xFF)+5));
			tmp = tt.send(0, cmd, 0, (cmd[4] & 0xFF)+5);
			// lastReplyLength is assigned inside the index expression, so it holds the reply
			// length minus the status word even when the check fails.
			if(tmp[lastReplyLength = tmp.length-2] != (byte)0x90 || tmp[tmp.length-1] != 0){
				TRACE(6, "Response: "+JCInfo.toHex(tmp, 0, tmp.length));
				TRACE(1, "Illegal reply: "+JCInfo.toHex(tmp, 0, tmp.length)+" when sending: \n");
				TRACE(1, Hex.toString(cmd, 0, (cmd[4] & 0xFF)+5));
				throw new RuntimeException("Performance test aborted!");
			}
			if(tracelevel == 3) TRACE(3, Hex.toString(tmp));
			time = tt.getCmdTime(0);
			TRACE(8, "Effectively received: "+Hex.toString(tmp)+" after: "+time+"usec");
			// Resetting after each read keeps getCmdTime(0) limited to the single exchange just
			// timed.
			tt.reset();
			if(time < min){
				min = time;
			}
			// After three tries, a best time above one second (1,000,000 usec) ends the loop
			// early, because further samples would not change a slow card's result much.
			if(i == 2 && min > 1000000) break; // quit early if overly slow card
		}
		// Copies the reply over the start of the command buffer, which is how callers such as the
		// re_present path hand the response back to the client.
		System.arraycopy(tmp, 0, cmd, 0, tmp.length);
		return min;
	}
	
  protected String ts(int val){
  	// Negative values, seen when the overhead probe took longer than the test, are shown in red in
  	// the HTML.
  	if(val >= 0)	return Integer.toString(val);
  	return "<font color=\"red\">"+val+"</font>";
  }
  
  protected String ts(long l){
    // Narrows to int before formatting, so the sign test and the text use the truncated value.
    return ts((int)l);
  }

	/**
	 * Asks the client to build test 2 into apdu2 with the given output and input byte counts, then
	 * times it. The result is the transport cost used as the overhead baseline.
	 */
	private long cmdGetBytes(int iter, int bytesout, int bytesin){
		overheads[0] = bytesout;
		overheads[1] = bytesin;
		testee.execute(2, apdu2, false, overheads);
		return send(apdu2, iter);
	}
	
  private void cleanup(){
    // The navigation page ends with the hex SHA digest of its own logged content, in small grey
    // text.
    log(1, "<br><font color=\"#c5c5c5\" size=-2>");
    if(md != null){
      byte[] rc = md.digest();
      if(out2 != null){
        out2.print(Hex.toString(rc)+"</font></body>");
      }
    }
    if(out != null){
      out.close();
    }
    if(out2 != null){
      out2.close();
    }
  }
  
	/**
	 * Creates three files in outpath: name.html for the data, name-index.html as a finished
	 * two-frame page, and name-nav.html for the summary. If opening fails the exception is
	 * printed, HTML may stay off, and the log calls below then write nothing.
	 */
	public void setupOutput(IPath outpath, String filename) {
		try{
		  out = new PrintStream(new FileOutputStream(outpath.append(filename+".html").toFile()));
	    FileOutputStream is = new FileOutputStream(outpath.append(filename+"-index.html").toFile());
	    PrintStream ps = new PrintStream(is);
	    ps.print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\"><html>");
	    ps.print("<head><title>JavaCard Performance Test Result for "+cardName);
	    ps.print("</title></head><frameset cols=\"200,*\"><frame src=\""+filename+"-nav.html\" name=\"nav\">");
	    ps.print("<frame src=\""+filename+".html\" name=\"data\"><noframes>This browser cannot display frames</noframes></frameset>");
	    ps.close();
	    is = new FileOutputStream(outpath.append(filename+"-nav.html").toFile());
	    doHTMLOutput( new PrintStream(is), filename+".html");
			
			}catch(IOException ie){
			System.out.println("Couldn't set up output stream(s): "+ie);
			}
    log(1, "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">\n");
    log(1, "<html><head></head><body bgcolor=\"#cccccc\">");
    log(1, "<h2 align=center>"+cardName+"</h2>\n");
    log(1, "<h3>Summary</h3><table>");
    log(0, "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\"><html><head>");
    log(0, "<title>JavaCard Performance Test Result for "+cardName+"</title></head>");
    log(0, "<body background=\"bg.jpg\"><h1 align=center>"+cardName+" Performance</h1>");
	}

	/**
	 * The factor is refval divided by result. For example, refval 5000 and result 2500 print 2,
	 * formatted with at most two decimals. The overall cell shows result/100, and the streams are
	 * closed at the end, so this must be the last call.
	 */
	public void completeValuation(long result, long refval) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		TRACE(0, "Final performance (" + result + ") ==> Factor: " + nf.format(1.0 * refval / result));
		log(0,
				"<a name=\"Overall\"><table><tr><td></td></tr></table></a>\n");
		log(
				0,
				"<table cellpadding=10 border=20 align=center><tr><th>Overall Result:</th>"
						+ "<td>" + (result / 100) + "</td></tr>");
		log(0, "<tr bgcolor=\"#00ff00\"><td colspan=2 align=center><font size=+2>"
						+ nf.format(1.0 * refval / result)
						+ "</font></td></tr></table");
		log(
				0,
				"<p><table align=right><tr><td><font size=-2>All figures in usec unless specified differently</td></tr></table></body>");
		log(1, "</p><hr><p><h2 align=center>" + "<a href=\"" + datafile
				+ "#Overall\" target=\"data\"> JCOP Factor: </a>"
				+ nf.format(1.0 * refval / result) + "</h2>");
		log(1, "<img align=right src=\"bluez.jpg\">");
		cleanup();
	}

	/**
	 * Runs the communication probes and then tests 3 to lasttest, or only the given test when test
	 * is non-zero. It returns the sum of testValuation[i] times each test's value. Cancellation
	 * through the monitor ends the run with InterruptedException.
	 */
	public long execute(int test, int iter, int[] testValuation, int lasttest) throws InterruptedException {
    long overhead = 0, oh100 = 0, oh200 = 0, result = 0;
  	long time, tm;
  	int rep;
  	int maxtest;
  	boolean runavg = false;
		// maxtest only sizes the monitor task: 3 for a single test, otherwise the client's test
		// count, clipped to lasttest when larger or negative.
		maxtest=testee.testCount();		
		if(test != 0) maxtest = 3;
		else if(maxtest > lasttest || maxtest < 0){
			maxtest = lasttest;
		}
		monitor.beginTask("Performance test in progress...", maxtest);
		monitor.subTask("Determining communications overhead");
		overhead = cmdGetBytes(iter, 100, 0);
		TRACE(5, "Overhead at " + (apdu[4] & 0xFF) + " bytes out = "
				+ overhead + " ms");
		overhead = cmdGetBytes(iter, 200, 0);
		TRACE(5, "Overhead at " + (apdu[4] & 0xFF) + " bytes out = "
				+ overhead + " ms");
		// The 0-out/0-in probe is the baseline. The 100 and 200 byte probes above are only traced,
		// and this value is measured again before the receive probes.
		overhead = cmdGetBytes(iter, 0, 0);
		long setupOverhead = overhead;
		TRACE(5, "Overhead at 5 bytes out = " + overhead + " ms");
		if (tracelevel > 4) {
			for (int i2 = 10; i2 < 260; i2 += 10) {
				long to = cmdGetBytes(iter, i2, 0);
				TRACE(5, "Overhead at " + i2 + " bytes out = " + (to - overhead)
						+ " us; "
						+ ((to - overhead) / i2) + " us/byte");
			}
		}
		overhead = cmdGetBytes(iter, 0, 0);

		TRACE(5, "Overhead at 5 bytes out/0 in = " + overhead + " us");
		if (tracelevel > 4) {
			for (int i2 = 10; i2 < 260; i2 += 10) {
				long to = cmdGetBytes(iter, 0, i2);
				TRACE(5, "Overhead at 5 bytes out/" + i2 + " bytes in = "
						+ (to - overhead) + " us; "
						+ ((to - overhead) / i2) + "usec/byte");
			}
		}
		long to = cmdGetBytes(iter, 0, 10);
		TRACE(5, "Overhead at 5 bytes out/10 bytes in = " + (to - overhead)
				+ " us; " + ((to - overhead) / 10) + "usec/byte");

		oh100 = to = cmdGetBytes(iter, 0, 100) - overhead;
		TRACE(5, "Overhead at 5 bytes out/100 bytes in = " + to + " us; "
				+ (to / 100) + "usec/byte");
		oh200 = to = cmdGetBytes(iter, 0, 200) - overhead;
		TRACE(5, "Overhead at 5 bytes out/200 bytes in = " + to + " us; "
				+ (to / 200) + "usec/byte");
		TRACE(1, "Approximate setup overhead: " + setupOverhead + "usec");

		// Per-byte cost averages the 100 and 200 byte reply probes over 300 bytes. For example,
		// oh100 10000 and oh200 20000 give 100 usec per byte, which is 10000 bytes/sec.
		TRACE(1, "Approximate overhead per byte: "
				+ (time = (int) ((oh200 + oh100) / 300)) + "usec (-> "
				+ ((int) (1000000.0 / time)) + " bytes/sec)");
    log(1, 
      "<tr><th><a href=\""+datafile+"#test1\" target=\"data\">#1</a></th>"
    +"<td>&raquo;</td><td align=right>" + time + "</td></tr>\n");
    log(1, 
      "<tr><th><a href=\""+datafile+"#test1\" target=\"data\">#2</a></th>"
    +"<td>&raquo;</td><td align=right>" + ((int) (1000000.0 / time)) + "</td></tr>\n");

    log( 0, "<h2>Communications:</h2><a name=\"test1\"><h3>Tests #1 & #2</h3></a>");
    log( 0, "<table border=10><tr><th>ATR:</th><th>Overhead per byte</th><th>Bytes/sec:</th></tr>");
    log( 0, "<tr><td align=center><font size=-1>"+atr+"</font></td>"
      +"<td align=center>" + time + "</td><td align=center>" + ((int) (1000000.0 / time)) 
      +"</td></tr></table>");
    
    log( 0, "</p><hr><p><h2>Application level performance:</h2>");
		checkMonitor(monitor);
    // Accounts for the two communication results, tests #1 and #2, in the monitor.
    monitor.worked(2);

    for (int i = 3; i <= lasttest; i++) {
      long minVal = Integer.MAX_VALUE;
      tm = 0;
      // A single requested test replaces the loop index, and the break at the end of the body
      // stops after one pass.
      if(test != 0) i = test;
      if (testee.getTestName(i) != null) {
      monitor.setTaskName("Test #"+i+": "+testee.getTestName(i));
      TRACE(1, "Doing Test #" + i + ":");
      int j, k;
      int[] vals;
      // paramSet chooses the method: null means one plain measurement, vals[0] == -1 means a
      // repetition count tuned to the card's speed, and anything else means a sweep over one or
      // two parameters.
      if ((vals = testee.paramSet(i)) == null) {
      	checkMonitor(monitor);
        log(0, "<a name=\"test" + i + "\"><h3>Test #" + i + "</h3></a>\n");
        log(0, "<table border=5><tr><th>" + testee.getTestName(i) + "</th></tr>");
        boolean re_present = testee.execute(i, apdu, false, overheads);
        // When the client asks for it, it is called again with the reply now held in apdu.
        time = send(apdu, iter);
        if(re_present)
        	testee.execute(i, apdu, true, overheads);
        monitor.worked(1);
        TRACE(1, testee.getTestName(i)
          +" : " + time + "usec (less overhead of " 
          +lastCmdLength+"/"+lastReplyLength+": "
          +(tm = (time - cmdGetBytes(iter, lastCmdLength, lastReplyLength)))+"usec)");
        log(0, "<tr><td align=center>"+ts(tm)+"</td><tr></table></p><hr><p>\n");
        log(1, 
          "<tr><th><a href=\""+datafile+"#test"+i+"\" target=\"data\">#" + i + "</a></th>"
        +"<td>&raquo;</td><td align=right>" + ts(tm) + "</td></tr>\n");
        // Tests without parameters feed the single measured value into the valuation.
        if(tm < minVal) minVal = tm;
      }else if (vals[0] == -1) {  // one-dimensional parameter set
        rep = 1;
        int counter;
        SubProgressMonitor smon = new SubProgressMonitor(monitor, 1);
        smon.beginTask(null, 10);
        for (counter=0;counter<10;counter++) {
        	checkMonitor(monitor);
          overheads[0] = rep;
          boolean re_present = testee.execute(i, apdu, false, overheads);
          time = send(apdu, iter);
          if(re_present)
          	testee.execute(i, apdu, true, overheads);
          TRACE(2,  testee.getTestName(i)+ ": /" + rep + ": " + time + "usec (less overhead of "
            +lastCmdLength+"/"+lastReplyLength+": "
            +(tm = (time - cmdGetBytes(iter, lastCmdLength, lastReplyLength)))+"usec)");
          // Tunes rep so one command takes about 0.9 s. A time from 600000 to 1000000 usec (both
          // bounds excluded) is kept. Below 450000 usec, rep is multiplied by 900000/time using
          // integer division; for example, rep 1 at 100000 usec becomes 9. Any other time, or rep
          // reaching 160, stops the tuning. At most ten rounds are run.
          if(time <= 600000 || time >= 1000000){
          	if(time < 450000 && time != 0 && rep < 160){
							rep = (int)(rep * (900000 / time));
						}else{
							break;
						}
          }else{
          	break;
          }
          smon.worked(1);
        }

        smon.done();
        // The stored value is the overhead-corrected time of the last round divided by its
        // repetition count.
        minVal = tm / rep;
        TRACE(1, testee.getTestName(i)+ " (" + rep
          + " iterations): " + tm + " = " 
          + ts(tm / rep) // tm can be negative
          + "usec per iteration");
        log(1, 
          "<tr><th><a href=\""+datafile+"#test"+i+"\" target=\"data\">#" + i + "</a></th>"
        +"<td>&raquo;</td><td align=right>" + ts(tm / rep) + "</td></tr>\n");
        log(0, "</p><a name=\"test"+i+"\"><h3>Test #"+i+"</h3></a>\n");
        log(0, "<table border=5><tr><th>"+testee.getTestName(i)+"</th></tr>");
        log(0, "<tr><td align=center>"+ts(tm / rep)+"</td><tr></table></p><hr><p>\n");
      } else {
        long avgval=0;
        int avgcnt=0;
        log(0, "<a name=\"test"+i+"\"><h3>Test #"+i+"</h3></a>\n");
        // Ten columns and two series at 150 px height: row 0 for per-unit or per-iteration values,
        // row 1 for raw times.
        BarChartCreator bcc = new BarChartCreator(10, 2, 150);
        StringBuffer sb1 = new StringBuffer("<tr><td align=center><b>Run Param</b></td><td>");
        StringBuffer sb2 = new StringBuffer("<tr><td align=right><b>Result</b></td><td>");
        StringBuffer sb3 = new StringBuffer("<tr><td align=right><b>Per Run</b></td><td>");
        SubProgressMonitor smon = new SubProgressMonitor(monitor, 1);
        smon.beginTask(null, 10);
        for (j = 0; j < 10; j++) {
          checkMonitor(monitor);
          // Steps the first parameter in tenths of vals[0]; for 200 that gives 0, 20, ..., 180.
          int v1 = j * vals[0] / 10;
          sb1.append(v1);
          sb1.append("</td><td>");
          // vals[1] == -1 repeats the speed-tuned repetition search at each first-parameter value.
          // Otherwise the second parameter is swept in tenths as well.
          if (vals[1] == -1) {
            rep = 1;
            int counter2;
            SubProgressMonitor smon2 = new SubProgressMonitor(smon, 1);
            smon2.beginTask(null, 10);
            for (counter2=0;counter2<10;counter2++) {
            	checkMonitor(monitor);
              overheads[0] = v1;
              overheads[1] = rep;
              boolean re_present = testee.execute(i, apdu, false, overheads);
              time = send(apdu, iter);
              if(re_present)
              	testee.execute(i, apdu, true, overheads);
              TRACE(2,
                testee.getTestName(i)+(" @"+v1+"/")+ rep
                + ": " + time + "usec (less overhead of " 
                  +lastCmdLength+"/"+lastReplyLength+": "
                  +(tm = (time - cmdGetBytes(iter, lastCmdLength, lastReplyLength)))+"usec)"
              );
              if(time <= 600000 || time >= 1000000){
	          		if(time < 450000 && time != 0 && rep < 160){
									rep = (int)(rep * (900000 / time));
								}else{
									break;
								}
	          	}else{
	          		break;
	          	}
              smon2.worked(1);
            }
            smon2.done();
            TRACE(1,
              testee.getTestName(i)
              +(" @"+v1+" (")+ rep
              + " iterations): " + tm + " = " + ((int) (tm / rep))
              + "usec per iteration");
            bcc.setValue(j, 0, (int) (tm / rep), ColorManager.RED);
            sb2.append(ts(tm)); sb2.append("</td><td>");
            sb3.append(ts(tm / rep)); sb3.append("</td><td>");
            avgval += (tm / rep);
            avgcnt ++;
            runavg = true;
          } else {
            if (j == 0) {
              // The first column has v1 0, where no per-unit value exists, so a placeholder keeps
              // the Per Run row aligned.
              sb3.append("---</td><td>");
            }
            SubProgressMonitor smon2 = new SubProgressMonitor(smon, 1);
            smon2.beginTask(null, 10);
            for (k = 0; k < 10; k++) {
            	checkMonitor(monitor);
              int v2 = k * vals[1] / 10;
              overheads[0] = v1;
              overheads[1] = v2;
              boolean re_present = testee.execute(i, apdu, false, overheads);
              time = send(apdu, iter);
              if(re_present)
            		testee.execute(i, apdu, true, overheads);
              TRACE(1,
                testee.getTestName(i)+(" @"+v1+"/"+v2+": ")+ time
                + "usec (less overhead of " 
                +lastCmdLength+"/"+lastReplyLength+": "
                +(tm = (time - cmdGetBytes(iter, lastCmdLength, lastReplyLength)))+"usec)"
              );
              sb2.append(ts(tm));sb2.append("</td><td>");
              avgval += tm;
              avgcnt ++;
              if (j > 0)
                bcc.setValue(j, 1, (int) tm, ColorManager.BLUE);
              if (v1 != 0) {
                if (vals[1] == 0 && testee.getTestName(i).endsWith("(Repeat)")) {
                	TRACE(1, "--> " + (tm / v1) + "usec per iteration");
                }else if(vals[1] == 0){
                  TRACE(1, "--> " + (tm / v1) + "usec per unit");
                  sb3.append(ts(tm / v1));sb3.append("</td><td>");
                  // Scaled by 10 so small per-unit times still give bars that can be seen next to
                  // the raw times.
                  bcc.setValue(j, 0, (int) (10 * tm / v1), ColorManager.YELLOW);
                }
              }
              if (vals[1] != 0 && v2 != 0) {
              	if (testee.getTestName(i).endsWith("(Repeat)")) {
                	TRACE(1, "  --> " + (tm / v2) + "usec per iteration");
                }else{
                  TRACE(1, "  --> " + (tm / v2) + "usec per secondary unit");
                }
              }
              // Once a command takes over one second, the rest of this sweep row is skipped.
              if (tm > 1000000) {
                TRACE(1, "TEST " + i
                  + " STOPPED b/o possible WTX interaction (command too slow)");
                break;
              }
              // A zero second range gives only v2 = 0, so one measurement per first-parameter
              // value is enough.
              if(vals[1]==0) break;
              smon2.worked(1);
            }
            smon2.done();
          }
        }
        smon.done();
        log(0, "<table border=5><tr><th colspan=100%>" + testee.getTestName(i)
          + "</th></tr>");
        log(0, sb1.toString()+"</td>\n");
        log(0, "<td rowspan=4>" + bcc.getBarChart() + "</td></tr>\n");
        log(0, sb2.toString()+"</td></tr>\n");
        log(0, sb3.toString()+"</td></tr>\n");
        // The mean of every value added in the sweep becomes the test's value for the weighted
        // result.
        TRACE(1, "Avg for command: " + (minVal=(avgval/avgcnt)) + "usec");
        log(0, "<tr><td>");
        if(runavg)
        	log(0, "Run");
        else
        	log(0, "Result");
        log(0, " Average:</td><td colspan=10 align=center><b>"+minVal+"</b></td></tr>");
        
        log(0, "</table></p><hr><p>");
          
          log(1,
            "<tr><th><a href=\""+datafile+"#test"+i+"\" target=\"data\">#" + i + "</a></th>"
          +"<td>&raquo;</td><td align=right>" + minVal + "</td></tr>\n");
      }
      }
      // Tests with no entry in testValuation add nothing, because the index exception is ignored.
      try {
      if (testValuation[i] != 0) {
        result += (testValuation[i] * minVal);
      }
      } catch (ArrayIndexOutOfBoundsException aioe) {
      }
			if(test!=0){
				break;
			}
		}
		log(1, "<tr><th></th><td></td><td><font color=\"#777777\" size=-2>Iterations: "+iter+"</font></td></table>");
		monitor.done();
		return result;
	}

	private void checkMonitor(IProgressMonitor monitor)
			throws InterruptedException {
		if (monitor.isCanceled())
			throw new InterruptedException();
	}

	/**
	 * Builds an HTML table of vertical bars, one column per sample. Each column can hold several
	 * series side by side, and all of them are scaled to the largest value seen.
	 */
	private static class BarChartCreator {
		private final int[][] values;
		private final RGB[][] colors;

		private final int columns;
		private int rows = 1;
		private final int height;
		/**
		 * Starts at 1 so the scale in makeBar never divides by zero when every value is zero or
		 * negative.
		 */
		private int max = 1;

		public BarChartCreator(final int columns, final int maxrows, final int height) {
			this.columns = columns;
			this.height = height;
			values = new int[columns][maxrows];
			colors = new RGB[columns][maxrows];
		}

		public void setValue(final int column, final int row, final int value, final RGB color) {
			values[column][row] = value;
			colors[column][row] = color;
			if (value > max) max = value;
			// rows grows to one past the highest series index set, which decides how many nested
			// cells each bar has.
			if (row >= rows) rows = row + 1;
		}

		public String getBarChart() {
			final StringBuffer buf = new StringBuffer();
			buf.append("<table style=\"background-color: silver\">");
			for (int i = 0; i < columns; i++)
				buf.append("<col width=\"25px\">");
			buf.append("<tbody><tr style=\"vertical-align: bottom\">");
			for (int i = 0; i < columns; i++) {
				buf.append("<td>");
				makeBar(i, buf);
				buf.append("</td>");
			}
			buf.append("</tr></tbody></table>");
			return buf.toString();
		}

		/**
		 * Turns values into pixel steps and draws one table row for each distinct step height,
		 * from the top down. Each row's height is the gap to the next lower step. With height 150,
		 * max 300 and values 300 and 100, the steps are 150 and 50, and the rows are 0, 100 and 50
		 * px.
		 */
		private void makeBar(final int column, final StringBuffer buf) {
			final double scale = (double) height / max;

			final SortedSet set = new TreeSet();
			final int[] steps = new int[rows];
			for (int i = 0; i < rows; i++)
				set.add(new Integer(steps[i] = (int) (values[column][i] * scale)));

			buf.append("<table width=\"100%\" style=\"border-collapse: collapse\">\n");
			for (int i = 1; i < rows; i++)
				buf.append("<col width=\"10%\">\n");
			// The centre column gets what the side columns leave: with two series it is 10%, 80%,
			// 10%.
			buf.append("<col width=\"" + (100 - (rows - 1) * 20) + "%\">\n");
			for (int i = 1; i < rows; i++)
				buf.append("<col width=\"10%\">\n");
			buf.append("<tbody>");
			final int n = rows * 2 - 1;
			int hleft = height;
			// The height arithmetic needs the distinct steps from largest to smallest; duplicates
			// have already been merged by the set.
			for (final Iterator it = Helpers.reverseIterator(new ArrayList(set)); it.hasNext();) {
				final int st = ((Integer) it.next()).intValue();
				final int h = hleft - st;
				buf.append("<tr height=\"" + h + "px\">\n");
				for (int i = 0; i < n; i++) {
					RGB col = null;
					// Cell i covers series max(0, i-rows+1) up to min(i, rows-1), so side cells
					// show fewer series and the centre shows all of them. For rows 2: cell 0 has
					// series 0, cell 1 has 0 and 1, and cell 2 has 1. The first series taller than
					// the row's step picks the colour.
					for (int j = Math.max(0, i - rows + 1); j < Math.min(i + 1, rows); j++)
						if (steps[j] > st) {
							col = colors[column][j];
							break;
						}
					buf.append("<td style=\"background-color: " + htmlColor(col) + "\"></td>\n");
				}
				buf.append("</tr>\n");
				hleft -= h;
			}
			// The bottom row fills the height left under the smallest step, and any series with a
			// positive step colours it.
			buf.append("<tr height=\"" + hleft + "px\">\n");
			for (int i = 0; i < n; i++) {
				RGB col = null;
				for (int j = Math.max(0, i - rows + 1); j < Math.min(i + 1, rows); j++)
					if (steps[j] > 0) {
						col = colors[column][j];
						break;
					}
				buf.append("<td style=\"background-color: " + htmlColor(col) + "\"></td>\n");
			}
			buf.append("</tr>\n");
			buf.append("</tbody></table>\n");
		}

		private static String htmlColor(final RGB rgb) {
			// Cells with no covering series are left transparent.
			if (rgb == null) return "transparent";
			return "rgb(" + rgb.red + "," + rgb.green + "," + rgb.blue + ")";
		}
	}

	/**
	 * Prints a sample chart with three columns and up to ten series to standard output.
	 */
	public static void main(final String[] args) {
		final BarChartCreator bcc = new BarChartCreator(3, 10, 400);
		for (int i = 0; i < 5; i++)
			bcc.setValue(0, i, i, col(i));
		for (int i = 0; i < 5; i++)
			bcc.setValue(1, i, i + 1, col(i));
		for (int i = 3; i < 10; i++)
			bcc.setValue(1, i, 9 - i, col(i));
		for (int i = 0; i < 5; i++)
			bcc.setValue(2, i, 4 - i, col(i));
		System.out.println(bcc.getBarChart());
	}

	/**
	 * Gives each demo series index its own colour; every index of 5 or more gets dark green.
	 */
	private static RGB col(final int col) {
		switch (col) {
			case 0:
				return ColorManager.BLUE;
			case 1:
				return ColorManager.RED;
			case 2:
				return ColorManager.GREEN;
			case 3:
				return ColorManager.YELLOW;
			case 4:
				return ColorManager.DARK_BLUE;
			default:
				return ColorManager.DARK_GREEN;
		}
	}
}
