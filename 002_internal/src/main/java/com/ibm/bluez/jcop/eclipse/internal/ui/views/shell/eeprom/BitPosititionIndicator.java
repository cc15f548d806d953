package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom;

import java.util.ArrayList;

import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.swt.SWT;

/**
 * This class contains ui information for communitacting bit positions
 * of an {@link EepromMultivalueByte} (checkbox or combobox)
 */
public class BitPosititionIndicator {
  // position
  private int pos;
  // number of bits
  private int len;
  // type (checkbox or combobox)
  private int type;
  // text for display
  private String text;
  // tooltip for display
  private String tooltip;
  // combo box entries
  private ArrayList list;
  
  public BitPosititionIndicator( int pos, int type, String text, String tooltip ) throws InvalidInputException {
    this( pos, 1, type, text, tooltip );
  }
  /**
   * The combo constructor always sets type TYPE_COMBO, so a list is present only for combo
   * indicators.
   */
  public BitPosititionIndicator( int pos, int len, String text, String tooltip, ArrayList list ) throws InvalidInputException {
    this( pos, len, EepromMultivalueByte.TYPE_COMBO, text, tooltip );
    this.list = list;
  }
  private BitPosititionIndicator( int pos, int len, int type, String text, String tooltip ) throws InvalidInputException {
    this.pos = pos;
    this.len = len;
    this.type = type;
    this.text = text;
    this.tooltip = tooltip;
    validate();
  }
  /**
   * @throws InvalidInputException if position, length or type don't fit together
   */
  private void validate() throws InvalidInputException {
    // pos is the highest bit of the field and counts from 0, so a field covers bits pos-len+1 up
    // to pos.
    if( pos < 0 || pos > 7 )
      throw new InvalidInputException( "BitPosititionIndicator: pos must be between 0 and 7" );
    // With pos 3 and len 2 the field is bits 2..3; len stays at most pos + 1 so the field cannot
    // leave the byte.
    if( len > pos + 1 )
      throw new InvalidInputException( "BitPosititionIndicator: len must not be > pos + 1" );
    if( type == SWT.CHECK && len != 1 )
      throw new InvalidInputException( "BitPosititionIndicator: for type checkbox is len=1 expected" );
    // Combo fields need at least two bits; single bits are shown as checkboxes.
    if( type == EepromMultivalueByte.TYPE_COMBO && len < 2 )
      throw new InvalidInputException( "BitPosititionIndicator: for type combobox is len>1 expected" );
  }
  
  /**
   * @return Returns the len.
   */
  public int getLen() {
    return len;
  }
  /**
   * @return Returns the pos.
   */
  public int getPos() {
    return pos;
  }
  /**
   * @return Returns the type.
   */
  public int getType() {
    return type;
  }
  /**
   * @return Returns the text.
   */
  public String getText() {
    return text;
  }
  
  /**
   * @return Returns the tooltip.
   */
  public String getTooltip() {
    return tooltip;
  }
  public ArrayList getList() {
    return list;
  }
}
