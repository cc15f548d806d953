/*
 * Models one method for a converter: its instruction list, local variable table, try/catch
 * handlers, and per-instruction attributes and stack states. The inner InstructionList keeps
 * codeAttrs, stackAfter and stackBefore aligned with the code, so index ic in each refers to the
 * same instruction. prepare() renames property accessors, then turns constructors and non-virtual
 * instance methods into statics with an explicit "this" first argument; unPrepare() undoes the two
 * steps in reverse order. resolve() runs a StackTracker over the code and handlers and stores the
 * stack states and maximum depth. The slot-rewriting methods walk the code with list iterators and
 * swap local-access instructions for remapped copies.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.ClazzInstr;
import com.ibm.bluez.mZc.code.FieldInst;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.InstructionSet;
import com.ibm.bluez.mZc.code.LabelInst;
import com.ibm.bluez.mZc.code.LdcInst;
import com.ibm.bluez.mZc.code.LocAccessInst;
import com.ibm.bluez.mZc.code.StackState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public final class MethodMember extends Member {

    public static final String CTOR_NAME = "<init>";
    public static final String CCTOR_NAME = "<clinit>";

    /**
     * Field initializers run in textual order and codeAttrs has no initializer of its own, so the
     * list created here by the InstructionList constructor survives. stackAfter and stackBefore
     * stay null until setCode or recalcStack fills them.
     */
    private ArrayList<Instruction> code = new InstructionList();
    private List<LocalVar> localVars = new ArrayList<LocalVar>();
    private List<TryCatchBlock> catchers = new ArrayList<TryCatchBlock>();
    private int maxStack;
    
	/**
	 * Total slot count of the locals, either summed by calcLocalSlots or set directly by
	 * setLocalSlots.
	 */
	private int localSlots;
    /**
     * Stack states from the last recalcStack, one per instruction; entries become null for
     * instructions inserted or replaced since then.
     */
    private List<StackState> stackAfter;
    private List<StackState> stackBefore;
    private ArrayList<List<Attribute>> codeAttrs;
    private static final String NON_VIRT_PREFIX = "non_virt$";
    /**
     * 0 means no accessor, 1 a property setter, 2 a property getter, as set by setAccessedProperty
     * and unProcessGetterSetter and read by getAccessedSignature.
     */
    private int getterSetterNone;
	private String propertyName;
    
    /**
     * When true, getLocalSlotsLimit subtracts the argument slots from localSlots.
     */
    public boolean isJava = false; 

    public MethodMember(Clazz clazz, String name, Type type, int flags) {
        super(clazz, name, type, flags);
    }

    public MethodMember(Clazz clazz, String name, Type type, int flags, Object value) {
        super(clazz, name, type, flags, value);
    }

    public String toString() {
        return toString(true);
    }
    
    /**
     * Constructors print as the class short name instead of "<init>" or "<clinit>".
     */
    public String toString(boolean includeReturnType) {
        return 
        	(isConstructor() ? clazz.getType().getShortName() : name) +
        	getSignature().toString(includeReturnType);
    }

    public boolean isConstructor() {
        return name.equals(CTOR_NAME) || name.equals(CCTOR_NAME);
    }

    /**
     * Also true for "<clinit>", because only the name and an empty argument list are checked.
     */
    public boolean isDefaultConstructor() {
    	return (
    		name.equals(CTOR_NAME) || 
         	name.equals(CCTOR_NAME)) && 
         	((MethodType)signature).getArgs().length == 0;
    }

    /**
     * Detects a constructor after convertNonVirtualsToStatics has renamed it to the class short
     * name.
     */
    public boolean wasConstructor() {
    	return name.equals(clazz.getType().getShortName());
    }

    public List<Instruction> getCode() {
        return code;
    }


    public LocalVar getLocalVar(int index) {
        return localVars.get(index);
    }


    public int getLocalVarCount() {
        return localVars.size();
    }


    public List<LocalVar> getLocalVars() {
        return localVars;
    }


    /**
     * Returns the position of the new entry in the list, which is not necessarily its slot.
     */
    public int addLocalVar(LocalVar var) {
        localVars.add(var);
        return localVars.size() - 1;
    }


    public void setLocalVars(LocalVar[] localVars, boolean setLocalSlots) {
        // Copying into a new ArrayList matters: the fixed-size list from Arrays.asList alone would
        // make a later addLocalVar throw.
        this.localVars = new ArrayList<LocalVar>(Arrays.asList(localVars));
        if (setLocalSlots) {
            this.localSlots = calcLocalSlots(localVars);
        }
    }


    /**
     * Sums slot counts; for example, a variable whose type reports 1 slot plus one reporting 2
     * gives 3.
     */
    private static int calcLocalSlots(LocalVar[] localVars) {
        int result = 0;
        for (LocalVar localVar : localVars) {
            result += localVar.getType().getSlotCount();
        }
        return result;
    }
    
	public void setLocalVars(List<LocalVar>vars) {
    	// Keeps the caller's list itself, so later changes by either side are shared.
    	localVars = vars;
    }


    public List<TryCatchBlock> getCatchers() {
        return catchers;
    }


    public void setCatchers(List<TryCatchBlock> tryCatches) {
        catchers = tryCatches;
    }


    /**
     * Returns the first catcher whose handler label equals location, or null when none does.
     */
    public TryCatchBlock lookupHandler(LabelInst location) {
        // if we have a choice of handlers, we pick the first from the list
        TryCatchBlock result = null;
        int count = 0;
        for (TryCatchBlock h : catchers) {
            if (h.getHandler().equals(location)) {
                if (result == null) {
                    result = h;
                }
                ++count;
            }
        }
        return result;
    }


    /**
     * Wrapping the copy in InstructionList rebuilds codeAttrs and both stack lists as all-null
     * lists of the new length, so attributes attached to the old code are dropped. Passing null
     * leaves those lists untouched.
     */
    public void setCode(ArrayList<Instruction> code) {
    	if (code == null)
    		this.code = null;
    	else
    		this.code = new InstructionList(code);
    }


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MethodMember other = (MethodMember) obj;
        // Beyond what Member.equals checks, only the instruction lists are compared.
        return code.equals(other.getCode());
    }


    public int getMaxStack() {
        return maxStack;
    }


    public void setMaxStack(int maxStack) {
        this.maxStack = maxStack;
    }


    public int getLocalSlots() {
        return localSlots;
    }

    public int getLocalSlotsLimit() {
        // For example, with 5 local slots and a signature whose calcSlots returns 2, a Java method
        // gets a limit of 3.
        return isJava ? localSlots - getSignature().calcSlots() : localSlots;
    }


    public void setLocalSlots(int localSlots) {
        this.localSlots = localSlots;
    }
    

    /**
     * True when the owning class is the root type and this is a constructor or a method named like
     * the class, or when the body is exactly one return instruction.
     */
    public boolean doNothing() {
    	return
    	(
    		(getClazz() != null)
    	 	&&
	    	(
				getClazz().getType().isRoot() && 
	    		(
					isConstructor() ||
	    			name.equals(getClazz().getType().getShortName()))
	    	)
	    )
	    ||
	    (
    		// if this method code contains just "return" instruction
	    	code != null && 
	    	code.size() == 1 && 
	    	InstructionSet.ret.equals(code.get(0).getSaguaroInstruction()));
    }


    public String getInfo() {
        StringBuilder info = new StringBuilder();
        info.append("name: ").append(name).append(", type: ").append(signature).append('\n');
        info.append("max stack: ").append(maxStack).append(", max locals: ").append(localSlots).append("\n");
        for (Instruction instruction : code) {
            info.append(instruction).append('\n');
        }
        for (TryCatchBlock tryCatchBlock : catchers) {
            info.append(tryCatchBlock).append('\n');
        }
        for (LocalVar lVar : localVars) {
            info.append(lVar).append('\n');
        }
        return info.toString();
    }


    public void resolve() {
        recalcStack();
    }


    /**
     * Order matters: the accessor rename runs first, so a non-virtual getter ends up as
     * non_virt$get$Name. unPrepare strips the prefix before unProcessGetterSetter looks for "get$"
     * or "set$".
     */
    public void prepare() {
        processGetterSetter();
        convertNonVirtualsToStatics();
    }


    public void unPrepare() {
        convertStaticsToNonVirtuals();
        unProcessGetterSetter();
    }
    

    /**
     * Example for a setter of property Size: "set_Size" becomes "set$Size", while any other name
     * such as "foo" becomes "set$Size$foo". Resetting the flag to 0 makes a second call do
     * nothing.
     */
    private void processGetterSetter() {
        if ((getterSetterNone != 0)) {
            String prefix = (getterSetterNone == 1) ? "set" : "get";
        	if (getName().equals(prefix + '_' + propertyName)) {
                name = prefix + '$' + propertyName;
            } else
                name = prefix + '$' + propertyName + '$' + name;
            getterSetterNone = 0;
        }
    }


    /**
     * Reverses processGetterSetter. "get$Size" gives property Size and name "get_Size";
     * "set$Size$foo" gives property Size and name "foo". Names without either prefix leave the
     * state unchanged.
     */
    private void unProcessGetterSetter() {
        if (getName().startsWith("get$")) {
            getterSetterNone = 2;
        } else if (getName().startsWith("set$")) {
            getterSetterNone = 1;
        } else
            return;

        propertyName = name.substring(4);
        if (!propertyName.contains("$"))
            name = name.replace('$', '_');
        else {
            name = propertyName.substring(propertyName.indexOf('$') + 1);
            propertyName = propertyName.substring(0, propertyName.indexOf('$'));
        }
    }

    public void setAccessedProperty(boolean isSetter, String p) {
        getterSetterNone = isSetter ? 1 : 2;
        propertyName = p;
    }

    public String getAccessedProperty() {
        return propertyName;
    }

    public int getAccessType() {
        return getterSetterNone;
    }

    /**
     * A getter's property type is its return type and a setter's is its first argument's type. A
     * setter with no arguments, or a method that is neither, throws.
     */
    public Type getAccessedSignature() {
        if (getterSetterNone == 2)
            return getSignature().getReturnType();
        else if (getterSetterNone == 1)
            if (getSignature().getArgs().length == 0)
                throw new ConverterException("Invalid property setter: " + fullyQualified());
            else
                return getSignature().getArgs()[0].getType();
        else
            throw new ConverterException("Invalid property accessor: " + fullyQualified());
    }


    public void recalcStack() {
        StackTracker tracker;
        // An exception thrown inside the first catch clause is not caught by the second, so
        // stack-tracking errors escape with their own type; only other failures are wrapped with
        // the method name.
        try {
            tracker = new StackTracker(code, catchers);
        } catch (StackTrackingException e) {
            int ic = e.getInstructionIndex();
            Attribute sourceFileAttr = findAttribute("SourceFile");
            // A line lookup is tried only when the method carries a SourceFile attribute. A
            // SourceFile attribute found on an instruction replaces it.
            if (sourceFileAttr != null) {
                Attribute lineNumberAttr = null;
                // Walks back from the failing instruction. Setting ic to 0 after a LineNumber hit
                // lets the current attribute list finish, and the decrement to -1 then ends the
                // loop.
                for (; ic >= 0; --ic) {
                    for (Attribute attr : getAttrs(ic)) {
                        if (attr.getName().equals("LineNumber")) {
                            lineNumberAttr = attr;
                            ic = 0;
                        } else if (attr.getName().equals("SourceFile")) {
                            sourceFileAttr = attr;
                            // we may find more than one SourceFile attr, so let's pick the last
                        }
                    }
                }
                if (lineNumberAttr != null) {
                    throw e.attachSourceInfo(sourceFileAttr.toString(), lineNumberAttr);
                }
            }
            throw e.appendPositionInfo("Mote Runner instruction " + code.get(e.getInstructionIndex()));
        } catch (Exception e) {
            throw new ConverterException(fullyQualified() + ": " + e.getMessage(), e);
        }
        // The tracker's arrays are copied into ArrayLists because InstructionList inserts and
        // removes entries in them, which fixed-size Arrays.asList views reject.
        stackAfter = new ArrayList<StackState>(Arrays.asList(tracker.getAfter()));
        stackBefore = new ArrayList<StackState>(Arrays.asList(tracker.getBefore()));
        setMaxStack(tracker.getMaxStack());
    }


    public void optimizeAccess() {
        // Keeps only the text after the last dot; for example, "a.b.run" becomes "run".
        if (name.contains("."))
            name = name.substring(name.lastIndexOf('.') + 1);
    }


    private boolean hasSuperMethod() {
        Clazz superClazz = Repository.instance.lookupClazz(clazz.getSuper());
        // && binds tighter than ||, so the interface lookup still runs when the superclass is not
        // found.
        return superClazz != null && superClazz.findVirtual(name, getSignature(), clazz) != null ||
                clazz.findInterface(name, getSignature(), clazz, false) != null;
    }


    public boolean mustBeStatic() {
        // Selects constructors and non-virtual methods that are not already static and not
        // abstract.
        return (isConstructor() || !isVirtual()) && !isStatic() && !isAbstract();
    }


    private void convertNonVirtualsToStatics() {
        // A matching method in a superclass or interface needs virtual dispatch, so such a method
        // is rejected instead of converted.
        if (mustBeStatic()) {
            if (hasSuperMethod())
                throw new ConverterException("Method must be virtual: " + fullyQualified());
            access |= MemberAccess.ACC_STATIC.getValue();
            // Example: instance method foo(int) in class C becomes static non_virt$foo(C this,
            // int), and a constructor of C becomes a static method named C.
            if (isConstructor()) {
                name = clazz.getType().getShortName();
            } else
                name = NON_VIRT_PREFIX + name;
            Arg[] args = getSignature().getArgs();
            Arg[] newArgs = new Arg[1 + args.length];
            newArgs[0] = new Arg("this", clazz.getType());
            System.arraycopy(args, 0, newArgs, 1, args.length);
            try {
                signature = new MethodType(newArgs, getSignature().getReturnType());
            } catch (NotSupportedException e) {
                e.attachSourceInfo(findAttribute("SourceFile").value().toString(), findAttribute("LineNumber"));
                throw e;
            }
        }
    }


    public void convertStaticsToNonVirtuals() {
        // Reverses convertNonVirtualsToStatics. Both kinds lose the static and virtual flags; a
        // former constructor goes back to "<init>", while a prefixed method loses non_virt$ and is
        // marked final.
        if ((name.equals(clazz.getType().getShortName()) || name.startsWith(NON_VIRT_PREFIX)) && isStatic()) {
            access &= ~MemberAccess.ACC_STATIC.getValue();
            access &= ~MemberAccess.ACC_VIRTUAL.getValue();
            if (!name.equals(clazz.getType().getShortName()))
                access |=  MemberAccess.ACC_FINAL.getValue();
            if (name.equals(clazz.getType().getShortName())) {
                name = CTOR_NAME;
            } else
                name = name.substring(NON_VIRT_PREFIX.length());
            Arg[] args = getSignature().getArgs();
            // Drops the leading receiver argument that the forward conversion added.
            Arg[] newArgs = new Arg[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, newArgs.length);
            try {
                signature = new MethodType(newArgs, getSignature().getReturnType());
            } catch (NotSupportedException e) {
                e.attachSourceInfo(findAttribute("SourceFile").value().toString(), findAttribute("LineNumber"));
                throw e;
            }
        }
    }



    /**
     * Adds instructions initializing the delegate fields at the start of the constructor.
     */
    protected void addDelegateFieldsInitializer(FieldMember delegateFields) {
        if (!isConstructor()) {
            throw new IllegalStateException("addDelegateFieldsInitializer() must be called only against constructors");
        } else if (isStatic() ^ delegateFields.isStatic()) {
            throw new IllegalArgumentException("addDelegateFieldsInitializer() " +
                    "must be called with consistent statickness");
        }

        String lineNumber = null;
        // Takes the first LineNumber attribute in the code so the inserted instructions report a
        // source line; it stays null if none exists.
        search:
        for (int ic = 0; ic < code.size(); ic++) {
            List<Attribute> attrList = codeAttrs.get(ic);
            if (attrList != null) {
                for (Attribute attr : attrList) {
                    if (attr.name.equals("LineNumber")) {
                        lineNumber = (String) attr.object;
                        break search;
                    }
                }
            }
        }
        
        ((InstructionList)code).add(0, new LdcInst.Short(1), lineNumber);
        ((InstructionList)code).add(1, new ClazzInstr.NewArray(DelegateType.DELEGATE_T), lineNumber);
        ((InstructionList)code).add(2, new FieldInst.Store(delegateFields, false), lineNumber);
    }
    
    public StackState getStackAfter(int ic) {
        // Before any stack tracking the lists are null and an empty state is returned. After
        // setCode or later edits, an entry can itself be null.
        return stackAfter == null ? new StackState(Collections.emptyList(), 0) : stackAfter.get(ic);
    }


    public StackState getStackBefore(int ic) {
        return stackBefore == null ? new StackState(Collections.emptyList(), 0) : stackBefore.get(ic);
    }


    public Attribute getInstructionAttr(int ic, String attrName) {
        if (codeAttrs == null || codeAttrs.get(ic) == null) {
            return null;
        }
        // Returns the first attribute with the given name.
        for (Attribute attr : codeAttrs.get(ic)) {
            if (attr.getName().equals(attrName)) {
                return attr;
            }
        }
        return null;
    }

    public List<Attribute> getLocalVarAttrs(int ic) {
        // Returns a new list holding only Attribute.LocalVar entries; a missing or null entry
        // gives an empty list.
        if (codeAttrs == null || ic >= codeAttrs.size() || codeAttrs.get(ic) == null) {
            return java.util.Collections.emptyList();
        }
        List<Attribute> result = new LinkedList<Attribute>();
        for (Attribute attr : codeAttrs.get(ic)) {
            if (attr instanceof Attribute.LocalVar) {
                result.add(attr);
            }
        }
        return result;
    }

    /**
     * A null entry is replaced by a new list stored in codeAttrs, so callers such as
     * setLocalVarAttrs can add to it. An out-of-range index returns an immutable empty list, and
     * adding to that throws UnsupportedOperationException.
     */
    public List<Attribute> getAttrs(int ic) {
        if (codeAttrs == null || ic >= codeAttrs.size()) {
            return java.util.Collections.emptyList();
        }
        if (codeAttrs.get(ic) == null) {
            codeAttrs.set(ic, new ArrayList<Attribute>());
        }
        return codeAttrs.get(ic);
    }


    public void setCodeAttrs(ArrayList<List<Attribute>> codeAttrs) {
        this.codeAttrs = codeAttrs;
    }


    public MethodType getSignature() {
        return (MethodType) signature;
    }

    public String getSignatureStringWithNames()
    {
    	final List<LocalVar> vars = getLocalVars();
		final List<LocalVar> localVars=new ArrayList<LocalVar>();
		boolean missedNames=false;
		MethodType mt = null;
		final Arg[]margs = ((MethodType) signature).getArgs();
		int startArgPos=0;
		
		for(int i=0;i<margs.length;i++)
		{
			// A single unnamed or empty-named argument sends the method down the path that
			// rebuilds names from the local variable table.
			if((margs[i].getName() == null)||("".equals(margs[i].getName())))
			{
				missedNames=true;
				break;
			}
		}
		if(!missedNames)
		{
			return ((MethodType) signature).toString(); //Nothing to do all arg names are present
		}
		
		//Local arg list differs from method call args list for non static methods
		//At least for "this" local


		final Arg[]newMargs = new Arg[margs.length];
		
		for(int i=0;i<vars.size();i++)
			localVars.add(vars.get(i));
		
		// Sorts a copy by slot so the list order matches argument order; the subtraction
		// comparator works for non-negative slot numbers.
		Collections.sort(localVars,new Comparator() {
			public int compare(Object l,Object r)
			{
				return ((LocalVar)l).getSlot()-((LocalVar)(r)).getSlot();
			}
			
		});
		
		//Take into account this as the first argument - just skip it
		if(isVirtual())
        	startArgPos=1;
		
		// Example: a virtual method with two arguments and locals in slots 0, 1 and 2 takes the
		// names and types of the locals in slots 1 and 2. With too few locals, the original
		// arguments are kept.
		if((newMargs.length+startArgPos)<=localVars.size())
		{
			for(int i=0;i<newMargs.length;i++)
			{
				newMargs[i]=new Arg(localVars.get(i+startArgPos).getName(),localVars.get(i+startArgPos).getType());
			}
		}
		else
		{
		  for(int i=0;i<newMargs.length;i++)
		   {
			newMargs[i]=margs[i];
		   }
		}
		try
			{
			 mt = new MethodType(newMargs, ((MethodType)(signature)).getReturnType());
			}
			catch(NotSupportedException _e){
					_e.attachSourceInfo(findAttribute("SourceFile").value().toString(), findAttribute("LineNumber"));
					throw _e;
				}
		return mt.toString();
	}

    public void setSignature(MethodType signature) {
        this.signature = signature;
    }
    
    
    public String fullyQualified() {
        return clazz.getType().getClazzName() + '.' + toString();
    }


    /**
     * Collects every slot touched by any local-access instruction; the set removes duplicates.
     */
    public Set<Integer> getAccessedLocalSlots() {
        Set<Integer> slots = new HashSet<Integer>();
        for (Instruction i : code)
            if (i instanceof LocAccessInst) {
                int[] islots = ((LocAccessInst) i).getSlots();
                for (int s : islots)
                    slots.add(s);
            }
        return slots;
    }


    /**
     * Every accessed slot must have a mapping, or the method is rejected. ListIterator.set goes
     * through InstructionList.set, so each rewritten instruction also loses its attributes and
     * stack states.
     */
    public void changeLocalSlotsUsage(Map<Integer, Integer> indexMapping) {
        ListIterator<Instruction> ii = code.listIterator();
        while (ii.hasNext()) {
            Instruction i = ii.next();
            if (i instanceof LocAccessInst) {
                LocAccessInst _i = (LocAccessInst) i;
                int[] slots = _i.getSlots();
                int[] idx = new int[slots.length];
                for (int k = 0; k < slots.length; k++) {
                    if (!indexMapping.containsKey(slots[k]))
                        throw new ConverterException(
                                "Unable to process method with delegate parameter(s): " + fullyQualified());
                    idx[k] = indexMapping.get(slots[k]);
                }
                ii.set(_i.setSlots(idx));
            }
        }
    }


    /**
     * Rewrites accesses to localVar's slot so they use index, from the nearest label in labelSet
     * before the variable's start up to its end label. If the end label is never reached, it
     * throws.
     */
    public void replaceVariableUsages(LocalVar localVar, int index, Set<LabelInst> labelSet) {
        ListIterator<Instruction> ii = code.listIterator();
        boolean started = false;
        while (ii.hasNext()) {
            Instruction i = ii.next();
            if (i.equals(localVar.getEnd())) {
                // local variable table is assumed to be correct
                return;
            } else if (i.equals(localVar.getStart()) && !started) {
                started = true;
                // Steps back to the closest earlier label in labelSet, or to the first
                // instruction. The following next() returns that element again, so the forward
                // rewrite starts there.
                while (ii.hasPrevious()) {
                    i = ii.previous();
                    if (labelSet.contains(i))
                        break;
                }
            }
            if (started && i instanceof LocAccessInst) {
                LocAccessInst _i = (LocAccessInst) i;
                int[] slots = _i.getSlots();
                int[] idx = new int[slots.length];
                for (int k = 0; k < slots.length; k++) {
                    idx[k] = slots[k] == localVar.getSlot() ? index : slots[k];
                }
                ii.set(_i.setSlots(idx));
            }
        }
        throw new ConverterException(
                "Can't find scope of the varible " + localVar + " in method " + fullyQualified());
    }


    /**
     * Maps each label to its instruction index. Each variable gets a LocalVarStart at its start
     * label and a LocalVarEnd at its end label, defaulting to index 0 and the last index when a
     * label is absent. For example, in 5 instructions a missing end label gives index 4; empty
     * code gives -1, and the variable is skipped.
     */
    public void setLocalVarAttrs() {
        Map<LabelInst,Integer> labels = new HashMap<LabelInst,Integer>();
        int ic = 0;
        for (Instruction i : code) {
            if (i instanceof LabelInst)
                labels.put((LabelInst)i, ic);
            ++ic;
        }
        for (LocalVar localVar : localVars) {
            int start = 
            	labels.containsKey(localVar.getStart()) ? 
            		labels.get(localVar.getStart()) : 0;
            int end = 
            	labels.containsKey(localVar.getEnd()) ? 
            		labels.get(localVar.getEnd()) : code.size()-1;
            if (0 <= end) {
                getAttrs(start).add(
                        new Attribute.LocalVarStart(localVar.getType(), localVar.getSlot(), localVar.getName()));
                getAttrs(end).add(new Attribute.LocalVarEnd(localVar.getSlot()));
            }
        }
    }
    
    /**
     * Extension of the ArrayList functionality
     * Keeps the codeAttrs, stackAfter and stackBefore arrays in step with the instructions
     */
    private class InstructionList extends ArrayList<Instruction> {
        /**
         * Creates only codeAttrs; the stack lists keep their current values, which are null when
         * this runs as the field initializer.
         */
        public InstructionList() {
            codeAttrs = new ArrayList<List<Attribute>>();
        }
        
		public InstructionList(ArrayList<Instruction> instructions) {
			super(instructions);
			initExternalArrays(instructions.size());
		}

		/**
		 * Replaces all three side lists with new lists holding siz nulls, discarding earlier
		 * entries.
		 */
		private void initExternalArrays(int siz) {
            codeAttrs = new ArrayList<List<Attribute>>(siz);
	        stackAfter = new ArrayList<StackState>(siz);
	        stackBefore = new ArrayList<StackState>(siz);

	        for (int i=1;i<=siz;i++) {
	        	codeAttrs.add(null);
	        	stackAfter.add(null);
	        	stackBefore.add(null);
	        }
        }
        
        /**
         * Attributes and stack state belong to the old instruction, so they are cleared for the
         * replacement.
         */
        public Instruction set(int index, Instruction element) {
            codeAttrs.set(index, null);
            stackAfter.set(index, null);
            stackBefore.set(index, null);
            return super.set(index, element);
        }
        
        public Instruction remove(int index) {
            codeAttrs.remove(index);
            stackAfter.remove(index);
            stackBefore.remove(index);
            return super.remove(index);
        }
        
        public void add(int index, Instruction element) {
            super.add(index, element);
            codeAttrs.add(index, null);
            stackAfter.add(index, null);
            stackBefore.add(index, null);
        }
        
        /**
         * Like add(int, Instruction), but the new index receives a single LineNumber attribute
         * when lineNumber is not null.
         */
        public void add(int index, Instruction element, String lineNumber) {
        	List<Attribute> codeAttr = null;
        	if(lineNumber != null) {
	        	codeAttr = new ArrayList<Attribute>();
	        	codeAttr.add(new Attribute.LineNumber(lineNumber));
        	}
        	super.add(index, element);
            codeAttrs.add(index, codeAttr);
            stackAfter.add(index, null);
            stackBefore.add(index, null);
        }
        
        /**
         * ArrayList.add always returns true, so every existing side list gets its null entry and
         * the chain never short-circuits. Stack lists that are still null stay null.
         */
        public boolean add(Instruction instruction) {
            return super.add(instruction)
            	&& codeAttrs.add(null)
            	&& (stackAfter == null || stackAfter.add(null))
            	&& (stackBefore == null || stackBefore.add(null));
        }
        
        public void clear() {
            super.clear();
            codeAttrs.clear();
            stackAfter.clear();
            stackBefore.clear();
        }
        
        /**
         * Removal by object is refused so that every removal goes through remove(int), which keeps
         * the side lists in step.
         */
        public boolean remove(Object o) {
        	throw new NotSupportedException("InstructionList.remove is not supported");
        }
        
        /**
         * ArrayList.addAll does not call add, so the side lists are padded here with one null per
         * element. If codeAttrs or stackAfter is missing, new lists of c.size() nulls are created
         * instead.
         */
        public boolean addAll(Collection<? extends Instruction> c) {
        	if (c != null) {
        		if (codeAttrs == null || stackAfter == null) {
           			this.initExternalArrays(c.size());
        		} else for (int n=1;n<=c.size();n++) {
	    	        codeAttrs.add(null);
	    	        stackAfter.add(null);
	    	        stackBefore.add(null);
        		}
                return super.addAll(c);
        	}
        	return false;
        }
        
        /**
         * Inserts one at a time through add(int, Instruction), so the side lists shift with each
         * element; it reports true when c is non-empty.
         */
        public boolean addAll(int index, Collection<? extends Instruction> c) {
        	for (Instruction inst : c)
        		add(index++,inst);
        	return !c.isEmpty();
        }
        
        /**
         * Range removal is refused because it would bypass the side lists.
         */
        protected void removeRange(int fromIndex, int toIndex) {
			throw new NotSupportedException("InstructionList.removeRange is not supported");
		}
    }
}
