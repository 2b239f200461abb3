package com.branerix.component.client.widgets.chart;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.events.StateChangeEvent;

import java.util.Objects;

/**
 * Axis for a {@link Chart}.
 *
 * @param <T> The data point type for this axis.
 */
public abstract class Axis<T>{
   /**
    * Denotes a positioning for axis elements.
    */
   public enum Placement{
      LEFT,
      RIGHT,
      TOP,
      BOTTOM
   }

   /**
    * Title position for an axis.
    */
   public enum TitlePosition{
      /** Title isn't rendered. */
      HIDDEN,
      /** Title at the start of the axis. */
      START,
      /** Title at the middle of the axis. */
      MIDDLE,
      /** Title at the end of the axis. */
      END
   }

   /** The event bus for this axis. */
   private final SimpleEventBus m_eventBus = new SimpleEventBus();

   /** Value formatter. */
   private Formatter<T> m_formatter = null;

   /** The line color. */
   private Color m_lineColor = Color.BLACK;

   /** The line style. */
   private LineStyle m_lineStyle = new LineStyle(DashType.SOLID, 1);

   /** The grid line color. */
   private Color m_gridLineColor = new Color(192, 192, 192);

   /** The grid line style. */
   private LineStyle m_gridLineStyle = new LineStyle(DashType.SOLID, 1);

   /** Label angle in degrees. */
   private double m_labelAngle = 0;

   /** Distance between label & axis in pixels. */
   private double m_labelDistance = 6;

   /** Label color. */
   private Color m_labelColor = Color.BLACK;

   /** The tick style. */
   private TickStyle m_tickStyle = TickStyle.OUTSIDE;

   /** The tick size. */
   private double m_tickSize = 4;

   /** The axis title. */
   private String m_title = "";

   /** The axis title position. */
   private TitlePosition m_titlePosition = TitlePosition.MIDDLE;

   /** Axis title angle in degrees. */
   private double m_titleAngle = 0;

   /** Distance between title & axis in pixels. */
   private double m_titleDistance = 6;

   /**
    * Sets how the ticks on the axis are rendered.
    *
    * @throws AssertionError If the style is null.
    * @see #getTickStyle()
    */
   public void setTickStyle(final TickStyle style){
      // The assert only runs when assertions are enabled. Setting the current style again fires no
      // state change.
      assert style != null;

      if (!Objects.equals(m_tickStyle, style)) {
         m_tickStyle = style;
         onStateChange();
      }
   }

   /**
    * Returns how the ticks on the axis are rendered.
    *
    * @see #setTickStyle(TickStyle)
    */
   public final TickStyle getTickStyle(){
      return m_tickStyle;
   }

   /**
    * Sets the size of the axis ticks.
    *
    * @see #getTickSize()
    */
   public void setTickSize(final double size){
      // Unlike the guarded setters, this fires a state change on every call, even when the value
      // is unchanged.
      m_tickSize = size;
      onStateChange();
   }

   /**
    * Returns the size of the axis ticks.
    *
    * @see #setTickSize(double)
    */
   public final double getTickSize(){
      return m_tickSize;
   }

   /**
    * Sets the line color.
    *
    * @throws AssertionError If the color is null.
    * @see #getLineColor()
    */
   public void setLineColor(final Color color){
      assert color != null;

      if (!Objects.equals(m_lineColor, color)) {
         m_lineColor = color;
         onStateChange();
      }
   }

   /**
    * Returns the line color.
    *
    * @see #setLineColor(Color)
    */
   public final Color getLineColor(){
      return m_lineColor;
   }

   /**
    * Sets the line style.
    *
    * @throws AssertionError If the style is null.
    * @see #getLineStyle()
    */
   public void setLineStyle(final LineStyle style){
      assert style != null;

      // The comparison uses Objects.equals, so whether a distinct but equal LineStyle counts as
      // unchanged depends on how LineStyle defines equals.
      if (!Objects.equals(m_lineStyle, style)) {
         m_lineStyle = style;
         onStateChange();
      }
   }

   /**
    * Returns the line style.
    *
    * @see #setLineStyle(LineStyle)
    */
   public final LineStyle getLineStyle(){
      return m_lineStyle;
   }

   /**
    * Sets the grid line color.
    *
    * @throws AssertionError If the color is null.
    * @see #getGridLineColor()
    */
   public void setGridLineColor(final Color color){
      assert color != null;

      if (!Objects.equals(m_gridLineColor, color)) {
         m_gridLineColor = color;
         onStateChange();
      }
   }

   /**
    * Returns the grid line color.
    *
    * @see #setGridLineColor(Color)
    */
   public final Color getGridLineColor(){
      return m_gridLineColor;
   }

   /**
    * Sets the grid line style.
    *
    * @throws AssertionError If the style is null.
    * @see #getGridLineStyle()
    */
   public void setGridLineStyle(final LineStyle style){
      assert style != null;

      if (!Objects.equals(m_gridLineStyle, style)) {
         m_gridLineStyle = style;
         onStateChange();
      }
   }

