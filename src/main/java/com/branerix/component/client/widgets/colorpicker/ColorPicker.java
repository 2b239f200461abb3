/*
 * Builds a keyboard-navigable grid of clickable swatches for choosing a color, a fill pattern or a
 * shape, with an optional collapsible second grid of theme palette colors. Each SwatchPanel lays
 * out a two-dimensional widget array, tracks the selected cell, and moves the selection with the
 * arrow keys, wrapping at the edges and skipping cells that hold no Swatch. Every selection is
 * written into the picker's shared m_color. A click on a swatch stores its color and then calls
 * notifyListeners, which hands m_color to each registered ColorPickerListener. A
 * SimpleFocusManager moves focus between the main panel, the extra-colors header and, while
 * expanded, the extra-colors panel.
 */
package com.branerix.component.client.widgets.colorpicker;

import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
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
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.themes.ux3.UX3;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.Pattern;
import com.branerix.component.client.widgets.FieldSet;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A panel for selection of a color, pattern or shape.
 */

public class ColorPicker extends Composite implements HasId {

	/**
	 * Defines the type of picker to use.
	 */
	public enum PickerType {color, extraColor, pattern, shape}
	
	/**
	 * One selectable cell holding a Color or Pattern; as an inner class it reads the enclosing
	 * picker's m_pickerType, not the type of the panel it sits in.
	 */
	private class Swatch extends SimplePanel implements HasId, HasClickHandlers {
		private Color m_color;

		private Swatch(Color a_color) {
			setStylePrimaryName("Swatch");
			setColor(a_color);
		}
		
		/**
		 * A null color shows the no-color tooltip and skips the pattern styling; a non-null color
		 * gets its CSS string as tooltip only in color pickers, while pattern and shape pickers
		 * show no text.
		 */
		public void setColor(Color a_color) {
			m_color = a_color;
			
			if (a_color != null) {
				String colorCode = a_color.toCssString();				
				if (m_pickerType == PickerType.color) {
					Tooltip.setTooltip(this, colorCode);
				}
				Pattern.setPatternOnElement(a_color, getElement());
			} else {
				Tooltip.setTooltip(this, LabelConstants.INSTANCE.NoColor());
			}
		}

		public Color getColor() {
			return m_color;
		}
		
		/**
		 * Toggles the dependent style, i.e. "Swatch-selected", which marks the keyboard or click
		 * selection.
		 */
		public void setSelected(boolean selected) {
			setStyleDependentName("selected", selected);
		}

		@Override
		public String getId() {
			return getElement().getId();
		}

		@Override
		public void setId(String a_id) {
			getElement().setId(a_id);
		}

		@Override
		public HandlerRegistration addClickHandler(ClickHandler a_handler) {
			// SimplePanel has no click API of its own, so the handler is attached to the DOM click
			// event of the element.
			return addDomHandler(a_handler, ClickEvent.getType());
		}		
	}
	
	/* 
	 * A placeholder swatch used to pad the first row of the picker.
	 */
	private static class FillerSwatch extends SimplePanel {

		private FillerSwatch() {
			setStylePrimaryName("FillerSwatch");
		}
	}
	
	/**
	 * Immutable row and column index into a SwatchPanel's m_widgets grid; navigation always
	 * creates new instances.
	 */
	private static class Position {
		private final int row, column;
		
		private Position(int a_row, int a_column) {
			row = a_row;
			column = a_column;
		}
	}
	
	/**
	 * Fieldset for the extra colors whose content height is set from outside by
	 * setExtraPanelHeight.
	 */
	private static class ExtraColorsFielset extends FieldSet {
		public ExtraColorsFielset(boolean headerFocusable) {
			super(headerFocusable);
		}
		/**
		 * Left empty so collapsing or expanding does not recompute the content height that
		 * setExtraPanelHeight assigned.
		 */
		@Override
		protected void setContentHeight(boolean collapse) {
		}		
	}

	/**
	 * Primary style name of the picker; dependent and child styles such as "Swatch" and
	 * "SwatchRow" are styled under it.
	 */
	private static final String	STYLENAME	= "ColorPicker";

	// an empty string stands for transparent
	private static final String	TRANSPARENT	= "";
	
