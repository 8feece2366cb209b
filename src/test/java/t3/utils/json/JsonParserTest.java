/*
 * Checks that JsonParser.parseJsonString returns bracket-balanced text unchanged, with brackets
 * inside comments, strings and regex literals taken as text, and throws JsonParseException when a
 * bracket, quote or comment stays open.
 */
package t3.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JsonParserTest {

    private final JsonParser parser = new JsonParser();

    @Test
    void wellFormedCodeComesBackUnchanged() throws Exception {
        String code = "function (x) {\n  // a } in a comment\n  var s = \"{[(\"; var r = /[}]/g;\n  return {a: [x, (1 / 2)]};\n}";
        assertEquals(code, parser.parseJsonString(code));
    }

    @Test
    void unbalancedTextIsRefusedWithItsPlace() {
        // The '}' on row 2 meets the open '['; in " 2}" it is the third character, so row and
        // column both count from 1.
        JsonParseException e = assertThrows(JsonParseException.class, () -> parser.parseJsonString("{a: [1,\n 2}"));
        assertEquals(2, e.getErrRow());
        assertEquals(3, e.getErrCol());
        assertThrows(JsonParseException.class, () -> parser.parseJsonString("{a: 'x}"));
        assertThrows(JsonParseException.class, () -> parser.parseJsonString("{a: 1"));
        assertThrows(JsonParseException.class, () -> parser.parseJsonString("/* open"));
    }
}
