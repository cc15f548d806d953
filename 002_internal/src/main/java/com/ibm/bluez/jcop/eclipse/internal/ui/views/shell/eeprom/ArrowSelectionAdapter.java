package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This listener for the arrow buttons of {@link EepromAdress} controls
 * does the job to increment / decrement the addresses and the length
 * at the same time (if this address contains the beginning or end
 * of the content that maps to the <code>DataSize.size</code>).
 * 
 */
public class ArrowSelectionAdapter extends SelectionAdapter {
  private ArrayList dataArray;
  private EepromAdress adr;

  public ArrowSelectionAdapter( ArrayList dataArray ) {
    this.dataArray = dataArray;
  }

  public void widgetSelected( SelectionEvent e ) {
    increment( e.getSource() );
  }

  /*
   * in case one of the arrows of an {@link EepromData} that is of type
   * {@link EepromData.TYPE_ADR} is selected
   */
  private void increment( Object buttonObj ) {
    // Only entries of type TYPE_ADR are checked; the first address whose left or right button is
    // the event source handles it, and later entries are not looked at.
    for( int i = 0; i < dataArray.size(); i++ ) {
      if( ( ( EepromData )dataArray.get( i ) ).getType() == EepromData.TYPE_ADR ) {
        adr = ( EepromAdress )dataArray.get( i );
        // The left arrow moves the address down and the right arrow moves it up, so a start point
        // grows the size on left and an end point shrinks it.
        if( adr.getLeft().equals( buttonObj ) ) {
          adr.decrement();
          return;
        } else if( adr.getRight().equals( buttonObj ) ) {
          adr.increment();
          return;
        }
      }
    }
  }
}
