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
		Connection connection = getConnection();
		return connection == null ? null : connection.getColorStore().getColor(colorPath());
	}

	public void setColor(Color color) {
		Connection connection = getConnection();
		if (connection != null)
			connection.getColorStore().setColor(color, colorPath());
	}

	/**
	 * The names from below the connection node down to this node: empty for the connection
	 * itself, then database, collection and index.
	 */
	private String[] colorPath() {
		List<String> path = new ArrayList<>();
		for (DNode node = this; node != null && !(node instanceof ConnectionNode); node = node.parent)
			path.add(0, node.name);
		return path.toArray(new String[0]);
	}
}
