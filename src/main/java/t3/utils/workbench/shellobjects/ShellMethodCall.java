package t3.utils.workbench.shellobjects;

/**
 * One method call of a shell call chain, such as find() in db.coll.find().limit(5).
 */
public class ShellMethodCall {

    private final String methodName;

    public ShellMethodCall(String methodName) {
        this.methodName = methodName;
    }
}
