package t3.utils.mongodb.json.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonRegularExpression;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import t3.utils.json.JsonParseException;

/**
 * Parser for the JSON of the mongo shell, with its types such as ObjectId, ISODate and
 * NumberLong.
 * <p>
 * Besides plain JSON it takes: unquoted and single-quoted keys and strings, comments, trailing
 * commas, regular expression literals, NaN and Infinity, hex numbers, function literals, the
 * shell's constructors (ObjectId, ISODate, new Date, NumberLong, NumberInt, NumberDecimal,
 * Timestamp, BinData, HexData, UUID, MD5, DBRef, RegExp, Code, MinKey, MaxKey, and mongosh's Long,
 * Int32, Double, Decimal128) and extended JSON ({"$oid": ...}, {"$date": ...}, {"$numberLong":
 * ...}, ...). Integers that fit become Integer, else Long; numbers with a fraction or exponent
 * become Double.
 */
public class JsonParserMongoDB {

    /**
     * @param json the text of one document
     * @return the document
     * @throws JsonParseException if the text is not a valid document
     */
    public DBObject parse(String json) throws JsonParseException {
        Parser parser = new Parser(json == null ? "" : json);
        parser.skipSpace();
        if (parser.atEnd()) {
            throw parser.error("A document was expected, but the text is empty", parser.pos);
        }
        char c = parser.peek();
        if (c != '{' && c != '[') {
            throw parser.error("A document ({...}) or an array ([...]) was expected", parser.pos);
        }
        int start = parser.pos;
        Object value = parser.parseValue();
        parser.skipSpace();
        if (!parser.atEnd()) {
            throw parser.error("Unexpected text after the end of the document", parser.pos);
        }
        if (!(value instanceof DBObject)) {
            throw parser.error("A document ({...}) or an array ([...]) was expected", start);
        }
        return (DBObject) value;
    }

    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private static final class Parser {

        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        char peek() {
            return text.charAt(pos);
        }

        JsonParseException error(String message, int at) {
            int row = 1;
            int lineStart = 0;
            for (int i = 0; i < at && i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    row++;
                    lineStart = i + 1;
                }
            }
            return new JsonParseException(message, at, row, at - lineStart + 1);
        }

        private String describeNext() {
            if (atEnd()) {
                return "the end of the text";
            }
            return "'" + peek() + "'";
        }

