package t3.utils.connectiontreemodel;

/**
 * The replica set of a connection; its children are the members.
 */
public class ReplicaSetNode extends DNode {

	public ReplicaSetNode(String name, ConnectionNode parent) {
		super(name, parent);
	}
}
