package t3.utils.document;

import java.util.List;
import java.util.function.Supplier;

/**
 * A named, typed value inside a document.
 */
public class Field {

	protected String name;
	protected FieldType type;
	protected Object value;

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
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
	 * The dotted path of this field from its document root, e.g. "address.city".
	 */
	public String getPathName() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The fields from the document root down to this field.
	 */
	public List<Field> getFieldPath() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The top-level document this field belongs to.
	 */
	public Document getDocRoot() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The id value of the document this field belongs to.
	 */
	public Object getDocIdValue() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Sets a supplier of extra text shown beside the value, without changing the value.
	 */
	public void setDecorator(Supplier<String> decorator) {
		throw new UnsupportedOperationException("gap");
	}
}
