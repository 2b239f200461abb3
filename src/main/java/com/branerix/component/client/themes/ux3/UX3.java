/*
 * Defines the UX3 theme: a fixed set of hex color strings, a localized name lookup for the named
 * ones, a 21-color palette, and one instance of each widget resource bundle. Loading the class
 * runs the static block at the end, which obtains a Registrar through GWT.create and calls its
 * register method; PALETTE is declared earlier in textual order, so it is already assigned by
 * then. Constructing a UX3 fills the shared static name map in Colors, which getColorName and
 * isDefaultColor read. The overrides getPaletteColors and getColorResources expose the generated
 * palette and, by scheme type, one of five per-instance color-scheme bundles.
 */
package com.branerix.component.client.themes.ux3;

import com.google.gwt.core.client.GWT;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.themes.ThemeColor;
import com.branerix.component.client.themes.ux3.resources.AboutDialogResources;
import com.branerix.component.client.themes.ux3.resources.AccordionResources;
import com.branerix.component.client.themes.ux3.resources.ButtonResources;
import com.branerix.component.client.themes.ux3.resources.CalendarPopupResources;
import com.branerix.component.client.themes.ux3.resources.CarouselResources;
import com.branerix.component.client.themes.ux3.resources.ChartContainerResources;
import com.branerix.component.client.themes.ux3.resources.ChartResources;
import com.branerix.component.client.themes.ux3.resources.CheckboxResources;
import com.branerix.component.client.themes.ux3.resources.ColorFieldResources;
import com.branerix.component.client.themes.ux3.resources.ColorSchemeAppNavResources;
import com.branerix.component.client.themes.ux3.resources.ColorSchemeFormResources;
import com.branerix.component.client.themes.ux3.resources.ColorSchemeGridHeaderResources;
import com.branerix.component.client.themes.ux3.resources.ColorSchemeScrollbarResources;
import com.branerix.component.client.themes.ux3.resources.ColorSchemeToolbarResources;
import com.branerix.component.client.themes.ux3.resources.ColorpickerResources;
import com.branerix.component.client.themes.ux3.resources.ComboBoxResources;
import com.branerix.component.client.themes.ux3.resources.CoreResources;
import com.branerix.component.client.themes.ux3.resources.DashboardButtonResources;
import com.branerix.component.client.themes.ux3.resources.DataGridResources;
import com.branerix.component.client.themes.ux3.resources.DateInputFieldResources;
import com.branerix.component.client.themes.ux3.resources.DialogWindowResources;
import com.branerix.component.client.themes.ux3.resources.DockLayoutContainerResources;
import com.branerix.component.client.themes.ux3.resources.DrillbackFieldResources;
import com.branerix.component.client.themes.ux3.resources.DrilldownHeaderColumnResources;
import com.branerix.component.client.themes.ux3.resources.DropdownListboxResources;
import com.branerix.component.client.themes.ux3.resources.FieldSetResources;
import com.branerix.component.client.themes.ux3.resources.FilterOperatorResources;
import com.branerix.component.client.themes.ux3.resources.FormButtonResources;
import com.branerix.component.client.themes.ux3.resources.FramedWindowResources;
import com.branerix.component.client.themes.ux3.resources.GanttChartResources;
import com.branerix.component.client.themes.ux3.resources.ImageFieldResources;
import com.branerix.component.client.themes.ux3.resources.LabelResources;
import com.branerix.component.client.themes.ux3.resources.ListItemPanelResources;
import com.branerix.component.client.themes.ux3.resources.ListOutputFieldResources;
import com.branerix.component.client.themes.ux3.resources.LoadingIndicatorResources;
import com.branerix.component.client.themes.ux3.resources.LookupFieldResources;
import com.branerix.component.client.themes.ux3.resources.MapResources;
import com.branerix.component.client.themes.ux3.resources.MenuButtonResources;
import com.branerix.component.client.themes.ux3.resources.MenuResources;
import com.branerix.component.client.themes.ux3.resources.PickerHeaderColumnResources;
import com.branerix.component.client.themes.ux3.resources.PopupWindowResources;
import com.branerix.component.client.themes.ux3.resources.ProgressIndicatorResources;
import com.branerix.component.client.themes.ux3.resources.RadioButtonResources;
import com.branerix.component.client.themes.ux3.resources.ShortcutHelpDialogResources;
import com.branerix.component.client.themes.ux3.resources.SimpleTreeResources;
import com.branerix.component.client.themes.ux3.resources.SliderResources;
import com.branerix.component.client.themes.ux3.resources.SplitButtonResources;
import com.branerix.component.client.themes.ux3.resources.SplitLayoutPanelResources;
import com.branerix.component.client.themes.ux3.resources.StandardIconsResources;
import com.branerix.component.client.themes.ux3.resources.SuggestBoxResources;
import com.branerix.component.client.themes.ux3.resources.TabPanelResources;
import com.branerix.component.client.themes.ux3.resources.TextAreaFieldResources;
import com.branerix.component.client.themes.ux3.resources.TextInputFieldResources;
import com.branerix.component.client.themes.ux3.resources.TextOutputFieldResources;
import com.branerix.component.client.themes.ux3.resources.TimeInputFieldResources;
import com.branerix.component.client.themes.ux3.resources.ToolbarResources;
import com.branerix.component.client.themes.ux3.resources.TooltipResources;
import com.branerix.component.client.themes.ux3.resources.TreeResources;
import com.branerix.component.client.themes.ux3.resources.TriggerButtonResources;
import com.branerix.component.client.themes.ux3.resources.TriggerInputFieldResources;
import com.branerix.component.client.themes.ux3.resources.WarningHeaderColumnResources;
import com.branerix.component.client.themes.ux3.resources.WindowLayoutPanelResources;
import com.branerix.component.client.themes.ux3.resources.WindowManagerResources;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.StringUtils;

