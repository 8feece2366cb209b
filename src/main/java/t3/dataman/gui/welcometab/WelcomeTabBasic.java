/*
 * Builds the static welcome tab: a one-column grid with a centered instruction label between two
 * empty labels that grab all spare height, so the text sits in the vertical middle of the tab.
 */
package t3.dataman.gui.welcometab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class WelcomeTabBasic extends WelcomeTab {

	final Label lblInstr;

	WelcomeTabBasic(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

		//margin
		final Label topMargin = new Label(this, SWT.NONE);
		topMargin.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

		lblInstr = new Label(this, SWT.CENTER);
		// Grabs width only, so the two margin labels split the leftover height equally.
		lblInstr.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		lblInstr.setText("Click on the \"Connect\" icon to connect to a database server");

		//margin
		final Label bottomMargin = new Label(this, SWT.NONE);
		bottomMargin.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());
	}
}
