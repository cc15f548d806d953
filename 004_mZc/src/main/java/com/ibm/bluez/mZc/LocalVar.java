/*
 * Describes a local variable: its name, its declared type, the labels bounding its scope and a
 * slot number. The slot is the only value that can change after construction.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.LabelInst;

public class LocalVar {
	private final String name;
	/** algemene Type zoals in signature en geen stack Type  ??*/
	private final Type type;
	private final LabelInst start;
	private final LabelInst end;
	private int slot;
	
	public LocalVar( String name, Type type, LabelInst start, LabelInst end, int slot){
		this.name= name;
		this.type= type;
		this.start= start;
		this.end= end;
		this.slot= slot;
	}
	
	public LocalVar( Type type,  int slot){
		// Variables built this way have the fixed name "$anon" and no scope labels, so getStart
		// and getEnd return null for them.
		this.name= "$anon"; // $anon NIET fully qualified!
		this.type= type;
		this.start= null;
		this.end= null;
		this.slot= slot;	
	}
	
	@Override public String toString(){
		return "lv: "+name+", "+type+", "+start+", "+end+", "+slot;
	}
	
	public Type getType(){
		return type;
	}
	
	public int getSlot(){
		return slot;
	}
	
	public  void setSlot(int slot){
		this.slot= slot;
	}
	
	public LabelInst getStart(){
		return start;
	}

	public LabelInst getEnd(){
		return end;
	}
	
	public String getName(){
		return name;
	}
}
