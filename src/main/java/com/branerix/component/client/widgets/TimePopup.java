package com.branerix.component.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Grid;
import com.branerix.component.client.utils.DateInputFieldUtils;
import com.branerix.component.client.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A time "picker" widget (subclasses {@link PopupPanelEx}).
 */
public class TimePopup extends PopupPanelEx implements HasId, HasFontSize {

	private static final String STYLENAME = "TimePopup"; //$NON-NLS-1$
	private int m_granularityMinutes;
	private Map<Character, DropdownListbox> m_listboxes = new HashMap<Character, DropdownListbox>();
	private StringBuilder m_minimalPattern = new StringBuilder();
	private boolean m_accepted = false;

	/**
	 * Shows one dropdown per field of the time pattern
	 */
	private class TimeView extends Composite {
		private static final String STYLENAME = "TimeView"; //$NON-NLS-1$

		private static final int COLUMNS = 1;

		private static final int ROWS = 1;

		private final Grid m_grid;

		private final FocusPanel m_panel = new FocusPanel();

		/**
		 * Instantiation
		 */
		public TimeView() {

			FlowPanel contents = new FlowPanel();

			initWidget(m_panel);
			setStylePrimaryName(STYLENAME);
			m_grid = new Grid(ROWS, COLUMNS);
			contents.add(m_grid);

			m_panel.addKeyDownHandler(new KeyDownHandler() {

				@Override
				public void onKeyDown(KeyDownEvent a_event) {
					switch (a_event.getNativeKeyCode()) {
					case KeyCodes.KEY_ENTER:
						// Accepted is set before hide() so that code reacting to the hide already
						// sees it.
						m_accepted = true;
						TimePopup.this.hide();
						break;
					case KeyCodes.KEY_ESCAPE:
						TimePopup.this.hide();
						break;


					// Other keys return before the event is stopped, so they still reach the
					// dropdowns.
					default:
						return;
					}
					a_event.stopPropagation();
					a_event.preventDefault();
				}
			});

			DateTimeFormat dtFormat = DateUtils.getTimeDisplayFormat(m_showSeconds);
			DateInputFieldUtils dif = new DateInputFieldUtils(dtFormat.getPattern(), new char[] {'H', 'h', 'M', 'm', 's', 'a'});
			String minimalPattern = dif.getMinimalPattern(dtFormat.getPattern());

			int columnCounter = 0;
			boolean emptylabel = false;
			for (int i = 0; i < minimalPattern.length(); i++) {
				char character = minimalPattern.charAt(i);
				ListItem[] items = null;
				DropdownListbox listbox;
				switch (character) {
				case 'H':
					// Hours (0-23)
					int numbers = 24;
					items = new ListItem[numbers];
					for (int j = 0; j < numbers; j++) {
						ListItem listItem = new ListItem(Integer.toString(j));
						items[j] = listItem;
					}
					listbox = new DropdownListbox(items);
					break;
				case 'h':
					// Hours (1 -12, 12 AM and PM)
					int[] hours = new int[] { 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
					items = new ListItem[hours.length];
					for (int j = 0; j < items.length; j++) {
						ListItem listItem = new ListItem(Integer.toString(hours[j]));
						items[j] = listItem;
					}
					listbox = new DropdownListbox(items);
					break;
				case 'm':
					// Minutes (0-59)
					// + depending on granularity
					items = new ListItem[60 / m_granularityMinutes];
					for (int j = 0; j < 60; j++) {
						if (j % m_granularityMinutes == 0) {
							items[j / m_granularityMinutes] = new ListItem(Integer.toString(j));
						}
					}
					listbox = new DropdownListbox(items);
					break;
				case 's':
					// Seconds (0-59)
					items = new ListItem[60];
					numbers = 60;
					for (int j = 0; j < numbers; j++) {
						ListItem listItem = new ListItem(Integer.toString(j));
						items[j] = listItem;
					}
					listbox = new DropdownListbox(items);
					break;
				case 'a':
					// AM|PM
					items = new ListItem[2];
					// items has room for two entries, one each for the am and pm strings.
					String[] elements = LocaleInfo.getCurrentLocale().getDateTimeFormatInfo().ampms();
					for (int j = 0; j < elements.length; j++) {
						items[j] = new ListItem(elements[j]);
					}
					listbox = new DropdownListbox(items);
					// Once set, this stays true, so every field after the am/pm list also gets an
					// empty separator label.
					emptylabel = true;
					break;
				default:
					continue;
				}

				m_minimalPattern.append(character);
				m_listboxes.put(character, listbox);

				// add to grid
				m_grid.resizeColumns(columnCounter + 2);
				m_grid.setWidget(0, columnCounter++, listbox);
				m_grid.setWidget(0, columnCounter++, new Label(emptylabel ? "" : ":"));
			}

			m_panel.add(contents);
			// remove last label, don't need it there
			m_grid.resizeColumns(m_grid.getColumnCount() - 1);

			update();
		}

		/**
		 * Update the view according to the current date
		 */
		private void update() {

			int hours = m_date.getHours();
			int minutes = m_date.getMinutes();
			int seconds = m_date.getSeconds();

			for (int i = 0; i < m_minimalPattern.length(); i++) {
				char character = m_minimalPattern.charAt(i);
				DropdownListbox comboBox = m_listboxes.get(character);
				assert comboBox != null;

				switch (character) {
				case 'H':
					comboBox.selectItem(hours);
					break;
				case 'h':
					// Adjust for 12 hour clock (move 0-11 to 12,1-11)
					if (hours > 11) {
						hours -= 12;
					}

					comboBox.selectItem(hours);
					break;
				case 'm':
					// Adjust for granularity
					int minutesIndex = (minutes % 60) / m_granularityMinutes;
					comboBox.selectItem(minutesIndex);
					break;
				case 's':
					comboBox.selectItem(seconds);
					break;
				case 'a':
					// This reads m_date again instead of hours, because the 'h' case may already
					// have reduced hours by 12.
					if (m_date.getHours() < 12) {
						comboBox.selectItem(0);
					}
					else {
						comboBox.selectItem(1);
					}
					break;
				default:
					break;
				}
			}
		}

		@Override
		protected void onAttach() {
			super.onAttach();

			Scheduler.get().scheduleDeferred(new ScheduledCommand() {

				@Override
				public void execute() {
					// Reset "accepted" status
					m_accepted = false;

					m_panel.setFocus(true);
				}
			});

		}
	}

