/*
 * Turns one value into JSON text, in the shell syntax or in extended JSON, on one line or
 * indented. write hands the value to writeValue, which sends Field trees, maps, lists, BSON
 * objects and arrays to the container writers and everything else to writeScalar. The container
 * writers recurse back into writeValue and add one to level for each nesting depth. open, separate
 * and close do all the spacing and punctuation between elements, based on the mode and the indent
 * flag. Both are final and are the only state, so one writer can serve many calls.
 */
package t3.utils.mongodb.json;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Writes MongoDB values as JSON text: in the syntax of the mongo shell (ObjectId("..."),
 * ISODate("..."), NumberLong(...)) or as extended JSON ({"$oid": "..."}, ...), on one line or
 * indented over several. Takes the documents of the views (Field trees), driver objects (maps,
 * BSON objects, lists) and single values.
 */
public class MongoJsonWriter {

    /** The syntax written. */
    public enum Mode {
        /** The mongo shell's syntax. */
        SHELL,
        /** Relaxed extended JSON, valid plain JSON. */
        EXTENDED
    }

    /**
     * Prints an instant in UTC with milliseconds, e.g. epoch 0 as 1970-01-01T00:00:00.000Z. The
     * zone is needed because an Instant has no calendar fields of its own.
     */
    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    /**
     * The largest millisecond value that writeDate still prints as ISO text; above it the year
     * would need five digits.
     */
    private static final long MAX_ISO_MILLIS = 253402300799999L; // 9999-12-31T23:59:59.999Z
    /**
     * This is 2^53 − 1, the largest integer a double holds exactly. Shell mode quotes longs beyond
     * it so that a JavaScript reader does not round them.
     */
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;
    /**
     * One nesting level of indentation, repeated level times by separate and close.
     */
    private static final String INDENT = "    ";

    private final Mode mode;
    private final boolean indent;

    public MongoJsonWriter(Mode mode, boolean indent) {
        this.mode = mode;
        this.indent = indent;
    }

    /**
     * Each call uses its own builder and starts at nesting level 0.
     */
    public String write(Object value) {
        StringBuilder out = new StringBuilder();
        writeValue(out, value, 0);
        return out.toString();
    }

    /**
     * Map is tested before BSONObject and List before BSONObject, so an object that is both goes
     * through the Map or List branch. Anything unmatched, null included, goes to writeScalar.
     */
    private void writeValue(StringBuilder out, Object value, int level) {
        if (value instanceof Field) {
            writeField(out, (Field) value, level);
        } else if (value instanceof Map) {
            writeMap(out, (Map<?, ?>) value, level);
        } else if (value instanceof List) {
            writeList(out, (List<?>) value, level);
        } else if (value instanceof BSONObject) {
            writeMap(out, ((BSONObject) value).toMap(), level);
        } else if (value instanceof Object[]) {
            writeList(out, Arrays.asList((Object[]) value), level);
        } else {
            writeScalar(out, value, level);
        }
    }

    /**
     * An ObjectField of type ARRAY writes its children without keys, and any other ObjectField
     * writes them keyed by their names. A leaf field hands its value to writeValue at the same
     * level, so a map or list held as a value is still written as a container.
     */
    private void writeField(StringBuilder out, Field field, int level) {
        if (field instanceof ObjectField) {
            ObjectField object = (ObjectField) field;
            boolean isArray = object.getType() == FieldType.ARRAY;
            List<Field> fields = object.getFields();
            open(out, isArray ? '[' : '{', fields.isEmpty());
            for (int i = 0; i < fields.size(); i++) {
                separate(out, i, level + 1);
                if (!isArray) {
                    writeKey(out, fields.get(i).getName());
                }
                writeField(out, fields.get(i), level + 1);
            }
            close(out, isArray ? ']' : '}', fields.isEmpty(), level);
        } else {
            writeValue(out, field.getValue(), level);
        }
    }