import java.util.HashMap;

/**
 * Instance state is only the resource bundles; colors, the palette and the name map are static and
 * shared by every instance.
 */
public class UX3 extends Theme {

    /**
     * Package-private, so only code in this package can create a theme instance. Each construction
     * refills the static name map; putting an existing key replaces its value, so repeated
     * construction leaves the same 28 entries.
     */
    UX3() {
        // This is the only code that fills s_colors, so getColorName and isDefaultColor find no
        // names until some UX3 has been constructed.
        Colors.instanciateColorNames();
    }
    // The palette colors are:
    //
    //   - Light Azure
    //   - Azure
    //   - Deep Azure
    //
    //   - Light Emerald
    //   - Emerald
    //   - Deep Emerald
    //
    //   - Light Amber
    //   - Amber
    //   - Deep Amber
    //
    //   - Light Ruby
    //   - Ruby
    //   - Deep Ruby
    //
    //   - Light Tourmaline
    //   - Tourmaline
    //   - Deep Tourmaline
    //
    //   - Light Amethyst
    //   - Amethyst
    //   - Deep Amethyst
    //
    //   - Light Turquoise
    //   - Turquoise
    //   - Deep Turquoise

    private static final String COLOR_LIGHT_AZURE = "#61c5ff";
    private static final String COLOR_AZURE = "#13a3f7";
    private static final String COLOR_DEEP_AZURE = "#005ce6";

    private static final String COLOR_LIGHT_EMERALD = "#9ed927";
    private static final String COLOR_EMERALD = "#2db329";
    private static final String COLOR_DEEP_EMERALD = "#00733a";

    private static final String COLOR_LIGHT_AMBER = "#ffd500";
    private static final String COLOR_AMBER = "#ffaa00";
    private static final String COLOR_DEEP_AMBER = "#ff6400";

    private static final String COLOR_LIGHT_RUBY = "#ff574d";
    private static final String COLOR_RUBY = "#d5000e";
    private static final String COLOR_DEEP_RUBY = "#b3000c";

