package com.ibm.bluez.mZc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Rules of Assembly the converter rests on: name and version, package grouping, lookup, the
 * initializer without static initializers.
 */
public class AssemblyTest {

	@Test
	public void nameAndVersion() {
		Assembly a = new Assembly();
		a.setNameVersion("hello-1.2");
		assertEquals("hello-1.2", a.getName());
		assertEquals(1, a.getMajorVersion());
		assertEquals(2, a.getMinorVersion());
		assertTrue(a.satisfiesNameConvention());
		// setName replaces only the base name: the 1.2 version stays and is joined back on.
		a.setName("bye");
		assertEquals("bye-1.2", a.getName());
		a.setNameVersion("plain");
		assertEquals("plain", a.getName());
		assertFalse(a.satisfiesNameConvention());

		// The file form drops a trailing .jar or .class before splitting, so "hello-1.0.jar" gives
		// "hello-1.0"; "lib-2.3" has no such extension and is kept whole.
		a.setNameVersionFromFileName("hello-1.0.jar");
		assertEquals("hello-1.0", a.getName());
		a.setNameVersionFromFileName("Foo.class");
		assertEquals("Foo", a.getName());
		a.setNameVersionFromFileName("lib-2.3");
		assertEquals("lib-2.3", a.getName());

		// a name given whole (as the stub reader does) is split only by setNameVersion
		Assembly b = new Assembly("core-4.5");
		assertEquals(0, b.getMajorVersion());
		b.setNameVersion(b.getName());
		assertEquals("core-4.5", b.getName());
		assertEquals(4, b.getMajorVersion());
	}

	private static Clazz clazz(String name) {
		return new Clazz(new ClazzType(name), ClazzType.OBJECT_T, ClazzAccess.ACC_PUBLIC.getValue(), new ClazzType[0]) {
		};
	}

	@Test
	public void classesByPackage() {
		Assembly a = new Assembly("x");
		Clazz b1 = clazz("b.x.One");
		Clazz a1 = clazz("a.y.Two");
		Clazz b2 = clazz("b.x.Three");
		a.add(b1);
		a.add(a1);
		a.add(b2);
		// Packages come back sorted by name ("a.y" before "b.x") though "b.x" was added first;
		// within a package, classes keep the order they were added in.
		assertEquals(Arrays.asList("a.y", "b.x"), new ArrayList<String>(a.getPackages().keySet()));
		assertEquals(Arrays.asList(b1, b2), a.getPackages().get("b.x"));
		assertSame(b2, a.findClazz(new ClazzType("b.x.Three")));
		assertNull(a.findClazz(new ClazzType("b.x.Four")));
		assertNull(a.findClazz(null));
		// getClazz throws where findClazz gives null. The return inside the catch ends the test,
		// so reaching the AssertionError means nothing was thrown.
		try {
			a.getClazz(new ClazzType("b.x.Four"));
		} catch (ConverterException e) {
			assertEquals("missing class b.x.Four", e.getMessage());
			return;
		}
		throw new AssertionError("no exception");
	}

	@Test
	public void initializerWithoutStaticInitializersDoesNothing() {
		Assembly a = new Assembly("x");
		a.add(clazz("p.C"));
		MethodMember init = a.getInitializer();
		assertTrue(init.isConstructor() && init.isStatic());
		assertTrue(init.doNothing());
		// An initializer that does nothing writes no text at all.
		assertEquals("", AssemblySerializer.getInitializerText(a, "p", true));
	}
}
