/*
 * Tests fields that carry a button: the trigger, lookup and drillback fields, the colour field
 * with its swatch popup, and the image field with delete and file drop. Handlers append a token or
 * value to the shared m_log, so one comparison of its text checks which actions fired and in what
 * order. Buttons and popups are reached by ids built from the field id, such as
 * "item-trigger-button" and "order-button", or by class name through Events.find.
 */
package com.branerix.component.client.widgets;

import static com.branerix.component.client.widgets.Events.byId;
import static com.branerix.component.client.widgets.Events.click;
import static com.branerix.component.client.widgets.Events.find;
import static com.branerix.component.client.widgets.Events.input;
import static com.branerix.component.client.widgets.Events.key;

import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.StandardIcons;
import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.themes.ux3.UX3;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.files.FileList;
import com.branerix.component.client.widgets.events.DrillbackEvent;
import com.branerix.component.client.widgets.events.LookupEvent;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Fields with a button beside them: trigger, lookup, drillback, colour and image fields.
 */
public class TriggerFieldsGwtTest extends ThemedGwtTestCase {

    private final StringBuilder m_log = new StringBuilder();

    public void testTriggerLookupAndDrillbackFieldsReportTheirButtonAndCtrlB() {
        TriggerInputField trigger = new TriggerInputField(new TextInputField(), null);
        trigger.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                m_log.append("trigger;");
            }
        });
        LookupField lookup = new LookupField(new TextInputField());
        lookup.setId("item");
        lookup.addLookupHandler(new LookupEvent.Handler() {
            @Override
            public void onLookup(LookupEvent event) {
                m_log.append("lookup;");
            }
        });
        DrillbackField drillback = new DrillbackField(new TextInputField());
        drillback.setId("order");
        drillback.addDrillbackHandler(new DrillbackEvent.Handler() {
            @Override
            public void onDrillback(DrillbackEvent event) {
                m_log.append("drillback;");
            }
        });
        RootPanel.get().add(trigger);
        RootPanel.get().add(lookup);
        RootPanel.get().add(drillback);

        // trigger() fires the click handler once; after setEnabled(false) the second call adds
        // nothing.
        trigger.trigger();
        trigger.setEnabled(false);
        trigger.trigger();
        // The lookup fires from its button and from Ctrl+B in its input. With browsing disabled,
        // neither browse() nor Ctrl+B fires. 'B' is passed as its char code, which serves as the
        // key code.
        click(byId("item-trigger-button"));
        key(input(lookup.getElement()), 'B', true, false);
        lookup.setBrowseEnabled(false);
        lookup.browse();
        key(input(lookup.getElement()), 'B', true, false);
        // The drillback fires from its button and from Ctrl+B, giving the five tokens asserted
        // below.
        click(byId("order-button"));
        key(input(drillback.getElement()), KeyCodes.KEY_B, true, false);
        assertEquals("trigger;lookup;lookup;drillback;drillback;", m_log.toString());
    }

    public void testColorFieldTakesTheSwatchPickedInItsPopup() {
        ColorField field = new ColorField();
        field.setId("tint");
        RootPanel.get().add(field);
        field.addValueChangeHandler(new ValueChangeHandler<Color>() {
            @Override
            public void onValueChange(ValueChangeEvent<Color> event) {
                m_log.append(event.getValue().toHexString());
            }
        });

        // Clicking the EditableDiv opens the colour popup, whose swatch ids end in the colour's
        // hex text. The theme colour is passed through Color.fromHexString and back so it has the
        // same hex form as those ids.
        click(find(field.getElement(), "EditableDiv"));
        String hex = Color.fromHexString(UX3.Colors.getAzure()).toHexString();
        click(byId("tint-colorpicker-popup-" + hex));
        // Picking the swatch closes the popup, fires one change with that colour and shows its hex
        // text in the field.
        assertNull(byId("tint-colorpicker"));
        assertEquals(hex, m_log.toString());
        assertEquals(hex, field.getElement().getInnerText().trim());
    }

    public void testImageFieldShowsItsImageDeletesItAndRefusesADropOfTwoFiles() {
        ImageField field = new ImageField();
        field.setId("photo");
        RootPanel.get().add(field);
        field.addValueChangeHandler(new ValueChangeHandler<ImageResource>() {
            @Override
            public void onValueChange(ValueChangeEvent<ImageResource> event) {
                m_log.append("changed to ").append(event.getValue());
            }
        });
        ImageResource save = StandardIcons.INSTANCE.icn_save();
        field.setImage(new AsyncResource<ImageResource>(save));
        Element image = field.getElement().getElementsByTagName("img").getItem(0);
        assertEquals(save.getSafeUri().asString(), image.getPropertyString("src"));

        // Clicking the Delete element fires one change to null and clears the image, so m_log
        // holds exactly "changed to null".
        click(find(field.getElement(), "Delete"));
        assertEquals("changed to null", m_log.toString());
        assertNull(field.getImage());

        // A JavaScript array of two empty objects is cast to FileList and dropped as "Files" data.
        // The field answers with a dialog holding the ImageFieldTooMany text.
        JavaScriptObject twoFiles = JavaScriptObject.createArray();
        twoFiles.<JsArray<JavaScriptObject>>cast().push(JavaScriptObject.createObject());
        twoFiles.<JsArray<JavaScriptObject>>cast().push(JavaScriptObject.createObject());
        field.onDrop(null, new DragData<FileList>("Files", twoFiles.<FileList>cast()));
        Element dialog = find(Document.get().getBody(), "DialogWindow");
        assertTrue(dialog.getInnerText().contains(LabelConstants.INSTANCE.ImageFieldTooMany()));
        // Clicking the dialog's FormButton closes it, leaving no DialogWindow in the body.
        click(find(dialog, "FormButton"));
        assertNull(find(Document.get().getBody(), "DialogWindow"));
    }
}
