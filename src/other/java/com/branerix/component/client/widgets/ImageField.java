/*
 * Displays one image centred in a panel, and lets the user replace it by picking or dropping a
 * single local file or clear it with a delete control shown on hover. A new file is read into
 * bytes, Base64-encoded, decoded as an image and downscaled to the panel size. Only then does it
 * become the field's image, with a fixed file name and its Base64 data, and a ValueChangeEvent
 * carries the new image. A processing icon stands in for any image while it loads. Browsing,
 * deleting, drop hints and file handling all require the field to be enabled and not read-only.
 * Registration with the shared DragDropHandler follows attachment and the allow-drop setting.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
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
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ThemedResources;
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
import com.branerix.component.client.utils.typedarrays.ArrayBuffer;
import com.branerix.component.client.utils.typedarrays.Int8Array;
import com.branerix.component.client.widgets.windows.DialogBox;
import com.branerix.component.client.widgets.windows.WindowManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageField
    extends Composite
    implements HasId, HasColor, HasTooltip, HasImage, HasReadOnly, HasEnabled,
                // Needed so we can publish value changes
                HasValueChangeHandlers<ImageResource>, DropTarget,
                IsEnumeration
{
    /**
     * Icons for the browse and delete controls, and for the placeholder shown while an image
     * loads.
     */
    public static interface Resources
    {
        public ImageResource icnBrowse();

        public ImageResource icnDelete();

        public ImageResource icnProcessing();
    }

    public static interface DefaultResources
        extends Resources, ThemedResources
    {
    }

    /**
     * Created through GWT.create, so the no-argument constructor gets the themed default icons.
     */
    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    private static final Logger LOG = Logger.getLogger(ImageField.class.getName());

    private static final String STYLENAME = "ImageField";

    private final Resources m_resources;

    private final FlowPanel m_panel = new FlowPanel();

    private final FlowPanel m_controls = new FlowPanel();
    private final Image m_image = new Image();
    private final FlowPanel m_browse;
    private final Image m_delete;
    private final FileUpload m_upload;
    private final FlowPanel m_drophint = new FlowPanel();

    /**
     * The image that is currently set; null means no image. The load handler in setImage compares
     * against it to ignore images that have since been replaced, and the delete control's
     * visibility depends on it.
     */
    private AsyncResource<ImageResource> m_resource;

    /**
     * File name and Base64 data of the current value. They are set once a picked or dropped file
     * finishes processing and cleared by delete; setImage alone leaves them unchanged.
     */
    private String m_filename = null;
    private String m_imageData = null;

    private boolean m_enabled = true;
    private boolean m_readonly = false;

    /**
     * Starts false so that the constructor's setAllowDropFiles(true) counts as a change; drops
     * stay off where File is unsupported.
     */
    private boolean m_allowDropFiles = false;

    public ImageField()
    {
        this(DEFAULT_RESOURCES);
    }

    public ImageField(Resources resources)
    {
        m_resources = resources;
        initWidget(m_panel);
        setStylePrimaryName(STYLENAME);

        m_panel.add(m_image);
        // Hidden until an image is set.
        m_image.setVisible(false);
        // Hovering asks for the browse and delete controls, but showControls keeps them hidden
        // unless the field is editable.
        m_panel.addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event)
            {
                showControls(true);
            }
        }, MouseOverEvent.getType());
        m_panel.addDomHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event)
            {
                showControls(false);
            }
        }, MouseOutEvent.getType());

        m_browse = new FlowPanel();
        Image browseImg = new Image();
        m_browse.setTitle(LabelConstants.INSTANCE.ImageFieldBrowse());
        m_browse.add(browseImg);
        // The file input sits inside the browse container, and a change on it means the user
        // picked files.
        m_upload = new FileUpload();
        m_upload.setName("file");
        m_browse.add(m_upload);
        m_browse.setStyleName("Browse");
        m_controls.add(m_browse);
        m_delete = new Image();
        m_delete.setTitle(LabelConstants.INSTANCE.ImageFieldDelete());
        m_delete.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event)
            {
                onDeleteClicked();
            }
        });
        m_delete.setStyleName("Delete");
        m_controls.add(m_delete);
        m_panel.add(m_controls);
        m_browse.setVisible(true);
        m_delete.setVisible(false);
        m_controls.setVisible(false);

        m_upload.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event)
            {
                onFileSelected();
                // Reset the input so selecting the same file again fires a change
                m_upload.getElement().setPropertyString("value", "");
                m_browse.setTitle(LabelConstants.INSTANCE.ImageFieldBrowse());
            }
        });

        browseImg.setUrl(m_resources.icnBrowse().getSafeUri());
        m_delete.setUrl(m_resources.icnDelete().getSafeUri());

        m_drophint.setStyleName("ImageFieldDropHint");
        DivElement div = Document.get().createDivElement();
        div.setInnerText(LabelConstants.INSTANCE.ImageFieldDropHint());
        m_drophint.getElement().appendChild(div);
        m_drophint.setVisible(false);
        m_panel.add(m_drophint);

        // The widget is not attached during construction, so this only sets the flag (when File is
        // supported); onAttach does the registration.
        setAllowDropFiles(true);
    }

    @Override
    protected void onAttach()
    {
        super.onAttach();
        if (m_allowDropFiles)
            DragDropHandler.getInstance().registerDropTarget(this);
    }

    @Override
    protected void onDetach()
    {
        // Drop registration lasts only while the widget is attached; onAttach restores it.
        DragDropHandler.getInstance().unregisterDropTarget(this);
        super.onDetach();
    }

    @Override
    public void setId(String id)
    {
        getElement().setId(id);
        m_image.getElement().setId(id + "-image");
        m_browse.getElement().setId(id + "-browse");
        m_delete.getElement().setId(id + "-delete");
        m_drophint.getElement().setId(id + "-drophint");
    }

    @Override
    public String getId()
    {
        return getElement().getId();
    }

    private void showControls(boolean show)
    {
        // Controls appear only when requested and the field is editable, so hovering does nothing
        // on disabled or read-only fields.
        m_controls.setVisible(show && isEditable());
    }

    private boolean isEditable()
    {
        return m_enabled && !m_readonly;
    }

    private void onFileSelected()
    {
        if (isEditable())
        {
            if (!File.isSupported())
                return;
            FileList files = FileList.getFileList(m_upload);
            // Only a single selected file is accepted. No files or several files are ignored here
            // without a message, unlike onDrop, which shows an error.
            if (files.getLength() != 1)
                return;

            readLocalFile(files.getItem(0));
        }
    }

    private void readLocalFile(File file)
    {
        if (isEditable())
        {
            // Reading is asynchronous: the processing icon appears right away, and the result is
            // handled in the load-end callback.
            final FileReader reader = new FileReader();
            reader.addLoadEndHandler(new LoadEndEvent.Handler() {
                @Override
                public void onLoadEnd(LoadEndEvent event)
                {
                    // A failed read restores the image shown before loading and reports an error;
                    // the value and events are unchanged.
                    if (reader.getError() != FileReader.ErrorCode.None)
                    {
                        LOG.log(Level.SEVERE, "Error during file read");
                        setImage(m_resource);
                        DialogBox.error(WindowManager.getWindowManager(getElement()),
                                        null, LabelConstants.INSTANCE.ImageFieldInvalid());
                        return;
                    }

                    byte data[];

                    try
                    {
                        // Copies the ArrayBuffer byte by byte through an Int8Array view into a
                        // Java byte array so it can be Base64-encoded.
                        ArrayBuffer buffer = reader.getArrayBufferResult();
                        Int8Array memory = Int8Array.createInt8Array(buffer);
                        data = new byte[memory.getByteLength()];
                        for (int i = 0; i < data.length; ++i)
                            data[i] = memory.get(i);
                    }
                    catch(Exception e)
                    {
                        LOG.log(Level.SEVERE, "Read local file failure", e);
                        return;
                    }
                    onFileLoaded(Base64.encode(data));
                }
            });
            setLoading();
            reader.readAsArrayBuffer(file);
        }
    }

    private void onFileLoaded(final String data)
    {
        // Each following step is asynchronous: decode, then downscale, then re-encode, each
        // waiting on the previous step's load event.
        final AsyncResource<ImageResource> res =
            ImageUtils.createImageFromBase64String("", data);
        if (res != null)
        {
            res.addLoadHandler(new LoadHandler() {
                @Override
                public void onLoad(LoadEvent event)
                {
                    ImageResource img = res.getResource();
                    // A missing image, or one measuring 0 by 0, counts as invalid. The previous
                    // image is restored and an error dialog is shown, so the value stays as it
                    // was.
                    if (img == null || img.getWidth() == 0 && img.getHeight() == 0)
                    {
                        setImage(m_resource);
                        DialogBox.error(WindowManager.getWindowManager(getElement()),
                                        null, LabelConstants.INSTANCE.ImageFieldInvalid());
                        return;
                    }

                    // Uses the panel's current rendered size as the bounds, so the result depends
                    // on the field's layout at that moment.
                    final AsyncResource<ImageResource> scaled =
                        ImageUtils.downscaleImageToBounds(img,
                                                          m_panel.getOffsetWidth(),
                                                          m_panel.getOffsetHeight());
                    scaled.addLoadHandler(new LoadHandler() {
                        @Override
                        public void onLoad(LoadEvent event)
                        {
                            // The stored name is fixed to image.png whatever the picked file was
                            // called.
                            m_filename = "image.png";
                            setImage(scaled);
                            final AsyncResource<String> base64Str =
                                ImageUtils.getImageBase64String(scaled.getResource());
                            base64Str.addLoadHandler(new LoadHandler() {
                                @Override
                                public void onLoad(LoadEvent event)
                                {
                                    // Falls back to the original uploaded data when re-encoding
                                    // the scaled image gives nothing. The event fires only after
                                    // m_imageData is set, so handlers can read getImageData.
                                    m_imageData = base64Str.getResource() != null ? base64Str.getResource() : data;
                                    ValueChangeEvent.fire(ImageField.this, scaled.getResource());
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void onDeleteClicked()
    {
        if (isEditable())
        {
            // setImage(null) also hides the picture and the delete control; listeners then receive
            // null as the new value.
            setImage(null);
            m_filename = null;
            m_imageData = null;
            m_browse.setTitle(LabelConstants.INSTANCE.ImageFieldBrowse());
            ValueChangeEvent.fire(this, null);
        }
    }

    @Override
    public String getFileName()
    {
        return m_filename;
    }

    @Override
    public String getImageData()
    {
        return m_imageData;
    }

    /**
     * Foreground color has no effect on this field.
     */
    @Override
    public void setForegroundColor(String color)
    {
    }

    @Override
    public void setBackgroundColor(String color)
    {
        getElement().getStyle().setBackgroundColor(color);
    }

    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Browse and delete visibility is recomputed from the editable state; the delete control
        // also needs a current image.
        m_enabled = enabled;
        m_browse.setVisible(isEditable());
        m_delete.setVisible(m_resource != null && isEditable());
        // Also hides any open hover controls as soon as the field becomes disabled.
        if (!m_enabled)
            showControls(false);
    }

    @Override
    public boolean isReadOnly()
    {
        return m_readonly;
    }

    @Override
    public void setReadOnly(boolean readOnly)
    {
        m_readonly = readOnly;
        m_browse.setVisible(isEditable());
        m_delete.setVisible(m_resource != null && isEditable());
        if (m_readonly)
            showControls(false);
    }

    /**
     * Shows the processing icon in place of the current image, sized and centred by setPosition.
     */
    private void setLoading()
    {
        ImageResource res = m_resources.icnProcessing();
        m_image.setUrl(res.getSafeUri());
        setPosition(res.getWidth(), res.getHeight());
        m_image.setVisible(true);
    }

    @Override
    public void setImage(final AsyncResource<ImageResource> image)
    {
        // m_resource is replaced at once, so a load handler for an earlier image finds it changed
        // and does nothing. This keeps a slow, superseded load from overwriting a newer image.
        m_resource = image;
        if (m_resource == null)
            m_image.setVisible(false);
        else
        {
            setLoading();
            m_resource.addLoadHandler(new LoadHandler() {
                @Override
                public void onLoad(LoadEvent event)
                {
                    if (m_resource == image)
                    {
                        ImageResource res = m_resource.getResource();
                        if (res != null)
                        {
                            // The image is shown from the resource URL with no clipping, so the
                            // resource must start at offset 0,0.
                            assert res.getLeft() == 0;
                            assert res.getTop() == 0;
                            m_image.setUrl(res.getSafeUri());
                            setPosition(res.getWidth(), res.getHeight());
                        }
                        // A load that yields no resource hides the image.
                        m_image.setVisible(res != null);
                    }
                }
            });
        }
        m_delete.setVisible(m_resource != null && isEditable());
    }

    private void setPosition(int imgWidth, int imgHeight)
    {
        int panelWidth = m_panel.getOffsetWidth();
        int panelHeight = m_panel.getOffsetHeight();

        // Compares aspect ratios by cross-multiplying instead of dividing. If the image is at
        // least as wide as the panel in proportion, width limits it; otherwise height does, and
        // images that already fit keep their size. For example, a 400x100 image in a 200x100
        // panel: 40000 >= 20000 and 400 > 200, so the height becomes 200*100/400 = 50 and the
        // width 200.
        if (imgWidth * panelHeight >= panelWidth * imgHeight)
        {
            if (imgWidth > panelWidth)
            {
                imgHeight = panelWidth * imgHeight / imgWidth;
                imgWidth = panelWidth;
            }
        }
        else
        {
            if (imgHeight > panelHeight)
            {
                imgWidth = panelHeight * imgWidth / imgHeight;
                imgHeight = panelHeight;
            }
        }

        Style style = m_image.getElement().getStyle();
        style.setWidth(imgWidth, Style.Unit.PX);
        style.setHeight(imgHeight, Style.Unit.PX);
        // Negative margins of half the size, such as -100 px and -25 px for a 200 by 50 image,
        // shift the image up and left by half its dimensions.
        style.setMarginLeft(-imgWidth / 2.0, Style.Unit.PX);
        style.setMarginTop(-imgHeight / 2.0, Style.Unit.PX);
    }

    @Override
    public AsyncResource<ImageResource> getImage()
    {
        return m_resource;
    }

    @Override
    public void setTooltip(String text)
    {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<ImageResource> handler)
    {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Does nothing where the browser lacks File support, so drops stay disabled there. While the
     * widget is detached only the flag changes, and onAttach applies it later.
     */
    public void setAllowDropFiles(boolean set)
    {
        if (File.isSupported())
        {
            if (set != m_allowDropFiles)
            {
                m_allowDropFiles = set;

                if (isAttached())
                {
                    if (set)
                        DragDropHandler.getInstance().registerDropTarget(this);
                    else
                        DragDropHandler.getInstance().unregisterDropTarget(this);
                }
            }
        }
    }

    @Override
    public boolean isDropAllowed(String type)
    {
        return type.equals("Files");
    }

    @Override
    public Widget getDropWidget()
    {
        return this;
    }

    @Override
    public void showDropHint(String type, boolean show)
    {
        if ("Files".equals(type))
        {
            // The drop hint appears only for file drags on an editable field, and any request to
            // hide it hides it.
            if (show && isEditable())
                m_drophint.setVisible(true);
            else
                m_drophint.setVisible(false);
        }
    }

    @Override
    public void onDragEnter(DragEnterEvent event, DragData<?> data)
    {
    }

    @Override
    public void onDragOver(DragOverEvent event, DragData<?> data)
    {
    }

    @Override
    public void onDragLeave(DragLeaveEvent event, DragData<?> data)
    {
    }

    @Override
    public void onDrop(DropEvent event, DragData<?> data)
    {
        if (isEditable())
        {
            // Only a FileList payload is handled, and any other drag data is ignored.
            if (data.getData() instanceof FileList)
            {
                FileList files = (FileList)data.getData();
                // Anything other than exactly one file, including an empty list, shows the
                // too-many error.
                if (files.getLength() != 1)
                {
                    DialogBox.error(WindowManager.getWindowManager(getElement()),
                                    null, LabelConstants.INSTANCE.ImageFieldTooMany());
                    return;
                }

                readLocalFile(files.getItem(0));
            }
        }
    }
}
