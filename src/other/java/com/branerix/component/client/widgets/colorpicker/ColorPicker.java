/*
 * Shows a palette of color swatches and keeps the chosen color in m_color, with its grid cell in
 * m_selectedPosition. The swatch grid is m_widgets, and it is laid out row by row inside a
 * focusable panel. A click on a swatch goes through setColor, which highlights the matching cell
 * via selectSwatch, and then calls every registered listener. Arrow keys move the highlight with
 * the getPosition* helpers, which wrap at the edges and skip cells that hold no Swatch. Keyboard
 * moves update m_color but do not notify listeners. The grid is built by a field initializer
 * before the constructor body runs, so the constructor can still replace the top-right cell before
 * layout.
 */
package com.branerix.component.client.widgets.colorpicker;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ux3.UX3;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>此Widget是在用户界面中用来设置颜色的。</p>
 * <p>此Widget把颜色显示为多个色块。用户只需单击相应色块即可选定颜色。</p>
 * <p>每个色块上均带有XHTML <code>title</code> 标签，显示色块所代表颜色的十六进制字符串或NLS中定义的消息。</p>
 */
@SuppressWarnings("PMD.BooleanGetMethodName")
public class ColorPicker extends Composite implements HasId, Focusable {

    private static final String STYLENAME = "ColorPicker";

    /**
     * Hex text for the optional transparency swatch; if Color.fromHexString throws
     * IllegalArgumentException on it, createSwatch falls back to Color.NO_COLOR.
     */
    private static final String TRANSPARENT = "";

    /**
     * Represents a color to choose.
     */
    private static class Swatch extends SimplePanel implements HasId, HasClickHandlers {

        /**
         * Compared with equals in ColorPicker.setColor and turned into the element id suffix in
         * ColorPicker.setId.
         */
        private final Color m_color;

        /**
         * Constructor.
         * @param a_color the color to choose
         */
        private Swatch(final Color a_color) {
            m_color = a_color;
            setStylePrimaryName("Swatch");
            if (a_color != null) {
                final String cssColor = a_color.toCssString();
                // The same CSS string is used for the background and the title, so the hover text
                // names the shown color.
                getElement().getStyle().setBackgroundColor(cssColor);
                setTitle(cssColor);
            } else {
                setTitle(LabelConstants.INSTANCE.NoColor());
            }
        }

        public Color getColor() {
            return m_color;
        }

        public void setSelected(final boolean selected) {
            // GWT adds or removes the dependent style "Swatch-selected", which is what marks the
            // highlighted cell.
            setStyleDependentName("selected", selected);
        }

        public String getId() {
            return getElement().getId();
        }

        public void setId(final String a_id) {
            getElement().setId(a_id);
        }

        public HandlerRegistration addClickHandler(final ClickHandler a_handler) {
            // SimplePanel exposes no click events, so the DOM click is sunk on the swatch's own
            // element.
            return addDomHandler(a_handler, ClickEvent.getType());
        }
    }

    /**
     * Similar to {@link Swatch}, but represents an insignificant field in the grid (i.e. defines the number of columns).
     */
    private static class FillerSwatch extends SimplePanel {

        /**
         * Constructor.
         */
        private FillerSwatch() {
            setStylePrimaryName("FillerSwatch");
        }
    }

    /**
     * Position represents the position of a {@link Swatch} in the grid.
     */
    private static class Position {

        /**
         * The constructor takes the row first, the reverse of this declaration order.
         */
        private final int column, row;

        private Position(final int a_row, final int a_column) {
            row = a_row;
            column = a_column;
        }
    }

