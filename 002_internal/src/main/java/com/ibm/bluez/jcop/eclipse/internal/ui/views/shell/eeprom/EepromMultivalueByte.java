/*
 * Edits one eeprom byte through checkboxes and comboboxes, each built from a
 * BitPosititionIndicator and stored in controls under that indicator's list index. Reading parses
 * the hex text into value and sets every control from its bits. Selecting a control makes its
 * adapter rewrite the affected bits of value, store the new hex text and mark the entry changed so
 * the dialog revalidates. All bit masks come from getCompareValue, and value is cut to its low
 * eight bits whenever bits are cleared.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom;

import com.ibm.bluez.jcop.eclipse.internal.simul.FabkeyManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.jc.adr.AdressListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * This class manages multivalue eeprom entries for {@link ManageSimulationData}.
 * Multivalue fields consist of bit position indicators (<code>BitPosititionIndicator</code>).
 *
 */

public class EepromMultivalueByte extends EepromData { 
  
  public static final int TYPE_COMBO = 9999;
  /**
   * A combo list whose first entry equals this string drops that entry, and its remaining entries
   * get values counting from 1 instead of 0.
   */
  public static final String DUMMY_ENTRY = "dummy";
  private ArrayList indicators;
  /**
   * Maps the Integer index of an indicator in indicators to its Button or Combo; initData uses the
   * key to find the indicator again.
   */
  private Map controls;
  /**
   * Scratch references, reassigned for each control in the constructor and in initData.
   */
  private Button button;
  private Combo combo;
  /**
   * The byte as an int, parsed from the hex text on read and then changed bit by bit by the
   * selection adapters.
   */
  private int value;
  