    /**
     * Entries are written in the map's iteration order. Keys go through String.valueOf, so a null
     * key is written as "null".
     */
    private void writeMap(StringBuilder out, Map<?, ?> map, int level) {
        open(out, '{', map.isEmpty());
        int i = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            separate(out, i++, level + 1);
            writeKey(out, String.valueOf(entry.getKey()));
            writeValue(out, entry.getValue(), level + 1);
        }
        close(out, '}', map.isEmpty(), level);
    }

    private void writeList(StringBuilder out, List<?> list, int level) {
        open(out, '[', list.isEmpty());
        for (int i = 0; i < list.size(); i++) {
            separate(out, i, level + 1);
            writeValue(out, list.get(i), level + 1);
        }
        close(out, ']', list.isEmpty(), level);
    }

    /**
     * An empty container gets a single space here and nothing from close, giving "{ }" or "[ ]".
     */
    private void open(StringBuilder out, char bracket, boolean empty) {
        out.append(bracket);
        if (empty) {
            out.append(' ');
        }
    }

    /**
     * Runs before every element. It writes a comma before each element after the first, then a
     * newline with level indents, or a single space in one-line shell mode; one-line extended mode
     * adds no space. Example in one-line shell mode: [1, 2] gives "[ 1, 2 ]", while extended mode
     * gives "[1,2]".
     */
    private void separate(StringBuilder out, int index, int level) {
        if (index > 0) {
            out.append(',');
        }
        if (indent) {
            out.append('\n');
            for (int i = 0; i < level; i++) {
                out.append(INDENT);
            }
        } else if (mode == Mode.SHELL) {
            out.append(' ');
        }
    }

    /**
     * Indents to the container's own level, one less than its elements, so the bracket lines up
     * under the line that opened it.
     */
    private void close(StringBuilder out, char bracket, boolean empty, int level) {
        if (!empty) {
            if (indent) {
                out.append('\n');
                for (int i = 0; i < level; i++) {
                    out.append(INDENT);
                }
            } else if (mode == Mode.SHELL) {
                out.append(' ');
            }
        }
        out.append(bracket);
    }

    /**
     * The separator is " : " in shell mode, ": " in indented extended mode and ":" in one-line
     * extended mode.
     */
    private void writeKey(StringBuilder out, String key) {
        writeString(out, key);
        out.append(mode == Mode.SHELL ? " : " : (indent ? ": " : ":"));
    }

    /**
     * The order of tests matters. CodeWScope extends Code, so it is tested first, otherwise its
     * scope would be dropped. The general Number branch comes last, after every specific number
     * type.
     */
    private void writeScalar(StringBuilder out, Object value, int level) {
        boolean shell = mode == Mode.SHELL;
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            writeString(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Short and Byte are widened and written as bare ints, the same as Integer.
            out.append(((Number) value).intValue());
        } else if (value instanceof Long) {
            long l = (Long) value;
            if (shell) {
                // For example, 5 gives NumberLong(5), and 9007199254740992 gives
                // NumberLong("9007199254740992").
                out.append(Math.abs(l) <= MAX_SAFE_INTEGER ? "NumberLong(" + l + ")" : "NumberLong(\"" + l + "\")");
            } else {
                out.append("{\"$numberLong\":\"").append(l).append("\"}");
            }
        } else if (value instanceof Double || value instanceof Float) {
            // Float is widened to double and then follows the double rules.
            writeDouble(out, ((Number) value).doubleValue());
        } else if (value instanceof Decimal128) {
            out.append(shell ? "NumberDecimal(\"" + value + "\")" : "{\"$numberDecimal\":\"" + value + "\"}");
        } else if (value instanceof ObjectId) {
            String hex = ((ObjectId) value).toHexString();
            out.append(shell ? "ObjectId(\"" + hex + "\")" : "{\"$oid\":\"" + hex + "\"}");
        } else if (value instanceof Date) {
            writeDate(out, ((Date) value).getTime());
        } else if (value instanceof UUID) {
            out.append(shell ? "UUID(\"" + value + "\")" : "{\"$uuid\":\"" + value + "\"}");
        } else if (value instanceof byte[]) {
            // A bare byte array is written as binary subtype 0.
            writeBinary(out, (byte) 0, (byte[]) value);
        } else if (value instanceof Binary) {
            writeBinary(out, ((Binary) value).getType(), ((Binary) value).getData());
        } else if (value instanceof Pattern) {
            Pattern pattern = (Pattern) value;
            // The Pattern flags are first turned into option letters by regexFlags.
            writeRegex(out, pattern.pattern(), regexFlags(pattern.flags()));
        } else if (value instanceof BsonRegularExpression) {
            BsonRegularExpression regex = (BsonRegularExpression) value;
            writeRegex(out, regex.getPattern(), regex.getOptions());
        } else if (value instanceof BSONTimestamp) {
            BSONTimestamp ts = (BSONTimestamp) value;
            writeTimestamp(out, ts.getTime(), ts.getInc());
        } else if (value instanceof BsonTimestamp) {
            BsonTimestamp ts = (BsonTimestamp) value;
            writeTimestamp(out, ts.getTime(), ts.getInc());
        } else if (value instanceof CodeWScope) {
            CodeWScope code = (CodeWScope) value;
            if (shell) {
                out.append("Code(");
                writeString(out, code.getCode());
                out.append(", ");
                // The scope is written at the current level, so an indented scope lines up with
                // the surrounding field.
                writeValue(out, code.getScope(), level);
                out.append(')');
            } else {
                out.append("{\"$code\":");
                writeString(out, code.getCode());
                out.append(",\"$scope\":");
                writeValue(out, code.getScope(), level);
                out.append('}');
            }
        } else if (value instanceof Code) {
            if (shell) {
                out.append("Code(");
                writeString(out, ((Code) value).getCode());
                out.append(')');
            } else {
                out.append("{\"$code\":");
                writeString(out, ((Code) value).getCode());
                out.append('}');
            }
        } else if (value instanceof Symbol) {
            // Shell mode has no symbol type, so a symbol is written as a plain string.
            if (shell) {
                writeString(out, ((Symbol) value).getSymbol());
            } else {
                out.append("{\"$symbol\":");
                writeString(out, ((Symbol) value).getSymbol());
                out.append('}');
            }
        } else if (value instanceof MinKey) {
            out.append(shell ? "MinKey" : "{\"$minKey\":1}");
        } else if (value instanceof MaxKey) {
            out.append(shell ? "MaxKey" : "{\"$maxKey\":1}");
        } else if (value instanceof DBRef) {
            writeDBRef(out, (DBRef) value, level);
        } else if (value instanceof Number) {
            // Other numbers, such as BigDecimal, are written bare through toString.
            out.append(value);
        } else {
            // Any other object becomes the quoted text of its toString.
            writeString(out, value.toString());
        }
    }

    /**
     * Whole values below 1e16 in magnitude are written as a long plus ".0". For example, 3.0 gives
     * "3.0" and 1e15 gives "1000000000000000.0" instead of "1.0E15". Fractions and larger values
     * use Double's own text, e.g. 2.5 or 1.0E20.
     */
    private void writeDouble(StringBuilder out, double d) {
        // JSON has no literal for NaN or infinities, so extended mode wraps the text in
        // $numberDouble.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            String text = Double.isNaN(d) ? "NaN" : (d > 0 ? "Infinity" : "-Infinity");
            out.append(mode == Mode.SHELL ? text : "{\"$numberDouble\":\"" + text + "\"}");
        } else if (d == Math.rint(d) && Math.abs(d) < 1e16) {
            // keeps the type visible: 1.0 is a double, 1 an int
            out.append((long) d).append(".0");
        } else {
            out.append(d);
        }
    }

    /**
     * Only 0 through MAX_ISO_MILLIS get ISO text, so dates before 1970 are numeric. For example,
     * -1 gives new Date(-1) in shell mode and {"$date":{"$numberLong":"-1"}} in extended mode.
     */
    private void writeDate(StringBuilder out, long millis) {
        boolean iso = millis >= 0 && millis <= MAX_ISO_MILLIS;
        if (mode == Mode.SHELL) {
            out.append(iso ? "ISODate(\"" + ISO_MILLIS.format(Instant.ofEpochMilli(millis)) + "\")"
                    : "new Date(" + millis + ")");
        } else {
            out.append(iso ? "{\"$date\":\"" + ISO_MILLIS.format(Instant.ofEpochMilli(millis)) + "\"}"
                    : "{\"$date\":{\"$numberLong\":\"" + millis + "\"}}");
        }
    }

    /**
     * The data is standard Base64 with padding. The subtype is masked to be unsigned, so (byte)
     * 0x80 is written as 128 in shell mode and "80" in extended mode.
     */
    private void writeBinary(StringBuilder out, byte subtype, byte[] data) {
        String base64 = Base64.getEncoder().encodeToString(data);
        if (mode == Mode.SHELL) {
            out.append("BinData(").append(subtype & 0xff).append(", \"").append(base64).append("\")");
        } else {
            out.append("{\"$binary\":{\"base64\":\"").append(base64).append("\",\"subType\":\"")
                    .append(String.format("%02x", subtype & 0xff)).append("\"}}");
        }
    }

    private void writeRegex(StringBuilder out, String pattern, String options) {
        if (mode == Mode.SHELL) {
            // Slashes are escaped so they do not end the literal. An empty pattern becomes (?:)
            // because "//" would read as a comment.
            out.append('/').append(pattern.isEmpty() ? "(?:)" : pattern.replace("/", "\\/")).append('/')
                    .append(options);
        } else {
            out.append("{\"$regularExpression\":{\"pattern\":");
            writeString(out, pattern);
            out.append(",\"options\":");
            writeString(out, options);
            out.append("}}");
        }
    }

    private void writeTimestamp(StringBuilder out, int time, int inc) {
        // Both parts are read as unsigned 32-bit values, so an inc of -1 is written as 4294967295.
        long t = time & 0xffffffffL;
        long i = inc & 0xffffffffL;
        out.append(mode == Mode.SHELL ? "Timestamp(" + t + ", " + i + ")"
                : "{\"$timestamp\":{\"t\":" + t + ",\"i\":" + i + "}}");
    }

    /**
     * The database appears only when it is non-null. The id goes through writeValue, so an
     * ObjectId id uses the current mode's syntax.
     */
    private void writeDBRef(StringBuilder out, DBRef ref, int level) {
        if (mode == Mode.SHELL) {
            out.append("DBRef(");
            writeString(out, ref.getCollectionName());
            out.append(", ");
            writeValue(out, ref.getId(), level);
            if (ref.getDatabaseName() != null) {
                out.append(", ");
                writeString(out, ref.getDatabaseName());
            }
            out.append(')');
        } else {
            out.append("{\"$ref\":");
            writeString(out, ref.getCollectionName());
            out.append(",\"$id\":");
            writeValue(out, ref.getId(), level);
            if (ref.getDatabaseName() != null) {
                out.append(",\"$db\":");
                writeString(out, ref.getDatabaseName());
            }
            out.append('}');
        }
    }

    /**
     * The option letters of the flags of a java.util.regex.Pattern, e.g. "im".
     */
    public static String regexFlags(int flags) {
        // Letters always come out in the order i, m, s, u, x, so DOTALL plus CASE_INSENSITIVE
        // gives "is". Pattern flags without a letter, such as LITERAL, are dropped.
        StringBuilder options = new StringBuilder();
        if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
            options.append('i');
        }
        if ((flags & Pattern.MULTILINE) != 0) {
            options.append('m');
        }
        if ((flags & Pattern.DOTALL) != 0) {
            options.append('s');
        }
        if ((flags & Pattern.UNICODE_CASE) != 0) {
            options.append('u');
        }
        if ((flags & Pattern.COMMENTS) != 0) {
            options.append('x');
        }
        return options.toString();
    }

    /**
     * Writes s as a double-quoted JSON string.
     */
    static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
