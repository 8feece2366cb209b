package t3.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.json.MongoJsonWriter;
import t3.utils.mongodb.json.MongoJsonWriter.Mode;
import t3.utils.properties.AppProperties;

/**
 * Turns database values into text for display, copying and export.
 */
public class DBValueConverter {

	/**
	 * Turns a value into JSON text of one format.
	 */
	public interface Serializer {
		Serialized serialize(Object value, SerializationOption... options);
	}

	/**
	 * The outcome of a serialisation.
	 */
	public static class Serialized {
		public final String text;

		public Serialized(String text) {
			this.text = text;
		}
	}

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	/** The zone dates are shown in: UTC, or the local one if the settings ask for it. */
	private static volatile ZoneId displayZone = readDisplayZone();

	private static final MongoJsonWriter SHELL_ONE_LINE = new MongoJsonWriter(Mode.SHELL, false);
	private static final MongoJsonWriter SHELL_INDENTED = new MongoJsonWriter(Mode.SHELL, true);
	private static final MongoJsonWriter EXTENDED_ONE_LINE = new MongoJsonWriter(Mode.EXTENDED, false);
	private static final MongoJsonWriter EXTENDED_INDENTED = new MongoJsonWriter(Mode.EXTENDED, true);

	private static ZoneId readDisplayZone() {
		return AppProperties.INSTANCE.isDisplayDatesInLocalTimezone() ? ZoneId.systemDefault() : ZoneOffset.UTC;
	}

	/**
	 * Reads again from the settings the time zone dates are shown in.
	 */
	public static void resetTimezone() {
		displayZone = readDisplayZone();
	}

	/**
	 * The value as display text on one line: strings as they are (control characters escaped),
	 * dates in the display time zone, numbers plainly, objects and arrays by their size, other
	 * types in the mongo shell's syntax.
	 */
	public String convertValueToString(Object value) {
		if (value instanceof Field) {
			Field field = (Field) value;
			if (field instanceof ObjectField) {
				return sizeText(field.getType() == FieldType.ARRAY, ((ObjectField) field).getFields().size());
			}
			return convertValueToString(field.getValue());
		}
		if (value == null) {
			return "null";
		}
		if (value instanceof String) {
			return JSONEscapers.STRING_ESCAPER_DISPLAY.escape((String) value);
		}
		if (value instanceof Date) {
			return DATE_FORMAT.format(Instant.ofEpochMilli(((Date) value).getTime()).atZone(displayZone));
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof List) {
			return sizeText(true, ((List<?>) value).size());
		}
		if (value instanceof Map) {
			return sizeText(false, ((Map<?, ?>) value).size());
		}
		if (value instanceof BSONObject) {
			return sizeText(false, ((BSONObject) value).keySet().size());
		}
		if (value instanceof Collection) {
			return sizeText(true, ((Collection<?>) value).size());
		}
		return SHELL_ONE_LINE.write(value);
	}

	private static String sizeText(boolean isArray, int size) {
		if (isArray) {
			return "[ " + size + (size == 1 ? " element ]" : " elements ]");
		}
		return "{ " + size + (size == 1 ? " field }" : " fields }");
	}

	/**
	 * The serializer for the JSON format used in queries: the mongo shell's syntax, objects and
	 * arrays indented over several lines.
	 */
	public Serializer getJsonSerializer() {
		return (value, options) -> new Serialized(SHELL_INDENTED.write(value));
	}

	/**
	 * The serializer of an export format: CSV gives the text of one cell (strings as they are,
	 * other values as one-line extended JSON), JSON_MONGOEXPORT one-line extended JSON,
	 * JSON_MONGO_SHELL the shell's syntax and JSON_SIMPLE_MULTILINE extended JSON, both indented.
	 */
	public Serializer getSerializer(ExportFormat format) {
		switch (format) {
			case CSV:
				return (value, options) -> {
					Object plain = value instanceof Field && !(value instanceof ObjectField) ? ((Field) value).getValue() : value;
					if (plain == null) {
						return new Serialized("");
					}
					return new Serialized(plain instanceof String ? (String) plain : EXTENDED_ONE_LINE.write(plain));
				};
			case JSON_MONGOEXPORT:
				return (value, options) -> new Serialized(EXTENDED_ONE_LINE.write(value));
			case JSON_MONGO_SHELL:
				return (value, options) -> new Serialized(SHELL_INDENTED.write(value));
			case JSON_SIMPLE_MULTILINE:
				return (value, options) -> new Serialized(EXTENDED_INDENTED.write(value));
			default:
				throw new IllegalArgumentException("Unknown export format " + format);
		}
	}
}
