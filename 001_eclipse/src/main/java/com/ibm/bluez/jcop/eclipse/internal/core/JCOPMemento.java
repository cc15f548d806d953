package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A tree of typed nodes, each with an id, string attributes and text, kept as XML: the content
 * of a project's ".jcop" file. A node is an element named by its type with the id in the
 * attribute "id", e.g.
 * <pre>
 * &lt;jcop.project version="2" debug_comp="0"&gt;
 *   &lt;package id="com.x" debug_comp="0" exportmap="false"&gt;
 *     &lt;aid id="package"&gt;A00000006201&lt;/aid&gt; ...
 * </pre>
 */
public class JCOPMemento {

	private static final String ATTR_ID = "id";

	private final Element element;

	private JCOPMemento(Element element) {
		this.element = element;
	}

	/**
	 * A new, empty tree whose root has the given type.
	 */
	public static JCOPMemento create(String type) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(type);
			doc.appendChild(root);
			return new JCOPMemento(root);
		} catch (Exception e) {
			// Parser setup failures come out unchecked, so callers need no handler.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a tree written by save; unreadable content throws a CoreException.
	 */
	public static JCOPMemento create(InputStream in) throws CoreException {
		try {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				return new JCOPMemento(doc.getDocumentElement());
			} finally {
				// The stream is closed here whether it parses or not; it cannot be read again.
				in.close();
			}
		} catch (Exception e) {
			// Any failure, an I/O error from close included, becomes one CoreException with the
			// cause attached.
			throw new CoreException(new Status(IStatus.ERROR, JCPlugin.PLUGIN_ID, 0,
				"Cannot read the .jcop file: " + e.getMessage(), e));
		}
	}

	/**
	 * The tree as UTF-8 XML.
	 */
	public InputStream save() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			// The whole document is written, even when this memento is a child node.
			tf.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(out));
			// The bytes are already in memory; the returned stream needs no closing.
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public JCOPMemento createChild(String type, String id) {
		Element child = element.getOwnerDocument().createElement(type);
		// Siblings with the same type and id are allowed; getChild finds only the first of them.
		child.setAttribute(ATTR_ID, id);
		element.appendChild(child);
		return new JCOPMemento(child);
	}

	/**
	 * The first child of the given type and id, or null.
	 */
	public JCOPMemento getChild(String type, String id) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element children count; text and comment nodes are skipped. id must not be
			// null.
			if (n instanceof Element && n.getNodeName().equals(type)
					&& id.equals(((Element) n).getAttribute(ATTR_ID)))
				return new JCOPMemento((Element) n);
		}
		return null;
	}

	/**
	 * Like getChild, but null for a null memento; with remove set, the child found is taken out
	 * of the tree, so that elements of equal name pick up their entries one after another in
	 * the order commitKids wrote them.
	 */
	public static JCOPMemento getChild(JCOPMemento memento, String type, String id, boolean remove) {
		if (memento == null)
			return null;
		JCOPMemento child = memento.getChild(type, id);
		if (child != null && remove)
			memento.element.removeChild(child.element);
		return child;
	}

	public String getString(String key) {
		// hasAttribute tells an absent key (null) from one set to an empty value.
		return element.hasAttribute(key) ? element.getAttribute(key) : null;
	}

	public void putString(String key, String value) {
		element.setAttribute(key, value);
	}

	/**
	 * Null when the key is absent or not a number.
	 */
	public Integer getInteger(String key) {
		String s = getString(key);
		if (s == null)
			return null;
		try {
			// Blanks around the number are ignored.
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void putInteger(String key, int value) {
		putString(key, Integer.toString(value));
	}

	/**
	 * The node's text; empty (never null) for a node written with empty text.
	 */
	public String getTextData() {
		// Includes the text of any descendant nodes as well.
		return element.getTextContent();
	}

	public void putTextData(String data) {
		// All text nodes are dropped first, so a repeated put replaces the text instead of adding
		// to it; child elements stay. The next sibling is taken before the node is removed.
		for (Node n = element.getFirstChild(); n != null; ) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE)
				element.removeChild(n);
			n = next;
		}
		element.appendChild(element.getOwnerDocument().createTextNode(data));
	}
}
