package t3.utils;

/**
 * Options for turning a value into JSON text.
 */
public enum SerializationOption {
	/** No special option: the serializer's own format. */
	NONE
}
