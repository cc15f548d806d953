/*
 * Contract through which a performance-test server queries a client's applet ID, tests and
 * parameters and has it build APDUs.
 */
package com.ibm.bluez.jcop.eclipse.internal.perftest;

public interface PerfTestClient {
  public byte[] getAid();
  public void initialize(PerfTestServer testServer);
  public boolean execute(int cmd, byte[] apdu, boolean complete, int[] params);
  public String getTestName(int test);
  public int[] paramSet(int test);
  public int testCount();
}