	/**
	 * Focusable grid of swatches; it owns the selection for its grid, but selecting writes the
	 * enclosing picker's m_color, so both panels of a picker share one current color.
	 */
	private class SwatchPanel extends FocusPanel {
		
		/**
		 * Rows may differ in length and may contain null cells or FillerSwatch widgets; only
		 * Swatch cells can be selected or navigated to.
		 */
		private Widget[][] m_widgets;
		
		private final FlowPanel m_panel;
		/**
		 * Kept through blur so that refocusing highlights the same cell again; reset only by
		 * clearContent.
		 */
		private Position m_selectedPosition = null;
		
		/**
		 * Read only by createExtraColorsWidgets, so a change takes effect on the next
		 * renderContent.
		 */
		private boolean m_showScrollbars = false;
		
		public SwatchPanel(PickerType type, boolean showTitle) {			
			m_panel = new FlowPanel();
			setWidget(m_panel);
			
			// On focus, re-highlights the previous selection, or the first swatch if none;
			// getFirstPosition may return null for a grid without swatches, leaving nothing
			// selected.
			addFocusHandler(new FocusHandler() {
				@Override
				public void onFocus(FocusEvent event) {
					if(m_selectedPosition != null){
						selectSwatch( m_selectedPosition );
					} else {
						selectSwatch( getFirstPosition() );
					}
				}
			});
			
			// Removes only the highlight; the position stays so the selection returns on the next
			// focus.
			addBlurHandler( new BlurHandler() {
				@Override
				public void onBlur(BlurEvent event) {
					if(m_selectedPosition!= null) {
						getSwatch(m_selectedPosition).setSelected( false );
					}
				}
			});

			// The title label is added before renderContent runs, so it sits above the swatch
			// rows.
			if(showTitle) {
				Label label = new Label(getTitle(type));
				m_panel.add(label);
			}

			// Arrow keys move the selection without firing listeners; only a click notifies them.
			addKeyDownHandler(new KeyDownHandler() {
				@Override
				public void onKeyDown(KeyDownEvent event) {
					int nativeKeyCode = event.getNativeKeyCode();

					if(m_selectedPosition == null){
						// nothing selected yet, arrow keys only select the first element.
						if(nativeKeyCode == KeyCodes.KEY_UP ||
								nativeKeyCode == KeyCodes.KEY_DOWN ||
								nativeKeyCode == KeyCodes.KEY_LEFT ||
								nativeKeyCode == KeyCodes.KEY_RIGHT){
							selectSwatch( getFirstPosition() );
						}
					} else {
						switch(nativeKeyCode){
							case KeyCodes.KEY_LEFT:
								selectSwatch( getPositionLeft(m_selectedPosition) );
								break;
							case KeyCodes.KEY_RIGHT:
								selectSwatch( getPositionRight(m_selectedPosition) );
								break;
							case KeyCodes.KEY_UP:
								selectSwatch( getPositionUp(m_selectedPosition) );
								break;
							case KeyCodes.KEY_DOWN:
								selectSwatch( getPositionDown(m_selectedPosition) );
								break;
						}
					}
				}
			});

			renderContent(type);
		}

		/**
		 * Builds m_widgets for the type and appends one "SwatchRow" FlowPanel per grid row to
		 * m_panel.
		 */
		private void renderContent(PickerType type) {

			// Create the swatches
			m_widgets = getWidgets(type);

			if (m_widgets != null) {
				// create the transparent button, if we support transparency
				if (m_supportsTransparency && type == PickerType.color) {
					// Replaces the last cell of the first row; in the nine-column color grid that
					// is index 8, where the FillerSwatch sits, so the padding cell becomes a
					// navigable transparent swatch.
					m_widgets[0][m_widgets[0].length - 1] = createSwatch(TRANSPARENT, -1, -1, "BorderSwatch", "TransparentSwatch");
				}
				for (Widget[] widgetRow : m_widgets) {
					FlowPanel swatchRowPanel = new FlowPanel();
					swatchRowPanel.addStyleName("SwatchRow");
					for (Widget widget : widgetRow) {
						// Null cells are only placeholders in the grid; they are not added, so no
						// element is rendered for them.
						if (widget != null) {
							swatchRowPanel.add(widget);
						}
					}
					// Extra-color rows can end early when default colors are skipped, so they are
					// left-aligned instead of centred.
					if (type == PickerType.extraColor) {
						swatchRowPanel.getElement().getStyle().setTextAlign(Style.TextAlign.LEFT);
					}
					m_panel.add(swatchRowPanel);
				}
			}
		}
		
