package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;

/**
 * A node of the connection tree. A node adds itself to its parent's children when created.
 */
public abstract class DNode {

	protected String name;
	protected final DNode parent;
	protected final List<DNode> children = new ArrayList<>();

	protected DNode(String name, DNode parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null)
			parent.children.add(this);
	}

	public String getName() {
		return name;
	}

	public DNode getParent() {
		return parent;
	}

	/**
	 * The connection this node belongs to.
	 */
	public Connection getConnection() {
		return parent.getConnection();
	}

	/**
	 * The colour chosen for this node, or null.
	 */
	public Color getColor() {
		throw new UnsupportedOperationException("gap");
	}

	public void setColor(Color color) {
		throw new UnsupportedOperationException("gap");
	}
}