   /**
    * Returns the grid line style.
    *
    * @see #setGridLineStyle(LineStyle)
    */
   public final LineStyle getGridLineStyle(){
      return m_gridLineStyle;
   }

   /**
    * Sets the axis title. Must not be null.
    *
    * @throws AssertionError if the title is null.
    * @see #getTitle()
    */
   public void setTitle(final String title){
      assert title != null;

      // The current title starts as an empty string, and an identical text skips the event.
      if (!m_title.equals(title)) {
         m_title = title;
         onStateChange();
      }
   }

   /**
    * Returns the axis title.
    *
    * @see #setTitle(String)
    */
   public final String getTitle(){
      return m_title;
   }

   /**
    * Sets the position where the axis title is located. Must not be null.
    *
    * @throws AssertionError If the position is null.
    * @see #getTitlePosition()
    */
   public void setTitlePosition(final TitlePosition position){
      assert position != null;

      // Enum constants are singletons, so an identity comparison is enough.
      if (m_titlePosition != position) {
         m_titlePosition = position;
         onStateChange();
      }
   }

   /**
    * Returns the position where the axis title is located.
    *
    * @see #setTitlePosition(Axis.TitlePosition)
    */
   public TitlePosition getTitlePosition(){
      return m_titlePosition;
   }

   /**
    * Sets the rotation of the axis title.
    *
    * @see #getTitleAngle()
    */
   public void setTitleAngle(final double angle){
      // This fires on every call because there is no equality check.
      m_titleAngle = angle;
      onStateChange();
   }

   /**
    * Returns the rotation of the axis title.
    *
    * @see #setTitleAngle(double)
    */
   public final double getTitleAngle(){
      return m_titleAngle;
   }

   /**
    * Sets the distance between the title & axis.
    *
    * @see #getTitleDistance()
    */
   public void setTitleDistance(final double distance){
      m_titleDistance = distance;
      onStateChange();
   }

   /**
    * Returns the distance between title & axis.
    *
    * @see #setTitleDistance(double)
    */
   public final double getTitleDistance(){
      return m_titleDistance;
   }

   /**
    * Sets the label color.
    *
    * @see #getLabelColor()
    */
   public void setLabelColor(final Color color){
      // There is no null assert here, unlike for the line and grid colors. The value is stored and
      // the event fires on every call.
      m_labelColor = color;
      onStateChange();
   }

   /**
    * Returns the label color.
    *
    * @see #setLabelColor(Color)
    */
   public final Color getLabelColor(){
      return m_labelColor;
   }

   /**
    * Sets the amount of degrees the labels are rotated when rendered.
    *
    * @see #getLabelAngle()
    */
   public void setLabelAngle(final double angle){
      m_labelAngle = angle;
      onStateChange();
   }

   /**
    * Returns the distance between label and chart.
    *
    * @see #setLabelDistance(double)
    */
   public final double getLabelDistance(){
      return m_labelDistance;
   }

   /**
    * Sets the distance between label and chart.
    *
    * @see #getLabelDistance()
    */
   public void setLabelDistance(final double distance){
      m_labelDistance = distance;
      onStateChange();
   }

   /**
    * Returns the amount of degrees the labels are rotated when rendered.
    *
    * @see #setLabelAngle(double)
    */
   public final double getLabelAngle(){
      return m_labelAngle;
   }

   /**
    * Sets the formatter used to convert this axis' value type to text. If this is null, the value
    * is converted by calling {@link Object#toString()}.
    */
   public void setFormatter(final Formatter<T> formatter){
      // This is a reference comparison, so a different formatter instance fires a state change
      // even if it formats the same way.
      if (m_formatter != formatter) {
         m_formatter = formatter;
         onStateChange();
      }
   }

   /**
    * Subscribe to state changes.
    */
   public HandlerRegistration addStateChangeHandler(final StateChangeEvent.Handler handler){
      // Keep the returned registration to remove the handler later.
      return m_eventBus.addHandler(StateChangeEvent.getType(), handler);
   }

   /**
    * Indicates that the state of the axis has changed.
    */
   protected void onStateChange(){
      // SimpleEventBus calls its handlers before fireEvent returns, so every setter that calls
      // this notifies listeners synchronously.
      m_eventBus.fireEvent(new StateChangeEvent());
   }

   /**
    * Formats the specified value into a string.
    */
   final String format(final T value){
      // Without a formatter the value's toString is used, so a null value throws here. The
      // category renderer skips null categories before calling this.
      if (m_formatter != null) { return m_formatter.format(value); }

      // Format value using the default toString method
      return value.toString();
   }

   /**
    * Creates an object that renders this axis in a chart.
    */
   public abstract AxisRenderer<? super T, ?> createRenderer(Chart<?> chart);

   /**
    * Formats an object.
    *
    * @param <T> The value type to format.
    */
   public interface Formatter<T>{
      /**
       * Formats the specified value, returning a displayable string.
       */
      String format(T value);
   }
}
