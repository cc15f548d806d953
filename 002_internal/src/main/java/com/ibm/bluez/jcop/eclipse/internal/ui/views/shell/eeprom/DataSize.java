package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom;

import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This class contains ui information for communitacting abt the data size.
 * It contains the size of a data area as computed by two addresses 
 * (start and end) of this area, as well as a minimum for this size.
 * It has increment / decrement capabilities (with a step size) on which
 * in case of <code>increment</code> adds the step to the 
 * <code>DataSize.size</code> and in case of <code>decrement</code> subtracts
 * the step from the <code>DataSize.size</code>.
 * 
 */
public class DataSize {
  private final char SPACE = ' ';
  private Text eData;
  private int size;
  private Composite eDataComp;
  private int start;
  private int end;
  private int min;
  private int step;
  private EepromAdress startAdr;
  private EepromAdress endAdr;
  StringBuffer b = new StringBuffer();
  /**
   * constructor 
   * @param parent
   * @param label 
   * @param tooltip
   * @param start start address of the area
   * @param end end address of the area
   * @param min minimum size
   * @param step step size
   */
  public DataSize( Composite parent, String label, String tooltip, EepromAdress start, EepromAdress end, int min, int step ) {
    this.startAdr = start;
    this.endAdr = end;
    this.min = min;
    this.step = step;
    eDataComp = new Composite( parent, SWT.NONE );
    eDataComp.setLayout( UIUtil.gridLayout( 3 ) );
    eDataComp.setToolTipText( tooltip );
    UIUtil.label( eDataComp, null ).setText( label );
    eData = new Text( eDataComp, SWT.NONE );
    eData.setLayoutData( UIUtil.gridData( 32 ) );
    eData.setEditable( false );
    eData.setToolTipText( tooltip );
    UIUtil.label( eDataComp, null ).setText( " (byte)" );
  }
  public void setStart( int value ) {
      start = value;
      if( end > 0 )
          size = end - start;
      else
          size = 0;
      changeText();
  }
  public void setEnd( int value ) {
      end = value;
      if( start > 0 )
          size = end - start;
      else
          size = 0;
      changeText();
  }
  /** 
   * @return <code>true</code> if the size is decrementable 
   */
  public boolean isDecrementable() {
    // Decrementing is allowed only while the result stays at or above min, e.g. size 16, step 8,
    // min 8 gives true.
    if( size - step >= min ) {
      enableDecrementaButton( true );
      return true;
    } else {
      enableDecrementaButton( false );
      return false;
    }
  }
  private void enableDecrementaButton( boolean status ) {
      // enable both: we take care in the start and end points for
      // themselves by regarding the concurrent setting and also
      // whether they are in respect of originStart / originEnd 
      // equal or higher than it (when the addresses of the start 
      // or end point are changed)
    startAdr.getRight().setEnabled( status );
    // Both inner arrows, start-right and end-left, shrink the area, so they are enabled or
    // disabled together.
    endAdr.getLeft().setEnabled( status );   
  }
  /**
   * @return Returns the size.
   */
  public int getSize() {
    return size;
  }
  /**
   * does the increment by the set step 
   * @return step by which the size was incremented
   */
  public int increment() {
    size += step;    
    // After an increment, shrinking is enabled only when size is strictly above min.
    enableDecrementaButton( size > min );
    changeText();
    return step;
  }
  /**
   * does the decrement by the set step.
   * @return step by which the size was decremented
   * @throws Exception when decrement is out of the bound of min
   */
  public int decrement() throws Exception {
    if( isDecrementable() ) {
      size -= step;
      changeText();
      return step;
    } else {
      throw new Exception( "decrement size by "+step+" out of bounds / min. size: "+min );
    }
  }
  private void changeText() {
    b.setLength( 0 );
    b.append( Integer.toString( size ) );
    // The number is padded on the left to four characters plus a trailing space, e.g. 12 becomes "
    // 12 ".
    while( b.length() < 4 )
      b.insert( 0, SPACE );
    b.append( SPACE );
    eData.setText( b.toString() );
  }
  /**
   * @return Returns the endpoint.
   */
  public EepromAdress getEndpoint() {
    return endAdr;
  }
  /**
   * @return Returns the startpoint.
   */
  public EepromAdress getStartpoint() {
    return startAdr;
  }
  /**
   * @return Returns the min.
   */
  public int getMin() {
    return min;
  }
  /**
   * @return Returns the step.
   */
  public int getStep() {
    return step;
  }
  /**
   * @param step The step to set.
   */
  public void setStep( int step ) {
    this.step = step;
  }
  /**
   * @param min The min to set.
   */
  public void setMin( int min ) {
    this.min = min;
  }
}
