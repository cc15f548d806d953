/*
 * Runs a subclass's doNext steps on its own thread, driven by go, next, pause and exit from other
 * threads. The state byte uses two nibbles: a high nibble of 1 means the runner is stepping, and a
 * low nibble of 1 means pause after a single step. The thread must be started before commands take
 * effect. While OFF or PAUSED, run blocks on the mutex until a state change notifies it.
 */
package com.ibm.bluez.jcop.eclipse.demos;

/**
 * A demo runner provides the mechanism to run common demos.
 *
 */
public abstract class DemoRunner extends Thread {
    // STATES:
    // BITS  ----
    // [-] [x]  RUNNER LIFE: 
    //          1 running, 0 dead 
    // [x] [-] BEHAVIOR:  
    //          0 off, 1 paused
    private static final int OFF  =  0x00;
    private static final int PAUSED =  0x01;
    /**
     * NEXT (0x11) shares the high running nibble with RUNNING, so isRunning is true while a single
     * step is pending.
     */
    private static final int RUNNING = 0x10;
    private static final int NEXT =  0x11;
    private static final int EXIT =  0xFF;

    /**
     * Guards state. Every read and write takes this lock, and writers notify waiters.
     */
    private Object mutex = new Object();
    private int state = OFF;

    public DemoRunner () {
    }

    public final void run () {
        while (true)
            switch (getRunnerState()) {
                case OFF:
                case PAUSED:
                    // The wait returns on notify or interrupt. Either way the loop then rereads
                    // the state.
                    synchronized (mutex) {
                        try {
                            // re-check under the lock so a state change is not missed
                            if (state == OFF || state == PAUSED)
                                mutex.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    break;
        
                case RUNNING:
                    // changeState only replaces RUNNING. If pause or exit was called during
                    // doNext, that request is kept instead of being overwritten with OFF.
                    if (!doNext())
                        changeState(RUNNING, OFF);
                    break;

                case NEXT:
                    // One step, then PAUSED, or OFF when no steps remain. A state set meanwhile by
                    // another thread takes precedence.
                    if (!doNext())
                        changeState(NEXT, OFF);
                    else
                        changeState(NEXT, PAUSED);
                    break;

                case EXIT:
                    return;

                default:
                    throw new IllegalStateException();
            }
    }

    /**
     * Carries out the "next" operation. Returns true if more operations
     * after this one, false if the end has been reached.
     */
    protected abstract boolean doNext ();

    public void go () {
        setState(RUNNING);
    }
    public void next () {
        setState(NEXT);
    }
    public void pause () {
        setState(PAUSED);
    }
    public void exit () {
        setState(EXIT);
    }
    private int getRunnerState () {
        synchronized (mutex) {
            return state;
        }
    }

    private void setState (int nstate) {
        synchronized (mutex) {
            state = nstate;
            mutex.notifyAll();
        }
    }

    /**
     * Compare-and-set: nothing changes unless the current state still equals from.
     */
    private void changeState (int from, int to) {
        synchronized (mutex) {
            if (state == from) {
                state = to;
                mutex.notifyAll();
            }
        }
    }
    public boolean isRunning() {
        // Masks the high nibble. NEXT 0x11 & 0xF0 = 0x10 gives true, while EXIT 0xFF gives 0xF0,
        // which is false.
        if ((getRunnerState() & 0xF0) == 0x10)
            return true;
        return false;
    }
    public boolean isOff() {
        if (getRunnerState() == OFF)
            return true;
        return false;
    }
    public boolean isPaused() {
        if (getRunnerState() == PAUSED)
            return true;
        return false;
    }
}
