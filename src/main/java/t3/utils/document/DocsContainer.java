package t3.utils.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The root that holds the documents of one result. Its items are usually documents; a view that
 * steps into an embedded object or array holds that object's fields instead.
 */
public class DocsContainer {

	private String name;
	private boolean visible;
	private final List<Field> items = new ArrayList<>();

	public DocsContainer(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renames the root, e.g. to the collection the documents come from.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Whether the root itself is shown above its documents.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void addItem(Field item) {
		items.add(item);
	}

	/**
	 * The top-level items, in their order.
	 */
	public List<Field> getItems() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * The document with that id value, or null.
	 */
	public Document getDocumentById(Object id) {
		for (Field item : items) {
			if (item instanceof Document) {
				Field idField = ((Document) item).getIdField();
				if (idField != null && Objects.equals(idField.getValue(), id)) {
					return (Document) item;
				}
			}
		}
		return null;
	}
}