    /**
     * Grid of rows by columns: row 0 holds eight empty cells and a FillerSwatch in its last
     * column, and rows 1 to 3 hold nine swatches each. Null cells are not laid out, and the
     * navigation helpers skip both null cells and the filler. Built in the initializer, before the
     * constructor body runs.
     */
    private final Widget[][] m_widgets = {
        {null, null, null, null, null, null, null, null, new FillerSwatch()},
        {createSwatch(UX3.Colors.getLightAzure()), createSwatch(UX3.Colors.getLightEmerald()),
         createSwatch(UX3.Colors.getLightAmber()), createSwatch(UX3.Colors.getLightRuby()),
         createSwatch(UX3.Colors.getLightTourmaline()), createSwatch(UX3.Colors.getLightAmethyst()),
         createSwatch(UX3.Colors.getLightTurquoise()), createSwatch(UX3.Colors.getGraphite()),
         createSwatch(UX3.Colors.getWhite(), "BorderSwatch")},
        {createSwatch(UX3.Colors.getAzure()), createSwatch(UX3.Colors.getEmerald()),
         createSwatch(UX3.Colors.getAmber()), createSwatch(UX3.Colors.getRuby()),
         createSwatch(UX3.Colors.getTourmaline()), createSwatch(UX3.Colors.getAmethyst()),
         createSwatch(UX3.Colors.getTurquoise()), createSwatch(UX3.Colors.getDeepGraphite()),
         createSwatch(UX3.Colors.getSilver())},
        {createSwatch(UX3.Colors.getDeepAzure()), createSwatch(UX3.Colors.getDeepEmerald()),
         createSwatch(UX3.Colors.getDeepAmber()), createSwatch(UX3.Colors.getDeepRuby()),
         createSwatch(UX3.Colors.getDeepTourmaline()), createSwatch(UX3.Colors.getDeepAmethyst()),
         createSwatch(UX3.Colors.getDeepTurquoise()), createSwatch(UX3.Colors.getBlack()),
         createSwatch(UX3.Colors.getLightGraphite())}};

    private final FocusPanel m_focusPanel = new FocusPanel();

    private final FlowPanel m_swatchPanel = new FlowPanel();

    /**
     * A set, so adding the same listener twice keeps one entry, and the order of notification is
     * not defined.
     */
    private final Set<ColorPickerListener> m_listeners = new HashSet<>();

    private Color m_color = null;

    /**
     * Null until the first selection; otherwise it indexes a Swatch cell of m_widgets.
     */
    private Position m_selectedPosition = null;

    /**
     * Constructor.
     * @param a_supportsTransparency whether it is possible to choose a transparent color
     */
    public ColorPicker(final boolean a_supportsTransparency) {
        if (a_supportsTransparency) {
            // Replaces the FillerSwatch with a real swatch, which makes the top-right cell
            // clickable and reachable by the arrow keys.
            m_widgets[0][m_widgets[0].length - 1] = createSwatch(TRANSPARENT, "BorderSwatch", "TransparentSwatch");
        }

        // Added before the row panels, so it is the first child of m_swatchPanel.
        m_swatchPanel.add(new com.branerix.component.client.widgets.Label(LabelConstants.INSTANCE.ColorPickerHeader()));
        m_focusPanel.setWidget(m_swatchPanel);

        initWidget(m_focusPanel);
        setStylePrimaryName(STYLENAME);

        m_focusPanel.addKeyDownHandler(new KeyDownHandler() {
            public void onKeyDown(final KeyDownEvent a_event) {
                final int nativeKeyCode = a_event.getNativeKeyCode();
                // With nothing selected, any arrow key jumps to getFirstPosition instead of
                // moving, because the move helpers need a starting cell.
                if (m_selectedPosition == null) {
                    if ((nativeKeyCode == KeyCodes.KEY_UP) || (nativeKeyCode == KeyCodes.KEY_DOWN)
                        || (nativeKeyCode == KeyCodes.KEY_LEFT) || (nativeKeyCode == KeyCodes.KEY_RIGHT)) {
                        selectSwatch(getFirstPosition());
                    }
                } else {
                    switch (nativeKeyCode) {
                    case KeyCodes.KEY_UP:
                        selectSwatch(getPositionUp(m_selectedPosition));
                        break;
                    case KeyCodes.KEY_RIGHT:
                        selectSwatch(getPositionRight(m_selectedPosition));
                        break;
                    case KeyCodes.KEY_DOWN:
                        selectSwatch(getPositionDown(m_selectedPosition));
                        break;
                    case KeyCodes.KEY_LEFT:
                        selectSwatch(getPositionLeft(m_selectedPosition));
                        break;
                    default:
                        // Nothing to do
                        break;
                    }
                }
            }
        });

        // Each row becomes its own FlowPanel. With null cells skipped, row 0 shows only its last
        // widget.
        for (final Widget[] widgetRow : m_widgets) {
            final FlowPanel swatchRowPanel = new FlowPanel();
            swatchRowPanel.addStyleName("SwatchRow");
            for (final Widget widget : widgetRow) {
                if (widget != null) {
                    swatchRowPanel.add(widget);
                }
            }
            m_swatchPanel.add(swatchRowPanel);
        }
    }