    private static final String COLOR_LIGHT_TOURMALINE = "#ff80a2";
    private static final String COLOR_TOURMALINE = "#e63262";
    private static final String COLOR_DEEP_TOURMALINE = "#bf2951";

    private static final String COLOR_LIGHT_AMETHYST = "#c680ff";
    private static final String COLOR_AMETHYST = "#a352cc";
    private static final String COLOR_DEEP_AMETHYST = "#7533a6";

    private static final String COLOR_LIGHT_TURQUOISE = "#6dd9d1";
    private static final String COLOR_TURQUOISE = "#00c2b4";
    private static final String COLOR_DEEP_TURQUOISE = "#00898c";

    /**
     * The graphite shades, white, silver and black get names in Colors but are not listed in the
     * Palette annotation below.
     */
    private static final String COLOR_LIGHT_GRAPHITE = "#999999";
    private static final String COLOR_GRAPHITE = "#666666";
    private static final String COLOR_DEEP_GRAPHITE = "#333333";

    private static final String COLOR_WHITE = "#ffffff";
    private static final String COLOR_SILVER = "#cccccc";

    private static final String COLOR_BLACK= "#000000";

    /**
     * Enabled and read-only text use the same value, so their getters return equal strings; the
     * two constants are separate, so editing one leaves the other unchanged.
     */
    private static final String COLOR_TEXT_ENABLED = "#1a1a1a";
    private static final String COLOR_TEXT_READONLY = "#1a1a1a";
    private static final String COLOR_TEXT_DISABLED = "#777777";

    private static final String COLOR_TEXT_LABEL = "#444444";




    /**
     * Public access to the different defined colours
     */
    public static class Colors {

        /**
         * Maps a lowercase hex string to its localized display name. It is static, so all UX3
         * instances share one map, and it stays empty until instanciateColorNames runs; until then
         * getColorName returns its argument and isDefaultColor returns false.
         */
        private static HashMap<String,String> s_colors = new HashMap<String,String>();
        public static  void instanciateColorNames(){
        	// The empty string gets the Transparent label, so once the map is filled
        	// getColorName("") returns that label and isDefaultColor("") is true.
        	s_colors.put("", LabelConstants.INSTANCE.Transparent());
        	
        	// Keys are the lowercase constants; the lookups lowercase their argument, so for
        	// example "#13A3F7" becomes "#13a3f7" and finds the Azure label.
        	s_colors.put(COLOR_LIGHT_AZURE, LabelConstants.INSTANCE.LightAzure());
        	s_colors.put(COLOR_AZURE, LabelConstants.INSTANCE.Azure());
        	s_colors.put(COLOR_DEEP_AZURE, LabelConstants.INSTANCE.DeepAzure());
        	s_colors.put(COLOR_LIGHT_EMERALD, LabelConstants.INSTANCE.LightEmerald());
        	s_colors.put(COLOR_EMERALD, LabelConstants.INSTANCE.Emerald());
        	s_colors.put(COLOR_DEEP_EMERALD, LabelConstants.INSTANCE.DeepEmerald());
        	s_colors.put(COLOR_LIGHT_AMBER, LabelConstants.INSTANCE.LightAmber());
        	s_colors.put(COLOR_AMBER, LabelConstants.INSTANCE.Amber());
        	s_colors.put(COLOR_DEEP_AMBER, LabelConstants.INSTANCE.DeepAmber());
        	s_colors.put(COLOR_LIGHT_RUBY, LabelConstants.INSTANCE.LightRuby());
        	s_colors.put(COLOR_RUBY, LabelConstants.INSTANCE.Ruby());
        	s_colors.put(COLOR_DEEP_RUBY, LabelConstants.INSTANCE.DeepRuby());
        	s_colors.put(COLOR_LIGHT_TOURMALINE, LabelConstants.INSTANCE.LightTourmaline());
        	s_colors.put(COLOR_TOURMALINE, LabelConstants.INSTANCE.Tourmaline());
        	s_colors.put(COLOR_DEEP_TOURMALINE, LabelConstants.INSTANCE.DeepTourmaline());
        	s_colors.put(COLOR_LIGHT_AMETHYST, LabelConstants.INSTANCE.LightAmethyst());
        	s_colors.put(COLOR_AMETHYST, LabelConstants.INSTANCE.Amethyst());
        	s_colors.put(COLOR_DEEP_AMETHYST, LabelConstants.INSTANCE.DeepAmethyst());
        	s_colors.put(COLOR_LIGHT_TURQUOISE, LabelConstants.INSTANCE.LightTurquoise());
        	s_colors.put(COLOR_TURQUOISE, LabelConstants.INSTANCE.Turquoise());
        	s_colors.put(COLOR_DEEP_TURQUOISE, LabelConstants.INSTANCE.DeepTurquoise());
        	s_colors.put(COLOR_LIGHT_GRAPHITE, LabelConstants.INSTANCE.LightGraphite());
        	s_colors.put(COLOR_GRAPHITE, LabelConstants.INSTANCE.Graphite());
        	s_colors.put(COLOR_DEEP_GRAPHITE, LabelConstants.INSTANCE.DeepGraphite());
        	s_colors.put(COLOR_WHITE, LabelConstants.INSTANCE.White());
        	s_colors.put(COLOR_SILVER, LabelConstants.INSTANCE.Silver());
        	s_colors.put(COLOR_BLACK, LabelConstants.INSTANCE.Black());
        	
        }
        
