package t3.utils.userrolemanagement.containers;

import java.util.Objects;

/**
 * A privilege action, such as "find" or "insert". Actions are equal when their names are.
 */
public class Action {

    private final String name;
    private final String description;

    public Action(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * What the action permits, in words.
     */
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Action && Objects.equals(name, ((Action) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