  public EepromMultivalueByte( Dialog dialog, Composite parent, AdressListEntry adr, 
                               int pos, ArrayList indicators ) {
    // Defaults grid to 4 and type to TYPE_MBYTE.
    this( dialog, parent, adr, pos, indicators, 4, EepromData.TYPE_MBYTE );
  }
  public EepromMultivalueByte( Dialog dialog, Composite parent, AdressListEntry adr, 
                               int pos, ArrayList indicators, int grid, int type  ) {
    // Uses the unlabeled constructor, so no text field exists and setEDataText only stores the
    // text.
    super( dialog, parent, adr, pos);
    setType( type );              
    this.indicators = indicators;
    controls = new HashMap();                   
    Composite coButton = new Composite( super.getEDataComp(), SWT.NONE );
    coButton.setLayout( UIUtil.gridLayout( grid  ) );
    for( int i=0; i<indicators.size(); i++ ) {
      BitPosititionIndicator element = ( BitPosititionIndicator )indicators.get( i );
      switch( element.getType() ) {        
        case SWT.CHECK:
          button = new Button( coButton, SWT.CHECK );
          button.setText( element.getText() );
          button.setToolTipText( element.getTooltip() );
          button.addSelectionListener( new CheckboxSelectionAdapter( this, element.getPos() ) );
          controls.put( new Integer( i ), button );          
          break;
        case EepromMultivalueByte.TYPE_COMBO:            
          // check whether the list starts with the index {@link DUMMY_ENTRY}          
          int j;
          int size = element.getList().size();
          boolean withDummy=false;          
          // E.g. the list [dummy, a, b] gives labels [a, b] with values [1, 2], while [a, b] gives
          // values [0, 1].
          if( element.getList().get( 0 ).equals( DUMMY_ENTRY ) ) {
            withDummy = true;
            size--;            
          }
          // valueLabels and values must have the same index
          // Note that in both cases the case with a dummy index
          // as well as in the case where this were missing is
          // handled properly  
          String[] valueLabels = new String[ size ] ;
          String[] values = new String[ size ];
          if( withDummy  ) {            
            for( j=0; j<size;j++ ) {
              valueLabels[ j ] = ( String )element.getList().get( j+1 );
              values[ j ] = Integer.toString( j+1 );
            }
          } else {
            for( j=0; j<size;j++ ) {
              valueLabels[ j ] = ( String )element.getList().get( j );
              values[ j ] = Integer.toString( j );
            }
          }
          combo = UIUtil.getComboBox( coButton, element.getText(), 
              element.getTooltip(), "combobox_key", values, 
              valueLabels, 0 );        
          combo.addSelectionListener( new ComboboxSelectionAdapter( 
                    this, element.getPos(), element.getLen() ) );
          controls.put( new Integer( i ), combo ); 
          break;
      }                      
    }    
  }   
  public void read() throws Exception {
    if( getType() == EepromData.TYPE_SECBYTE ) {   	
      // For a secure byte, only the text after the first two hex digits is kept; on writing,
      // setSecureByte puts the inverted byte ahead of the value.
      String s = sendCmd2Shell( getReadCmd() );
      setEDataText( s.substring( 2 ) );
    } else
      setEDataText( sendCmd2Shell( getReadCmd() ) );
    initData();
  }  
  public void read( FabkeyManager manager ) throws InvalidInputException {
    super.read( manager );
    initData();
  }
  private void initData() {
    // The parsed text is padded to even length; controls are visited in HashMap order, which is
    // harmless since each control reads its own bits.
    value = Integer.parseInt( super.getEDataText(), 16 );
    Integer key;
    BitPosititionIndicator element;
    String selKey;
    int type = -1;
    for( Iterator i = controls.keySet().iterator(); i.hasNext(); ) {
        key = ( Integer )i.next();
        element = ( BitPosititionIndicator )indicators.get( key );
        type = element.getType();
        switch( type ) {
          case SWT.CHECK:
            button = ( Button )controls.get( key );
            button.setSelection( isPositionBitSet( element.getPos() ) );
            break;
          case EepromMultivalueByte.TYPE_COMBO:
            combo = ( Combo )controls.get( key );            
            // The field value is turned into a decimal string, and the combo's data maps it back
            // to a list index.
            selKey = getSelectionValue( element.getPos(), element.getLen() );            
            UIUtil.ControlData data = ( UIUtil.ControlData )combo.getData();
            combo.select( data.getSelection( selKey ) );
            break;
        }
    }
  }
  /**
   * BitPosititionIndicator keeps pos within 0..7, so the mask is positive and the > 0 check is a
   * plain bit test.
   */
  private boolean isPositionBitSet( int pos ) {
    return ( ( value & ( 1<<pos ) ) > 0 ); 
  }
  private String getSelectionValue( int pos, int len ) {
    int c = getCompareValue( pos, len );
    // E.g. value 0xA8 with pos 5 and len 3: the mask is 0x38, 0xA8 & 0x38 is 0x28, and shifting
    // right by 3 gives "5".
    return Integer.toString( ( value & c ) >> ( pos-len+1 ) );
  }
  private void setCheckboxSelection( int pos ) {
    value |= getCompareValue( pos, 1);
    setEDataText( Integer.toHexString( value ).toUpperCase() );
  }
  private void resetCheckboxSelection( int pos ) {
    // XOR with 0xff clears only the bit at pos, e.g. pos 2 gives 0xFB, and the AND also drops any
    // bits above the low eight.
    int k = 0xff ^ getCompareValue( pos, 1);
    value &= k;
    setEDataText( Integer.toHexString( value ).toUpperCase() );
  }
  /**
   * E.g. pos 5, len 3, newValue 2: the loop clears bits 3..5, leaving mask 0xC7, and then 2 << 3 =
   * 0x10 is ORed in.
   */
  private void setComboboxSelection( int pos, int len, int newValue ) {
    int mask = 0xff;
    int i = pos-len+1; 
    // clear the bits of the combobox field
    do {                
      mask ^= 1<<i;
    } while( ++i <= pos );    
    int c = value & mask;
    mask = ( newValue ) << ( pos-len+1 );
    value = c | mask;
    setEDataText( Integer.toHexString( value ).toUpperCase() );
  }
  private int getCompareValue( int pos, int len ) {
    // Builds len one-bits and shifts them so the highest one lands on pos, e.g. pos 5 and len 3
    // give 0x7 << 3 = 0x38.
    int compareValue = 1;
    for( int i=1;i<len;i++ )
      compareValue |= ( 1<<i );
    return compareValue<<( pos-len+1);    
  }  
  private static class CheckboxSelectionAdapter extends SelectionAdapter {
    private int pos;
    private EepromMultivalueByte parentData;
    public CheckboxSelectionAdapter( EepromMultivalueByte parentData, int pos ) {
      this.parentData = parentData;      
      this.pos = pos;
    }
    public void widgetSelected( SelectionEvent e ) {
      setCheckbox( ( Button )e.getSource() );     
      parentData.setChanged( true );   
    } 
    private void setCheckbox( Button chButton ) {
      if( chButton.getSelection() ) {
        parentData.setCheckboxSelection( pos );    
      } else {
        parentData.resetCheckboxSelection( pos );    
      }              
    }
  }    
  private static class ComboboxSelectionAdapter extends SelectionAdapter {
    private int pos;
    private int len;
    private EepromMultivalueByte parentData;
    public ComboboxSelectionAdapter( EepromMultivalueByte parentData, int pos, int len ) {
      this.parentData = parentData;      
      this.pos = pos;
      this.len = len;
    }
    /**
     * The bits are updated before setChanged, so the validation it triggers already sees the new
     * text.
     */
    public void widgetSelected( SelectionEvent e ) {
      setCombobox( ( Combo )e.getSource() );     
      parentData.setChanged( true );
    } 
    private void setCombobox( Combo comboBox ) {
      int idx = comboBox.getSelectionIndex();
      UIUtil.ControlData data = ( UIUtil.ControlData )comboBox.getData();      
      // The value string stored for the selected index, set in the constructor to the index, or
      // index + 1 when the list had the dummy entry, becomes the field's new value.
      String selValue = data.getValue( idx );
      parentData.setComboboxSelection( pos, len, Integer.parseInt( selValue ) );      
    }
  }
}
