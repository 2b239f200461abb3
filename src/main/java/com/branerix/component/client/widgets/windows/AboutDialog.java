package com.branerix.component.client.widgets.windows;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.Label;

/**
 * The AboutDialog is a DialogWindow showing general information about the
 * framework
 */
public class AboutDialog extends DialogWindow {


  /**
   * The resources used by {@link AboutDialog}.
   */
  public interface Resources {
    ImageResource logo();

    ImageResource dialogCloseButton();

  }

  /**
   * A theme aware version of the resources used by {@link AboutDialog}.
   */
  public interface DefaultResources extends Resources, ThemedResources {

  }

  /**
   * The resources for the about dialog.
   */
  private static final Resources DEFAULT_RESOURCES = (Resources) GWT
      .create(DefaultResources.class);

  /**
   * The CSS style name used for this class.
   */
  private static final String STYLENAME = "AboutDialog";

  /**
   * The container holding the dialog's content.
   */
  private final FlowPanel m_container = new FlowPanel();

  /**
   * A panel that will hold the close button.
   */
  private final SimplePanel m_closeButtonContainer = new SimplePanel();

  /**
   * Creates a new AboutDialog with the default resources.
   * 
   * @param windowManager
   *          the WindowManager that manages all views
   * @param title
   *          The title of the application
   * @param owner
   *          The FramedWindow this dialog belongs to (if any).
   *          Null can be provided if the AboutDialog is supposed to be closed independently.
   * @param a_content
   *          The informational text displayed
   */
  public AboutDialog(WindowManager windowManager, String title,
      FramedWindow owner, String a_content) {
    this(DEFAULT_RESOURCES, windowManager, title, owner, a_content);
  }

  /**
   * Creates a new AboutDialog with the given resources.
   * 
   * @param resources
   *          the resources to be used by this widget
   * @param windowManager
   *          the WindowManager that manages all views
   * @param title
   *          The title of the application.
   * @param owner
   *          The FramedWindow this dialog belongs to (if any).
   *          Null can be provided if the AboutDialog is supposed to be closed independently.
   * @param a_content
   *          The informational text displayed
   */
  public AboutDialog(final Resources resources,
      WindowManager windowManager, String title, final FramedWindow owner, String a_content) {
    // No window title is passed; the title appears as a label inside the content instead.
    super(windowManager, null, owner);
    addStyleName(STYLENAME);

    // Setup the image button
    final Icon closeButtonIcon = new Icon(resources.dialogCloseButton());

    final Button closeButton = new Button(closeButtonIcon);
    closeButton.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent a_event) {
        // Closes without firing a selection event; the dialog has no buttons to select.
        hide();
      }
    });
    // The id is read once, at construction; a later setId does not change this button's id.
    closeButton.setId(getId() + "dialog-close-button");
    m_closeButtonContainer.addStyleName("CloseButtonContainer");
    m_closeButtonContainer.add(closeButton);
    m_container.add(m_closeButtonContainer);

    // Add the button to the chain.
    addFocusControl(closeButton);

    // Add some informative components
    Image image = new Image(resources.logo());
    // Images and labels are added in display order: close button, logo, title, info text.
    image.addStyleName("InforLogo");
    m_container.add(image);

    Label label = new Label(title);
    label.addStyleName("ApplicationNameLabel");
    m_container.add(label);

    Label infoLabel = new Label(a_content);
    infoLabel.addStyleName("InfoLabel");
    m_container.add(infoLabel);

    // Last but not least, add the container to the dialog.
    setResizable(false, false);
    // Goes through DialogWindow.setContent, so the panel lands in the content area above the
    // footer.
    setContent(m_container);
    // No footer buttons and no defaults. A negative default of -1 also turns the frame's close
    // button off, leaving the close button in the content as the way to close.
    setButtons(new String[0], -1, -1);
  }

}