		private void setShowScrollbars(boolean show) {
			m_showScrollbars = show;
		}
		
		/**
		 * Empties m_panel and drops the selection; for the extra-colors panel, which has no title
		 * label, renderContent can then rebuild it completely.
		 */
		private void clearContent() {
			m_panel.clear();
			m_selectedPosition = null;
		}
		
		/**
		 * Gives each swatch the id "<panel id>-<hex color>", so two panels with the same id
		 * produce matching swatch ids for equal colors.
		 */
		public void setId(String id) {
			getElement().setId(id);
			for(int i = 0; i < m_panel.getWidgetCount(); i++) {
				Widget widgetRow = m_panel.getWidget(i);
				if(widgetRow instanceof Panel) {
					for(Widget widget: (Panel) widgetRow) {
						if(widget instanceof Swatch && widget instanceof HasId) {
							((HasId) widget).setId(id + "-" + ((Swatch) widget).getColor().toHexString());
						}
					}
				}
			}
		}

		/**
		 * Returns an empty title for extraColor, which is always built without a title.
		 */
		private String getTitle(PickerType type) {
			String msg = "";

			switch (type) {
				case color:
					msg = LabelConstants.INSTANCE.ColorPickerHeader();
					break;

				case shape:
					msg = LabelConstants.INSTANCE.ShapePickerHeader();
					break;

				case pattern:
					msg = LabelConstants.INSTANCE.PatternPickerHeader();
					break;
			}

			return msg;
		}
		
		private Widget[][] getWidgets(PickerType type) {
			Widget[][] widgets = null;
			switch (type) {
				case color:
					widgets = createColorWidgets();
					break;

				case shape:
					widgets = createShapeWidgets();
					break;

				case pattern:
					widgets = createPatternWidgets();
					break;
					
				case extraColor:
					widgets = createExtraColorsWidgets();
					break;
			}
			return widgets;
		}

		/**
		 * Scans column by column and, inside a column, from top to bottom, returning the first
		 * Swatch. In the color grid, column 0 of row 0 is null, so the result is (1,0). The loop
		 * ends once the column index exceeds every row's length, and the method returns null when
		 * no Swatch exists.
		 */
		public Position getFirstPosition() {

			boolean stop = false;
			int l_column = 0;
			while ( !stop ) {
				stop = true;

				for ( int l_row = 0; l_row < m_widgets.length; l_row++ ) {
					if ( l_column < m_widgets[l_row].length ) {
						stop = false;

						Widget widget = m_widgets[l_row][l_column];
						if ( widget != null && widget instanceof Swatch ) {
							return new Position( l_row, l_column );
						}
					}
				}

				l_column++;
			}

			return null;
		}

		/**
		 * Moves one row up, wrapping from row 0 to the last row. In a color picker without
		 * transparency, going up from (1,8) reaches the FillerSwatch at (0,8) and wraps on to
		 * (3,8).
		 */
		private Position getPositionUp(Position a_position) {
			Position up;

			if ( a_position.row - 1 < 0 ) {
				up = new Position( m_widgets.length - 1, a_position.column );
			} else {
				up = new Position( a_position.row - 1, a_position.column );
			}

			Widget widget = m_widgets[up.row][up.column];
			// Recursion continues until a Swatch is found, so cells without one are skipped in the
			// direction of travel.
			while ( widget == null || !( widget instanceof Swatch ) ) {
				up = getPositionUp( up );
				widget = m_widgets[up.row][up.column];
			}

			return up;
		}

		/**
		 * Mirror of getPositionUp: moves one row down, wrapping from the last row to row 0, then
		 * skips cells without a Swatch.
		 */
		private Position getPositionDown(Position a_position) {
			Position down;

			if ( a_position.row + 1 >= m_widgets.length ) {
				down = new Position( 0, a_position.column );
			} else {
				down = new Position( a_position.row + 1, a_position.column );
			}

			Widget widget = m_widgets[down.row][down.column];
			while ( widget == null || !( widget instanceof Swatch ) ) {
				down = getPositionDown( down );
				widget = m_widgets[down.row][down.column];
			}

			return down;
		}

