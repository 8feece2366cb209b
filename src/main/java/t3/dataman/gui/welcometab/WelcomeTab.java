/*
 * Abstract SWT composite that welcome tabs extend: it stores a DatabaseController for subclasses
 * to read through getController and offers a refresh hook that does nothing unless overridden.
 */
package t3.dataman.gui.welcometab;

import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.DatabaseController;

/**
 * Base class for the welcome tab.
 */
public abstract class WelcomeTab extends Composite {

	/**
	 * Stays null until setController is called.
	 */
	private DatabaseController controller = null;

	public WelcomeTab(Composite parent, int style) {
		super(parent, style);
	}

	protected DatabaseController getController() { return controller; }

	@Override
	public boolean setFocus() {
		super.setFocus();
		return true;
	}

	public void refreshWelcomePage() {
	}

	public void setController(final DatabaseController controller) {
		this.controller = controller;
	}
}
