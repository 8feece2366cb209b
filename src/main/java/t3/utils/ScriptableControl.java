package t3.utils;

/**
 * A tab that can open its content from a script file and save it to one.
 */
public interface ScriptableControl {

    void openScript();

    void saveScript();

    void saveScriptAs();
}
