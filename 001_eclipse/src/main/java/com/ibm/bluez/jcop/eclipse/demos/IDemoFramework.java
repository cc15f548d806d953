package com.ibm.bluez.jcop.eclipse.demos;

import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.jc.JCard;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * <tt>IDemoFramework</tt> captures the capabilities of a demo
 * framework.
 *
 */
public interface IDemoFramework {
    /**
     * Indices into the terminal settings: specification, options and reader name.
     */
    public static final int IDX_TERMSPEC = 0;
    public static final int IDX_TERMOPTS = 1;
    public static final int IDX_READERNAME = 2;

    /**
     * Processes a specific demo after the card's preparation.
     * @param jc Card to process the demo on.
     * @return the status of the process
     */
    IStatus process(JCard jc, ICardConfigurationSpec ccs, IProgressMonitor mon);

    /**
     * Variant that selects the card by name and may use the shell for UI interaction.
     */
    IStatus process(String cardName, ICardConfigurationSpec ccs, Shell shell, IProgressMonitor mon);

    /**
     * Creates a new card configuration specification.
     * @return the instance that represents the new specification
     */
    ICardConfigurationSpec newCardConfigurationSpec();

    /**
     * Returns the reader currently selected in the framework; listeners are told when it changes.
     */
    IReader getCurrentReader();
    public interface ReaderListener {
        public void readerSelected (IReader reader);
    }
    public void addReaderListener(ReaderListener listener);
    public void removeReaderListener(ReaderListener listener);
}
