/*
 * Resolves a Java class held in the Repository, with special handling for delegate classes.
 * resolve() takes one of three paths. A direct subclass of the system Delegate class, or a
 * delegate with no superclass, is checked to hold only an abstract invoke and a trivial
 * constructor. A class that inherits delegate status has its invoke method pattern-matched to find
 * the target method, and then its invoke and constructor code is dropped. Any other class has its
 * methods resolved: delegate argument slots are widened, placeholder instructions are resolved,
 * and flex stack instructions are relaxed while delegate creations and invoke calls are rewritten
 * into DelInst forms; a creation reads the target the delegate class recorded during its own
 * resolve, so that class must be resolved first.
 */
package com.ibm.bluez.mZc.java;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.LocalVar;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.StackTracker;
import com.ibm.bluez.mZc.Type;
import com.ibm.bluez.mZc.UnresolvedInst;
import com.ibm.bluez.mZc.code.CallInst;
import com.ibm.bluez.mZc.code.ClazzInstr;
import com.ibm.bluez.mZc.code.DelInst;
import com.ibm.bluez.mZc.code.FlexStackInstr;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.LabelInst;
import com.ibm.bluez.mZc.code.LocInst;
import com.ibm.bluez.mZc.code.ReturnInst;
import com.ibm.bluez.mZc.code.StackInstr;
import com.ibm.bluez.mZc.code.StackType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class JavaClazz extends Clazz implements Comparable {


  //--------------------------------------------------------------------------
  // Text constants.
  //--------------------------------------------------------------------------

  private static final String delegateHelpText =
    "Make sure the code to create the delegate strictly follows the patterns below. All uppercase identifiers to be provided by user code.\n\n"
    + "Delegating to instance methods:\n\n"
    + "  new DELEGATETYPE (OBJREF) {\n"
    + "    public RETTYPE invoke (ARG1,..,ARGn) {\n"
    + "      return ((TARGETCLASS)obj).TARGETMETHOD(ARG1,..,ARGn);\n"
    + "    }\n"
    + "  }\n\n"
    + "Delegating to static methods:\n\n"
    + "  new DELEGATETYPE (null) {\n"
    + "    public RETTYPE invoke (ARG1,..,ARGn) {\n"
    + "      return TARGETCLASS.TARGETMETHOD(ARG1,..,ARGn);\n"
    + "    }\n"
    + "  }\n\n"
    + "NOTE: Return must be omitted if RETTYPE is void.\n";


  //--------------------------------------------------------------------------
  // Constants.
  //--------------------------------------------------------------------------

  private static final String DELEGATE_INVOKE_METHOD = "invoke";


  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------

  JavaClazz(ClazzType type, ClazzType superClazzType, int access, ClazzType[] interfaces) {
    super(type, superClazzType, access, interfaces);
  }


  //--------------------------------------------------------------------------
  // Compare
  //--------------------------------------------------------------------------

  public int compareTo(Object obj) {
    // Orders by class name in reverse. For names "a" and "b", "a".compareTo("b") is negative and
    // the -1 makes it positive, so "b" sorts before "a". The argument must be a Clazz, or the cast
    // throws ClassCastException.
    Clazz clazz = (Clazz) obj;
    return type.getClazzName().compareTo(clazz.type.getClazzName()) * -1;
  }


  //--------------------------------------------------------------------------
  // Resolve
  //--------------------------------------------------------------------------

  public boolean isDelegate() {    
    // When the base flag is not set, delegate status is inherited: the superclass is looked up in
    // the Repository and asked in turn, so a chain of subclasses is followed up to a flagged
    // class. A positive answer is written into the access flags, so later calls take the first
    // branch without a lookup. A superclass missing from the Repository yields false.
    if (!super.isDelegate()) {
      Clazz superClazz = Repository.instance.lookupClazz(getSuper());
      if (superClazz != null && superClazz.isDelegate()) {
        setAccess(getAccess() | ClazzAccess.ACC_DELEGATE.getValue());
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }


  /**
   * The first branch catches the delegate types themselves, and the second catches classes below
   * them that create delegates. Neither delegate path runs resolveMethods, because their invoke
   * and constructor code is only checked and then cleared.
   */
  public void resolve() {
    
    // Preprocess delegate classes
    if ((getSuper() == null && isDelegate()) || (getSuper() != null && getSuper().getClazzName().equals("com.ibm.saguaro.system.java.Delegate"))) {
      checkDelegateStructure();      
    }
    else if (isDelegate()) {
      setAccess(getAccess() | ClazzAccess.ACC_DELEGATE.getValue());
      detectDelegateTarget();
    }
    else {
    
      // Resolve methods
      resolveMethods();
      
    }
    
    // Resolve inherited methods, fields and interfaces (overrides and implements)
    // NOTE: Basic info about superclass and interfaces should be set by now.
    super.resolve();
  }
  

  //--------------------------------------------------------------------------
  // Resolve methods
  //--------------------------------------------------------------------------

  private void resolveMethods() {
    
    Iterator methods = getMethods().iterator();
    while (methods.hasNext()) {

      // Get the next method member.
      MethodMember methodMember = (MethodMember)methods.next();
      Type returnType = methodMember.getSignature().getReturnType();
      
      if (returnType instanceof ClazzType) {
          // The returned class is discarded; the call is made only for its effect on the
          // Repository.
          Repository.instance.get((ClazzType)returnType);
      }
      
      // Split compiler-reused var slots, then shift local var slots for delegate arguments
      inflateDelegateSlots(methodMember);
      
      // Resolve unresolved instructions
      ListIterator iiter = methodMember.getCode().listIterator();
      while (iiter.hasNext()) {

        // Resolve the instruction if necessary.
        Instruction inst = (Instruction) iiter.next();
        if (inst instanceof UnresolvedInst) {
          // The resolver receives the iterator just past the placeholder, and set then replaces
          // that placeholder with the result.
          iiter.set(((UnresolvedInst)inst).resolve(this, methodMember, iiter));
        }
      }
      
      // Relax FlexStackInstr until no applicable resolves are done.
      int loopCount = 0;
      // Each pass reports whether it replaced any flex instruction, and the loop stops at the
      // first pass that replaces nothing. 100 passes with changes are allowed; a 101st such pass
      // throws.
      while (relaxStackFlexInstrs(methodMember)) {
          if (++loopCount > 100) {
              throw new ConverterException(
                      "Unable to update stack type information: "
                      + methodMember.fullyQualified());
          }
      }
      
      methodMember.setLocalVarAttrs();
    }
  }
  
  // relax FlexStackInstr
  private boolean relaxStackFlexInstrs(MethodMember mm) {
    boolean didSomething = false;
    // Stack states are computed once per pass, before any replacement, and looked up by the
    // instruction's index.
    mm.recalcStack();
    ListIterator iiter = mm.getCode().listIterator();

    while (iiter.hasNext()) {
      int i = iiter.nextIndex();
      Instruction inst = (Instruction) iiter.next();
      if (inst instanceof FlexStackInstr) {
        // A null result means no replacement for these stack states. Otherwise the flex
        // instruction is removed and its replacements are inserted in order at the same place,
        // which leaves the iterator after them.
        Instruction[] insts = ((FlexStackInstr)inst).getInstructions(mm.getStackBefore(i), mm.getStackAfter(i));
        if (insts != null) {
          iiter.remove();
          for (Instruction newInstr : insts) {
            iiter.add(newInstr);
          }
          didSomething = true;
        }
      }
      try {
        // Every instruction is also offered to the delegate check on every pass. Errors are
        // rethrown with the method's qualified name in front.
        checkDelegateInvokation(mm, iiter, inst);
      }
      catch (ConverterException e) {
        throw new ConverterException(mm.fullyQualified() + ": " + e.getMessage());
      }
    }
    return didSomething;
  }

  // Split local variables whose slot is reused by scalar and pointer types.
  private static void splitVariables(MethodMember methodMember) {
    if (methodMember.getLocalVarCount() > 0) {
      List<LocalVar> replacements = new ArrayList<LocalVar>();
      List<LocalVar> additions = new ArrayList<LocalVar>();
      
      // Groups variables by slot, so a slot reused by several variables in different ranges gets a
      // list with several entries.
      Map<Integer, List<LocalVar>> map = new HashMap<Integer, List<LocalVar>>();
      for (LocalVar var : methodMember.getLocalVars()) {
        if (!map.containsKey(var.getSlot())) {
          map.put(var.getSlot(), new ArrayList<LocalVar>());
        }
        List<LocalVar> cohorts = map.get(var.getSlot());
        cohorts.add(var);
      }
      
      // Variables of slots shared by dd and other types go to additions, the rest are kept.
      for (Map.Entry<Integer, List<LocalVar>> entry : map.entrySet()) {
        int delegates = 0;
        int scalars = 0;
        for (LocalVar var : entry.getValue()) {
          // Variables whose stack type is dd count as delegates; all others count as scalars.
          if (StackType.dd.equals(var.getType().toStackType())) {
            delegates++;
          } else {
            scalars++;
          }
        }
        // A slot with only one kind keeps all its variables unchanged.
        if (delegates > 0 && scalars > 0) {
          // slot shared by pointers and scalars, needs to be split to different slots.
          additions.addAll(entry.getValue());
        } else {
          replacements.addAll(entry.getValue());
        }
      }
      
      // Split variables get fresh slots appended past the method's current slot count.
      int nextUnusedSlot = methodMember.getLocalSlots();
  
      // for reused slots
      if (!additions.isEmpty()) {
        // get list of slot that get split
        Set<Integer> slots = new HashSet<Integer>();
        for (LocalVar split : additions) {
          
          // The first variable met in a split slot keeps that slot, and each later one moves to a
          // fresh slot. Example: slot 3 holds an int and a dd variable, and the method uses 5
          // slots. Whichever comes first stays at 3; the other moves to slot 5, and the count
          // grows by its slot count.
          if (slots.contains(split.getSlot())) {
            
            // remap split.slot_id to a new slot id
            int lastUnusedSlot = nextUnusedSlot;
            nextUnusedSlot += split.getType().getSlotCount();
            
            // move var to replacements, move to new slot
            LocalVar replacement = new LocalVar(split.getName(), split.getType(), split.getStart(), split.getEnd(), lastUnusedSlot);
            replacements.add(replacement);
            
            // collect end points of the other variables sharing the slot
            Set<LabelInst> ends = new HashSet<LabelInst>();
            for (LocalVar check : map.get(split.getSlot())) {
              ends.add(check.getEnd());
            }
            ends.remove(split.getEnd());
            
            // modify methodMember load/store/...
            methodMember.replaceVariableUsages(split, lastUnusedSlot, ends);
            
          } else {
            slots.add(split.getSlot());
            replacements.add(split);
          }
        }
        
        // only need to update if we made a change
        methodMember.setLocalVars(replacements);
        methodMember.setLocalSlots(nextUnusedSlot);
      }
    }
  }
  
  
  
  
  // Each argument stored as a delegate object takes one extra slot.
  // Slot number need to be adjusted in all instruction referencing local var slots.
  private static void inflateDelegateSlots(MethodMember methodMember) {
      
    // Splitting runs before the remap, and also for methods with no arguments, since it comes
    // before the early return.
    splitVariables(methodMember);
    Arg[] args = methodMember.getSignature().getArgs();
    // For instance methods the receiver is added as an Object argument in front, so it takes part
    // in the slot calculation.
    if (!methodMember.isStatic()) {
      Arg[] withThis = new Arg[args.length + 1];
      System.arraycopy(args, 0, withThis, 1, args.length);
      withThis[0] = new Arg(ClazzType.OBJECT_T);
      args = withThis;
    }
    
    if (args.length == 0) {
      return;
    }

    // get a list of delegates slot and shift values
    int[] delegateSlots = new int[args.length + 1];
    for (int a = 0; a < args.length; a++) {
      delegateSlots[a + 1] = delegateSlots[a] + (isDelegateStoredAsObject(args[a].getType()) ? 1 : 0);
    }
    
    int shift = delegateSlots[args.length];
    if (shift > 0) {
      int split = 0;
      Map<Integer, Integer> map = new HashMap<Integer, Integer>();
      // Maps each argument's start slot in the compiled layout to its start in the widened layout:
      // split is the widened start, and subtracting the earlier delegate count gives the compiled
      // one. Example for a static (int x, D d, int y), with int counting one slot and D two:
      // delegateSlots is 0,0,0,1, the map is 0→0, 1→1, 2→3, and split ends at 4.
      for (int a = 0; a < args.length; a++) {
        map.put(split - delegateSlots[a], split);
        split += args[a].getType().getSlotCount();
      }
      
      // split is now the compiled size of the argument area, 3 in the example. An accessed slot
      // inside it must be a listed start slot, or the signature is rejected. Every slot past it
      // moves up by the shift, so slot 3 in the example becomes 4.
      split = split - shift;
      Set<Integer> accessedSlots = methodMember.getAccessedLocalSlots();
      for (Integer slot : accessedSlots) {
        if (slot < split) {
          if (!map.containsKey(slot)) {
            throw new ConverterException("Unable to process method signature with delegates: " + methodMember.fullyQualified());
          }
        } else if (slot >= split) {
          map.put(slot, slot + shift);
        }
      }
      
      // The same map rewrites instructions and variables. A variable whose slot is neither an
      // argument start nor an accessed slot has no entry and raises the transform error.
      methodMember.changeLocalSlotsUsage(map);
      methodMember.setLocalSlots(methodMember.getLocalSlots() + shift);
      for (LocalVar var : methodMember.getLocalVars()) {
        Integer newSlot = map.get(var.getSlot());
        if (newSlot == null) {
          throw new ConverterException("Local variable slot transform error");
        }
        var.setSlot(newSlot);
      }
    }
  }
  
  // object types held on the stack as dd
  private static boolean isDelegateStoredAsObject(Type t) {
    // True for class-typed values carried as dd on the stack.
    return StackType.dd.equals(t.toStackType()) && t instanceof ClazzType;
  }
  
  /**
   * Rewrites calls to methods of a delegate class; iiter sits just after the call inst. A call to
   * invoke becomes a DelInst.Call that reads the delegate from a local slot. A constructor call,
   * which creates a delegate, collapses to a DelInst for the target method. A call to any other
   * method of a delegate class throws.
   */
  private void checkDelegateInvokation(MethodMember methodMember, ListIterator iiter, Instruction inst) {
          
    if (inst instanceof CallInst) {
      
      MethodMember callMethod = ((CallInst)inst).getMethod();
      if (callMethod.getClazz().isDelegate()) {
        
        if ("invoke".equals(callMethod.getName())) {
          
          // Make sure returned object/this pointer is handled - not an
          // inline expression like a?b:c.
          StackTracker.Traverser tr = new StackTracker.Traverser(methodMember);
          // traverseBack gives the index where the pushes of the given number of stack values
          // ending at the call begin. argStartIndex is where the arguments begin, and
          // thisStartIndex is where the delegate reference before them begins; negative results
          // are treated as not found.
          int current = iiter.previousIndex();
          int argStartIndex = tr.traverseBack(current, callMethod.getSignature().getArgs().length);
          int thisStartIndex = tr.traverseBack(current, callMethod.getSignature().getArgs().length + 1);

          int objectSlot = -1;
          // When the two starts are adjacent, a single instruction pushes the delegate. If that
          // instruction loads a dd local, its slot is used directly and DelInst.This is inserted
          // right after the load. current grows by one because the call has moved.
          if (argStartIndex == (thisStartIndex + 1) && thisStartIndex >= 0) {
            // delegate pushed by a single instruction
            
            // move back to the instruction pushing the delegate
            while (iiter.previousIndex() >= thisStartIndex) {
              inst = (Instruction)iiter.previous();
            }
            
            if (inst instanceof LocInst.Load && StackType.dd.equals(((LocInst)inst).getType().toStackType())) {
              objectSlot = ((LocInst)inst).getSlot();
              iiter.next();
              iiter.add(new DelInst.This());
              current++;
            }
            
            // make sure iterator is after current location
            while (iiter.nextIndex() < current) {
              iiter.next();
            }
          }
          
          // Fallback when the delegate is not a plain local load. Just before the first argument,
          // the delegate is duplicated with Dup(2), one copy is stored into a newly allocated
          // DELEGATE_T local, and DelInst.This is inserted. The three insertions move the call by
          // three.
          if (argStartIndex >= 0 && objectSlot < 0) {
            // store into slot
            
            // move back to first pushed item we want to store
            while (iiter.previousIndex() >= argStartIndex) {
              iiter.previous();
            }
            
            // dup the delegate and store it into a new slot
            objectSlot = methodMember.getLocalSlots();
            methodMember.addLocalVar( new LocalVar(DelegateType.DELEGATE_T, objectSlot) );
            methodMember.setLocalSlots(objectSlot + StackType.dd.getSlots());
            iiter.add(new StackInstr.Dup(2));
            iiter.add(new LocInst.Store(DelegateType.DELEGATE_T, objectSlot));
            iiter.add(new DelInst.This());
            current += 3;
            
            // move back to current location
            while (iiter.nextIndex() < current) {
              iiter.next();
            }
          }
          
          // Reached when the argument pushes could not be traced back, as with a ?: expression.
          if (objectSlot < 0) {
            throw new ConverterException("Unable to locate the delegate (did you use a ?: expression as an argument when invoking a delegate?)");
          }
          
          // change call to delegate call
          iiter.next();
          iiter.set(new DelInst.Call(objectSlot, callMethod.getSignature(), callMethod.getClazz().getType()));
          
        } else if (callMethod.isConstructor()) {
          // target method
          JavaClazz delegateClazz = (JavaClazz) callMethod.getClazz();
          // The target comes from the created class's detectDelegateTarget, so it is null unless
          // that class was resolved first.
          MethodMember delegateInvoke = delegateClazz.getDelegateTarget();
          if (delegateInvoke == null) {
            throw new ConverterException("Unable to determine target method of delegate class "
                                         + callMethod.getClazz().getType().getClazzName());
          }
          boolean thisIsOnArgStack = true;
          
          // After the replacement, the walk steps back over the call and the single constructor
          // argument to inspect the instruction before them. A Dup there means the shape new, dup,
          // arg, call. Otherwise an extra pushed value sits between dup and arg (new, dup, extra,
          // arg, call), and the walk goes one step further back.
          iiter.set(new DelInst(delegateInvoke));
          inst = (Instruction)iiter.previous();
          inst = (Instruction)iiter.previous();
          if (iiter.previous() instanceof StackInstr.Dup) {
            thisIsOnArgStack = false;
          } else {
            iiter.previous();
          }
          
          // previous() followed by next() returns the same instruction, which should be the new,
          // and leaves the iterator so that remove() deletes it.
          inst = (Instruction)iiter.previous();
          inst = (Instruction)iiter.next();
          
          boolean parsed = false;    
          // The new, the dup and, when present, the extra value are removed, leaving only the
          // constructor argument followed by the DelInst. The two final next() calls put the
          // iterator after the DelInst. Any other shape throws.
          if (inst instanceof ClazzInstr.NewObject) {
            iiter.remove();
            inst = (Instruction)iiter.next();
            if (inst instanceof StackInstr.Dup) {
              iiter.remove();
              if (thisIsOnArgStack) {
                iiter.next();
                iiter.remove();
              }
              parsed = true;
              iiter.next();
              iiter.next();
            }
          }
          
          if (!parsed) {
            throw new ConverterException("Unable to parse delegate creation." );
          }
        } else {
          throw new ConverterException("Illegal method called from delegate class." );
        }
      }
    }
  }
  
  /**
   * Every method must be the abstract invoke, at most once, or a constructor. A class with no
   * invoke at all passes.
   */
  private void checkDelegateStructure() {
    // make sure there is only constructor, and invoke
    int invokeCount = 0;
    Iterator methods = getMethods().iterator();
    while (methods.hasNext()) {
      MethodMember methodMember = (MethodMember)methods.next();
      if (DELEGATE_INVOKE_METHOD.equals(methodMember.getName())) {
        invokeCount++;
        
        if (!methodMember.isAbstract()) {
          throw new ConverterException("Only abstract " + DELEGATE_INVOKE_METHOD + " method may present in delegate class.");
        } else if (invokeCount > 1) {
          throw new ConverterException("Only one " + DELEGATE_INVOKE_METHOD + " method may present in delegate class.");
        }
        
      } else if (methodMember.isConstructor()) {
        checkDelegateCtor(methodMember);
      } else {
        throw new ConverterException("Only " + DELEGATE_INVOKE_METHOD
                                     + " method and a constructor may present in delegate class, but "
                                     + methodMember.fullyQualified() + " found.");
      }
    }
  }
  
  /**
   * Ignoring labels, the constructor must be a local instruction on slot 0, one on slot 1, one
   * member instruction and a return, as traced by ctorTransition. After the check its code is
   * cleared.
   */
  private static void checkDelegateCtor(MethodMember methodMember) {
    // make sure it only calls the super constructor with its one parameter
    int state = 0;
    List instructions = methodMember.getCode();
    for (Object inst : instructions) {
      state = DelegateCodeChecker.ctorTransition(state, (Instruction)inst);
    }
    // A body that ends early, such as an empty one left in state 0, is rejected here; unexpected
    // instructions already throw inside ctorTransition.
    if (state != -1) {
      throw new ConverterException("Delegate constructor may only call super constructor with one parameter.");
    }
    
    // drop the constructor code
    instructions.clear();
  }
  
  
  /**
   * State machines that check code one instruction at a time. Labels never change the state, and
   * any unexpected instruction throws.
   */
  private static class DelegateCodeChecker {
    /**
     * States: 0 is the start; 1 follows a reference load from slot 0; 2 means the receiver is on
     * the stack, where casts and pops are skipped; 1000+s means arguments are loading, with s the
     * next expected slot; 3 follows the target call; -1 follows the return. Example for return
     * ((T)obj).m(a) with an int a: load slot 0 gives 1, the obj field load gives 2, the cast stays
     * at 2, load slot 1 gives 1000+1+1 = 1002, the call gives 3 and the return gives -1.
     */
    private static int invokeTransition(final int state, final Instruction inst) {
      if (inst instanceof LabelInst) {
        return state;
      }
      
      LocInst localInstr = null;
      if (inst instanceof LocInst.Load || inst instanceof LocInst.LoadFlex) {
        localInstr = (LocInst)inst;
      }
      
      switch (state) {
        case 0:
          if (localInstr != null) {
            int slot = localInstr.getSlot();
            // Arguments may only start at slot 1, invoke's first parameter; the static pattern
            // begins here with no receiver.
            if (slot == 0 && localInstr.getType().getType() == 'L') {
              // slot0 is either "obj" var or "this".
              return 1;
            } else if (slot == 1) {
              // arg1
              return 1000 + slot + localInstr.getType().getSlotCount();
            }
          } else if (inst instanceof UnresolvedMemberInst && inst.getSaguaroInstruction().equals("ldf.r.this")) {
            // treat ldf.r.this as ldl.w 0 L obj
            return 2;
          }
          throw new ConverterException("Wrong delegate pattern.  Is the invoke method maybe empty?\n\n" + delegateHelpText);
          
        case 1:
          if (inst instanceof UnresolvedMemberInst) {
            return 2;
          }
          
          throw new ConverterException("Wrong delegate pattern.  Is the invoke method maybe empty?\n\n" + delegateHelpText);
          
        case 2:
          if (localInstr != null) {
            if (localInstr.getSlot() == 1) {
              return 1000 + localInstr.getSlot() + localInstr.getType().getSlotCount();
            }
          } else if (inst instanceof ClazzInstr.QueryInstr) {
            // checkcast or instance of
            return 2;
          } else if (inst instanceof StackInstr.Pop) {
            // if function returns something, the return value gets popped.
            return 2;
          } else if (inst instanceof UnresolvedMemberInst) {
            return 3;
          } else if (inst instanceof ReturnInst) {
            return -1;
          }
          break;
      }
      
      // A load must hit exactly the expected slot, and its slot count advances the expectation.
      // From 1002, a two-slot load at slot 2 moves to 1004; a load at any other slot throws.
      if (state > 1000) {
        if (localInstr != null) {
          if (state - 1000 == localInstr.getSlot()) {
            return state + localInstr.getType().getSlotCount();
          }
          else {
            throw new ConverterException("All arguments of delegate " +
                                         DELEGATE_INVOKE_METHOD + " method must be passed to the target method "
                                         + "in the same order.");
          }
        }
        else if (inst instanceof UnresolvedMemberInst) {
          // arguments loaded, this is the call to the target method
          return 3;
        }
      }
      // After the target call only a return is accepted; a Pop there is rejected with its own
      // message.
      if (state == 3) {
        if (inst instanceof ReturnInst) {
          return -1;
        } else if (inst instanceof StackInstr.Pop) {
          throw new ConverterException("Wrong delegate pattern. Invoke method is malformed as delegate "
                 + "and target methods return same type.\n\n" + delegateHelpText);
          }
      }
      
      throw new ConverterException("Wrong delegate pattern. Invoke method is malformed.\n\n" + delegateHelpText);
    }
    
    // return next state, or -1 when the constructor is complete
    private static int ctorTransition(final int state, final Instruction inst) {
      if (inst instanceof LabelInst) {
        return state;
      }
      
      // States 0 and 1 expect a local instruction on slot 0 and then on slot 1, state 2 expects
      // one member instruction, and state 3 expects a return. State -1 has no case, so anything
      // after the return throws.
      switch (state) {
        case 0:
        case 1:
          if (inst instanceof LocInst && ((LocInst)inst).getSlot() == state) {
            return state + 1;
          }
          break;
          
        case 2:
          if (inst instanceof UnresolvedMemberInst) {
            return state + 1;
          }
          break;
          
        case 3:
          if (inst instanceof ReturnInst) {
            return -1;
          }
          break;
      }
      
      throw new ConverterException("Delegate constructor may only call "
                                   + "super constructor with one parameter.");
    }
  }
  
  /**
   * Set by detectDelegateTarget to the first member instruction in invoke that resolves to a call.
   * It is read by classes that create this delegate and by isVisible.
   */
  private MethodMember delegateTarget = null;
  /**
   * Validates each invoke against the pattern in invokeTransition while taking the first
   * resolvable call as the target. It then requires a matching signature and clears the code of
   * invoke and of the constructors.
   */
  private void detectDelegateTarget() {
    Iterator methods = getMethods().iterator();
    while (methods.hasNext()) {
      MethodMember methodMember = (MethodMember)methods.next();
      
      if (DELEGATE_INVOKE_METHOD.equals(methodMember.getName())) {
        List instructions = methodMember.getCode();
        
        try {
          int state = 0;
          for (Object inst : instructions) {
            state = DelegateCodeChecker.invokeTransition(state, (Instruction)inst);
            // Member instructions that fail to resolve, or that resolve to something other than a
            // CallInst, give null, so the search moves on to the next one.
            if (delegateTarget == null && inst instanceof UnresolvedMemberInst) {
              delegateTarget = extractDelegateTarget((Instruction)inst);
            }
          }
          if (state != -1) {
            throw new ConverterException("Wrong delegate pattern. Invoke method must call delegate target with its parameters.\n\n"
                                         + delegateHelpText);
          }
          if (delegateTarget == null) {
            throw new ConverterException("Delegate " + DELEGATE_INVOKE_METHOD + " method must call target method.\n"
                                         + delegateHelpText);
          }
          if (!delegateTarget.getSignature().equalsUCandSBsame(methodMember.getSignature())) {
            throw new ConverterException("Wrong delegate pattern. Target signature doesn't match signature of "
                                         + DELEGATE_INVOKE_METHOD + " method.\n\n" + delegateHelpText);
          }
        }
        catch (ConverterException e) {
          // Every failure is rethrown with the invoke method's qualified name in front.
          throw new ConverterException(methodMember.fullyQualified() + ": " + e.getMessage());
        }
        
        // drop the invoke method code
        instructions.clear();
      } else if (methodMember.isConstructor()) {
        methodMember.getCode().clear();
      }
    }
  }
  
  /**
   * Resolves the instruction against this class without putting the result into the code. Any
   * exception, or a result that is not a CallInst, gives null.
   */
  private MethodMember extractDelegateTarget(Instruction instruction) {
    try {
      Instruction instr = null;
      try {
        instr = ((UnresolvedMemberInst)instruction).resolve(this);
      } catch (Exception caught) {
        return null;
      }
      if (instr instanceof CallInst) {
        return ((CallInst)instr).getMethod();
      }
    } catch (Exception caught) {
      return null;
    }
    
    return null;
  }
  
  /**
   * Null unless detectDelegateTarget found a target during this class's resolve.
   */
  public MethodMember getDelegateTarget() {
    return delegateTarget;
  }
  
  /**
   * False exactly when a delegate target was recorded.
   */
  public boolean  isVisible() {
    return delegateTarget == null;
  }
}

// vim: textwidth=80 tabstop=4 softtabstop=2 shiftwidth=2
