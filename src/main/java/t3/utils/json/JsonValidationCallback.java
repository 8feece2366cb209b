package t3.utils.json;

/**
 * Checks a JSON text, for editors that validate their content.
 */
@FunctionalInterface
public interface JsonValidationCallback {

    /**
     * @param json the text to check
     * @return true if the text is acceptable
     * @throws JsonParseException if the text is not valid JSON
     */
    boolean validate(String json) throws JsonParseException;
}
