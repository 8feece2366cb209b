package t3.utils.workbench.shellobjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One method call of a shell call chain, such as find() in db.coll.find().limit(5): the method's
 * name and the source text of each argument, in order (find("{a: 1}", "{_id: 0}"), limit("5")).
 */
public class ShellMethodCall {

    private final String methodName;
    private final List<String> arguments;

    public ShellMethodCall(String methodName, String... arguments) {
        this.methodName = methodName;
        this.arguments = Collections.unmodifiableList(Arrays.asList(arguments));
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The source text of each argument; empty for a call without arguments.
     */
    public List<String> getArguments() {
        return arguments;
    }
}
