/*
 * Polls a MongoDB server's serverStatus command on a daemon Timer and plots chosen counters as
 * JavaFX area charts inside an SWT tab. Each poll result goes to every ChartData under a lock on
 * chartData. Each ChartData reads its fields by dotted key paths, optionally as the difference
 * from the previous sample, into rolling series of 150 points. drawCharts then posts a redraw of
 * the selected charts to the UI thread. The update period and the set of visible charts come from
 * AppProperties and are saved back to it. The constructor must build the connection bar before
 * loadSettings, because loadSettings writes to the frequency combo.
 */
package t3.dataman.gui.statsview;

import static java.lang.System.nanoTime;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.text.DateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.gui.javafx.javafx.FxAreaChart;
import t3.utils.gui.javafx.javafx.FxChart;
import t3.utils.gui.javafx.javafx.FxChartEntry;
import t3.utils.gui.javafx.javafx.FxChartSeries;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class ServerStatusChartsTab extends Composite {

	/**
	 * Labels shown in the frequency combo; each must also be a key of PERIODS_MILLIS, because the
	 * modify listener ignores any text the map lacks.
	 */
	private static final String[] UPDATE_FREQ_OPTIONS = new String[] {
		"1 sec",
		"2 sec",
		"5 sec",
		"10 sec",
		"30 sec",
		"1 min",
		"2 min",
		"5 min",
		"10 min",
	};

	/**
	 * ImmutableMap keeps insertion order, so this map iterates in ascending period order;
	 * loadSettings relies on that to pick the smallest option at or above a stored period.
	 */
	private static final Map<String,Integer> PERIODS_MILLIS = ImmutableMap.<String,Integer>builder()
			.put("1 sec", 1000)
			.put("2 sec", 2000)
			.put("5 sec", 5000)
			.put("10 sec", 10000)
			.put("30 sec", 30000)
			.put("1 min", 60000)
			.put("2 min", 120000)
			.put("5 min", 300000)
			.put("10 min", 600000)
			.build();

	/**
	 * One plotted series. key is a dotted path into the serverStatus document, and computeDiff
	 * turns a cumulative counter into the change since the previous sample. data holds at most
	 * TOTAL_DATA_POINTS entries; the timer thread writes it under the chartData lock, and
	 * drawCharts copies it under the same lock.
	 */
	private static class ChartField {

		final String name;
		final String key;
		final boolean computeDiff;

		final List<FxChartEntry> data = new ArrayList<>();

		ChartField(final String name, final String key, final boolean computeDiff) {
			this.name = name;
			this.key = key;
			this.computeDiff = computeDiff;
		}
	}

	/**
	 * One chart's definition plus a rolling window of the most recent serverStatus documents,
	 * which computeDiff fields need for the previous sample.
	 */
	private static class ChartData {

		/**
		 * Caps both the document window and each field's entry list.
		 */
		public static final int TOTAL_DATA_POINTS = 150;

		final int id;
		final String title;
		final String description;
		final List<ChartField> fields;
		final List<Document> serverStatusDocs;
		/**
		 * X values are whole seconds elapsed since this nanoTime; startDateTime maps them back to
		 * wall-clock time for tooltips. reset() leaves both unchanged, so x keeps rising across
		 * resets.
		 */
		final long startTime = nanoTime();
		final Instant startDateTime = Instant.now();

		/**
		 * Spacing in whole seconds between the backfilled points that updateData adds when a
		 * series is short.
		 */
		long updatePeriod = 1;

		/**
		 * valueFormatter gives the compact axis and label text; valueTooltipFormatter gives the
		 * fuller tooltip text.
		 */
		final Function<Number,String> valueFormatter;
		final Function<Number,String> valueTooltipFormatter;

		ChartData(
				final int id,
				final String title,
				final String description,
				final List<ChartField> fields) {

			// Default formatters for plain counts; the two network traffic charts pass byte-count
			// formatters instead.
			this(
					id,
					title,
					description,
					fields,
					num -> StringHelpers.doubleToLossyHumanReadable(num.doubleValue()),
					num -> StringHelpers.toHumanReadableLong(num));
		}

		ChartData(
				final int id,
				final String title,
				final String description,
				final List<ChartField> fields,
				final Function<Number,String> valueFormatter,
				final Function<Number,String> valueTooltipFormatter) {

			this.id = id;
			this.title = title;
			this.description = description;
			this.fields = fields;
			this.serverStatusDocs = new ArrayList<>(TOTAL_DATA_POINTS);

			this.valueFormatter = valueFormatter;
			this.valueTooltipFormatter = valueTooltipFormatter;
		}

		/**
		 * Appends the new document, drops the oldest above 150, then adds one entry per field. A
		 * computeDiff field plots 0 on the first sample, because there is no earlier document to
		 * subtract. When a series is short, as after reset, it is padded with the current value at
		 * x positions stepping back by updatePeriod. For example, with empty data, 10 s elapsed
		 * and a period of 2, the pads run from -290 to 8. The current point is added at 10, and
		 * the trim leaves x from -288 to 10.
		 */
		void updateData(final Document serverStatusDoc) {

			serverStatusDocs.add(serverStatusDoc);
			if (serverStatusDocs.size() > TOTAL_DATA_POINTS)
				serverStatusDocs.remove(0);

			final Long now = nanoTime();

			fields.forEach(field -> {

				// This is the document appended above, so every field reads the same sample.
				final Document serverStatus = serverStatusDocs.get(serverStatusDocs.size() - 1);
				Number value = extractValue(field.key, serverStatus);

				// A missing value is only logged; it is plotted as 0 below.
				if (value == null) {
					Logger.debug("Null value for '" + field.key + ".");
				}

				if (field.computeDiff && value != null) {
					if (serverStatusDocs.size() < 2) {
						value = null;
					}
					else {
						final Document prevServerStatus = serverStatusDocs.get(serverStatusDocs.size() - 2);
						final Number prevValue = extractValue(field.key, prevServerStatus);
						// Change over one poll, computed as doubles: opcounters.query at 1200 and
						// then 1250 gives 50. If the earlier document lacks the key, the result is
						// null and plots as 0.
						value = prevValue == null ? null : value.doubleValue() - prevValue.doubleValue();
					}
				}

				final List<FxChartEntry> data = field.data;
				while (data.size() < TOTAL_DATA_POINTS) {
					// SECONDS.convert truncates, so x is a whole number of seconds since
					// startTime.
					data.add(new FxChartEntry(SECONDS.convert(now - startTime, TimeUnit.NANOSECONDS) - (TOTAL_DATA_POINTS - data.size()) * updatePeriod, value == null ? 0 : value.doubleValue())
							.setUserData(field));
				}
				data.add(new FxChartEntry(SECONDS.convert(now - startTime, TimeUnit.NANOSECONDS), value == null ? 0 : value.doubleValue())
						.setUserData(field));
				while (data.size() > TOTAL_DATA_POINTS) {
					data.remove(0);
				}
			});
		}

		/**
		 * Walks nested Documents one key segment at a time. For example,
		 * "globalLock.activeClients.readers" reads globalLock, then activeClients, then the Number
		 * under readers. It returns null for a null key, an empty split or a missing level. A
		 * ClassCastException from a non-Document level or a non-Number leaf is caught and also
		 * yields null.
		 */
		private Number extractValue(final String key, final Document document) {

			if (key == null)
				return null;

			final String keys[] = key.split("\\.");
			if (keys.length <= 0)
				return null;

			try {
				Document d = document;
				for (int i = 0; i < keys.length - 1; i++) {
					if (d == null) return null;
					d = (Document)d.get(keys[i]);
				}
				if (d == null) return null;
				return (Number)d.get(keys[keys.length - 1]);
			}
			catch (final Throwable t) {
				Logger.debug(t, "Failed to extract value.");
				return null;
			}
		}

		/**
		 * Converts to whole seconds with truncation, so 2000 ms gives 2. Every combo option is at
		 * least one second, so the result is never 0 for them.
		 */
		public void setUpdatePeriod(final long period, final TimeUnit periodUnit) {
			updatePeriod = SECONDS.convert(period, periodUnit);
		}

		/**
		 * Clears the document window and every series, so the next updateData backfills a full
		 * series again.
		 */
		public void reset() {
			serverStatusDocs.clear();
			fields.forEach(field -> field.data.clear());
		}
	}

	/**
	 * Daemon timer so polling never keeps the JVM alive. updateTimerPeriod replaces it because a
	 * cancelled Timer cannot accept new tasks.
	 */
	private Timer timer = new Timer(true);
	private final List<ChartData> chartData;
	/**
	 * Chart id to the FxChart now in the scene; recreateCharts rebuilds it and drawCharts reads
	 * it.
	 */
	private final Map<Integer, FxChart> charts = new HashMap<>();
	/**
	 * Ids of the visible charts. Ids equal list indexes in chartData, which the range filter in
	 * loadSettings and the dialog's BitSet both depend on.
	 */
	private final Set<Integer> selectedCharts = new LinkedHashSet<>();
	private final JavaFxCanvas chartsComposite;
	/**
	 * Atomic so the pause button and recreateCharts read one shared flag.
	 */
	private final AtomicBoolean areGraphsPaused = new AtomicBoolean(false);
	/**
	 * Current poll period in milliseconds; saveSettings persists it.
	 */
	private int timerPeriodMillis;
	private Combo updateFreqCombo;
	private final Connection connection;

	/**
	 * Builds the bar first, then the JavaFX canvas and the nine chart definitions. It then loads
	 * settings and calls updateTimerPeriod, which starts polling and creates the charts.
	 */
	public ServerStatusChartsTab(final DTabFolder tabFolder, final Connection connection) {

		super(tabFolder, SWT.NONE);
		this.connection = connection;

		setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
		setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

		createConnectionBar(this);

		chartsComposite = new JavaFxCanvas(this, SWT.NONE);
		chartsComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

		chartData = Lists.newArrayList(

				new ChartData(
						0,
						"Operation Counts",
						"The number of database operations by type during the update period.",
						Lists.newArrayList(
								new ChartField(
										"Query",
										"opcounters.query",
										true),

								new ChartField(
										"Getmore",
										"opcounters.getmore",
										true),

								new ChartField(
										"Insert",
										"opcounters.insert",
										true),

								new ChartField(
										"Update",
										"opcounters.update",
										true),

								new ChartField(
										"Delete",
										"opcounters.delete",
										true)
								)),

				new ChartData(
						1,
						"Active Clients",
						"The number of the active client connections performing read and write operations.",
						Lists.newArrayList(
								new ChartField(
										"Readers",
										"globalLock.activeClients.readers",
										false),

								new ChartField(
										"Writers",
										"globalLock.activeClients.writers",
										false)
								)),

				new ChartData(
						2,
						"Current Queue",
						"The number of operations that are currently queued and waiting for the read or write lock.",
						Lists.newArrayList(
								new ChartField(
										"Readers",
										"globalLock.currentQueue.readers",
										false),

								new ChartField(
										"Writers",
										"globalLock.currentQueue.writers",
										false)
								)),

				new ChartData(
						3,
						"Current Connections",
						"The number of incoming connections from clients to the database server.",
						Lists.newArrayList(
								new ChartField(
										"In use",
										"connections.current",
										false),

								new ChartField(
										"Available",
										"connections.available",
										false),

								new ChartField(
										"Created",
										"connections.totalCreated",
										true)
								)),

				new ChartData(
						4,
						"Current Network Requests",
						"The number of distinct requests that the server has received during the update period.",
						Lists.newArrayList(
								new ChartField(
										"Number of requests",
										"network.numRequests",
										true)
								)),

				new ChartData(
						5,
						"Current Network Traffic",
						"The number of bytes that reflects the amount of network traffic received by and sent from this database during the update period.",
						Lists.newArrayList(
								new ChartField(
										"Bytes in",
										"network.bytesIn",
										true),

								new ChartField(
										"Bytes out",
										"network.bytesOut",
										true)
								),
						x -> StringHelpers.toHumanReadableApproximateByteCount(x),
						x -> StringHelpers.toHumanReadableByteCount(x)),

				new ChartData(
						6,
						"Total Connections Created",
						"Count of all incoming connections created to the server. This number includes connections that have since closed.",
						Lists.newArrayList(
								new ChartField(
										"Total created",
										"connections.totalCreated",
										false)
								)),

				new ChartData(
						7,
						"Total Network Requests",
						"The total number of distinct requests that the server has received.",
						Lists.newArrayList(
								new ChartField(
										"Number of requests",
										"network.numRequests",
										false)
								)),

				new ChartData(
						8,
						"Total Network Traffic",
						"The total number of bytes that reflects the amount of network traffic received by and sent from this database.",
						Lists.newArrayList(
								new ChartField(
										"Bytes in",
										"network.bytesIn",
										false),

								new ChartField(
										"Bytes out",
										"network.bytesOut",
										false)
								),
						x -> StringHelpers.toHumanReadableApproximateByteCount(x),
						x -> StringHelpers.toHumanReadableByteCount(x))
				);

		// Selects every chart by default; loadSettings replaces this right away.
		selectedCharts.addAll(chartData.stream().map(cd -> cd.id).collect(Collectors.<Integer>toList()));

		// Reads the field at dispose time, so it cancels whichever timer updateTimerPeriod
		// installed last.
		addDisposeListener(e -> {
			if (timer != null) {
				timer.cancel();
			}
		});

		loadSettings();
		updateTimerPeriod(timerPeriodMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Keeps only stored ids that are valid indexes and falls back to all charts when none remain.
	 * A stored period of 0 becomes 2000 ms.
	 */
	private void loadSettings() {

		selectedCharts.clear();
		selectedCharts.addAll(
				AppProperties.INSTANCE.getServerStatusSelectedCharts().stream()
				.filter(x -> x >= 0 && x < chartData.size())
				.collect(Collectors.toSet()));

		if (selectedCharts.isEmpty()) {
			selectedCharts.addAll(IntStream.range(0, chartData.size()).boxed().collect(Collectors.toList()));
		}

		timerPeriodMillis = AppProperties.INSTANCE.getServerStatusPeriodMillis();
		if (timerPeriodMillis == 0)
			timerPeriodMillis = 2000;

		// Snaps the period up to the first option at or above it, so a stored 3000 becomes 5000
		// and the combo shows "5 sec". A value above 600000 matches nothing and is kept as stored.
		for (final Entry<String, Integer> entry : PERIODS_MILLIS.entrySet()) {
			if (entry.getValue() >= timerPeriodMillis) {
				timerPeriodMillis = entry.getValue(); // update the timer to reflect the actual value
				updateFreqCombo.setText(entry.getKey());
				break;
			}
		}
	}

	/**
	 * Stores the period and the visible chart ids together and writes the properties out at once.
	 */
	private void saveSettings() {
		AppProperties.INSTANCE.setServerStatusProperties(timerPeriodMillis, selectedCharts);
		AppProperties.INSTANCE.save();
	}

	/**
	 * Eight-column bar: icon, connection description (which takes spare width), pause button,
	 * spacer, frequency label, frequency combo, spacer and chart selection link.
	 */
	private void createConnectionBar(final Composite parent) {

		final Composite connectionStatusBarComposite = new Composite(parent, SWT.NONE);
		connectionStatusBarComposite.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).margins(5, 2).spacing(2, 5).create());
		connectionStatusBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		final Label connectionImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
		if (OperatingSystem.isWindows()) {
			connectionImageLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 3).create());
		}
		connectionImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

		final Label connectionDescriptionLabel = new Label(connectionStatusBarComposite, SWT.NONE);
		connectionDescriptionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 5).grab(true, false).create());
		final String connDesc = connection.getShortString();
		connectionDescriptionLabel.setToolTipText(connDesc);
		connectionDescriptionLabel.setText(connDesc);

		final Button pauseButton = new Button(connectionStatusBarComposite, SWT.NONE);
		pauseButton.setText("Pause Charts");
		pauseButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Toggles the shared flag, then relabels the button; the relayout is needed
				// because the label width changes.
				areGraphsPaused.set(!areGraphsPaused.get());
				if (!areGraphsPaused.get())
					pauseButton.setText("Pause Charts");
				else
					pauseButton.setText("Resume Charts");

				connectionStatusBarComposite.layout(true, true);
				// Applies the flag to the charts already shown; recreateCharts passes it to charts
				// it builds later.
				charts.values().forEach(chart -> chart.setPaused(areGraphsPaused.get()));
			}

		});

		Label spacer = new Label(connectionStatusBarComposite, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, SWT.DEFAULT).create());

		final Label updateFreqLabel = new Label(connectionStatusBarComposite, SWT.NONE);
		updateFreqLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 5).create());
		updateFreqLabel.setText("Update frequency:");

		updateFreqCombo = new Combo(connectionStatusBarComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		updateFreqCombo.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		updateFreqCombo.setItems(UPDATE_FREQ_OPTIONS);
		updateFreqCombo.setText(UPDATE_FREQ_OPTIONS[1]);
		// Any valid choice restarts polling with the new period; updateTimerPeriod also resets the
		// charts and saves the setting.
		updateFreqCombo.addModifyListener(e -> {
			final String text = updateFreqCombo.getText();
			if (PERIODS_MILLIS.containsKey(text)) {
				final int frequency = PERIODS_MILLIS.get(text);
				updateTimerPeriod(frequency, TimeUnit.MILLISECONDS);
			}
		});

		spacer = new Label(connectionStatusBarComposite, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, SWT.DEFAULT).create());

		final Link selectChartsLink = new Link(connectionStatusBarComposite, SWT.NONE);
		selectChartsLink.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, OperatingSystem.isMac() ? 6 : 5).create());
		selectChartsLink.setText("<a>Select Charts</a>");
		selectChartsLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				selectCharts();
			}

		});
	}

	/**
	 * The dialog's okPressed has already stored and saved the selection, so only the scene needs
	 * rebuilding on OK.
	 */
	private void selectCharts() {

		final Dialog selectServerStatusChartsDialog = createSelectServerStatusChartsDialog();
		final int returnCode = selectServerStatusChartsDialog.open();
		if (returnCode == Dialog.OK) {
			recreateCharts();
		}
	}

	/**
	 * Uses a six-column grid of equal percentage widths. The table is keyed by chart count and
	 * holds a (column, row, column span) triple per chart. For 3 charts, the first spans all six
	 * columns on row 0 and the other two take three columns each on row 1. Counts stay between 1
	 * and 9, because loadSettings and okPressed both refuse an empty selection.
	 */
	private void layoutCharts(final GridPane chartGrid) {

		for (int i = 0; i < 6; ++i) {
			chartGrid.addColumn(i);
		}

		ColumnConstraints constraint = new ColumnConstraints();
		constraint.setPercentWidth(100 / 6d);
		for (int i = 0; i < 6; ++i) {
			chartGrid.getColumnConstraints().add(constraint);
		}

		// per chart count: column, row and column span of each chart
		List<Integer> layout = (List<Integer>)ImmutableMap.builder()
				.put(1, Lists.newArrayList(0, 0, 6))
				.put(2, Lists.newArrayList(0, 0, 6, 0, 1, 6))
				.put(3, Lists.newArrayList(0, 0, 6, 0, 1, 3, 3, 1, 3))
				.put(4, Lists.newArrayList(0, 0, 3, 3, 0, 3, 0, 1, 3, 3, 1, 3))
				.put(5, Lists.newArrayList(0, 0, 6, 0, 1, 3, 3, 1, 3, 0, 2, 3, 3, 2, 3))
				.put(6, Lists.newArrayList(0, 0, 3, 3, 0, 3, 0, 1, 3, 3, 1, 3, 0, 2, 3, 3, 2, 3))
				.put(7, Lists.newArrayList(0, 0, 3, 3, 0, 3, 0, 1, 3, 3, 1, 3, 0, 2, 2, 2, 2, 2, 4, 2, 2))
				.put(8, Lists.newArrayList(0, 0, 3, 3, 0, 3, 0, 1, 2, 2, 1, 2, 4, 1, 2, 0, 2, 2, 2, 2, 2, 4, 2, 2))
				.put(9, Lists.newArrayList(0, 0, 2, 2, 0, 2, 4, 0, 2, 0, 1, 2, 2, 1, 2, 4, 1, 2, 0, 2, 2, 2, 2, 2, 4, 2, 2))
				.build()
				.get(chartGrid.getChildren().size());

		for (int i = 0; i < chartGrid.getChildren().size(); ++i) {
			final Node child = chartGrid.getChildren().get(i);
			int rowIndex = layout.get(i * 3 + 1);
			GridPane.setColumnIndex(child, layout.get(i * 3));
			GridPane.setRowIndex(child, rowIndex);
			GridPane.setColumnSpan(child, layout.get(i * 3 + 2));
			// Adds row constraints up to the highest row used, so the height listener in
			// recreateCharts has one constraint per row to size.
			while (chartGrid.getRowConstraints().size() <= rowIndex) {
				chartGrid.getRowConstraints().add(new RowConstraints());
			}
		}
	}

	/**
	 * Replaces the whole JavaFX scene with a fresh grid and one area chart per selected
	 * definition, in chartData order. It lays out the grid and then draws whatever data has
	 * already been collected.
	 */
	private void recreateCharts() {

		charts.clear();

		final VBox chartVBox = new VBox();
		chartVBox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
		chartVBox.setFillWidth(true);
		chartVBox.setAlignment(Pos.TOP_CENTER);
		chartsComposite.setScene(new Scene(chartVBox));

		final GridPane chartGrid = new GridPane();
		chartVBox.getChildren().add(chartGrid);

		chartData.stream().filter(cd -> selectedCharts.contains(cd.id)).forEach(cd -> {

			final FxChart chart = new FxAreaChart()
					.setForceZeroOnValueAxis(false)
					.withCustomTooltips((userEntry, keyString, valueString) -> {
						// The entry key is the x value in seconds since startTime, so adding it to
						// startDateTime recovers the sample's wall-clock time.
						final Date time = Date.from(cd.startDateTime.plus((Long)userEntry.getKey(), ChronoUnit.SECONDS));
						final ChartField field = (ChartField)userEntry.getUserData();
						return "[" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH).format(time) + "] " + field.name + ": " + cd.valueTooltipFormatter.apply(userEntry.getValue());
					})
					.withValueFormatter(num -> cd.valueFormatter.apply(num))
					.withTitle(cd.title, Side.TOP)
					.withTitleInsets(new Insets(SwtUtils.logical2PhysicalY(20), 0, 0, 0))
					.showLegend(true)
					.setPaused(areGraphsPaused.get())
					.setLegendSide(Side.BOTTOM)
					.showValueLabels(true)
					;

			chartGrid.getChildren().add(chart.getNode());
			chart.getNode().setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

			if (charts.size() < 9) {
				charts.put(cd.id, chart);
			}
		});

		// Splits the visible height equally between rows: 600 px over 3 rows gives each row 200
		// px.
		chartVBox.heightProperty().addListener(observable -> {
			chartGrid.setPrefHeight(chartVBox.getHeight());
			final ObservableList<RowConstraints> constraints = chartGrid.getRowConstraints();
			constraints.forEach(c -> c.setPrefHeight(chartVBox.getHeight() / constraints.size()));
		});

		layoutCharts(chartGrid);

		drawCharts();
	}

	/**
	 * Builds a chart-selection dialog whose BitSet tracks the checkboxes by chart id. Nothing
	 * reaches selectedCharts until OK passes validation.
	 */
	private Dialog createSelectServerStatusChartsDialog() {

		return new SmartSizeDialogBase(this.getShell()) {

			private BitSet selections = new BitSet(chartData.size());

			private List<Button> checkButtons = new ArrayList<>();

		    @Override
			protected Control createDialogArea(final Composite parent) {

		        final Composite composite = (Composite) super.createDialogArea(parent);
				composite.setLayout(DpiGridLayoutFactory.swtDefaults().create());
				composite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(580, 500).create());
				composite.getShell().setText("Select Server Status Charts");

				for (final ChartData cd : chartData) {
					final Composite cdComposite = new Composite(composite, SWT.NONE);
					cdComposite.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 3).create());
					cdComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

					final Button cdCheckButton = new Button(cdComposite, SWT.CHECK);
					cdCheckButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
					cdCheckButton.setText(cd.title);
					cdCheckButton.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(final SelectionEvent e) {
							selections.set(cd.id, cdCheckButton.getSelection());
						}

					});

					final Label descriptionLabel = new Label(cdComposite, SWT.WRAP);
					descriptionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(16, 0).create());
					descriptionLabel.setText(cd.description);

					// Starts each checkbox and its bit from the current selection, so cancelling
					// leaves everything as it was.
					final boolean isSelected = selectedCharts.contains(cd.id);
					cdCheckButton.setSelection(isSelected);
					selections.set(cd.id, isSelected);

					checkButtons.add(cdCheckButton);
				}

				composite.pack();
				return composite;
		    }

		    @Override
			protected void createButtonsForButtonBar(final Composite parent) {

		    	// Select All and Select None sit on the left, and a width-grabbing spacer pushes
		    	// the standard buttons right. JFace's createButton adds a layout column per
		    	// button, but a plain Label does not, so the column count is raised by hand.
		    	parent.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		        createButton(parent, IDialogConstants.SELECT_ALL_ID, "Select All", false);
		        createButton(parent, IDialogConstants.DESELECT_ALL_ID, "Select None", false);

				Label spacer = new Label(parent, SWT.NONE);
				spacer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
				((GridLayout)parent.getLayout()).numColumns++;
				((GridLayout)parent.getLayout()).makeColumnsEqualWidth = false;

		    	super.createButtonsForButtonBar(parent);
		    }

		    // Both bulk buttons update the checkboxes and the BitSet together, so the two stay in
		    // step. The super call acts only on OK and Cancel.
		    @Override
			protected void buttonPressed(final int buttonId) {

		    	// handle select all
		    	if (buttonId == IDialogConstants.SELECT_ALL_ID) {
		    		for (final Button cb : checkButtons)
		    			cb.setSelection(true);
		    		for (int i = 0; i < chartData.size(); i++)
		    			selections.set(i);
		    	}

		    	// handle select none
		    	else if (buttonId == IDialogConstants.DESELECT_ALL_ID) {
		    		for (final Button cb : checkButtons)
		    			cb.setSelection(false);
		    		selections.clear();
		    	}

		    	super.buttonPressed(buttonId);
		    }

			// Rejects an empty selection and keeps the dialog open. Otherwise it rebuilds
			// selectedCharts from the bit indexes, saves them and closes with OK.
			@Override
			protected void okPressed() {

				if (selections.cardinality() == 0)	{
					MessageDialog.openError(this.getShell(), "Invalid Selection", "At least one chart must be selected.");
					return;
				}

				// transfer selected charts to list
				selectedCharts.clear();
				for (int i = 0; i < chartData.size(); i++) {
					if (selections.get(i))
						selectedCharts.add(i);
				}

				saveSettings();
				super.okPressed();
			}
		};
	}

	/**
	 * Pushes the period to every ChartData for backfill spacing and swaps in a new timer that
	 * polls at once and then every period. It then resets the charts and saves the period.
	 * lastNanos advances only after a successful poll, so a run of failed polls ends with a reset
	 * once polling succeeds again.
	 */
	private void updateTimerPeriod(final int period, final TimeUnit periodUnit) {

		timerPeriodMillis = period;

		final AtomicLong lastNanos = new AtomicLong(nanoTime());

		chartData.forEach(chart -> chart.setUpdatePeriod(period, periodUnit));

		timer.cancel();
		timer = new Timer(true);
		timer.schedule(
				new TimerTask() {

					@Override
					public void run() {

						// reset the charts when updates were delayed for more than three periods
						if (nanoTime() - lastNanos.get() > 3 * TimeUnit.NANOSECONDS.convert(period, periodUnit)) {
							getDisplay().asyncExec(() -> {
								if (isDisposed()) return;
								resetCharts();
							});
						}

						try {
							final MongoClient mongoClient = (MongoClient)connection.getClient();
							final MongoDatabase admin = mongoClient.getDatabase("admin");
							// Runs serverStatus against the admin database on this timer thread,
							// away from the UI thread.
							final Document serverStatusDoc = admin.runCommand(new Document("serverStatus", 1));
							updateCharts(serverStatusDoc);

							lastNanos.set(nanoTime());
						}
						catch (final Exception ex) {
							Logger.debug(ex, "Failed to update server status charts.");
						}
					}

				},
				0,
				MILLISECONDS.convert(period, periodUnit));

		resetCharts();
		saveSettings();
	}

	/**
	 * Clears the data under the same lock the timer thread takes, then rebuilds the scene on the
	 * calling thread.
	 */
	private void resetCharts() {
		synchronized (chartData) {
			chartData.forEach(cd -> cd.reset());
		}
		recreateCharts();
	}

	/**
	 * Runs on the timer thread; holding the chartData lock keeps drawCharts from copying a series
	 * in the middle of an update.
	 */
	private void updateCharts(final Document serverStatusDoc) {
		synchronized (chartData) {
			chartData.forEach(cd -> cd.updateData(serverStatusDoc));
		}
		drawCharts();
	}

	/**
	 * Checks for disposal twice: before touching the display, and again inside the runnable,
	 * because the tab can be closed before the runnable runs.
	 */
	private void drawCharts() {

		if (isDisposed())
			return;

		getDisplay().asyncExec(() -> {

			if (isDisposed())
				return;

			chartData.stream().filter(cd -> selectedCharts.contains(cd.id)).forEach(cd -> {

				final List<FxChartSeries> allSeries = new ArrayList<FxChartSeries>();
				final FxChart chart = charts.get(cd.id);

				// Shows only the newest points that fit at about one per 20 logical pixels. If the
				// node is 800 wide and logical2PhysicalX(20) yields 20, that is 40 points. A node
				// narrower than 100 is treated as 100 wide.
				int dataPointCount = Math.max(100, (int)chart.getNode().getWidth()) / SwtUtils.logical2PhysicalX(20);

				for (int i = 0; i < cd.fields.size(); ++i) {
					final ChartField field = cd.fields.get(i);
					final List<FxChartEntry> values;
					synchronized (chartData) {
						// Copies the tail under the lock, because the timer thread may be adding
						// and removing entries in the same list.
						values = new ArrayList<>(field.data.subList(Math.max(0, field.data.size() - dataPointCount), field.data.size()));
					}
					allSeries.add(FxChartSeries.withCustomEntries(values).setLegendText(field.name));
				}

				chart.updateSeries(allSeries);
			});
		});
	}
}