		/**
		 * Moves one column left; the wrap uses the current row's own length, so in a three-column
		 * pattern row a left step from column 0 goes to column 2.
		 */
		private Position getPositionLeft(Position a_position) {
			Position left;

			if ( a_position.column - 1 < 0 ) {
				left = new Position( a_position.row, m_widgets[a_position.row].length - 1 );
			} else {
				left = new Position( a_position.row, a_position.column - 1 );
			}

			Widget widget = m_widgets[left.row][left.column];
			while ( widget == null || !( widget instanceof Swatch ) ) {
				left = getPositionLeft( left );
				widget = m_widgets[left.row][left.column];
			}

			return left;
		}

		/**
		 * Moves one column right, wrapping to column 0 when the next index reaches the row's
		 * length, and skips cells without a Swatch.
		 */
		private Position getPositionRight(Position a_position) {
			Position right;

			if ( a_position.column + 1 >= m_widgets[a_position.row].length ) {
				right = new Position( a_position.row, 0 );
			} else {
				right = new Position( a_position.row, a_position.column + 1 );
			}

			Widget widget = m_widgets[right.row][right.column];
			while ( widget == null || !( widget instanceof Swatch ) ) {
				right = getPositionRight( right );
				widget = m_widgets[right.row][right.column];
			}

			return right;
		}
		
		/**
		 * Assigns the enclosing picker's m_color first, so the value is stored even when no swatch
		 * matches. Pattern and shape pickers match on the swatch's style name; other pickers
		 * compare colors with equals. The break leaves only the inner column loop.
		 */
		public boolean setColor(Color a_color) {
			// check if we have this color, and set it if we do
			m_color = a_color;
			boolean colorSet = false;
			
			for (int row = 0; row < m_widgets.length; row++) {
				Widget[] widgetRow = m_widgets[row];
				for (int col = 0; col < widgetRow.length; col++) {
					if (widgetRow[col] instanceof Swatch) {
						Swatch swatch = (Swatch) widgetRow[col];
						if (m_pickerType == PickerType.pattern) {

							if (a_color instanceof Pattern) {
								// Looks for the text "Pattern" followed by the pattern index, e.g.
								// "Pattern3", anywhere in the swatch's style names.
								if (swatch.getStyleName() != null && (swatch.getStyleName().indexOf("Pattern" + ((Pattern) a_color).getPattern()) != -1)) {
									this.selectSwatch(new Position(row, col));
									break;
								}
							}
						} else if (m_pickerType == PickerType.shape) {

							if (a_color instanceof Pattern) {
								if (swatch.getStyleName() != null && (swatch.getStyleName().indexOf("Shape" + ((Pattern) a_color).getShape()) != -1)) {
									this.selectSwatch(new Position(row, col));
									break;
								}
							}
						} else {
							if (swatch.getColor().equals(a_color)) {
								this.selectSwatch(new Position(row, col));
								colorSet = true;
								break;
							}
						}
					}
				}
			}
			// True only when a color comparison matched; pattern and shape matches still return
			// false.
			return colorSet;
		}