        void skipSpace() throws JsonParseException {
            while (!atEnd()) {
                char c = peek();
                if (Character.isWhitespace(c) || c == '\u00a0' || c == '\ufeff') {
                    pos++;
                } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '/') {
                    while (!atEnd() && peek() != '\n') {
                        pos++;
                    }
                } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '*') {
                    int end = text.indexOf("*/", pos + 2);
                    if (end < 0) {
                        throw error("Unterminated comment", pos);
                    }
                    pos = end + 2;
                } else {
                    return;
                }
            }
        }

        private void expect(char c) throws JsonParseException {
            skipSpace();
            if (atEnd() || peek() != c) {
                throw error("Expected '" + c + "' but found " + describeNext(), pos);
            }
            pos++;
        }

        Object parseValue() throws JsonParseException {
            skipSpace();
            if (atEnd()) {
                throw error("A value was expected, but the text ends", pos);
            }
            char c = peek();
            if (c == '{') {
                return parseObject();
            } else if (c == '[') {
                return parseArray();
            } else if (c == '"' || c == '\'') {
                return parseString();
            } else if (c == '/') {
                return parseRegex();
            } else if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9')) {
                return parseNumber();
            } else if (isIdentifierStart(c)) {
                return parseIdentifierValue();
            }
            throw error("Unexpected character '" + c + "'", pos);
        }

        private Object parseObject() throws JsonParseException {
            int start = pos;
            pos++; // '{'
            BasicDBObject object = new BasicDBObject();
            skipSpace();
            while (true) {
                skipSpace();
                if (atEnd()) {
                    throw error("Unterminated document: '}' is missing", start);
                }
                if (peek() == '}') {
                    pos++;
                    break;
                }
                String key = parseKey();
                expect(':');
                object.put(key, parseValue());
                skipSpace();
                if (!atEnd() && peek() == ',') {
                    pos++;
                } else if (!atEnd() && peek() == '}') {
                    pos++;
                    break;
                } else if (atEnd()) {
                    throw error("Unterminated document: '}' is missing", start);
                } else {
                    throw error("Expected ',' or '}' but found " + describeNext(), pos);
                }
            }
            return convertExtended(object, start);
        }

        private String parseKey() throws JsonParseException {
            char c = peek();
            if (c == '"' || c == '\'') {
                return parseString();
            }
            int start = pos;
            while (!atEnd() && (isIdentifierPart(peek()) || peek() == '.')) {
                pos++;
            }
            if (start == pos) {
                throw error("Expected a field name but found " + describeNext(), pos);
            }
            return text.substring(start, pos);
        }

        private Object parseArray() throws JsonParseException {
            int start = pos;
            pos++; // '['
            BasicDBList list = new BasicDBList();
            while (true) {
                skipSpace();
                if (atEnd()) {
                    throw error("Unterminated array: ']' is missing", start);
                }
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                list.add(parseValue());
                skipSpace();
                if (!atEnd() && peek() == ',') {
                    pos++;
                } else if (!atEnd() && peek() == ']') {
                    pos++;
                    return list;
                } else if (atEnd()) {
                    throw error("Unterminated array: ']' is missing", start);
                } else {
                    throw error("Expected ',' or ']' but found " + describeNext(), pos);
                }
            }
        }

        private String parseString() throws JsonParseException {
            int start = pos;
            char quote = text.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (true) {
                if (atEnd() || peek() == '\n') {
                    throw error("Unterminated string", start);
                }
                char c = text.charAt(pos++);
                if (c == quote) {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (atEnd()) {
                    throw error("Unterminated string", start);
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'v': out.append('\u000b'); break;
                    case '0': out.append('\0'); break;
                    case '\n': break; // line continuation
                    case 'u': out.append((char) parseHex(4, pos - 2)); break;
                    case 'x': out.append((char) parseHex(2, pos - 2)); break;
                    default: out.append(e);
                }
            }
        }

        private int parseHex(int digits, int escapeStart) throws JsonParseException {
            if (pos + digits > text.length()) {
                throw error("Invalid escape sequence", escapeStart);
            }
            try {
                int value = Integer.parseInt(text.substring(pos, pos + digits), 16);
                pos += digits;
                return value;
            } catch (NumberFormatException e) {
                throw error("Invalid escape sequence", escapeStart);
            }
        }

        private Object parseRegex() throws JsonParseException {
            int start = pos;
            pos++; // '/'
            StringBuilder pattern = new StringBuilder();
            boolean inClass = false;
            while (true) {
                if (atEnd() || peek() == '\n') {
                    throw error("Unterminated regular expression", start);
                }
                char c = text.charAt(pos++);
                if (c == '\\' && !atEnd()) {
                    char next = text.charAt(pos++);
                    // "\/" only escapes the delimiter
                    if (next != '/') {
                        pattern.append('\\');
                    }
                    pattern.append(next);
                    continue;
                }
                if (c == '/' && !inClass) {
                    break;
                }
                if (c == '[') {
                    inClass = true;
                } else if (c == ']') {
                    inClass = false;
                }
                pattern.append(c);
            }
            int flagsStart = pos;
            while (!atEnd() && Character.isLetter(peek())) {
                pos++;
            }
            return makeRegex(pattern.toString(), text.substring(flagsStart, pos), start);
        }

        private Object makeRegex(String pattern, String flags, int at) throws JsonParseException {
            StringBuilder options = new StringBuilder();
            for (char f : flags.toCharArray()) {
                if ("imsxu".indexOf(f) >= 0) {
                    if (options.indexOf(String.valueOf(f)) < 0) {
                        options.append(f);
                    }
                } else if (f != 'g') {
                    throw error("Invalid regular expression flag '" + f + "'", at);
                }
            }
            char[] sorted = options.toString().toCharArray();
            java.util.Arrays.sort(sorted);
            return new BsonRegularExpression(pattern, new String(sorted));
        }

        private Object parseNumber() throws JsonParseException {
            int start = pos;
            boolean negative = false;
            if (peek() == '-' || peek() == '+') {
                negative = peek() == '-';
                pos++;
            }
            if (text.startsWith("Infinity", pos)) {
                pos += "Infinity".length();
                return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            }
            if (text.startsWith("0x", pos) || text.startsWith("0X", pos)) {
                pos += 2;
                int digitsStart = pos;
                while (!atEnd() && Character.digit(peek(), 16) >= 0) {
                    pos++;
                }
                if (digitsStart == pos) {
                    throw error("Invalid number", start);
                }
                BigInteger value = new BigInteger(text.substring(digitsStart, pos), 16);
                return integral(negative ? value.negate() : value);
            }
            boolean isDouble = false;
            int digits = 0;
            while (!atEnd() && Character.isDigit(peek())) {
                pos++;
                digits++;
            }
            if (!atEnd() && peek() == '.') {
                isDouble = true;
                pos++;
                while (!atEnd() && Character.isDigit(peek())) {
                    pos++;
                    digits++;
                }
            }
            if (digits == 0) {
                throw error("Invalid number", start);
            }
            if (!atEnd() && (peek() == 'e' || peek() == 'E')) {
                isDouble = true;
                pos++;
                if (!atEnd() && (peek() == '+' || peek() == '-')) {
                    pos++;
                }
                int expStart = pos;
                while (!atEnd() && Character.isDigit(peek())) {
                    pos++;
                }
                if (expStart == pos) {
                    throw error("Invalid number", start);
                }
            }
            if (!atEnd() && isIdentifierPart(peek())) {
                throw error("Invalid number", start);
            }
            String number = text.substring(start, pos);
            if (number.startsWith("+")) {
                number = number.substring(1);
            }
            if (isDouble) {
                return Double.parseDouble(number);
            }
            return integral(new BigInteger(number));
        }

        private Object integral(BigInteger value) {
            if (value.bitLength() < 32) {
                return value.intValue();
            } else if (value.bitLength() < 64) {
                return value.longValue();
            }
            return value.doubleValue();
        }

        private Object parseIdentifierValue() throws JsonParseException {
            int start = pos;
            String name = readIdentifier();
            switch (name) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null":
                case "undefined": return null;
                case "NaN": return Double.NaN;
                case "Infinity": return Double.POSITIVE_INFINITY;
                case "function": return parseFunction(start);
                case "new": {
                    skipSpace();
                    int ctorStart = pos;
                    String ctor = readIdentifier();
                    if (ctor.isEmpty()) {
                        throw error("Expected a constructor after 'new'", ctorStart);
                    }
                    return parseConstructor(ctor, ctorStart);
                }
                case "MinKey":
                case "MaxKey": {
                    skipSpace();
                    if (!atEnd() && peek() == '(') {
                        parseArguments();
                    }
                    return name.equals("MinKey") ? new MinKey() : new MaxKey();
                }
                default:
                    return parseConstructor(name, start);
            }
        }

        private String readIdentifier() {
            int start = pos;
            while (!atEnd() && isIdentifierPart(peek())) {
                pos++;
            }
            return text.substring(start, pos);
        }

        private Object parseFunction(int start) throws JsonParseException {
            int depth = 0;
            boolean bodyStarted = false;
            while (!atEnd()) {
                char c = peek();
                if (c == '"' || c == '\'') {
                    parseString();
                    continue;
                }
                if (c == '/' && pos + 1 < text.length() && (text.charAt(pos + 1) == '/' || text.charAt(pos + 1) == '*')) {
                    skipSpace();
                    continue;
                }
                pos++;
                if (c == '{') {
                    depth++;
                    bodyStarted = true;
                } else if (c == '}') {
                    depth--;
                    if (bodyStarted && depth == 0) {
                        return new Code(text.substring(start, pos));
                    }
                }
            }
            throw error("Unterminated function", start);
        }

        private List<Object> parseArguments() throws JsonParseException {
            expect('(');
            List<Object> args = new ArrayList<>();
            skipSpace();
            if (!atEnd() && peek() == ')') {
                pos++;
                return args;
            }
            while (true) {
                args.add(parseValue());
                skipSpace();
                if (!atEnd() && peek() == ',') {
                    pos++;
                } else if (!atEnd() && peek() == ')') {
                    pos++;
                    return args;
                } else {
                    throw error("Expected ',' or ')' but found " + describeNext(), pos);
                }
            }
        }

        private Object parseConstructor(String name, int start) throws JsonParseException {
            skipSpace();
            if (atEnd() || peek() != '(') {
                throw error("Unknown value '" + name + "' (strings must be quoted)", start);
            }
            List<Object> args = parseArguments();
            try {
                return construct(name, args, start);
            } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException | ArithmeticException
                    | DateTimeException e) {
                throw error("Invalid " + name + ": " + message(e), start);
            }
        }

        private static String message(RuntimeException e) {
            if (e instanceof IndexOutOfBoundsException) {
                return "missing argument";
            }
            if (e instanceof ClassCastException) {
                return "argument of the wrong type";
            }
            return e.getMessage() == null ? "bad argument" : e.getMessage();
        }

        private Object construct(String name, List<Object> args, int start) throws JsonParseException {
            switch (name) {
                case "ObjectId":
                    if (args.isEmpty()) {
                        return new ObjectId();
                    }
                    return objectId((String) args.get(0));
                case "ISODate":
                    if (args.isEmpty()) {
                        return new Date();
                    }
                    return isoDate((String) args.get(0));
                case "Date":
                    return date(args);
                case "NumberLong":
                case "Long":
                    return toBigDecimal(args.get(0)).longValueExact();
                case "NumberInt":
                case "Int32":
                    return toBigDecimal(args.get(0)).intValueExact();
                case "Double":
                    return toBigDecimal(args.get(0)).doubleValue();
                case "NumberDecimal":
                case "Decimal128":
                    return new Decimal128(toBigDecimal(args.isEmpty() ? 0 : args.get(0)));
                case "Timestamp":
                    if (args.isEmpty()) {
                        return new BSONTimestamp(0, 0);
                    }
                    if (args.get(0) instanceof BSONObject) {
                        BSONObject ts = (BSONObject) args.get(0);
                        return new BSONTimestamp(toInt(ts.get("t")), toInt(ts.get("i")));
                    }
                    return new BSONTimestamp(toInt(args.get(0)), toInt(args.get(1)));
                case "BinData":
                    return binary(toInt(args.get(0)), Base64.getDecoder().decode((String) args.get(1)));
                case "HexData":
                    return binary(toInt(args.get(0)), hexBytes((String) args.get(1)));
                case "MD5":
                    return new Binary((byte) 5, hexBytes((String) args.get(0)));
                case "UUID":
                    return uuid((String) args.get(0));
                case "DBRef":
                case "Dbref":
                    if (args.size() > 2) {
                        return new DBRef((String) args.get(2), (String) args.get(0), args.get(1));
                    }
                    return new DBRef((String) args.get(0), args.get(1));
                case "RegExp":
                    return makeRegex((String) args.get(0), args.size() > 1 ? (String) args.get(1) : "", start);
                case "Code":
                    if (args.size() > 1) {
                        return new CodeWScope(codeText(args.get(0)), (BSONObject) args.get(1));
                    }
                    return new Code(codeText(args.get(0)));
                case "Symbol":
                    return new Symbol((String) args.get(0));
                case "MinKey":
                    return new MinKey();
                case "MaxKey":
                    return new MaxKey();
                default:
                    throw error("Unknown function '" + name + "'", start);
            }
        }

        private Object convertExtended(BasicDBObject object, int start) throws JsonParseException {
            Set<String> keys = object.keySet();
            if (keys.isEmpty() || !keys.iterator().next().startsWith("$")) {
                return object;
            }
            try {
                Object converted = extendedValue(object, keys);
                return converted == null && !keys.contains("$undefined") ? object : converted;
            } catch (IllegalArgumentException | ClassCastException | NullPointerException | ArithmeticException
                    | DateTimeException e) {
                throw error("Invalid " + keys.iterator().next() + " value", start);
            }
        }

        private Object extendedValue(BasicDBObject o, Set<String> keys) throws JsonParseException {
            if (keys.size() == 1) {
                String key = keys.iterator().next();
                Object v = o.get(key);
                switch (key) {
                    case "$oid": return objectId((String) v);
                    case "$date":
                        if (v instanceof String) {
                            return isoDate((String) v);
                        }
                        if (v instanceof Number) {
                            return new Date(((Number) v).longValue());
                        }
                        return new Date(Long.parseLong((String) ((BSONObject) v).get("$numberLong")));
                    case "$numberLong": return Long.parseLong((String) v);
                    case "$numberInt": return Integer.parseInt((String) v);
                    case "$numberDouble": return parseDoubleText((String) v);
                    case "$numberDecimal": return Decimal128.parse((String) v);
                    case "$uuid": return uuid((String) v);
                    case "$symbol": return new Symbol((String) v);
                    case "$code": return new Code((String) v);
                    case "$minKey": return new MinKey();
                    case "$maxKey": return new MaxKey();
                    case "$undefined": return null;
                    case "$timestamp": {
                        BSONObject ts = (BSONObject) v;
                        return new BSONTimestamp(toInt(ts.get("t")), toInt(ts.get("i")));
                    }
                    case "$regularExpression": {
                        BSONObject re = (BSONObject) v;
                        return makeRegex((String) re.get("pattern"), (String) re.get("options"), pos);
                    }
                    case "$binary": {
                        BSONObject bin = (BSONObject) v;
                        return binary(Integer.parseInt((String) bin.get("subType"), 16),
                                Base64.getDecoder().decode((String) bin.get("base64")));
                    }
                    default: return null;
                }
            }
            if (keys.size() == 2 && keys.contains("$binary") && keys.contains("$type")) {
                return binary(Integer.parseInt(o.get("$type").toString(), 16),
                        Base64.getDecoder().decode((String) o.get("$binary")));
            }
            if (keys.size() == 2 && keys.contains("$code") && keys.contains("$scope")) {
                return new CodeWScope((String) o.get("$code"), (BSONObject) o.get("$scope"));
            }
            if (keys.contains("$ref") && keys.contains("$id") && (keys.size() == 2 || (keys.size() == 3 && keys.contains("$db")))) {
                return new DBRef((String) o.get("$db"), (String) o.get("$ref"), o.get("$id"));
            }
            return null;
        }

        private static double parseDoubleText(String v) {
            switch (v) {
                case "NaN": return Double.NaN;
                case "Infinity": return Double.POSITIVE_INFINITY;
                case "-Infinity": return Double.NEGATIVE_INFINITY;
                default: return Double.parseDouble(v);
            }
        }

        private static ObjectId objectId(String hex) {
            if (!ObjectId.isValid(hex)) {
                throw new IllegalArgumentException("'" + hex + "' is not 24 hexadecimal digits");
            }
            return new ObjectId(hex);
        }

        private static Date isoDate(String iso) {
            Matcher m = ISO_DATE.matcher(iso.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("'" + iso + "' is not an ISO-8601 date");
            }
            int nanos = 0;
            if (m.group(7) != null) {
                nanos = Integer.parseInt((m.group(7) + "00000000").substring(0, 9));
            }
            LocalDateTime local = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), nanos);
            ZoneOffset offset = ZoneOffset.UTC;
            String zone = m.group(8);
            if (zone != null && !zone.equals("Z")) {
                String digits = zone.replace(":", "");
                int hours = Integer.parseInt(digits.substring(1, 3));
                int minutes = digits.length() > 3 ? Integer.parseInt(digits.substring(3)) : 0;
                int sign = zone.charAt(0) == '-' ? -1 : 1;
                offset = ZoneOffset.ofHoursMinutes(sign * hours, sign * minutes);
            }
            return Date.from(local.toInstant(offset));
        }

        private static Date date(List<Object> args) {
            if (args.isEmpty()) {
                return new Date();
            }
            if (args.size() == 1) {
                Object arg = args.get(0);
                if (arg instanceof String) {
                    return isoDate((String) arg);
                }
                return new Date(((Number) arg).longValue());
            }
            // JavaScript's Date(year, monthIndex, day, hours, minutes, seconds, ms), in local time
            int[] parts = { 0, 0, 1, 0, 0, 0, 0 };
            for (int i = 0; i < args.size() && i < parts.length; i++) {
                parts[i] = toInt(args.get(i));
            }
            ZonedDateTime time = ZonedDateTime.of(parts[0], 1, 1, 0, 0, 0, 0, ZoneId.systemDefault())
                    .plusMonths(parts[1]).plusDays(parts[2] - 1L).plusHours(parts[3]).plusMinutes(parts[4])
                    .plusSeconds(parts[5]).plusNanos(parts[6] * 1_000_000L);
            return Date.from(time.toInstant());
        }

        private static Object binary(int subtype, byte[] data) {
            if (subtype == 0) {
                return data;
            }
            return new Binary((byte) subtype, data);
        }

        private static byte[] hexBytes(String hex) {
            if (hex.length() % 2 != 0) {
                throw new IllegalArgumentException("odd number of hexadecimal digits");
            }
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                int hi = Character.digit(hex.charAt(2 * i), 16);
                int lo = Character.digit(hex.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("'" + hex + "' is not hexadecimal");
                }
                bytes[i] = (byte) (hi * 16 + lo);
            }
            return bytes;
        }

        private static UUID uuid(String text) {
            String hex = text.replace("-", "");
            if (hex.length() != 32) {
                throw new IllegalArgumentException("'" + text + "' is not a UUID");
            }
            return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
        }

        private static String codeText(Object arg) {
            return arg instanceof Code ? ((Code) arg).getCode() : (String) arg;
        }

        private static BigDecimal toBigDecimal(Object arg) {
            if (arg instanceof String) {
                return new BigDecimal(((String) arg).trim());
            }
            if (arg instanceof Double) {
                return BigDecimal.valueOf((Double) arg);
            }
            return new BigDecimal(arg.toString());
        }

        private static int toInt(Object arg) {
            if (arg instanceof Number) {
                return ((Number) arg).intValue();
            }
            return Integer.parseInt(((String) arg).trim());
        }

        private static boolean isIdentifierStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        private static boolean isIdentifierPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }
    }
}
