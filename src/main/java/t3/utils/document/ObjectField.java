package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding embedded fields.
 */
public class ObjectField extends Field {

	protected final List<Field> fields = new ArrayList<>();

	protected ObjectField(String name, FieldType type) {
		super(name, type);
	}

	/**
	 * Takes over the name, type, value and embedded fields of source.
	 */
	public ObjectField(ObjectField source) {
		super(source.name, source.type);
		this.value = source.value;
		this.fields.addAll(source.fields);
	}

	public void addField(Field field) {
		fields.add(field);
	}

	/**
	 * Removes the embedded field with that name, if there is one.
	 */
	public void removeField(String name) {
		fields.removeIf(field -> name.equals(field.getName()));
	}

	/**
	 * The embedded field with that name, or null.
	 */
	public Field getField(String name) {
		for (Field field : fields) {
			if (name.equals(field.getName()))
				return field;
		}
		return null;
	}

	/**
	 * All fields below this one, at any depth.
	 */
	public List<Field> getEmbeddedFields(boolean includeArrayElements) {
		throw new UnsupportedOperationException("gap");
	}
}
