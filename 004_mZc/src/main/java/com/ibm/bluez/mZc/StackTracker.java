/*
 * Computes the operand stack before and after every instruction of a method by forward
 * propagation, plus a per-instruction slot base that grows at subroutine branch targets. The
 * constructor maps each LabelInst to its index and runs track, which starts from an empty stack at
 * index 0 and a single r item at each catch handler. The worklist in update(int) applies each
 * instruction to a copy of its entry stack and passes the result to its fall-through and branch
 * targets. A revisited entry must match in size and is merged item by item through
 * TrackContext.join, and failures become StackTrackingException carrying the instruction index.
 * Traverser reuses a finished tracker to walk backwards from a point.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.BranchInst;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.LabelInst;
import com.ibm.bluez.mZc.code.ReturnInst;
import com.ibm.bluez.mZc.code.Stack;
import com.ibm.bluez.mZc.code.StackState;
import com.ibm.bluez.mZc.code.StackType;
import com.ibm.bluez.mZc.code.TrackContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class StackTracker {
    /**
     * Holds a tracker for one method and, for each instruction index, the lowest and highest index
     * of a branch that targets it.
     */
    public static class Traverser {
    	private final StackTracker tracker;
    	private int[] minBranchOrigin;
    	private int[] maxBranchOrigin;
    	
    	public Traverser(MethodMember mm) {
    		this.tracker = new StackTracker(mm.getCode(), mm.getCatchers());

    		int size = tracker.before.length;
	        if (minBranchOrigin == null) {
	        	// prepare once for the method
	        	minBranchOrigin = new int[size];
	            // MAX_VALUE and MIN_VALUE mark indices that no branch reaches. Example: branches
	            // at 3 and 9 to the label at 5 give min 3 and max 9 for index 5.
	            Arrays.fill(minBranchOrigin, Integer.MAX_VALUE);
	        	maxBranchOrigin = new int[size];
	            Arrays.fill(maxBranchOrigin, Integer.MIN_VALUE);

	        	for (int i = 0; i < size; i++) {
	        		int[] targets = tracker.getBranchTargets(i);
	        		for (int t : targets) {
	        			minBranchOrigin[t] = Math.min(minBranchOrigin[t], i);
	        			maxBranchOrigin[t] = Math.max(maxBranchOrigin[t], i);
	        		}
	        	}
	        }
    	}
    	
    	/**
         * Traverses backwards the code starting from given position until the stack equals the
         * state before the top numItems items were pushed. Returns that position, or -1 if a
         * branch enters the traversed range or the stack states conflict.
         */
        public int traverseBack(int startIndex, int numItems) {
        	TrackContext context = new TrackContext();

        	int currentIndex = startIndex;
        	int traversedTo = Integer.MAX_VALUE;
        	// Copied so that base, a view over the first size-numItems items, stays fixed; a
        	// numItems larger than the stack size throws here, outside the try.
        	List<StackType> items = new LinkedList<StackType>( tracker.before[startIndex].getItems() );
        	// eg s1 d.d s2, size = 3 => 3-1=2 => [0,2)
        	List<StackType> base = items.subList(0, items.size() - numItems);
        	// Records the stack each visited instruction hands to its successors; any index above
        	// startIndex throws, and the catch then returns -1.
        	Stack[] coflict = new Stack[ startIndex+1 ];
        	
        	while ( !tracker.before[currentIndex].getItems().equals( base ) ) {
        		// A branch from startIndex or later into this index would enter the range from
        		// outside the walk, so the search gives up.
        		if( maxBranchOrigin[currentIndex] >= startIndex )
        			return -1;
        		// Keeps the earliest branch source into any visited index; the final check rejects
        		// the result if that source lies before the index found.
        		traversedTo = Math.min( traversedTo, minBranchOrigin[currentIndex] );
        		try {
        			// Stepping below 0 throws inside the try, so a walk that never reaches base
        			// returns -1.
        			--currentIndex;
	            	// subtract throws unless the earlier state starts with base, so an instruction
	            	// that reaches below base ends the walk with -1.
	            	Stack top = subtract( new ArrayList<StackType>( tracker.before[currentIndex].getItems() ), base, context );
	            	// Applying the instruction to only the items above base shows it runs without
	            	// touching base; the resulting top is then checked against what other
	            	// predecessors left at each successor.
	            	tracker.code[currentIndex].modify(top);
	            	
	            	// update next targets
		            int[] branchTargets = tracker.getBranchTargets(currentIndex);
		            for( int next : branchTargets )
		            	tracker.update(coflict, next, top);
		            
		            Instruction inst = tracker.code[currentIndex];
		            if( inst.getSaguaroInstruction().isNextInstructionReachable() ) {
		            	tracker.update(coflict, currentIndex + 1, top);
		            }	            	
	            } catch (Exception e) {
	                return -1;
	            }
        	}
        	// Example: start 10 with base reached at 6, but a branch from 4 lands at 8, so
        	// traversedTo is 4, which is below 6, and the answer is -1.
        	return traversedTo < currentIndex ? -1 : currentIndex; 
        }
    }

    private final TryCatchBlock[] catchers;
    private final Instruction[] code;
    private final Stack[] before;
    private final Stack[] after;
    /**
     * Slots beneath the tracked stack at each index, raised when a BranchInst.Sub passes control
     * with a non-empty stack; the value only ever increases.
     */
    private final int[] stackBase;
    private final Map<Instruction, Integer> labelPos = new HashMap<Instruction, Integer>();
    /**
     * Used by every Stack built here and for joining merged states.
     */
    private final TrackContext context;

    public StackTracker(List<Instruction> code, List<TryCatchBlock> catchers) {
    	this.code = code.toArray(new Instruction[code.size()]);
    	this.catchers = catchers.toArray(new TryCatchBlock[catchers.size()]);
    	before = new Stack[this.code.length];
        after = new Stack[this.code.length];
        stackBase = new int[this.code.length];
        context = new TrackContext();

    	int pos = 0;
        for (Instruction i : code) {
            if (i instanceof LabelInst) {
                labelPos.put( i, pos );
            }
            pos ++ ;
        }

        // With no code nothing is tracked, and the arrays stay empty.
        if ( this.code.length > 0 )
        	track();
    }


    /**
     * Also returns true when the base at pos rises, so the worklist revisits a target whose base
     * changed even if its stack did not.
     */
    private boolean update(Stack[] tab, int pos, Stack s, int base) {
        boolean b = update( tab, pos, s );
        if (stackBase[pos] < base) {
            stackBase[pos] = base;
            b = true;
        }
        return b;
    }

    /**
     * The first state stored at pos is cloned and reported as new. Later arrivals must have the
     * same size and join item by item, and they always return false, so a join never puts pos back
     * on the queue.
     */
    private boolean update(Stack[] tab, int pos, Stack s) {
        if (tab[pos] == null) {
            tab[pos] = s.clone();
            return true;
        }

        if (s.size() != tab[pos].size()) {
            throw new StackTrackingException(String.format("Inconsistent size of the stack determined. Confilct %s and %s.", s, tab[pos]), pos);
        }

        Iterator<Integer> it1 = tab[pos].iterator();
        Iterator<Integer> it2 = s.iterator();

        while (it1.hasNext() && it2.hasNext()) {
            try {
				context.join(it1.next(), it2.next());
			} catch (RuntimeException e) {
	            throw new StackTrackingException(String.format("Inconsistent stack state determined. Confilct %s != %s.", s, tab[pos]), e, pos);
			}
        }

        return false;
    }

    private boolean update(int start) {
        Queue<Integer> Q = new LinkedList<Integer>();
        Q.add(start);
        boolean update = false;
        while (!Q.isEmpty()) {
            int ip = Q.remove();
            // A clone, so modify leaves the stored entry state untouched.
            Stack stack = before[ip].clone();
            Instruction inst = code[ip];
            try {
                inst.modify(stack);
            } catch (IllegalStateException ise) {
            	// IllegalStateException passes through unwrapped; other runtime failures are
            	// wrapped with the instruction index.
            	throw ise;
            } catch (RuntimeException e) {
                throw new StackTrackingException(
	                    "Converter crashed" + ( e.getMessage()==null ? "." : ": " + e.getMessage() ),
	                    e,
	                    ip
                );
            }

            update |= update(after, ip, stack);

            if (inst instanceof BranchInst) {
            	Stack stack1 = stack;
            	int base = stackBase[ ip ];
            	// A BranchInst.Sub target starts with an empty stack whose base absorbs the
            	// current items. Example: base 0 and items of 1 and 2 slots give the target base
            	// 3.
            	if ( inst instanceof BranchInst.Sub ) {
            		stack1 = new Stack(context);
            		for ( StackType st : stack.getItems() )
            			base += st.getSlots();
            	}

                for( int nip : getBranchTargets( (BranchInst) inst ) ) {
                	if ( update(before, nip, stack1, base) ) {
                        Q.add(nip);
                        update = true;
                    }
                }
            }

            if (inst instanceof ReturnInst || inst instanceof ReturnInst.Sub) {
                if ( stack.size() != 0 ) {
                	System.err.println( "? Warning: stack must be empty after ret* instruction." );
                }
            }

            // A null underlying instruction counts as falling through; flowing past the last index
            // would reach beyond the arrays, so the code is expected to end with an instruction
            // that does not continue.
            if (
                inst.getSaguaroInstruction() == null || inst.getSaguaroInstruction().isNextInstructionReachable()
                ) {
                if (update(before, ip + 1, stack, stackBase[ip])) {
                    Q.add(ip + 1);
                    update = true;
                }
            }
        }
        return update;
    }

    private int[] getBranchTargets( int ip ) {
    	if ( code[ip] instanceof BranchInst )
    		return getBranchTargets( (BranchInst) code[ip] );
    	return new int[0];
    }

    /**
     * For MultipleTargets the extra targets come first and getTarget is last, so two extra labels
     * yield three indices. Every target label must be in the code list, since a missing one
     * unboxes null.
     */
    private int[] getBranchTargets( BranchInst branch ) {
        int[] r;
        if ( branch instanceof BranchInst.MultipleTargets ) {
        	LabelInst[] ts = ((BranchInst.MultipleTargets) branch).getTargets();
        	r = new int[ts.length+1];

        	for( int i=0; i < ts.length; i ++ )
        		r[i] = labelPos.get( ts[i] );
        } else {
        	r = new int[1];
        }
        r[ r.length-1 ] = labelPos.get( branch.getTarget() );
        return r;
    }

    private void track() {
        int firstIp = 0;
        before[firstIp] = new Stack(context);
        update(firstIp);

        Stack stack = new Stack(context);
        // Each handler is entered with one reference item on an otherwise empty stack.
        stack.push(StackType.r);
        for( TryCatchBlock tcb : catchers ) {
        	int handler = labelPos.get( tcb.getHandler() );
        	// Must come before the worklist run below, which clones before[handler] and would fail
        	// on null.
        	update(before, handler, stack);
        	update(handler);//there might be more handlers starting from it.
        }
    }

    /**
     * Peak depth in slots: the base plus the slot sizes after each reached instruction. Example:
     * base 2 with items of 1 and 2 slots gives 5. Unreached indices are skipped.
     */
    public int getMaxStack() {
        int max = 0;
        for (int i = 0; i < after.length; i++) {
            if ( after[i] == null )
            	continue;
            int p = stackBase[i];
            for ( StackType s : after[i].getItems() ) {
            	p += s.getSlots();
            }
            max = Math.max(max, p);
        }
        return max;
    }

    /**
     * Unreached indices get an empty item list with their base, so every index has an entry.
     */
    public StackState[] getAfter() {
        StackState[] t = new StackState[ after.length ];
        for( int i=0; i < t.length; i ++ )
        	if ( after[i] == null )
        		t[i] = new StackState(new ArrayList<StackType>(), stackBase[i]);
        	else
            	t[i] = new StackState(after[i].getItems(), stackBase[i]);
        return t;
    }

    public StackState[] getBefore() {
        StackState[] t = new StackState[before.length];
        for( int i=0; i < t.length; i ++ )
        	if (before[i] == null)
        		t[i] = new StackState(new ArrayList<StackType>(), stackBase[i]);
        	else
            	t[i] = new StackState(before[i].getItems(), stackBase[i]);
        return t;
    }
    
    /**
     * Example: list [a,b,c] and base [a] give a Stack with b and c pushed. A base longer than the
     * list makes subList throw.
     */
    private static Stack subtract( List<StackType> list, List<StackType> base, TrackContext context ) {
    	if ( base.equals( list.subList(0, base.size())) == false )
    		throw new IllegalArgumentException( MessageFormat.format("Stack {0} does not start with base {1}." , list, base ) );
    	
    	Stack s = new Stack( context );
    	List<StackType> tops = list.subList( base.size(), list.size() );
    	s.push( tops.toArray( new StackType[tops.size()] ) );
    	
    	return s;
    }
}
