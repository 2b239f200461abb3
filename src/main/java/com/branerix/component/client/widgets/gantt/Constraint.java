/*
 * Draws a constraint arrow between two ActivityBars as up to six horizontal or vertical line divs
 * and an arrow head. X values are fractions of the parent's width, turned into percent by Line and
 * Head, while y values are pixels. doLayout picks anchor points by constraint type and routes the
 * path through LineDrawer's start, horzLineTo/vertLineTo and finish sequence. The constructor
 * schedules a first layout through m_layoutCmd; after that, each position change of either bar
 * lays the path out again directly.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.shared.Schedule;

/**
 * Represents a constraint between two activities on screen.
 */
public class Constraint extends Composite implements ActivityBar.PositionListener {

	private static final String STYLENAME = "Constraint";
	
	/**
	 * OFFSET_X is 3% of the parent's width, since x values are fractions; OFFSET_Y is the pixel
	 * distance of the detour above or below the source row.
	 */
	private static final double OFFSET_X = 0.03;
	private static final int OFFSET_Y = 18;
	
	/**
	 * Represents a horizontal or a vertical line.
	 */
	private static final class Line extends Widget {
		
		/**
		 * Either order works because the smaller x becomes left; x1=0.5 and x2=0.2 give left 20%
		 * and width 30%.
		 */
		public void setHorizontal(double x1, int y, double x2) {
			x1 *= 100.0D;
			x2 *= 100.0D;
			
			Style style = getElement().getStyle();
			
			if (x2 > x1) {
				style.setLeft(x1, Style.Unit.PCT);
				style.setWidth(x2 - x1, Style.Unit.PCT);
			}
			else {
				style.setLeft(x2, Style.Unit.PCT);
				style.setWidth(x1 - x2, Style.Unit.PCT);
			}
			
			style.setTop(y, Style.Unit.PX);
			style.setHeight(1.0D, Style.Unit.PX);
			
			setStyleName("HorizontalLine", true);
		}
		
		public void setVertical(double x, int y1, int y2) {
			Style style = getElement().getStyle();
			
			style.setLeft(x * 100.0D, Style.Unit.PCT);
			style.setWidth(1.0D, Style.Unit.PX);
			
			if (y2 >= y1) {
				style.setTop(y1, Style.Unit.PX);
				// The height counts both end pixels, so y1=10 and y2=30 give top 10 and height 21.
				style.setHeight(y2 - y1 + 1, Style.Unit.PX);
			}
			else {
				style.setTop(y2, Style.Unit.PX);
				style.setHeight(y1 - y2 + 1, Style.Unit.PX);
			}

			setStyleName("VerticalLine", true);
		}
		
		public Line() {
			setElement(Document.get().createDivElement());
			setStyleName("Line");
		}
	}
	
	/**
	 * Represents the head of a constraint. This is an arrow pointing left or right.
	 */
	private static final class Head extends Widget {
		
		public void setRight(double x, int y) {
			// Exactly one of the classes Right and Left is kept on the head, so its direction can
			// be flipped on each layout.
			setPosition(x, y);
			setStyleName("Right", true);
			setStyleName("Left", false);
		}
		
		public void setLeft(double x, int y) {
			setPosition(x, y);
			setStyleName("Right", false);
			setStyleName("Left", true);
		}

		private void setPosition(double x, int y) {
			Style style = getElement().getStyle();
			style.setLeft(x * 100, Style.Unit.PCT);
			style.setTop(y, Style.Unit.PX);
		}
		
		public Head() {
			setElement(Document.get().createDivElement());
			setStyleName("Head");
		}
	}
	
	private static final class LineDrawer extends Composite {
		/**
		 * doLayout draws at most five segments per path, so six lines are enough; m_count beyond
		 * the array length would make horzLineTo or vertLineTo index past it.
		 */
		private final Line[] m_lines = new Line[6];
		private final Head m_head = new Head();
		
		/**
		 * m_count counts the segments of the path now being drawn and is reset by finish.
		 * m_visibleCount remembers how many lines were shown last time, so visibility is only
		 * retouched when that count changes.
		 */
		int m_count = 0;
		int m_visibleCount = 0;
		double m_x;
		int m_y;
		boolean m_left;

