package t3.utils.json;

/**
 * Parser for JSON texts.
 */
public class JsonParser {

    /**
     * Parses the text and returns it as JSON text again.
     *
     * @param json the text to parse
     * @return the parsed text
     * @throws JsonParseException if the text is not valid JSON
     */
    public String parseJsonString(String json) throws JsonParseException {
        throw new UnsupportedOperationException("gap");
    }
}