        /**
         * Each of these getters returns the matching constant, which is the exact string used as a
         * key in the name map.
         */
        public static String getLightAzure() {
            return COLOR_LIGHT_AZURE;
        }

        public static String getAzure() {
            return COLOR_AZURE;
        }

        public static String getDeepAzure() {
            return COLOR_DEEP_AZURE;
        }

        public static String getLightEmerald() {
            return COLOR_LIGHT_EMERALD;
        }

        public static String getEmerald() {
            return COLOR_EMERALD;
        }

        public static String getDeepEmerald() {
            return COLOR_DEEP_EMERALD;
        }

        public static String getLightAmber() {
            return COLOR_LIGHT_AMBER;
        }

        public static String getAmber() {
            return COLOR_AMBER;
        }

        public static String getDeepAmber() {
            return COLOR_DEEP_AMBER;
        }

        public static String getLightRuby() {
            return COLOR_LIGHT_RUBY;
        }

        public static String getRuby() {
            return COLOR_RUBY;
        }

        public static String getDeepRuby() {
            return COLOR_DEEP_RUBY;
        }

        public static String getLightTourmaline() {
            return COLOR_LIGHT_TOURMALINE;
        }

        public static String getTourmaline() {
            return COLOR_TOURMALINE;
        }

        public static String getDeepTourmaline() {
            return COLOR_DEEP_TOURMALINE;
        }

        public static String getLightAmethyst() {
            return COLOR_LIGHT_AMETHYST;
        }

        public static String getAmethyst() {
            return COLOR_AMETHYST;
        }

        public static String getDeepAmethyst() {
            return COLOR_DEEP_AMETHYST;
        }

        public static String getLightTurquoise() {
            return COLOR_LIGHT_TURQUOISE;
        }

        public static String getTurquoise() {
            return COLOR_TURQUOISE;
        }

        public static String getDeepTurquoise() {
            return COLOR_DEEP_TURQUOISE;
        }


        public static String getGraphite() {
            return COLOR_GRAPHITE;
        }

        public static String getDeepGraphite() {
            return COLOR_DEEP_GRAPHITE;
        }

        public static String getBlack() {
            return COLOR_BLACK;
        }


        public static String getWhite() {
            return COLOR_WHITE;
        }

        public static String getSilver() {
            return COLOR_SILVER;
        }

        public static String getLightGraphite() {
            return COLOR_LIGHT_GRAPHITE;
        }


        /**
         * From here on the getters return literal hex strings that are not keys in the name map,
         * so getColorName on any of them returns the input unchanged and isDefaultColor returns
         * false.
         */
        public static String getLightAzul() {
            return "#0f7ab8";
        }

