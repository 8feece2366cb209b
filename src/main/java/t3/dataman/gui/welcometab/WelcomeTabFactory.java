/*
 * Chooses which welcome tab to build. It uses the static tab on Linux, after an earlier web-tab
 * failure, or when rich content is off in the app properties. Otherwise it tries the browser-based
 * tab and falls back to the static one if construction throws.
 */
package t3.dataman.gui.welcometab;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.properties.AppProperties;

public class WelcomeTabFactory {

	/**
	 * Static, so once a web tab fails every later call builds the static tab for the rest of the
	 * process.
	 */
	private static boolean failedToCreateWeb = false;

	public static WelcomeTab createWelcomeTab(final Composite parent) {
		WelcomeTab welcomeTab = null;

		if (OperatingSystem.isLinux()) {
			return new WelcomeTabBasic(parent);
		}

		if (failedToCreateWeb) {
			return new WelcomeTabBasic(parent);
		}

		if (!AppProperties.INSTANCE.isUseRichContentWelcomePage()) {
			return new WelcomeTabBasic(parent);
		}

		try {
			welcomeTab = new WelcomeTabWeb(parent);
		}
		catch (final Throwable e) {
			Logger.error(e, "Failed to create the HTML-based welcome tab, fallback to the static one (until app restart).");
			failedToCreateWeb = true;

			//dispose of the crashed welcome tab
			if (parent.getChildren().length > 0) {
				// Takes the last child as the failed tab, since its Composite constructor already
				// attached it to parent before the exception.
				final Control failedWelcomeTab = parent.getChildren()[parent.getChildren().length-1];
				if (failedWelcomeTab != null && !failedWelcomeTab.isDisposed()) {
					failedWelcomeTab.dispose();
				}
			}

			welcomeTab = new WelcomeTabBasic(parent);
		}

		return welcomeTab;
	}
}