	/**
	 * The selected date
	 */
	private final Date m_date = new Date();

	/**
	 * The view
	 */
	private final TimeView m_timeView;

	private boolean m_showSeconds;

	/**
	 * Instantiation
	 *
	 * @param a_autoHide
	 *            autoHide
	 * @param a_showSeconds
	 *            showSeconds
	 * @param a_granularityMinutes
	 *            a granularity for the minute count
	 */
	public TimePopup(boolean a_autoHide, boolean a_showSeconds, int a_granularityMinutes) {
		super(a_autoHide, false);

		getElement().getStyle().setZIndex(Integer.MAX_VALUE);
		setStylePrimaryName(STYLENAME);
		m_granularityMinutes = a_granularityMinutes;
		m_showSeconds = a_showSeconds;
		// TimeView's constructor reads m_showSeconds and m_granularityMinutes, so both must be
		// assigned before this line or it builds its lists from false and 0.
		m_timeView = new TimeView();
		showTimeView(); // Always show the time view
	}

	@Override
	public void setId(String a_id) {
		getElement().setId(a_id);
	}

	@Override
	public String getId() {
		return getElement().getId();
	}

	/**
	 * Set the date
	 * 
	 * @param a_date
	 *            the new date
	 */
	public void setDate(Date a_date) {
		// Only the time value is copied into the existing m_date, which the view reads in
		// update().
		m_date.setTime(a_date.getTime());
		m_timeView.update();
	}