        public static String getAzul() {
            return "#0d699e";
        }

        public static String getDeepAzul() {
            return "#0c6091";
        }

        public static String getPaleBlue() {
            return "#eaf7ff";
        }

        public static String getTrueBlue() {
            return "#1293de";
        }

        public static String getDeepTrueBlue() {
            return "#118bd1";
        }

        /**
         * Same string as the enabled and read-only text colors; since no map entry exists for it,
         * getColorName(getLicorice()) returns "#1a1a1a".
         */
        public static String getLicorice() {
            return "#1a1a1a";
        }

        public static String getJetBlack() {
            return "#343434";
        }

        public static String getOffWhite() {
            return "#f2f2f2";
        }

        public static String getPaleGray() {
            return "#e6e6e6";
        }

        public static String getLightGray() {
            return "#bebebe";
        }

        public static String getGray() {
            return "#a2a2a2";
        }

        public static String getLightDimGray() {
            return "#808080";
        }

        public static String getDimGray() {
            return "#737373";
        }

        public static String getDeepDimGray() {
            return "#595959";
        }

        public static String getLightCoolGray() {
            // This getter and the next six return uppercase hex digits, unlike the rest, so plain
            // string equality with a lowercase spelling of the same color fails, while the name
            // lookups lowercase first and are unaffected.
            return "#EFEFEF";
        }

        public static String getMediumCoolGray() {
            return "#E3E3E3";
        }

        public static String getCoolGray() {
            return "#E0E0E0";
        }

        public static String getDeepCoolGray() {
            return "#DADADA";
        }

        public static String getLightDavysGray() {
            return "#B3B3B3";
        }

        public static String getDavysGray() {
            return "#767676";
        }

        public static String getDeepDavysGray() {
            return "#5C5C5C";
        }

        public static String getColorTextEnabled() {
            return COLOR_TEXT_ENABLED;
        }

        public static String getColorTextReadOnly() {
            return COLOR_TEXT_READONLY;
        }

        public static String getColorTextDisabled() {
            return COLOR_TEXT_DISABLED;
        }

        public static String getColorTextLabel() {
            return COLOR_TEXT_LABEL;
        }
         /**
          * Returns the localized name for a color in the map, otherwise the argument as given,
          * with its original case. Example: "#FFFFFF" is lowercased to "#ffffff" and yields the
          * White label, while "#FFFFFE" finds nothing and comes back as "#FFFFFE". A missing entry
          * and an empty name both fall back to the argument; a null argument throws
          * NullPointerException at toLowerCase.
          */
         public static String getColorName (String hexColor) {
        	String colorName = s_colors.get(hexColor.toLowerCase());
        	if (!StringUtils.isEmpty(colorName)){
        		return colorName;
        	}
        	return hexColor;	
        }
         
         /**
          * True exactly when getColorName would return a label rather than its input, i.e. the
          * lowercased argument maps to a non-empty name. It also throws on null, and returns false
          * for every color until the map has been filled.
          */
         public static boolean isDefaultColor (String hexColor){
        	 return !StringUtils.isEmpty (s_colors.get(hexColor.toLowerCase()));
         }
    }

    /**
     * Delegates to the generated Palette implementation; the colors come from the ThemeColor
     * annotation on Palette, not from the name map in Colors.
     */
    @Override
    public Color[] getPaletteColors() {
        return PALETTE.getColors();
    }

