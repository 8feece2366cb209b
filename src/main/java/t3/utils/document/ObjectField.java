package t3.utils.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A field holding embedded fields: an object (type OBJECT) or an array (type ARRAY), whose
 * elements are fields named "0", "1", ...
 */
public class ObjectField extends Field {

	protected final List<Field> fields = new ArrayList<>();

	public ObjectField(String name, FieldType type) {
		super(name, type);
	}

	/**
	 * A copy of source: its name, type, value and a copy of its embedded fields.
	 */
	public ObjectField(ObjectField source) {
		super(source.name, source.type);
		this.value = source.value;
		for (Field field : source.fields) {
			addField(copyOf(field));
		}
	}

	private static Field copyOf(Field field) {
		if (field instanceof ObjectField) {
			return new ObjectField((ObjectField) field);
		}
		Field copy = new Field(field.name, field.type, field.value);
		copy.decorator = field.decorator;
		return copy;
	}

	public void addField(Field field) {
		fields.add(field);
		field.parent = this;
	}

	/**
	 * Removes the embedded field with that name, if there is one.
	 */
	public void removeField(String name) {
		fields.removeIf(field -> {
			if (name.equals(field.getName())) {
				field.parent = null;
				return true;
			}
			return false;
		});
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
	 * The embedded fields, in their order.
	 */
	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/**
	 * All fields below this one, at any depth, each before its own embedded fields. Without
	 * includeArrayElements the elements of arrays are left out (the arrays themselves are kept).
	 */
	public List<Field> getEmbeddedFields(boolean includeArrayElements) {
		List<Field> result = new ArrayList<>();
		collect(result, includeArrayElements);
		return result;
	}

	private void collect(List<Field> result, boolean includeArrayElements) {
		if (type == FieldType.ARRAY && !includeArrayElements) {
			return;
		}
		for (Field field : fields) {
			result.add(field);
			if (field instanceof ObjectField) {
				((ObjectField) field).collect(result, includeArrayElements);
			}
		}
	}
}