	protected void showTimeView() {
		setWidget(m_timeView);
	}

	/**
	 * Get the selected date
	 * 
	 * @return the date
	 */
	public Date getDate() {
		// Only the time fields come from the dropdowns. The day comes from m_date.
		Date result = new Date(m_date.getYear(), m_date.getMonth(), m_date.getDate(), getHours(), getMinutes(),
				getSeconds());
		return result;
	}

	/**
	 * @return the hours or 0 if no combo found
	 */
	private int getHours() {
		int delta = 0;

		DropdownListbox comboHours = m_listboxes.get('H');
		if (comboHours == null) {
			comboHours = m_listboxes.get('h');
			if (isPMSelected()) {
				delta = 12;
			}
		}
		if (comboHours != null) {
			// For 'h' the index is the hour because the list begins with 12. For example, "12" PM
			// gives 0 + 12 = 12, and "11" PM gives 23.
			int result = comboHours.getSelectedIndex();
			result += delta;
			return result;
		}

		return 0;
	}

	/**
	 * @return the minutes or 0 if no combo found
	 */
	private int getMinutes() {
		DropdownListbox comboMinutes = m_listboxes.get('m');
		if (comboMinutes != null) {
			// This parses the item text rather than using the index, because with a granularity
			// above 1 the index is not the minute.
			String resultAsString = comboMinutes.getItem(comboMinutes.getSelectedIndex()).getText();
			int result = Integer.parseInt(resultAsString);
			return result;
		}
		return 0;
	}

	/**
	 * @return the seconds or 0 if no combo found
	 */
	private int getSeconds() {
		DropdownListbox comboSeconds = m_listboxes.get('s');
		if (comboSeconds != null) {
			String resultAsString = comboSeconds.getItem(comboSeconds.getSelectedIndex()).getText();
			int result = Integer.parseInt(resultAsString);
			return result;
		}
		return 0;
	}

	/**
	 * @return the selected text of the am/pm combo or an empty string if none was found
	 */
	private String getAmPmSelectionFromCombo() {
		DropdownListbox comboAmPm = m_listboxes.get('a');
		String result = null;
		if (comboAmPm == null) {
			result = "";
		}
		else {
			result = comboAmPm.getItem(comboAmPm.getSelectedIndex()).getText();
		}
		return result;
	}

	/**
	 * Was the date accepted by the user?
	 * 
	 * @return true if the date was accepted
	 */
	public boolean isAccepted() {
		return m_accepted;
	}

	/**
	 * @return true if the locale's "pm" string is selected in the am/pm combo
	 */
	private boolean isPMSelected() {
		String pmLocale = LocaleInfo.getCurrentLocale().getDateTimeFormatInfo().ampms()[1];
		return pmLocale.equalsIgnoreCase(getAmPmSelectionFromCombo());
	}

	@Override
	protected void onAttach() {
		super.onAttach();

		// Deferred so that focus goes to the hour list after the popup is attached. 'H' is tried
		// before 'h'.
		Scheduler.get().scheduleDeferred(new ScheduledCommand() {
			@Override
			public void execute() {
				DropdownListbox comboHours = m_listboxes.get('H');
				if (comboHours == null) {
					comboHours = m_listboxes.get('h');
				}
				if (comboHours != null) {
					comboHours.setFocus(true);
				}
			}
		});

	}

	@Override
	public void setFontSize(String a_size) {
		// set font size for dropdowns
		for (DropdownListbox box : m_listboxes.values()) {
			box.setFontSize(a_size);
		}

		getElement().getStyle().setProperty("fontSize", a_size);

	}

	@Override
	public String getFontSize() {
		return getElement().getStyle().getProperty("fontSize");
	}
}