    /**
     * The annotation lists 21 colors, the light, base and deep shade of seven families in that
     * order, together with a shuffle seed of 57.
     */
    @ThemeColor(shuffleSeed = 57, values = { // Do not change these values
            COLOR_LIGHT_AZURE, COLOR_AZURE, COLOR_DEEP_AZURE,
            COLOR_LIGHT_EMERALD, COLOR_EMERALD, COLOR_DEEP_EMERALD,
            COLOR_LIGHT_AMBER, COLOR_AMBER, COLOR_DEEP_AMBER,
            COLOR_LIGHT_RUBY, COLOR_RUBY, COLOR_DEEP_RUBY,
            COLOR_LIGHT_TOURMALINE, COLOR_TOURMALINE, COLOR_DEEP_TOURMALINE,
            COLOR_LIGHT_AMETHYST, COLOR_AMETHYST, COLOR_DEEP_AMETHYST,
            COLOR_LIGHT_TURQUOISE, COLOR_TURQUOISE, COLOR_DEEP_TURQUOISE} )
    static interface Palette extends Theme.Palette<UX3> {
    }



    /**
     * One resource bundle per widget kind, created with each UX3 instance. The fields are final
     * and package-private, so classes in this package read them directly and the references never
     * change after construction.
     */
    final CoreResources m_core = new CoreResources();
    final FramedWindowResources m_framedWindow = new FramedWindowResources();
    final DialogWindowResources m_dialogWindow = new DialogWindowResources();
    final PopupWindowResources m_popupWindow = new PopupWindowResources();
    final ProgressIndicatorResources m_progressIndicator = new ProgressIndicatorResources();
    final WindowManagerResources m_windowManager = new WindowManagerResources();
    final GanttChartResources m_ganttChart = new GanttChartResources();
    final AboutDialogResources m_aboutDialog = new AboutDialogResources();
    final MenuResources m_menu = new MenuResources();
    final ImageFieldResources m_image = new ImageFieldResources();
    final MapResources m_map = new MapResources();
    final ButtonResources m_button = new ButtonResources();
    final MenuButtonResources m_menuButton = new MenuButtonResources();
    final SplitButtonResources m_splitButton = new SplitButtonResources();
    final TriggerButtonResources m_triggerButton = new TriggerButtonResources();
    final CheckboxResources m_checkbox = new CheckboxResources();
    final RadioButtonResources m_radioButton = new RadioButtonResources();
    final TextInputFieldResources m_textInputField = new TextInputFieldResources();
    final TextOutputFieldResources m_textOutputField = new TextOutputFieldResources();
    final ComboBoxResources m_comboBox = new ComboBoxResources();
    final SuggestBoxResources m_suggestBox = new SuggestBoxResources();
    final LookupFieldResources m_lookupField = new LookupFieldResources();
    final DrillbackFieldResources m_drillbackField = new DrillbackFieldResources();
    final DropdownListboxResources m_dropdownListbox = new DropdownListboxResources();
    final TextAreaFieldResources m_textArea = new TextAreaFieldResources();
    final DashboardButtonResources m_dashboardButton = new DashboardButtonResources();
    final TooltipResources m_tooltip = new TooltipResources();
    final DockLayoutContainerResources m_dockcontainer = new DockLayoutContainerResources();
    final WindowLayoutPanelResources m_windowpanel = new WindowLayoutPanelResources();
    final CarouselResources m_carouselResources = new CarouselResources();
    final AccordionResources m_accordionResources = new AccordionResources();
    final TabPanelResources m_tabPanel = new TabPanelResources();
    final FieldSetResources m_fieldSet = new FieldSetResources();
    final ToolbarResources m_toolbar = new ToolbarResources();
    final DateInputFieldResources m_dateInputField = new DateInputFieldResources();
    final CalendarPopupResources m_calendarPopup = new CalendarPopupResources();
    final TimeInputFieldResources m_timeInputField = new TimeInputFieldResources();
    final LabelResources m_label = new LabelResources();
    final ListOutputFieldResources m_listOutputField = new ListOutputFieldResources();
    final StandardIconsResources m_standardIcons = new StandardIconsResources();
    final FormButtonResources m_formButton = new FormButtonResources();
    final DataGridResources m_grid = new DataGridResources();
    final PickerHeaderColumnResources m_pickerHeaderColumn = new PickerHeaderColumnResources();
    final DrilldownHeaderColumnResources m_drillbackHeaderColumn = new DrilldownHeaderColumnResources();
    final WarningHeaderColumnResources m_warningHeaderColumn = new WarningHeaderColumnResources();
    final FilterOperatorResources m_filterOperator = new FilterOperatorResources();
    final TriggerInputFieldResources m_triggerInputField = new TriggerInputFieldResources();
    final TreeResources m_tree = new TreeResources();
    final ColorpickerResources m_colorpicker = new ColorpickerResources();
    final ShortcutHelpDialogResources  m_shortcutHelpDialogResource = new ShortcutHelpDialogResources();
    final SimpleTreeResources m_simpleTreeResources = new SimpleTreeResources();
    final SplitLayoutPanelResources m_splitLayoutPanelResource = new SplitLayoutPanelResources();
    final SliderResources m_slider = new SliderResources();
    final LoadingIndicatorResources m_loadingIndicatorResources = new LoadingIndicatorResources();
    final ChartContainerResources m_chartContainerResources = new ChartContainerResources();
    final ChartResources m_chartResources = new ChartResources();
    final ColorFieldResources m_colorField = new ColorFieldResources();
    final ListItemPanelResources m_listItemPanel = new ListItemPanelResources();


