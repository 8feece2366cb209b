package t3.utils.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * A named, typed value inside a document. Array elements are fields named by their index.
 */
public class Field {

	protected String name;
	protected FieldType type;
	protected Object value;
	/** The object or array holding this field, null for a root. */
	protected ObjectField parent;
	protected Supplier<String> decorator;

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public Field(String name, FieldType type, Object value) {
		this(name, type);
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The object or array holding this field, or null.
	 */
	public ObjectField getParent() {
		return parent;
	}

	/**
	 * Whether this field is an element of an array.
	 */
	public boolean isArrayElement() {
		return parent != null && parent.getType() == FieldType.ARRAY;
	}

	/**
	 * The dotted path of this field from its document root, e.g. "address.city"; empty for the
	 * document itself.
	 */
	public String getPathName() {
		StringBuilder path = new StringBuilder();
		for (Field field : getFieldPath()) {
			if (path.length() > 0) {
				path.append('.');
			}
			path.append(field.getName());
		}
		return path.toString();
	}

	/**
	 * The fields from below the document root down to this field, this field last; empty for the
	 * document itself.
	 */
	public List<Field> getFieldPath() {
		Document root = getDocRoot();
		List<Field> path = new ArrayList<>();
		for (Field field = this; field != null && field != root; field = field.parent) {
			path.add(field);
		}
		Collections.reverse(path);
		return path;
	}

	/**
	 * The top-level document this field belongs to, or null if it is in none.
	 */
	public Document getDocRoot() {
		Document root = null;
		for (Field field = this; field != null; field = field.parent) {
			if (field instanceof Document) {
				root = (Document) field;
			}
		}
		return root;
	}

	/**
	 * The id value of the document this field belongs to, or null.
	 */
	public Object getDocIdValue() {
		Document root = getDocRoot();
		if (root == null) {
			return null;
		}
		Field idField = root.getIdField();
		return idField == null ? null : idField.getValue();
	}

	/**
	 * Sets a supplier of extra text shown beside the value, without changing the value.
	 */
	public void setDecorator(Supplier<String> decorator) {
		this.decorator = decorator;
	}

	/**
	 * The extra text shown beside the value, or null.
	 */
	public String getDecoration() {
		return decorator == null ? null : decorator.get();
	}
}
