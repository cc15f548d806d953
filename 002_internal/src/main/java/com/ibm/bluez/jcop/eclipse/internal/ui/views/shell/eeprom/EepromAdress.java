/*
 * Shows one eeprom address as hex text with a left and a right arrow button, both wired to a
 * shared ArrowSelectionAdapter that calls decrement or increment. After each read the text is
 * parsed into value, and when this address is the start or end point of its DataSize, the size and
 * the origin address are recorded there. Each arrow step first moves the DataSize by its step,
 * then shifts value by the step it returns, and the arrows' enabled state is recomputed
 * afterwards.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.simul.FabkeyManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.jc.adr.AdressListEntry;

import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This class manages standard eeprom addresses for
 * {@link ManageSimulationData}:<br>
 * a hex address that can be incremented / decremented by
 * buttons next to the eeprom address field
 */
public class EepromAdress extends EepromData {
  private Button left;
  private Button right;
  private int value;
  private int originEnd = 0;
  private int originStart = 0;
  private boolean modEndOverOrigin = false;
  private boolean modStartOverOrigin = false;
  private boolean initialRightState = false;
  private boolean initialLeftState = false;
  private DataSize dataSize;
  public EepromAdress( Dialog dialog, Composite parent, String label, 
      ArrowSelectionAdapter listener, AdressListEntry adr, int pos, 
      boolean modStartOverOrigin, boolean modEndOverOrigin ) {
    super( dialog, parent, label, adr, pos );
    setType( EepromData.TYPE_ADR );
    this.modStartOverOrigin = modStartOverOrigin;
    this.modEndOverOrigin = modEndOverOrigin;
    // create arrow buttons (left=<,right=>)
    Composite coButton = new Composite( super.getEDataComp(), SWT.NONE );
    coButton.setLayout( UIUtil.gridLayout( 2 ) );
    left = new Button( coButton, SWT.ARROW | SWT.LEFT );
    right = new Button( coButton, SWT.ARROW | SWT.RIGHT );
    left.addSelectionListener( listener );
    right.addSelectionListener( listener );
    right.setToolTipText( JCPlugin.getString( "shell.view.eeprom.dialog.increment" ) );
    left.setToolTipText( JCPlugin.getString( "shell.view.eeprom.dialog.decrement" ) );    
  }
  public void read() throws Exception {
    super.read();
    initSizeData();    
  }
  public void read( FabkeyManager manager ) throws InvalidInputException {
    super.read( manager );
    initSizeData();    
  }
  /**
   * Runs after the text has been read, since value is parsed from it as hex; setDataSize must have
   * been called before, or neither point branch runs. The arrows' enabled states are captured at
   * each read, so later enabling never turns on an arrow that was off at that time.
   */
  private void initSizeData() {
    initialLeftState = left.getEnabled();
    initialRightState = right.getEnabled();
    value = Integer.parseInt( super.getEDataText(), 16 );
    if( isStartPoint() ) {
      getDataSize().setStart( value );
      originStart = value;
      enableStartPoint();
    }
    if( isEndPoint() ) {
      getDataSize().setEnd( value );
      originEnd = value;
      enableEndPoint();
    }
  }
  /**
   * Right after a read, value equals originStart, so the left arrow stays off unless
   * modStartOverOrigin allows moving the start below its origin; e.g. origin 0x100 moved right
   * once with step 0x10 gives 0x110, which turns it back on.
   */
  private void enableStartPoint() {
    left.setEnabled( initialLeftState
        && ( modStartOverOrigin || value > originStart ) );
  }
  /**
   * Mirror of enableStartPoint: the right arrow stays on only while value is below originEnd,
   * unless modEndOverOrigin allows going past it.
   */
  private void enableEndPoint() {
    right.setEnabled( initialRightState
        && ( modEndOverOrigin || value < originEnd ) );
  }
  private boolean isStartPoint() {
    if( getDataSize() != null && getDataSize().getStartpoint().equals( this ) )
      return true;
    return false;
  }
  private boolean isEndPoint() {
    if( getDataSize() != null && getDataSize().getEndpoint().equals( this ) )
      return true;
    return false;
  }
  /**
   * @return Returns the left.
   */
  public Button getLeft() {
    return left;
  }
  /**
   * @return Returns the right.
   */
  public Button getRight() {
    return right;
  }
  /**
   * Right arrow: a start point moves right by shrinking the size, an end point by growing it. When
   * DataSize.decrement throws because the size would drop below its minimum, the empty catch
   * leaves value, text and arrows untouched. An address that is neither point gets step 0, so only
   * its text is rewritten and marked changed.
   */
  public void increment() {
    int step = 0;
    try {
      if( isStartPoint() )
        step = getDataSize().decrement();
      if( isEndPoint() )
        step = getDataSize().increment();
      value += step;
      changeText();
      if( isStartPoint() )
        enableStartPoint();
      if( isEndPoint() )
        enableEndPoint();
    } catch( Exception e ) {    
    }
  }
  /**
   * Left arrow, the mirror of increment: a start point grows the size, an end point shrinks it,
   * and a refused shrink leaves everything as it was.
   */
  public void decrement() {
    int step = 0;
    try {
      if( isStartPoint() )
        step = getDataSize().increment();
      if( isEndPoint() )
        step = getDataSize().decrement();
      value -= step;
      changeText();
      if( isStartPoint() )
        enableStartPoint();
      if( isEndPoint() )
        enableEndPoint();
    } catch( Exception e ) {    
    }
  }
  /**
   * Pads to an even number of hex digits, e.g. 0x1A3 becomes 01A3; setChanged also makes the
   * dialog revalidate.
   */
  private void changeText() {
    if( Integer.toHexString( value ).length() % 2 > 0 )
      super.setEDataText( "0"+Integer.toHexString( value ).toUpperCase() );
    else
      super.setEDataText( Integer.toHexString( value ).toUpperCase() );
    setChanged( true );
  }
  public DataSize getDataSize() {
    return dataSize;
  }
  public void setDataSize( DataSize dataSize ) {
    this.dataSize = dataSize;
  }
}
