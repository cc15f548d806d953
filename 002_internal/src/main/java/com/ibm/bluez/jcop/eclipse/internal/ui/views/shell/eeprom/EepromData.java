package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.simul.FabkeyManager;
import com.ibm.bluez.jcop.eclipse.internal.simul.ManageSimulationData;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.jc.adr.AdressListEntry;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This class manages the depictions of data in a hexadecimal form
 * on {@link ManageSimulationData}.
 *
 */
public class EepromData {
  private final String CMD_SEND = "/send ";   
  private final String CMD_READ = "B0";
  private final String CMD_WRITE = "D6";
  private final String ZERO = "0";
  public static final int TYPE_DATA = 0;
  public static final int TYPE_ADR = 1;
  public static final int TYPE_MBYTE = 2;
  public static final int TYPE_SECBYTE = 3;
  private ManageSimulationData dialog;
  private Text eData;
  private String eDataText;
  private String eDataLabel;
  private Composite eDataComp;
  private int pos;
  private int type;
  private AdressListEntry adr;
  private boolean changed = false;
  private boolean unlabeled = false;  
  /**
   * constructor for derived classes that depict the data
   * themselves (no label and text field are created)
   * @param dialog
   * @param parent composite of parent
   * @param adr
   * @param pos
   */
  public EepromData( Dialog dialog, Composite parent, AdressListEntry adr, int pos ) {
    this.internalConstructor( dialog, parent, adr, pos );
    unlabeled = true;
    eDataLabel = "unnamed";
  }
  /**
   * constructor
   * @param dialog 
   * @param parent composite of parent
   * @param label label of the text field
   * @param adr
   * @param pos
   */
  public EepromData( Dialog dialog, Composite parent, String label, AdressListEntry adr, int pos ) {
    this.internalConstructor( dialog, parent, adr, pos );
    unlabeled = false;
    UIUtil.label( eDataComp, null ).setText( label );
    eData = new Text( eDataComp, SWT.NONE );
    eData.setLayoutData( UIUtil.gridData( 32 ) );
    eData.setEditable( false );
    eData.setVisible( true );
    eDataLabel = label;
  }  
  private void internalConstructor( Dialog dialog, Composite parent, 
      AdressListEntry adr, int pos ) {
    setType( TYPE_DATA );
    this.dialog = ( ManageSimulationData )dialog;
    this.adr = adr;
    this.pos = pos;        
    eDataComp = new Composite( parent, SWT.NONE );
    eDataComp.setLayout( UIUtil.gridLayout( 3 ) );
  }
  public int getPos() {
    return pos;
  }
  public void write() throws Exception {
    if( !isWriteable() )
      return;
    sendCmd2Shell( getWriteCmd() );
    setChanged( false );
  }
  private boolean isWriteable() {    
    if( ! isChanged() ) // no changes then no writing
      return false;	   
    // This rewrites eDataText on every check, so isWriteable must be called only once per write.
    if( getType() == EepromData.TYPE_SECBYTE ) {     	
      setSecureByte();
    }	    	    	  
    return true;
  }
  private void setSecureByte() {
    byte[] b = new byte[ 2 ];	    	
    b[ 1 ] = Integer.valueOf( eDataText, 16 ).byteValue();
    // A secure byte is written as two bytes, the inverted value first, e.g. 3C is stored as C33C.
    b[ 0 ] = ( byte )~b[ 1 ]; // inverted value    	
    eDataText = Hex.toString( b, 0 );
  }
  public void write( FabkeyManager manager ) throws InvalidInputException {
    if( !isWriteable() )
      return;
    
    manager.writeData( adr, getEDataText() );
    setChanged( false );
  }
  public void setEnable( boolean value ) {
    eDataComp.setEnabled( value );
  }
  public void read() throws Exception {
    setEDataText( sendCmd2Shell( getReadCmd() ) );
  }
  public void read( FabkeyManager manager ) throws InvalidInputException {
    setEDataText( manager.readData( adr ) );
  }
  protected String getReadCmd() throws Exception {
    try {      
      // The read command splits the address after its first two hex digits and puts the B0 read
      // code between them, followed by the length.
      return CMD_SEND + adr.getAdr().substring( 0,2 ) + CMD_READ +    	       
      adr.getAdr().substring( 2 ) + getDataLen();
    } catch( Exception e ) {
      throw new Exception( "can't create read command for "+eDataLabel
          +" reason: "+e.getMessage() );
    }    
  }
  private String getWriteCmd() throws Exception {
    try {
      return CMD_SEND + adr.getAdr().substring( 0,2 ) + CMD_WRITE + 
      adr.getAdr().substring( 2 ) + getDataLen() + getEDataText();
    } catch( Exception e ) {      
      throw new Exception( "can't create write command for "+eDataLabel
          +" reason: "+e.getMessage() );
    }	
  }
  private String getDataLen() {
    if( adr.getLen() < 16 )  // leading zero	     
      return ZERO + Integer.toHexString( adr.getLen() );
    return Integer.toHexString( adr.getLen() );
  }
  /**
   * @return Returns the text.
   */
  public String getEDataText() {
    // An odd-length text gets a leading zero so it always forms whole bytes.
    if( eDataText.length() % 2 != 0 )
      return ZERO + eDataText;
    return eDataText;
  }
  /**
   * @param text The text to set.
   */
  public void setEDataText( String text ) {
    this.eDataText = text;
    // Unlabeled data have no text field, so only the stored text is updated.
    if( !unlabeled )
      eData.setText( eDataText );
  }
  /**
   * @return Returns the eDataComp.
   */
  public Composite getEDataComp() {
    return eDataComp;
  }
  /**
   * @return Returns the adr.
   */
  public AdressListEntry getAdr() {
    return adr;
  }
  /**
   * @return Returns the changed.
   */
  public boolean isChanged() {
    return changed;
  }
  /**
   * @param changed The changed to set.
   */
  protected void setChanged( boolean changed ) {
    this.changed = changed;
    // Each change makes the dialog validate again, which needs the dialog to be a
    // ManageSimulationData.
    dialog.validate();
  }
  /**
   * sends the command via the shell 
   * @param cmd to send
   * @return the response without the status word
   */
  protected String sendCmd2Shell( String cmd ) throws InvalidInputException {
    boolean ret;
    JCShell.resetError();
    // The command is sent twice and only the second result is judged, because the first is not
    // reported as an error.
    JCShell.lineInput( cmd ); // first command not returned with error    
    ret = JCShell.lineInput( cmd );
    if( ret && !JCShell.hasLastError() ) {      
      return getLastAnswer();
    } else
      throw new InvalidInputException( JCPlugin.getString( "shell.view.eeprom.dialog.errormsg" )
          +getLastError() );
  }
  /*
   * strips the "9000" from the response 
   */
  private String getLastAnswer() {
    String s = JCShell.getLastResponse();  	
    // The response is cut at its last "9000", the status word; a response without it makes substring throw.
    return s.substring( 0,s.lastIndexOf( "9000" ) );
  }
  private String getLastError() {
    return JCShell.getLastError();   
  }
  /**
   * @return Returns the type.
   */
  public int getType() {
    return type;
  }
  /**
   * @param type The type to set.
   */
  protected void setType( int type ) {
    this.type = type;
  }
}