    /**
     * The five bundles returned by getColorResources, one for each ColorScheme.Type case it
     * handles.
     */
    final ColorSchemeAppNavResources m_colorSchemeAppNav = new ColorSchemeAppNavResources();
    final ColorSchemeToolbarResources m_colorSchemeToolbar = new ColorSchemeToolbarResources();
    final ColorSchemeFormResources m_colorSchemeForm = new ColorSchemeFormResources();
    final ColorSchemeGridHeaderResources m_colorSchemeGridHeader = new ColorSchemeGridHeaderResources();
    final ColorSchemeScrollbarResources m_colorSchemeScrollbar = new ColorSchemeScrollbarResources();

    /**
     * Created once during class initialization through GWT deferred binding and shared by all
     * instances; being declared before the static block, it is assigned before register runs.
     */
    private static final UX3.Palette PALETTE = (UX3.Palette) GWT.create(UX3.Palette.class);

    /**
     * Fully qualified class name, so it changes if the class is renamed or moved to another
     * package, unlike getName.
     */
    public static final String getId() {
        return UX3.class.getName();
    }

    /**
     * Fixed display name, independent of the class name returned by getId.
     */
    public static final String getName() {
        return "UX3";
    }

    /**
     * Gives GWT.create a UX3-specific type to bind; its register method is inherited from
     * Theme.Registrar.
     */
    static interface Registrar extends Theme.Registrar<UX3> {
        // Nothing to add to Theme.Registrar
    }

    /**
     * Creates a registrar through deferred binding and calls register on it. The static block
     * calls this once when the class is initialized; since it is public, a further call creates
     * another registrar and calls register again.
     */
    public static final void register() {
        UX3.Registrar registrar = (UX3.Registrar) GWT.create(UX3.Registrar.class);
        registrar.register();
    }

    /**
     * Selects this instance's bundle for a scheme type: APPLICATION_NAV, TOOLBAR, FORM,
     * GRID_HEADER and SCROLLBAR each return their own field. A null type throws
     * NullPointerException at the switch.
     */
    @Override
    protected ColorScheme.Resources getColorResources(ColorScheme.Type type) {
        switch (type)
        {
        case APPLICATION_NAV:
            return m_colorSchemeAppNav;

        case TOOLBAR:
            return m_colorSchemeToolbar;

        case FORM:
            return m_colorSchemeForm;

        case GRID_HEADER:
            return m_colorSchemeGridHeader;

        case SCROLLBAR:
            return m_colorSchemeScrollbar;

        // Any other type trips the assertion when assertions are enabled; otherwise control leaves
        // the switch and the method returns null.
        default:
            assert false;
        }

        return null;
    }

    static {
        // Runs when UX3 is initialized, for example on the first call to a static method such as
        // getName or getId. Using only the nested Colors class does not trigger it, because Colors
        // is a separate class and the color fields it reads are compile-time constants.
        UX3.register();
    }
}