		/**
		 * Compares the color with each swatch by equals, only when the picker type is color or
		 * extraColor; onLoad uses it to decide whether to open the extra-colors fieldset.
		 */
		public boolean hasColor(Color color) {
			for (int row = 0; row < m_widgets.length; row++) {
				Widget[] widgetRow = m_widgets[row];
				for (int col = 0; col < widgetRow.length; col++) {
					Swatch swatch = (Swatch) widgetRow[col];
					if ((swatch != null && m_pickerType == PickerType.color) || m_pickerType == PickerType.extraColor) {
						if (swatch.getColor().equals(color)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * Clears the old highlight, then records the new position; a null position leaves nothing
		 * selected. A Swatch also copies its color into the shared m_color and becomes the menu's
		 * aria-activedescendant so screen readers follow the keyboard selection.
		 */
		private void selectSwatch(Position position) {
			// unselect old position
			if(m_selectedPosition != null){
				getSwatch( m_selectedPosition ).setSelected( false );
			}
			
			m_selectedPosition = position;
			
			if(m_selectedPosition != null) {
				// select new position
				Swatch swatch = getSwatch( m_selectedPosition );
				if(swatch != null){
					m_color = swatch.getColor();
					swatch.setSelected( true );
					Roles.getMenuRole().setAriaActivedescendantProperty( this.getElement(), Id.of( swatch.getElement()) );
				}
			}
		}
		
		private Swatch getSwatch(Position position) {
			Widget widget = m_widgets[position.row][position.column];
			if( widget instanceof Swatch) {
				return (Swatch) widget;
			}
			return null;
		}
		
		protected Swatch createSwatch(String a_hexColor,
				String... a_additionalStylenames) {
			return createSwatch(a_hexColor, -1, -1, a_additionalStylenames);

		}

		/**
		 * Builds a Swatch from a hex string plus pattern and shape indices, where -1 stands for
		 * none, and wires its click to selection and notification.
		 */
		protected Swatch createSwatch(String a_hexColor, int a_pattern, int shape,
				String... a_additionalStylenames) {
		
			Color color = Color.NO_COLOR;
			// A string that fromHexString rejects with IllegalArgumentException leaves the swatch
			// at Color.NO_COLOR.
			try {
				color = Color.fromHexString(a_hexColor);
			} catch (IllegalArgumentException ex) {
				// keep the no_color swatch since no valid color was specified
			}
	
			final Swatch swatch = new Swatch(color);
			
			for (String styleName : a_additionalStylenames) {
				swatch.addStyleName(styleName);
			}

			// pattern and shape pickers show their swatches as patterns
			if (m_pickerType != PickerType.color) {
				// Uses the enclosing picker's type, so the extra-colors panel, which exists only
				// in color pickers, keeps plain colors; the shape branch also adds the
				// "Swatch-shape" style.
				if (m_pickerType == PickerType.pattern) {
					Pattern pattern = new Pattern(color.getRed(), color.getGreen(),
							color.getBlue(), a_pattern);
					pattern.setShape(shape);
					swatch.setColor(pattern);
				} else {
					Pattern pattern = new Pattern(color.getRed(), color.getGreen(),
							color.getBlue(), a_pattern);
					pattern.setShape(shape);
					swatch.setColor(pattern);
					swatch.setStyleDependentName("shape", true);					
				}
			}
	
			// setColor runs before notifyListeners so listeners receive the clicked swatch's color
			// in m_color.
			swatch.addClickHandler(new ClickHandler() {
	
				@Override
				public void onClick(ClickEvent a_event) {
					setColor( swatch.getColor() );
					notifyListeners();
				}
			});
			
			// Each swatch is exposed as presentation with its color name as the aria label, while
			// the panel carries the menu's active descendant.
			Roles.getPresentationRole().set(swatch.getElement());
			Roles.getPresentationRole().setAriaLabelProperty(swatch.getElement(), UX3.Colors.getColorName(a_hexColor));
			
			return swatch;
		}

		/**
		 * Four rows of nine columns; the first row is empty except for the trailing FillerSwatch,
		 * which renderContent may replace with the transparent swatch.
		 */
		protected Widget[][] createColorWidgets() {
	 		Widget[][] widgets = {
    			{null   , null                                       , null            , null          , null             , null             , null, null, new FillerSwatch()},
    			{createSwatch(UX3.Colors.getLightAzure()), createSwatch(UX3.Colors.getLightEmerald()), createSwatch(UX3.Colors.getLightAmber()), createSwatch(UX3.Colors.getLightRuby()), createSwatch(UX3.Colors.getLightTourmaline()), createSwatch(UX3.Colors.getLightAmethyst()), createSwatch(UX3.Colors.getLightTurquoise()), createSwatch(UX3.Colors.getGraphite()), createSwatch(UX3.Colors.getWhite(), "BorderSwatch")},
    			{createSwatch(UX3.Colors.getAzure()), createSwatch(UX3.Colors.getEmerald()), createSwatch(UX3.Colors.getAmber()), createSwatch(UX3.Colors.getRuby()), createSwatch(UX3.Colors.getTourmaline()), createSwatch(UX3.Colors.getAmethyst()), createSwatch(UX3.Colors.getTurquoise()), createSwatch(UX3.Colors.getDeepGraphite()), createSwatch(UX3.Colors.getSilver())},
    			{createSwatch(UX3.Colors.getDeepAzure()), createSwatch(UX3.Colors.getDeepEmerald()), createSwatch(UX3.Colors.getDeepAmber()), createSwatch(UX3.Colors.getDeepRuby()), createSwatch(UX3.Colors.getDeepTourmaline()), createSwatch(UX3.Colors.getDeepAmethyst()), createSwatch(UX3.Colors.getDeepTurquoise()), createSwatch(UX3.Colors.getBlack()), createSwatch(UX3.Colors.getLightGraphite())}
      		};

	 		return widgets;
	 	}
		
		/**
		 * Every pattern swatch takes the current color, or grey when there is none, and keeps the
		 * current shape, so only the pattern index (1 to 9) varies.
		 */
		protected Widget[][] createPatternWidgets() {
			String color = "#666666";
			int shape = -1;
			if (m_color != null) {
				color = m_color.toHexString();
				if (m_color instanceof Pattern) {
					shape = ((Pattern)m_color).getShape();
				}
			}		

			Widget[][] widgets = {
				{null, null, null, null, null, null, null, null, new FillerSwatch()},
				{createSwatch(color,1, shape), createSwatch(color,2, shape), createSwatch(color,3, shape)},
				{createSwatch(color,4, shape), createSwatch(color,5, shape), createSwatch(color,6, shape)},
				{createSwatch(color,7, shape), createSwatch(color,8, shape), createSwatch(color,9, shape)}
			};
			return widgets;
		}

		/**
		 * Every shape swatch takes the current color and pattern, so only the shape index (1 to 4)
		 * varies.
		 */
		protected Widget[][] createShapeWidgets() {
			String color = "#dddddd";
			int pattern = -1; 
			if (m_color != null) {
				color = m_color.toHexString();
				if (m_color instanceof Pattern) {
					pattern = ((Pattern)m_color).getPattern();
				}
			}		
			
			Widget[][] widgets = {
				{null, null, null, null, null, null, null, null, new FillerSwatch()},
				{createSwatch(color, pattern, 1), createSwatch(color, pattern, 2)},
				{createSwatch(color, pattern, 3), createSwatch(color, pattern, 4)}
			};
			return widgets;
		}
		
	
		protected Widget[][] createExtraColorsWidgets() {
			int row = 0;
			int col = 0;
			int maxPerRow = this.m_showScrollbars ? 8 : 9;
			// The row count uses the full palette, including default colors that are skipped
			// later, so trailing cells can stay null; for example, 20 entries at 9 per row give 3
			// rows.
			int rowNumber = (int) Math.ceil( (double) Theme.getPalette().length / maxPerRow );
			Widget[][] widgets = new Widget[rowNumber][maxPerRow]; 
			
			for(Color c : Theme.getPalette()) {
				// Colors already shown in the main grid are left out of the extra grid.
				if( UX3.Colors.isDefaultColor(c.toCssString())) {
					continue;
				}
				Swatch s = createSwatch(c.toCssString());
				// When col reaches maxPerRow, e.g. 9, the swatch starts the next row at column 0.
				if (col < maxPerRow) {
					widgets[row][col] = s;
				} else {
					col = 0;
					row++;
					widgets[row][col] = s;
				}
				col++;
			}

			return widgets;
		}
				
	}
	
	/**
	 * Receives the picker's key presses and passes them to m_focusManager; it wraps m_content,
	 * which stacks the main panel and the optional fieldset.
	 */
	private final FocusPanel m_rootPanel = new FocusPanel();	
	private final FlowPanel m_content = new FlowPanel();
	
	private final SwatchPanel m_defaultPanel;
	private SwatchPanel m_extendedColorsPanel = null;
	
	/**
	 * A HashSet, so adding the same listener twice registers it once, and the call order is
	 * unspecified.
	 */
	private final Set<ColorPickerListener>	m_listeners		= new HashSet<ColorPickerListener>();
	/**
	 * Current choice shared by both SwatchPanels; it also seeds the base color for the pattern and
	 * shape grids.
	 */
	private Color m_color = null;	
	
	private PickerType m_pickerType = PickerType.color;

	/**
	 * Ordered set of focus targets; the extra-colors panel is added to and removed from it as the
	 * fieldset expands and collapses.
	 */
	private SimpleFocusChain m_focusChain = new SimpleFocusChain();
	private final SimpleFocusManager m_focusManager = new SimpleFocusManager(m_focusChain);
	
	private ExtraColorsFielset m_extraColorsField = null;

	private boolean	m_supportsTransparency = false;	

	/**
	 * Plain color picker without the extra-colors section.
	 */
	public ColorPicker(boolean a_supportsTransparency) {
		this(a_supportsTransparency, PickerType.color, null);	
	}

	/**
	 * Pattern picker whose swatches are tinted with the given color.
	 */
	public ColorPicker(Color a_initialColorForPatterns) {
		this(false, PickerType.pattern, a_initialColorForPatterns);
	}
	
	public ColorPicker(boolean a_supportsTransparency, PickerType a_type, Color a_initialColorForPatterns) {
		this(a_supportsTransparency, a_type, a_initialColorForPatterns, false);
	}
	
	/**
	 * The fields are assigned before the SwatchPanel is built because renderContent reads
	 * m_supportsTransparency, m_pickerType and m_color.
	 */
	public ColorPicker(boolean a_supportsTransparency, PickerType a_type, Color a_initialColorForPatterns, boolean showExtraColors) {
		m_supportsTransparency = a_supportsTransparency;
		m_pickerType = a_type;
		m_color = a_initialColorForPatterns;
		
		m_defaultPanel = new SwatchPanel(m_pickerType, true);
		m_defaultPanel.addFocusHandler( new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				// Tells the focus manager which control now has focus, so later key handling and
				// restoreFocus start from it.
				m_focusManager.onFocus( m_defaultPanel );
			}
		});
	
		m_content.add(m_defaultPanel);

		initWidget (m_rootPanel);
		setStylePrimaryName (STYLENAME);
		m_focusManager.addFocusControl(m_defaultPanel, m_focusChain);
		m_rootPanel.addKeyDownHandler(m_focusManager);
		
		m_rootPanel.setWidget(m_content);
		setStaticAria();

		// Extra colors are added only for the color type; for other types the extra-colors fields
		// stay null.
		if(showExtraColors && a_type == PickerType.color) {
			addExtraColorsPanel();
		}
	}

	/**
	 * The fieldset starts collapsed, so the extra-colors panel is outside the focus chain until it
	 * is expanded.
	 */
	private void addExtraColorsPanel(){
		m_extendedColorsPanel = new SwatchPanel(PickerType.extraColor, false);
		m_extendedColorsPanel.addFocusHandler( new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				m_focusManager.onFocus(m_extendedColorsPanel);
			}
		});
		
		m_extraColorsField = new ExtraColorsFielset(true);
		m_extraColorsField.setWidth("100%");
		m_extraColorsField.setCaptionText("");
		m_extraColorsField.setCollapsible(true);
		m_extraColorsField.setCollapsed(true, false);
		m_extraColorsField.addStateChangeHandler(new StateChangeEvent.Handler() {
			@Override
			public void onStateChange(StateChangeEvent event) {
				// Keeps the focus chain in step with visibility, so keyboard navigation never
				// lands on a hidden panel, then gives focus back to the current control.
				if(m_extraColorsField.isCollapsed())
					m_focusChain.removeControl(m_extendedColorsPanel);
				else
					m_focusChain.addControl(m_extendedColorsPanel);
				ColorPicker.this.restoreFocus();					
			}
		});
		
		// The header is assumed to be Focusable and is registered so the keyboard can reach it to
		// expand the section.
		Widget header = m_extraColorsField.getHeaderWidget();
		m_focusManager.addFocusControl((Focusable) header, m_focusChain);

		FlowPanel panel = new FlowPanel();
		panel.add(m_extendedColorsPanel);
		m_extraColorsField.setContentWidget(panel);
		
		m_content.add(m_extraColorsField);
	}

