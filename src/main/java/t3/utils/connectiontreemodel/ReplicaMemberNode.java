package t3.utils.connectiontreemodel;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * A member server of a replica set.
 */
public class ReplicaMemberNode extends DNode {

	protected final DBServerDescription member;

	public ReplicaMemberNode(String name, ReplicaSetNode parent, DBServerDescription member) {
		super(name, parent);
		this.member = member;
	}

	public DBServerDescription getMember() {
		return member;
	}

	/**
	 * The settings of the connection this member belongs to.
	 */
	public ConnectionInfo getConnectionInfo() {
		return getConnection().getConnectionInfo();
	}
}