		public LineDrawer() {
			FlowPanel panel = new FlowPanel();
			initWidget(panel);
			
			for (int i = 0; i < m_lines.length; ++i) {
				m_lines[i] = new Line();
				m_lines[i].setVisible(false);
				panel.add(m_lines[i]);
			}
			
			panel.add(m_head);
		}		

		public void start(double x, int y) {
			m_x = x;
			m_y = y;
			m_left = true;
		}
		
		public void horzLineTo(double x) {
			m_lines[m_count].setHorizontal(m_x, m_y, x);
			// Records the direction of this segment; equal x counts as not leftward. finish uses
			// the last recorded value.
			m_left = x < m_x;
			m_x = x;
			++m_count;
		}
		
		public void vertLineTo(int y) {
			m_lines[m_count].setVertical(m_x, m_y, y);
			m_y = y;
			++m_count;
		}
		
		/**
		 * Must close every path. It hides the drawer when no segment was drawn, puts the head at
		 * the path's end and resets m_count for the next path.
		 */
		public void finish() {
			assert(m_count <= m_lines.length);
			
			setVisible(m_count > 0);
			
			if (m_count > 0) {
				if (m_left) {
					// The head gets class Right when the last horizontal segment ran leftward, and
					// Left otherwise.
					m_head.setRight(m_x, m_y);
				}
				else {
					m_head.setLeft(m_x, m_y);
				}

				if (m_visibleCount != m_count) {
					for (int i = 0; i < m_lines.length; ++i) {
						m_lines[i].setVisible(i < m_count);
					}

					m_visibleCount = m_count;
				}
			}
			
			m_count = 0;
		}		
	}
	