    @Override
    public void onLoad() {
        // Focus is requested after the current event finishes, so that the key-down handler
        // receives arrow keys without the user clicking first.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            public void execute() {
                m_focusPanel.setFocus(true);
            }
        });
    }

    /**
     * Sets the color.
     * @param a_color the new color (must not be <code>null</code>)
     */
    public void setColor(final Color a_color) {
        // Only the column loop is left on a match, so every row is searched; if several rows
        // match, the last one ends up selected. If nothing matches, m_color still takes the new
        // value and the old highlight stays.
        m_color = a_color;
        for (int row = 0; row < m_widgets.length; row++) {
            final Widget[] widgetRow = m_widgets[row];
            for (int col = 0; col < widgetRow.length; col++) {
                if (widgetRow[col] instanceof Swatch) {
                    final Swatch swatch = (Swatch)widgetRow[col];
                    if (swatch.getColor().equals(a_color)) {
                        selectSwatch(new Position(row, col));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The old cell is unhighlighted before the new position is stored. A position whose cell holds
     * no Swatch is stored but leaves m_color unchanged.
     */
    private void selectSwatch(final Position position) {
        if (m_selectedPosition != null) {
            getSwatch(m_selectedPosition).setSelected(false);
        }
        m_selectedPosition = position;
        if (m_selectedPosition != null) {
            final Swatch swatch = getSwatch(m_selectedPosition);
            if (swatch != null) {
                m_color = swatch.getColor();
                swatch.setSelected(true);
            }
        }
    }

    private Swatch getSwatch(final Position position) {
        // Returns null for empty cells and for the FillerSwatch.
        final Widget widget = m_widgets[position.row][position.column];
        if (widget instanceof Swatch) {
            return (Swatch)widget;
        }
        return null;
    }

    /**
     * Called from the m_widgets initializer and from the constructor. The click handler captures
     * this swatch, so a click always reports the clicked cell's color.
     */
    private Swatch createSwatch(final String a_hexColor, final String... a_additionalStylenames) {
        Color color = Color.NO_COLOR;
        try {
            color = Color.fromHexString(a_hexColor);
        } catch (final IllegalArgumentException e) {
            // e.g. transparent
        }
        final Swatch swatch = new Swatch(color);
        for (final String styleName : a_additionalStylenames) {
            swatch.addStyleName(styleName);
        }
        // setColor runs before notifyListeners, so listeners read the new m_color.
        swatch.addClickHandler(new ClickHandler() {
            public void onClick(final ClickEvent a_event) {
                setColor(swatch.getColor());
                notifyListeners();
            }
        });
        return swatch;
    }

    public void setId(final String id) {
        getElement().setId(id);

        // Walks the row panels, not m_widgets, so only laid-out swatches get ids. For example, an
        // id of "picker" gives each swatch "picker-" followed by its color's hex string.
        for (final Widget widgetRow : m_swatchPanel) {
            if (widgetRow instanceof Panel) {
                for (final Widget widget : (Panel)widgetRow) {
                    if (widget instanceof Swatch && widget instanceof HasId) {
                        ((HasId)widget).setId(id + "-" + ((Swatch)widget).getColor().toHexString());
                    }
                }
            }
        }
    }

    /**
     * Adds a listener that is notified on color picks.
     * @param a_listener the listener to add
     */
    public void addListener(final ColorPickerListener a_listener) {
        m_listeners.add(a_listener);
    }

    /**
     * Removes an previously added listener that is notified on color picks.
     * @param a_listener the listener to remove
     */
    public void removeListener(final ColorPickerListener a_listener) {
        m_listeners.remove(a_listener);
    }

    private void notifyListeners() {
        // Every listener receives the same m_color value, which is the color set by the click.
        for (final ColorPickerListener listener : m_listeners) {
            listener.colorPicked(m_color);
        }
    }

    public String getId() {
        return getElement().getId();
    }

    /**
     * Returns the color.
     * @return the color (can be <code>null</code> if none is selected)
     */
    public Color getColor() {
        return m_color;
    }

    /**
     * Scans column by column, top to bottom. Column 0 gives row 0 as null and row 1 as the
     * LightAzure swatch, so the result is (1,0).
     */
    private Position getFirstPosition() {
        boolean stop = false;
        int columnIndex = 0;
        while (!stop) {
            stop = true;
            for (int rowIndex = 0; rowIndex < m_widgets.length; rowIndex++) {
                if (columnIndex < m_widgets[rowIndex].length) {
                    stop = false;
                    final Widget widget = m_widgets[rowIndex][columnIndex];
                    if (widget != null && widget instanceof Swatch) {
                        return new Position(rowIndex, columnIndex);
                    }
                }
            }
            columnIndex++;
        }
        return null;
    }

    private Position getPositionUp(final Position a_position) {
        Position position;
        // Moving up from row 0 wraps to the last row. Example: from (1,3), row 0 is null there, so
        // the recursion wraps from (0,3) to (3,3).
        if (a_position.row - 1 < 0) {
            position = new Position(m_widgets.length - 1, a_position.column);
        } else {
            position = new Position(a_position.row - 1, a_position.column);
        }
        Widget widget = m_widgets[position.row][position.column];
        while (widget == null || !(widget instanceof Swatch)) {
            position = getPositionUp(position);
            widget = m_widgets[position.row][position.column];
        }
        return position;
    }

    private Position getPositionDown(final Position a_position) {
        Position position;
        // Moving down past the last row wraps to row 0. Example: from (3,0), cell (0,0) is null,
        // so the loop continues to (1,0).
        if (a_position.row + 1 >= m_widgets.length) {
            position = new Position(0, a_position.column);
        } else {
            position = new Position(a_position.row + 1, a_position.column);
        }
        Widget widget = m_widgets[position.row][position.column];
        while (widget == null || !(widget instanceof Swatch)) {
            position = getPositionDown(position);
            widget = m_widgets[position.row][position.column];
        }
        return position;
    }

    private Position getPositionLeft(final Position a_position) {
        Position position;
        // Moving left from column 0 wraps to the row's last column, so (1,0) goes to (1,8). In row
        // 0 with transparency, every step left ends back at (0,8).
        if (a_position.column - 1 < 0) {
            position = new Position(a_position.row, m_widgets[a_position.row].length - 1);
        } else {
            position = new Position(a_position.row, a_position.column - 1);
        }
        Widget widget = m_widgets[position.row][position.column];
        while (widget == null || !(widget instanceof Swatch)) {
            position = getPositionLeft(position);
            widget = m_widgets[position.row][position.column];
        }
        return position;
    }

    private Position getPositionRight(final Position a_position) {
        Position position;
        // Moving right past the last column wraps to column 0, so (2,8) goes to (2,0).
        if (a_position.column + 1 >= m_widgets[a_position.row].length) {
            position = new Position(a_position.row, 0);
        } else {
            position = new Position(a_position.row, a_position.column + 1);
        }
        Widget widget = m_widgets[position.row][position.column];
        while (widget == null || !(widget instanceof Swatch)) {
            position = getPositionRight(position);
            widget = m_widgets[position.row][position.column];
        }
        return position;
    }

    public int getTabIndex() {
        // The Focusable methods all delegate to m_focusPanel, the widget that actually takes focus
        // and receives the key events.
        return m_focusPanel.getTabIndex();
    }

    public void setAccessKey(final char key) {
        m_focusPanel.setAccessKey(key);
    }

    public void setFocus(final boolean focused) {
        m_focusPanel.setFocus(focused);
    }

    public void setTabIndex(final int index) {
        m_focusPanel.setTabIndex(index);
    }
}
