package t3.dataman.gui.welcometab;

import com.google.common.html.HtmlEscapers;
import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Scanner;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.DatabaseController;
import t3.dataman.gui.welcometab.FeedParser.Feed;
import t3.dataman.gui.welcometab.FeedParser.FeedMessage;
import t3.dataman.gui.welcometab.FeedParser.RSSFeedParser;
import t3.utils.Daemon3TThread;
import t3.utils.connman.RecentConnection;
import t3.utils.json.JSONEscapers;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class WelcomeTabWeb extends WelcomeTab {

	/**
	 * Replaced on each executeOnLoad call; dispose interrupts the latest one.
	 */
	Thread threadBlogFeedUpdate = null;
	Browser browser;

	@Override
	public boolean setFocus() {
		super.setFocus();
		browser.setFocus();
		return true;
	}

	@Override
	public void dispose() {
		if (null != threadBlogFeedUpdate) {
			// The thread may still finish after disposal, which is why its UI callback checks
			// browser.isDisposed.
			threadBlogFeedUpdate.interrupt();
		}
		super.dispose();
	}

	public WelcomeTabWeb(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(DpiGridLayoutFactory.fillDefaults().create());

		try {
			browser = new Browser(this, SWT.NONE);
		}
		catch (final SWTError e) {
			Logger.error(e, "Failed to initialize the Browser");
			// Rethrown so WelcomeTabFactory catches it and falls back to the static tab.
			throw e;
		}
		browser.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		browser.setJavascriptEnabled(true);

		//disable the context menu
		browser.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				e.doit = false;
			}
		});

		// Exposed to page scripts as executeOnLoad; it runs on the UI thread, so it can touch the
		// browser directly.
		new BrowserFunction(browser, "executeOnLoad") {
			@Override
			public Object function(Object[] arguments) {
				updateZoomBlocking();
				updateRecentConnections();

				updateBlogPosts();

				return null;
			}
		};

		//redirect links to an external browser
		browser.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				// Cancels every navigation except to about:blank, so the welcome page is never
				// replaced; the location is then dispatched below.
				if (!event.location.equals("about:blank")) {
					event.doit = false;
				}

				Logger.debug("Browser: location listener: {0}", event);

				if (event.location.startsWith("http://") || event.location.startsWith("https://")) {
					try {
						Program.launch(event.location);
					} catch (Exception e) {
						Logger.error(e, "Failed to open a link from the welcome page.");
					}
				}

				if (event.location.startsWith("three://")) {
					if (event.location.startsWith("three://connect/")) {
						handleRecentConnectionRequest(event.location.substring("three://connect/".length()));
					}
				}
			}
		});
	}

	@Override
	public void setController(final DatabaseController controller) {
		super.setController(controller);

		// The page's callbacks need the controller, so nothing is loaded without one.
		if (controller == null || browser == null) {
			return;
		}

		final InputStream welcomePageStream = WelcomeTabWeb.class.getResourceAsStream("/t3/dataman/welcome/index.html");
		if (welcomePageStream != null) {
			try (final Scanner scanner = new Scanner(welcomePageStream, "UTF-8")) {
				// \A matches only at the start of input, so next() returns the whole stream as one
				// token; an empty resource makes next() throw NoSuchElementException.
				final String text = scanner.useDelimiter("\\A").next();

				browser.setText(text);
			}
		}
	}

	private void updateBlogPosts() {
		// The fetch and parse run on this separate thread so network I/O stays off the UI thread.
		threadBlogFeedUpdate = new Daemon3TThread(new Runnable() {

			@Override
			public void run() {
				//we get the rss feed
				String rss = "";
				try {

					final URL blogURL = new URL("http://blog-feed.example/blog/category/blog/feed/");
					try (final BufferedReader in = new BufferedReader(new InputStreamReader(blogURL.openStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line=in.readLine()) != null) {
							// readLine strips line breaks, so lines are joined with nothing
							// between them.
							rss += line;
						}
					}
				}
				catch (final Exception e) {
					Logger.error(e, "WelcomeTabWeb: failed to get the RSS feed.");
					// On any fetch failure the page's blog section gets no update at all.
					return;
				}

				final Feed blogFeed = RSSFeedParser.parse(rss);

				if (null == blogFeed) {
					return;
				}

				final StringBuilder functionCallUpdateBlogPosts = new StringBuilder();

				functionCallUpdateBlogPosts.append("updateBlogPosts([");
				for (final FeedMessage feedMessage: blogFeed.getMessages()) {
					// Only http and https links reach the page; other entries are dropped.
					if (!isWebLink(feedMessage.getLink())) {
						Logger.debug("WelcomeTabWeb: skipping a blog post with an unsupported link: {0}", feedMessage.getLink());
						continue;
					}

					// Escaped for the single-quoted JS literal and then for HTML. The original title,
					// URL-escaped, becomes utm_content.
					String title = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(feedMessage.getTitle());
					title = HtmlEscapers.htmlEscaper().escape(title);

					final String utm_content = UrlEscapers.urlFormParameterEscaper().escape(feedMessage.getTitle());

					String date = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(feedMessage.getPrettyDate());
					date = HtmlEscapers.htmlEscaper().escape(date);

					// With title "My Post" this appends {title:'My Post',
					// url:'<link>?utm_source=blogposts&...&utm_content=My+Post',
					// dateString:'...'}, and a trailing comma.
					functionCallUpdateBlogPosts.append(String.format("{title:'%s', url:'%s', dateString:'%s'},",
							title,
							JSONEscapers.STRING_ESCAPER_JS_STRING.escape(feedMessage.getLink() + "?utm_source=blogposts&utm_medium=welcomepage&utm_campaign=inapp&utm_content=" + utm_content),
							date
					));
				}

				// Drops the comma after the last object; with no entries the last char is '[', so
				// the call becomes updateBlogPosts([]);.
				if (functionCallUpdateBlogPosts.charAt(functionCallUpdateBlogPosts.length() - 1) == ',') {
					functionCallUpdateBlogPosts.setLength(functionCallUpdateBlogPosts.length() - 1);
				}

				functionCallUpdateBlogPosts.append("]);");

				// Browser calls must happen on the UI thread, so the script is posted there; the
				// tab may have been disposed by the time it runs.
				Display.getDefault().asyncExec(new Runnable() {
											   @Override public void run() {
												   try {
													   if (null == browser || browser.isDisposed())
														   return;

													   browser.evaluate(functionCallUpdateBlogPosts.toString());
												   } catch (Throwable e) {
													   handleBrowserException(e);
												   }
											   }
										   });
			}
		}, "WelcomeTab:UpdateBlogPosts");
		threadBlogFeedUpdate.start();
	}

	private static boolean isWebLink(final String link) {
		return link != null
				&& (link.regionMatches(true, 0, "http://", 0, "http://".length())
				|| link.regionMatches(true, 0, "https://", 0, "https://".length()));
	}

	private void updateZoomBlocking() {
		try {
			if (null == browser || browser.isDisposed())
				return;

			// Scales by horizontal DPI against 96: 144 DPI gives 150% and 120 gives 125%, and
			// anything under 96 is clamped to 100%.
			int zoom = (int)((Display.getDefault().getDPI().x / 96.) * 100.);
			zoom = zoom < 100 ? 100 : zoom;
			browser.evaluate(String.format("document.body.style.zoom=\"%d%%\"", zoom));
		} catch (Throwable e) {
			handleBrowserException(e);
		}
	}

	private void updateRecentConnections() {
		// Needs a controller; setController loads the page only when it has one.
		final Collection<RecentConnection> recentConnections = getController().getRecentConnections();

		final StringBuilder functionCall = new StringBuilder();
		functionCall.append("updateRecentConnection([");
		for (final RecentConnection recentConnection: recentConnections) {
			// The description is escaped for the single-quoted JS literal and then for HTML, as
			// blog titles are.
			String description = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(recentConnection.description);
			description = HtmlEscapers.htmlEscaper().escape(description);
			functionCall.append(String.format("{guid:'%s', description:'%s'},", recentConnection.connectionId, description));
		}
		// Removes the trailing comma only when an entry was appended; an empty collection yields
		// updateRecentConnection([]);.
		if (recentConnections.size() > 0) {
			functionCall.setLength(functionCall.length() - 1);
		}
		functionCall.append("]);");

		try {
			browser.evaluate(functionCall.toString());
		} catch (Throwable e) {
			handleBrowserException(e);
		}
	}

	private void handleBrowserException(final Throwable exception) {
		Logger.error(exception, "interaction with the browser component has failed.");
		// Saving the flag makes WelcomeTabFactory build the static tab from then on, including
		// after a restart.
		AppProperties.INSTANCE.setUseRichContentWelcomePage(false);
		AppProperties.INSTANCE.save();
		MessageDialog.openInformation(getShell(), "The Rich-Content Welcome Page will be disabled", "The Rich-Content Welcome Page has failed to load and will be disabled.\n\nYou can re-enable it by updating your \"Online\" settings in the \"Properties\" window.");
	}

	private void handleRecentConnectionRequest(final String connectionTarget) {
		if (connectionTarget.equals("new")) {
			getController().connect();
		}
		else if (connectionTarget.equals("clear")) {
			getController().clearRecentConnections();
			updateRecentConnections();
		}
		else {
			try {
				getController().connectTo(UUID.fromString(connectionTarget));
			} catch (final IllegalArgumentException e) {
				// A malformed id is only logged, and no connection is attempted.
				Logger.error(e, "Failed to parse the connection target.");
			}
		}
	}

	/**
	 * Redraws only the recent-connection list, not the zoom or the blog posts.
	 */
	@Override
	public void refreshWelcomePage() {
		updateRecentConnections();
	}
}
