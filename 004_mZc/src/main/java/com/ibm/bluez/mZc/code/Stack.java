/*
 * Operand stack for type tracking. Each pushed type is registered with a shared TrackContext, and
 * the stack keeps only the returned integer id. A peek with an expected type checks compatibility
 * and joins the entry's id with a new id for that type, so the context can unify the two.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.NotSupportedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Stack extends java.util.Stack<Integer> {
	private final TrackContext context;
	public Stack(TrackContext ctx) {
		context = ctx;
	}

	public void push(StackType... types) {
		for (StackType type : types) {
			push(type);
		}
	}
	public StackType push(StackType type) {
		super.push(context.add(type));
		return type;
	}

	/**
	 * Types are listed bottom to top and checked from the end, so pop(a, b) checks b on top first.
	 */
	public void pop(StackType... types) {
		for (int i = types.length - 1; i >= 0; i--) {
			peek(types[i]);
			pop();
		}
	}
	public StackType popItem() {
		return context.get(pop());
	}
	public StackType peekItem() {
		return context.get(peek());
	}
	public StackType peekNextToLast() {
		return context.get(elementAt(size() - 2));
	}
	public StackType peekThirdLast() {
		return context.get(elementAt(size() - 3));
	}
	/**
	 * A mismatch involving dd raises NotSupportedException and any other mismatch raises
	 * IllegalStateException. A null check simply returns the top type.
	 */
	public StackType peek(StackType check) {
		if (check != null && !check.compatible(peekItem())) {
			if (StackType.dd.equals(check) || StackType.dd.equals(peekItem())) {
				throw new NotSupportedException("Mixing delegates with other object types is not supported");
			}
			throw new IllegalStateException(String.format("Type %s expected on the stack, but %s found.  Did you use >>> on a long?", check, peekItem()));
		} else if (check != null) {
			context.join(peek(), context.add(check));
		}
		return peekItem();
	}
	/**
	 * The first compatible candidate is joined with the top entry; passing null skips the check.
	 */
	public StackType peekAny(StackType... check) {
		if (check != null) {
			StackType curr = peekItem();
			boolean found = false;
			for (StackType c : check) {
				if (c.compatible(curr)) {
					found = true;
					context.join(peek(), context.add(c));
					break;
				}
			}
			if (!found) {
				throw new IllegalStateException("Unexcepted top stack item: " + curr);
			}
		}
		return peekItem();
	}
	@Override
	public Stack clone() {
		Stack cloned = new Stack(context);
		cloned.addAll(this);
		return cloned;
	}
	public Collection<StackType> getItems() {
		List<StackType> items = new ArrayList<StackType>();
		for (Integer i : this) {
			items.add(context.get(i));
		}
		return items;
	}
}