	/**
	 * Requires a picker built with extra colors; otherwise m_extraColorsField is null.
	 */
	public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler) {
		return m_extraColorsField.addStateChangeHandler(handler);
	}

	/**
	 * Only records the flag; the grid changes to 8 or 9 columns on the next render, as triggered
	 * by setExtraPanelHeight.
	 */
	public void showScrollBars(boolean show) {
		if(m_extendedColorsPanel != null) {
			m_extendedColorsPanel.setShowScrollbars(show);
		}
	}

	/**
	 * Sum of the rendered heights of the main panel and, if present, the whole extra-colors
	 * fieldset; it reads zero while the widgets are detached.
	 */
	public int getCurrentHeight(){
		int height = m_defaultPanel.getOffsetHeight();
		if(m_extendedColorsPanel != null)
			height += m_extraColorsField.getOffsetHeight();
		
		return height;
	}
	
	public void setExtraPanelHeight(int height) {
		if(m_extendedColorsPanel != null) {
			// The extra content gets whatever is left after the main panel and the header, clamped
			// to zero; e.g. 300 - 120 - 24 gives 156px.
			height = height - m_defaultPanel.getOffsetHeight() - m_extraColorsField.getHeaderHeight();
			height = height < 0 ? 0 : height;
			m_extraColorsField.getContentWidget().setHeight(height + "px");
			// The rebuild applies the current scrollbar setting to the column count and drops the
			// extra panel's selection.
			m_extendedColorsPanel.clearContent();
			m_extendedColorsPanel.renderContent(PickerType.extraColor);
		}
	}

