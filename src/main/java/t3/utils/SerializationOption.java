package t3.utils;

/**
 * Options for turning a value into JSON text.
 */
public enum SerializationOption {
	NONE
}
