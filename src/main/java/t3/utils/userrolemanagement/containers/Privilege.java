package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a role may perform on one resource.
 */
public class Privilege {

    private Resource resource;
    private final List<Action> actionList = new ArrayList<>();

    public Privilege(Resource resource) {
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * The permitted actions; the list can be changed.
     */
    public List<Action> getActionList() {
        return actionList;
    }

    /**
     * Makes target equal to this privilege.
     */
    public void copyTo(Privilege target) {
        target.resource = resource;
        target.actionList.clear();
        target.actionList.addAll(actionList);
    }

    /**
     * A copy with its own action list.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Privilege copy = new Privilege(resource);
        copyTo(copy);
        return copy;
    }
}
