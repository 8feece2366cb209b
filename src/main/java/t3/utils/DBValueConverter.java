package t3.utils;

import t3.utils.export.ExportFormat;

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

	/**
	 * The value as display text.
	 */
	public String convertValueToString(Object value) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The serializer for the JSON format used in queries.
	 */
	public Serializer getJsonSerializer() {
		throw new UnsupportedOperationException("gap");
	}

	public Serializer getSerializer(ExportFormat format) {
		throw new UnsupportedOperationException("gap");
	}
}