	private final Schedule.Constraint.Type m_type;
	private final LineDrawer m_drawer = new LineDrawer();
	private final ActivityBar m_from;
	private final ActivityBar m_to;
	/**
	 * Wraps doLayout for the scheduled run requested in the constructor, when the bars may not be
	 * attached or sized yet.
	 */
	private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand() {
	    @Override
	    public void execute() {
	        doLayout();
	    }
	});
	
    public Constraint(ActivityBar from, ActivityBar to, Schedule.Constraint.Type type) {
    	m_type = type;
    	
        initWidget(m_drawer);

        // Styling
        if (type == Schedule.Constraint.Type.same_activity) {
        	setStylePrimaryName("SameActivity");
        }
        else {
        	setStylePrimaryName(STYLENAME);
        }

        m_from = from;
        m_to = to;
        // Registering with both ends makes doLayout run again through onPositionChanged whenever
        // either bar reports a position change.
        m_from.addPositionListener(this);
        m_to.addPositionListener(this);
        
        m_layoutCmd.schedule();
        
        sinkEvents(Event.ONCLICK);
    }


    @Override
    public void onBrowserEvent(Event event) {
        switch (event.getTypeInt()) {
        case Event.ONCLICK:
        	if (event.getEventTarget().cast() == getElement()) {
        		return; // Clicks on the widget's own element are not dispatched.
        	}
        	break;
        }
    	
        super.onBrowserEvent(event);
    }

    public Schedule.Constraint.Type getType() {
    	return m_type;
    }
    
    private void doLayout() {
    	// If either bar is detached or hidden, no segments are drawn and finish hides the whole
    	// constraint.
    	if (m_from.isAttached() && m_from.isVisible() && m_to.isAttached() && m_to.isVisible()) {
    		double fromX = m_from.getLeft();
    		double toX = m_to.getLeft();
    		// Vertical anchors are the bars' middle rows; integer division makes a height of 25
    		// give an offset of 12.
    		int fromY = m_from.getTop() + m_from.getHeight()/2;
    		int toY = m_to.getTop() + m_to.getHeight()/2;

    		// Anchor x values: start_end runs from the source start to the target end, end_start
    		// and same_activity from the source end to the target start, end_end from end to end,
    		// and start_start from start to start.
    		switch (m_type) {
    		case start_end:
    			toX += m_to.getWidth();
    			break;

    		case end_start:
    		case same_activity:
    			fromX += m_from.getWidth();
    			break;
    			
   			case end_end:
   				fromX += m_from.getWidth();
   				toX += m_to.getWidth();
   				break;
   				
    		default:
    			break;
    		}

    		m_drawer.start(fromX, fromY);

    		switch (m_type) {
    		case start_end:
    			// On one row with the target to the left, the path is a straight line. It steps
    			// back by OFFSET_X and then drops to the target row when there is room. Otherwise
    			// it detours via a row OFFSET_Y away. For example, fromX 0.40 and toX 0.30 on
    			// different rows gives left to 0.37, vertical, then left to 0.30.
    			if (fromY == toY && toX < fromX) {
    				m_drawer.horzLineTo(toX);
        		}
        		else if (toX < fromX - OFFSET_X) {
    				m_drawer.horzLineTo(fromX - OFFSET_X);
    				m_drawer.vertLineTo(toY);
    				m_drawer.horzLineTo(toX);
        		}
        		else {
        			int midY = toY < fromY ? fromY - OFFSET_Y : fromY + OFFSET_Y;
        			m_drawer.horzLineTo(fromX - OFFSET_X);
        			m_drawer.vertLineTo(midY);
        			m_drawer.horzLineTo(toX + OFFSET_X);
        			m_drawer.vertLineTo(toY);
        			m_drawer.horzLineTo(toX);
        		}
    			break;
        		
    		case same_activity:
    		case end_start:
        		// Example with no room: fromX 0.50, toX 0.51, fromY 100, toY 150. The path goes
        		// right to 0.53, down to 118, left to 0.48, down to 150, then right to 0.51.
        		if (fromY == toY && toX > fromX) {
        			m_drawer.horzLineTo(toX);
        		}
        		else if (toX > fromX + OFFSET_X) {
    				m_drawer.horzLineTo(fromX + OFFSET_X);
    				m_drawer.vertLineTo(toY);
    				m_drawer.horzLineTo(toX);
        		}
        		else {
        			int midY = toY < fromY ? fromY - OFFSET_Y : fromY + OFFSET_Y;
        			m_drawer.horzLineTo(fromX + OFFSET_X);
        			m_drawer.vertLineTo(midY);
        			m_drawer.horzLineTo(toX - OFFSET_X);
        			m_drawer.vertLineTo(toY);
        			m_drawer.horzLineTo(toX);
        		}
    			break;
        		
    		case end_end:
    			if (fromY == toY) {
    				// On the same row the path loops OFFSET_Y above it; fromY 50 gives a loop at y
    				// 32.
    				int midY = fromY - OFFSET_Y;
    				m_drawer.horzLineTo(fromX + OFFSET_X);
    				m_drawer.vertLineTo(midY);
    				m_drawer.horzLineTo(toX + OFFSET_X);
        			m_drawer.vertLineTo(toY);
        			m_drawer.horzLineTo(toX);
    			}
    			else {
    				// Across rows the path passes right of the further end, so fromX 0.6 and toX
    				// 0.4 turn at 0.63.
    				double rightX = Math.max(fromX, toX) + OFFSET_X;
    				m_drawer.horzLineTo(rightX);
    				m_drawer.vertLineTo(toY);
    				m_drawer.horzLineTo(toX);
    			}
    			break;
    			
    		case start_start:
    			if (fromY == toY) {
    				int midY = fromY - OFFSET_Y;
    				m_drawer.horzLineTo(fromX - OFFSET_X);
    				m_drawer.vertLineTo(midY);
    				m_drawer.horzLineTo(toX - OFFSET_X);
        			m_drawer.vertLineTo(toY);
        			m_drawer.horzLineTo(toX);
    			}
    			else {
    				// This mirrors end_end on the left side; fromX 0.2 and toX 0.3 turn at 0.17.
    				double leftX = Math.min(fromX, toX) - OFFSET_X;
    				m_drawer.horzLineTo(leftX);
    				m_drawer.vertLineTo(toY);
    				m_drawer.horzLineTo(toX);
    			}
    			break;
    		}    		
    	}
    	
    	m_drawer.finish();
    	
    	// Runs after finish and recolors all six lines, hidden ones included, with the source
    	// bar's color.
    	if (m_type == Schedule.Constraint.Type.same_activity) {
    		String color = m_from.getColor();
    		for (Line line : m_drawer.m_lines) {
    			line.getElement().getStyle().setProperty("borderTopColor", color);
    			line.getElement().getStyle().setProperty("borderLeftColor", color);
    		}
    	}
    }
    
	public void setSelected(boolean selected) {
		setStyleName("Selected", selected);
	}
	
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}

	@Override
	public void onPositionChanged() {
		// Lays out at once on each position change rather than through m_layoutCmd.
		doLayout();
	}	
}
