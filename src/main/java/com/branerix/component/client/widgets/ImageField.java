package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.typedarrays.shared.ArrayBuffer;
import com.google.gwt.typedarrays.shared.Int8Array;
import com.google.gwt.typedarrays.shared.TypedArrays;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.Base64;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.utils.files.File;
import com.branerix.component.client.utils.files.FileList;
import com.branerix.component.client.utils.files.FileReader;
import com.branerix.component.client.utils.files.events.LoadEndEvent;
import com.branerix.component.client.widgets.windows.DialogBox;
import com.branerix.component.client.widgets.windows.WindowManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Field containing an image.
 * 
 */
public class ImageField
    extends Composite
    implements HasId, HasColor, HasTooltip, HasImage, HasReadOnly, HasEnabled, HasValueChangeHandlers<ImageResource>, DropTarget, IsEnumeration
{

  /**
   * CSS and resources used by this widget.
   */
  public interface DefaultResources
      extends Resources, ThemedResources
  {
  }

  /**
   * CSS and resources used by this widget.
   */
  public interface Resources
  {

    ImageResource icnBrowse();

    ImageResource icnDelete();

    ImageResource icnProcessing();

    ImageResource icnMissing();

  }

  private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

  /** Log messages output here. */
  private static final Logger LOG = Logger.getLogger(ImageField.class.getName());

  private static final String STYLENAME = "ImageField";

  /** Styles and resources used by this widget. */
  private final Resources m_resources;

  /** Container for other widgets. */
  private final FlowPanel m_panel = new FlowPanel();

  private final FlowPanel m_controls = new FlowPanel();

  private final Image m_image = new Image();

  private final FlowPanel m_browse;

  private final Image m_browseImage;

  private final Image m_delete;

  private final FileUpload m_upload;

  private final FlowPanel m_drophint = new FlowPanel();

  private AsyncResource<ImageResource> m_resource;

  private String m_filename = null;
  private String m_imageData = null;
  private boolean m_enabled = true;
  private boolean m_readonly = false;
  private boolean m_allowDropFiles = false;
  private int m_pixelWidth  = -1;
  private int m_pixelHeight = -1;

  /**
   * Constructor.
   */
  public ImageField()
  {
    this(DEFAULT_RESOURCES);
  }

  /**
   * Constructor.
   * 
   * @param resources icons and styles.
   */
  public ImageField(Resources resources)
  {
    // Save inputs.
    m_resources = resources;

    // Setup the widget.
    initWidget(m_panel);
    setStylePrimaryName(STYLENAME);

    m_panel.add(m_image);

    m_browse = new FlowPanel();
    m_browseImage = new Image();
    m_browse.setTitle(LabelConstants.INSTANCE.ImageFieldBrowse());
    m_browse.add(m_browseImage);
    m_upload = new FileUpload();
    // Name under which the file is submitted if this input is part of a form.
    m_upload.setName("file");
    m_browse.add(m_upload);
    m_browse.setStyleName("Browse");
    m_controls.add(m_browse);

    m_delete = new Image();
    m_delete.setTitle(LabelConstants.INSTANCE.ImageFieldDelete());
    m_delete.addClickHandler(new ClickHandler()
    {
      @Override
      public void onClick(ClickEvent event)
      {
        onDeleteClicked();
      }
    });
    m_delete.setStyleName("Delete");
    m_controls.add(m_delete);

    m_panel.add(m_controls);

    m_delete.setVisible(false);
    setElementVisible(m_browse.getElement(), true);
    // The controls start transparent. showControls at the end of the constructor reveals them
    // because the field starts enabled and not read-only.
    setElementVisible(m_controls.getElement(), false);

    m_upload.addChangeHandler(new ChangeHandler()
    {
      @Override
      public void onChange(ChangeEvent event)
      {
        onFileSelected();
        // A file input fires "change" only when its value changes. Clearing it lets the user pick
        // the same file again and still get an event.
        m_upload.getElement().setPropertyString("value", "");
        m_browse.setTitle(LabelConstants.INSTANCE.ImageFieldBrowse());
      }
    });

    m_browseImage.setUrl(m_resources.icnBrowse().getSafeUri());
    m_delete.setUrl(m_resources.icnDelete().getSafeUri());

    m_drophint.setStyleName("ImageFieldDropHint");
    DivElement div1 = Document.get().createDivElement();
    div1.setInnerText(LabelConstants.INSTANCE.ImageFieldDropHint());
    m_drophint.getElement().appendChild(div1);
    m_drophint.setVisible(false);
    m_panel.add(m_drophint);

    // Runs before attachment, so this only sets the flag and onAttach performs the registration.
    // If File is unsupported, the flag stays false.
    setAllowDropFiles(true);

    setStaticAria();
    updateDynamicAria();
    showControls();
    
  }

  /**
   * Sets static roles and attributes.
   */
  private void setStaticAria()
  {
    // When ARIA is disabled, no roles or labels are written at all.
    if(!AccessibilityUtils.getAriaEnabled())
    {
      return;
    }
    Roles.getGroupRole().set(getElement());
    Roles.getPresentationRole().set(m_controls.getElement());
    Roles.getButtonRole().set(m_upload.getElement());
    Roles.getButtonRole().setAriaLabelProperty(m_upload.getElement(), LabelConstants.INSTANCE.ImageFieldBrowse());
    Roles.getImgRole().set(m_image.getElement());
    Roles.getPresentationRole().set(m_browseImage.getElement());
    Roles.getButtonRole().set(m_delete.getElement());
    Roles.getButtonRole().setAriaLabelProperty(m_delete.getElement(), LabelConstants.INSTANCE.ImageFieldDelete());
  }

  /**
   * Sets dynamic/state based roles and attributes.
   */
  private void updateDynamicAria()
  {
    if(!AccessibilityUtils.getAriaEnabled())
    {
      return;
    }
  
    // group role
    String ariaLabel = LabelConstants.INSTANCE.ImageField();
    // The label is the field name followed by a "no image" or "image set" suffix, depending on
    // whether m_resource is null.
    ariaLabel += (m_resource == null) ? 
        LabelConstants.INSTANCE.ImageFieldNoImageSet() :
        LabelConstants.INSTANCE.ImageFieldImageSet();  
    
    // The button role helper only writes aria-label here. The outer element keeps the group role
    // set in setStaticAria.
    Roles.getButtonRole().setAriaLabelProperty(getElement(), ariaLabel);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onAttach()
  {
    super.onAttach();

    if (m_allowDropFiles)
    {
      // Register this field as an accepted drop target.
      DragDropHandler.getInstance().registerDropTarget(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDetach()
  {
    // Unregister as a target.
    DragDropHandler.getInstance().unregisterDropTarget(this);

    // Base class behaviour.
    super.onDetach();
  }

  @Override
  protected void onLoad()
  {
    // Runs after attachment, when the panel has offset sizes that setPosition can use for the
    // current image or placeholder.
    final ImageResource res = (m_resource == null) ? null : m_resource.getResource();
    if (res != null)
    {
      m_image.setUrl(res.getSafeUri());
      setPosition(res.getWidth(), res.getHeight());
    }
    else if (m_resource != null)
    {
      setLoading();
    }
    else
    {
      setMissing();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setId(String id)
  {
    getElement().setId(id);
    // Child ids derive from the field id, for example "photo" gives "photo-image" and
    // "photo-delete".
    m_image.getElement().setId(id + "-image");
    m_browse.getElement().setId(id + "-browse");
    m_delete.getElement().setId(id + "-delete");
    m_drophint.getElement().setId(id + "-drophint");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return getElement().getId();
  }

  /**
   * Show or hide any editing controls, depending on the state.
   */
  private void showControls()
  {
    setElementVisible(m_controls.getElement(), isEditable());
  }

  /**
   * Test whether the field is enabled and not readonly.
   * 
   * @return true if the field is enabled.
   */
  private boolean isEditable()
  {
    return m_enabled && !m_readonly;
  }

  /**
   * Handle the input file fields 'change' event, indicating that a file has been chosen.
   */
  private void onFileSelected()
  {
    // Hidden controls are only transparent, so they still receive clicks and file choices. Every
    // entry point therefore re-checks isEditable before doing anything.
    if (isEditable())
    {
      if (!File.isSupported())
      {
        return;
      }

      // There is only one file in this list.
      FileList files = FileList.getFileList(m_upload);
      // Zero files, such as a cancelled dialog, or more than one file are ignored silently here. A
      // drop with several files shows an error instead.
      if (files.getLength() != 1)
      {
        return;
      }

      File file = files.getItem(0);
      readLocalFile(file);
    }
  }

  /**
   * Read the given local file in.
   * 
   */
  private void readLocalFile(final File file)
  {
    if (isEditable())
    {
      final FileReader reader = new FileReader();
      reader.addLoadEndHandler(new LoadEndEvent.Handler()
      {
        @Override
        public void onLoadEnd(LoadEndEvent event)
        {
          // On a read error, m_resource, m_filename and m_imageData are left unchanged.
          if (reader.getError() != FileReader.ErrorCode.None)
          {
            LOG.log(Level.SEVERE, "Error during file read");
            setImage(m_resource);
            DialogBox.error(WindowManager.getWindowManager(getElement()), null, LabelConstants.INSTANCE.ImageFieldInvalid());
            return;
          }

          // Convert to a byte array.
          byte[] data;
          try
          {
            ArrayBuffer buffer = reader.getArrayBufferResult();
            Int8Array view = TypedArrays.createInt8Array(buffer);
            // Each signed byte (-128..127) of the buffer is copied one by one into a Java byte
            // array for Base64.encode.
            data = new byte[view.byteLength()];
            for (int i = 0; i < data.length; i++)
            {
              data[i] = view.get(i);
            }
          }
          catch (Exception e)
          {
            LOG.log(Level.SEVERE, "Read local file failure", e);
            return;
          }

          // Convert to base64 string and use file.
          onFileLoaded(Base64.encode(data));
        }
      });

      // The placeholder must be shown before reading starts. readAsArrayBuffer completes
      // asynchronously, and the load-end handler registered above runs later.
      setLoading();
      reader.readAsArrayBuffer(file);
    }
  }

  /**
   * An image file of some kind has been loaded.
   * 
   * @param data base-64 encoded image data.
   */
  private void onFileLoaded(final String data)
  {
    // Convert to an image.
    final AsyncResource<ImageResource> res = ImageUtils.createImageFromBase64String("", data);
    // When no resource can be built from the data, nothing further happens.
    if (res != null)
    {
      res.addLoadHandler(new LoadHandler()
      {
        @Override
        public void onLoad(LoadEvent event)
        {
          final ImageResource img = res.getResource();
          // A 0x0 result is treated as undecodable, like null. Re-applying m_resource replaces the
          // loading placeholder with the previous image, or with the missing icon if there was
          // none.
          if (img == null || (img.getWidth() == 0 && img.getHeight() == 0))
          {
            setImage(m_resource);
            DialogBox.error(WindowManager.getWindowManager(getElement()), null, LabelConstants.INSTANCE.ImageFieldInvalid());
            return;
          }

          // -1 means no fixed size was given, so the downscale bound is the panel's current
          // rendered size.
          int width  = m_pixelWidth  == -1 ? m_panel.getOffsetWidth()  : m_pixelWidth;
          int height = m_pixelHeight == -1 ? m_panel.getOffsetHeight() : m_pixelHeight;

          // Scale the image down to an appropriate size.
          final AsyncResource<ImageResource> scaled = ImageUtils.downscaleImageToBounds(img, width, height);
          scaled.addLoadHandler(new LoadHandler()
          {
            @Override
            public void onLoad(LoadEvent event)
            {
              // Get scaled image and size.
              m_filename  = "image.png";
              setImage(scaled);

              // Ensure the data is stored as base64 string.
              final AsyncResource<String> base64Str = ImageUtils.getImageBase64String(scaled.getResource());
              base64Str.addLoadHandler(new LoadHandler()
              {
                @Override
                public void onLoad(LoadEvent event)
                {
                  // Falls back to the original, unscaled base64 data if re-encoding the scaled
                  // image produced nothing.
                  m_imageData = (base64Str.getResource() != null) ? base64Str.getResource() : data;
                  // Fired only after m_imageData is stored, so handlers that call getImageData see
                  // the new data.
                  ValueChangeEvent.fire(ImageField.this, scaled.getResource());
                }
              });
            }
          });
        }
      });
    }
  }



  /**
   * The delete control was clicked on.
   */
  private void onDeleteClicked()
  {
    if (isEditable())
    {
      setImage(null);
      m_filename = null;
      m_imageData = null;
      m_browse.setTitle(LabelConstants.INSTANCE.ImageFieldBrowse());
      ValueChangeEvent.fire(this, null);
    }
  }

  /**
   * Get the image filename.
   * 
   * @return image filename, or null if none available..
   */
  @Override
  public String getFileName()
  {
    return m_filename;
  }

  /**
   * Get the image data.
   * 
   * <p>
   * If a local file has been selected, this contains the base-64 encoded data of the scaled
   * image, or of the original file if the scaled data could not be produced.
   * </p>
   * 
   * @return base-64 encoded image data.
   */
  @Override
  public String getImageData()
  {
    return m_imageData;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setForegroundColor(String color)
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBackgroundColor(String color)
  {
    getElement().getStyle().setBackgroundColor(color);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled()
  {
    return m_enabled;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEnabled(boolean enabled)
  {
    m_enabled = enabled;

    setElementVisible(m_browse.getElement(), isEditable());
    m_delete.setVisible(m_resource != null && isEditable());
    showControls();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isReadOnly()
  {
    return m_readonly;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setReadOnly(boolean readOnly)
  {
    m_readonly = readOnly;
    setElementVisible(m_browse.getElement(), isEditable());
    m_delete.setVisible(m_resource != null && isEditable());

    showControls();
  }

  /**
   * A placeholder 'loading' image is being shown until the image has been loaded.
   */
  private void setLoading()
  {
    final ImageResource res = m_resources.icnProcessing();
    m_image.setUrl(res.getSafeUri());
    setPosition(res.getWidth(), res.getHeight());
  }

  /**
   * A placeholder 'missing' image is being shown.
   */
  private void setMissing()
  {
    final ImageResource res = m_resources.icnMissing();
    m_image.setUrl(res.getSafeUri());
    setPosition(res.getWidth(), res.getHeight());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setImage(final AsyncResource<ImageResource> image)
  {
    m_resource = image;
    if (m_resource == null)
    {
      setMissing();
    }
    else
    {
      setLoading();

      m_resource.addLoadHandler(new LoadHandler()
      {
        @Override
        public void onLoad(LoadEvent event)
        {
          // A newer setImage call may replace m_resource before this one finishes loading. Only
          // the current resource may update the element, so a slow, stale load cannot overwrite a
          // newer image.
          if (m_resource == image)
          {
            final ImageResource res = m_resource.getResource();
            if (res != null)
            {
              // setUrl shows the whole image. A resource offset inside a larger strip would
              // display the wrong area. These asserts only run when assertions are enabled.
              assert res.getLeft() == 0;
              assert res.getTop() == 0;
              m_image.setUrl(res.getSafeUri());
              setPosition(res.getWidth(), res.getHeight());
            }
          }
        }
      });
    }

    // The delete control is visible only when an image is set and the field is editable.
    m_delete.setVisible(m_resource != null && isEditable());
    updateDynamicAria();
  }

  /**
   * Set the visibility of the given element, by using it's opacity.
   * 
   * <p>
   * Unfortunately we can't just turn display on/off as this will mess up the layout, and we can't
   * use visibility as this affects all child elements. So, both cases we just use opacity.
   * </p>
   * 
   * @param element element to show/hide.
   * @param visible the visibility.
   */
  private void setElementVisible(Element element, boolean visible)
  {
    element.getStyle().setOpacity(visible ? 1 : 0);
  }

  /**
   * Set the position and size of the image element.
   * 
   * @param imgWidth image width in pixels.
   * @param imgHeight image height in pixels.
   */
  private void setPosition(int imgWidth, int imgHeight)
  {
    // Work out scaled width & height.
    final int panelWidth = m_panel.getOffsetWidth();
    final int panelHeight = m_panel.getOffsetHeight();
    // Compares aspect ratios by cross-multiplying, so there is no division. For example, a 400x100
    // image in a 200x200 panel gives 40000 >= 20000, so it is fitted to the width and becomes
    // 200x50. Integer division truncates the scaled side.
    if (imgWidth * panelHeight >= panelWidth * imgHeight)
    {
      // Scale to the panel width, if the image is too big.
      if (imgWidth > panelWidth)
      {
        imgHeight = panelWidth * imgHeight / imgWidth;
        imgWidth = panelWidth;
      }
    }
    else
    {
      // Scale to the panel height, if the image is too big.
      if (imgHeight > panelHeight)
      {
        imgWidth = panelHeight * imgWidth / imgHeight;
        imgHeight = panelHeight;
      }
    }

    // Set the size and margins such that the image is aligned centrally.
    final Style style = m_image.getElement().getStyle();
    style.setWidth(imgWidth, Style.Unit.PX);
    style.setHeight(imgHeight, Style.Unit.PX);
    // Negative half-size margins centre the element. A 200x50 image gets margins of -100px and
    // -25px.
    style.setMarginLeft(-imgWidth / 2.0, Style.Unit.PX);
    style.setMarginTop(-imgHeight / 2.0, Style.Unit.PX);
  }

  /**
   * Get the current image.
   * 
   * @return the image, null if not set.
   */
  @Override
  public AsyncResource<ImageResource> getImage()
  {
    return m_resource;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTooltip(String text)
  {
    Tooltip.setTooltip(this, text);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<ImageResource> handler)
  {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /**
   * Set whether files may be dropped onto this field.
   * 
   * @param set true to accept dropped files.
   */
  public void setAllowDropFiles(boolean set)
  {
    if (File.isSupported() && set != m_allowDropFiles)
    {
      m_allowDropFiles = set;
      // Only attached widgets are registered. onAttach registers later, and onDetach always
      // unregisters.
      if (isAttached())
      {
        // Register/unregister this field as an accepted drop target.
        if (set)
        {
          DragDropHandler.getInstance().registerDropTarget(this);
        }
        else
        {
          DragDropHandler.getInstance().unregisterDropTarget(this);
        }
      }
    }
  }

  /**
   * Test whether the given data type is acceptable.
   * 
   * @param type data type.
   * @return true if the type is acceptable, false otherwise.
   */
  @Override
  public boolean isDropAllowed(String type)
  {
    // "Files" is the drag data type browsers report for dragged files.
    return type.equals("Files");
  }

  /**
   * Get this widget.
   * 
   * @return this widget.
   */
  @Override
  public Widget getDropWidget()
  {
    return this;
  }

  /**
   * Enable/disable drop-target drag-hint.
   * 
   * @param type data type.
   * @param show true to show, false to hide.
   */
  @Override
  public void showDropHint(String type, boolean show)
  {
    if ("Files".equals(type))
    {
      // The hint appears only while the field is editable, even when a file drag is over it.
      m_drophint.setVisible(show && isEditable());
    }
  }

  /**
   * Drag entered this drop target widget.
   * 
   * @param event drag enter event.
   * @param data drag drop data.
   */
  @Override
  public void onDragEnter(DragEnterEvent event, DragData<?> data)
  {
    // Nothing.
  }

  /**
   * Drag over this drop target widget.
   * 
   * @param event drag over event.
   * @param data drag drop data.
   */
  @Override
  public void onDragOver(DragOverEvent event, DragData<?> data)
  {
    // Nothing.
  }

  /**
   * Drag left this drop target widget.
   * 
   * @param event drag leave event.
   * @param data drag drop data.
   */
  @Override
  public void onDragLeave(DragLeaveEvent event, DragData<?> data)
  {
    // Nothing.
  }

  /**
   * The mouse button has been released while dragging over this drop target widget.
   * 
   * @param event drop event.
   * @param data drag drop data.
   */
  @Override
  public void onDrop(DropEvent event, DragData<?> data)
  {
    // Load the dropped file into this field.
    if (isEditable() && data.getData() instanceof FileList)
    {
      // There must be one file dropped.
      FileList files = (FileList)data.getData();
      // A drop must carry exactly one file. Otherwise an error dialog is shown and nothing is
      // read.
      if (files.getLength() != 1)
      {
        DialogBox.error(WindowManager.getWindowManager(getElement()), null, LabelConstants.INSTANCE.ImageFieldTooMany());
      }
      else
      {
        readLocalFile(files.getItem(0));
      }
    }
  }

  /**
   * -1 for either dimension means use the panel's size. The values only affect files loaded
   * afterwards.
   */
  public void setImagePixelDimensions(int width, int height)
  {
    m_pixelWidth  = width;
    m_pixelHeight = height;
  }
}