	/**
	 * Deferred so the focus call runs after the collapse or expand finishes its current event
	 * handling.
	 */
	private void restoreFocus(){
		final Focusable f = m_focusManager.getCurrentFocus();
		if(f != null){
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					f.setFocus(true);
				}
			});
		}
	}
	
	public boolean hasExtraColors() {
		return m_extendedColorsPanel != null;
	}
	
	/**
	 * Sets the application role only when accessibility is enabled.
	 */
	private void setStaticAria() {
		if(!AccessibilityUtils.getAriaEnabled()) return;
		Roles.getApplicationRole().set(this.getElement());
	}
	
	public boolean isPatternPicker() {
		return m_pickerType == PickerType.pattern;
	}
	
	public PickerType getPickerType() {
		return m_pickerType;
	}
	
	/**
	 * Focuses the first valid control, unless the current color is found in the extra palette; in
	 * that case the fieldset is expanded and that panel is focused. The focus call is deferred
	 * until the widget is attached and laid out.
	 */
	@Override
	public void onLoad () {
		Focusable focus = m_focusManager.getFirstValidControl(false);

		if(m_color != null && m_extendedColorsPanel != null && m_extendedColorsPanel.hasColor(m_color)) {
			m_extraColorsField.setCollapsed(false, true);
			focus = m_extendedColorsPanel;
		}
		
		if(focus != null) {
			final Focusable f = focus;
			Scheduler.get ().scheduleDeferred (new Scheduler.ScheduledCommand() {
				@Override
				public void execute () {
					f.setFocus(true);
				}
			} );
		}
	}
	
	/**
	 * The extra-colors panel is tried only when the main panel reports no match; both calls
	 * overwrite m_color with the argument even when nothing matches.
	 */
	public void setColor(Color a_color) {
		if(!m_defaultPanel.setColor(a_color)) {
			if(m_extendedColorsPanel != null) {
				m_extendedColorsPanel.setColor(a_color);
			}
		}
	}
	
	/**
	 * Passes the same id to both panels, so each swatch id combines it with the swatch's hex
	 * color.
	 */
	@Override
	public void setId(String id) {
		getElement().setId(id);
		m_defaultPanel.setId(id);
		if(m_extendedColorsPanel != null) {
			m_extendedColorsPanel.setId(id);
		}
	}

	public void addListener(ColorPickerListener a_listener) {
		m_listeners.add(a_listener);
	}

	public void removeListener(ColorPickerListener a_listener) {
		m_listeners.remove(a_listener);
	}

	/**
	 * Sends the shared m_color, which the clicked swatch has just set through setColor.
	 */
	private void notifyListeners() {
		for (ColorPickerListener listener : m_listeners) {
			listener.colorPicked(m_color);
		}
	}

	@Override
	public String getId() {
		return getElement().getId();
	}
	
	/**
	 * Last selected or assigned color, which may be null when no initial color was given.
	 */
	public Color getColor() {
		return m_color;
	}

}
