/*
 * Connects drag sources and drop targets across views through one shared instance, and treats
 * files dragged in from outside the page like an ordinary drag of type "Files". A source's
 * dragstart stores the DragData it returns and shows hints on every registered target that accepts
 * that type; dragend hides them and clears the stored data. Target events resolve their data as
 * files first, else the stored source data, and reach the target only if isDropAllowed agrees. The
 * root-panel handlers and a 500 ms timer keep hints visible while files hover over the page and
 * hide them once dragover events stop.
 */
package com.branerix.component.client.utils.dnd;

import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.DragEndEvent;
import com.google.gwt.event.dom.client.DragEndHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragEnterHandler;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.utils.files.FileList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * General drop handler enables drag and drop between views.
 */
public class DragDropHandler {

    /**
     * Element property keys under which each widget's handler registrations are kept; separate
     * keys let one widget be both source and target without either unregister removing the other's
     * handlers.
     */
    private static final String TARGET_PROPERTY_HANDLERS = "DragDropHandler_HandlersTarget";
    private static final String SOURCE_PROPERTY_HANDLERS = "DragDropHandler_HandlersSource";

    /**
     * Walked by showHints and hideHints; a target joins only when its drop widget is non-null.
     */
    private final ArrayList<DropTarget> m_targets = new ArrayList<DropTarget>();
    /**
     * Guards showHints and hideHints so the many calls made on every dragover do nothing until the
     * state actually flips.
     */
    private boolean m_showingHints = false;
    /**
     * Type the current hints were shown for, so hideHints switches off exactly the targets that
     * were switched on.
     */
    private String m_showHintType = "";
    private Timer m_hintTimer = null;
    /**
     * Set at dragstart and cleared at dragend; used whenever the transfer holds no files.
     */
    private DragData<?> m_currentDragData = null;

    private static DragDropHandler s_instance;

    /**
     * Singleton instance accessor.
     *
     * @return Singleton instance
     */
    public static synchronized DragDropHandler getInstance() {
        // Created lazily; the constructor adds the root-panel handlers, so they are added only
        // once.
        if (s_instance == null) {
            s_instance = new DragDropHandler();
        }

        return s_instance;
    }

    /**
     * Registers drag source on widget.
     *
     * @param source DragSource
     */
    public void registerDragSource(final DragSource source) {
        Widget widget = source.getDragWidget();
        if (widget != null) {
            List<HandlerRegistration> regs = new ArrayList<HandlerRegistration>();

            // Without this attribute the browser does not start a drag on the element, and no
            // dragstart fires.
            widget.getElement().setAttribute("draggable", "true");

            regs.add(widget.addDomHandler(new DragStartHandler() {
                @Override
                public void onDragStart(DragStartEvent event) {
                    // Puts a placeholder text item in the transfer; the real payload stays in
                    // m_currentDragData, not in the DataTransfer.
                    event.setData("text", "dummy");
                    Element element = source.getDragElement();
                    if (element != null) {
                        // The drag image is drawn with the pointer 10 px right and 10 px down from
                        // its top-left corner.
                        event.getDataTransfer().setDragImage(element, 10, 10);
                    }
                    // onDragStart must return non-null data, because getType is called on it next.
                    m_currentDragData = source.onDragStart(event.getNativeEvent());
                    showHints(m_currentDragData.getType());
                }
            }, DragStartEvent.getType()));

            regs.add(widget.addDomHandler(new DragEndHandler() {
                @Override
                public void onDragEnd(DragEndEvent event) {
                    hideHints();
                    source.onDragEnd();
                    m_currentDragData = null;
                }
            }, DragEndEvent.getType()));

            // Kept on the element so unregisterDragSource can find and remove both handlers later.
            widget.getElement().setPropertyObject(SOURCE_PROPERTY_HANDLERS, regs);
        }
    }

    /**
     * Unregisteres drag source from widget.
     *
     * @param source DragSource
     */
    public void unregisterDragSource(DragSource source) {
        Widget widget = source.getDragWidget();
        if (widget != null) {
            widget.getElement().removeAttribute("draggable");
        }
        // Runs even for a null widget, since removeHandlersFromWidget checks null itself.
        removeHandlersFromWidget(widget, SOURCE_PROPERTY_HANDLERS);
    }

    /**
     * Registers drop target on widget.
     *
     * @param target DropTarget
     */
    public void registerDropTarget(final DropTarget target) {
        Widget widget = target.getDropWidget();
        if (widget != null) {
            m_targets.add(target);

            List<HandlerRegistration> regs = new ArrayList<HandlerRegistration>();

            regs.add(widget.addDomHandler(new DragOverHandler() {
                @Override
                public void onDragOver(final DragOverEvent event) {
                    // Dragover, dragenter and dragleave share the data resolution in
                    // handleDragOverEvent; the target's own method runs only when the drop is
                    // allowed.
                    handleDragOverEvent(target, event, new SuccessCallback<DragData<?>>() {
                        @Override
                        public void onSuccess(DragData<?> result) {
                            target.onDragOver(event, result);
                        }
                    });
                }
            }, DragOverEvent.getType()));


            regs.add(widget.addDomHandler(new DragEnterHandler() {
                @Override
                public void onDragEnter(final DragEnterEvent event) {
                    handleDragOverEvent(target, event, new SuccessCallback<DragData<?>>() {
                        @Override
                        public void onSuccess(DragData<?> result) {
                            target.onDragEnter(event, result);
                        }
                    });
                }
            }, DragEnterEvent.getType()));

            regs.add(widget.addDomHandler(new DragLeaveHandler() {
                @Override
                public void onDragLeave(final DragLeaveEvent event) {
                    handleDragOverEvent(target, event, new SuccessCallback<DragData<?>>() {
                        @Override
                        public void onSuccess(DragData<?> result) {
                            target.onDragLeave(event, result);
                        }
                    });
                }
            }, DragLeaveEvent.getType()));

            regs.add(widget.addDomHandler(new DropHandler() {
                @Override
                public void onDrop(DropEvent event) {
                    handleDropEvent(target, event);
                }
            }, DropEvent.getType()));

            widget.getElement().setPropertyObject(TARGET_PROPERTY_HANDLERS, regs);
        }
    }

    /**
     * Unregisteres drop target from widget.
     *
     * @param target DropTarget
     */
    public void unregisterDropTarget(DropTarget target) {
        Widget widget = target.getDropWidget();
        removeHandlersFromWidget(widget, TARGET_PROPERTY_HANDLERS);
        m_targets.remove(target);
    }

    /**
     * The cast relies on the list stored by the register methods; any other value under the key is
     * ignored, but the property is cleared either way.
     */
    private void removeHandlersFromWidget(Widget widget, String property) {
        if (widget != null) {
            Object object = widget.getElement().getPropertyObject(property);
            if (object instanceof List<?>) {
                for (HandlerRegistration reg : (List<HandlerRegistration>) object) {
                    reg.removeHandler();
                }
            }
            widget.getElement().setPropertyObject(property, null);
        }
    }

    private void handleDropEvent(DropTarget target, DropEvent event) {
        // Stops the browser's own drop handling, such as opening a dropped file.
        event.preventDefault();

        hideHints();
        DataTransfer dataTransfer = event.getDataTransfer();

        // Files take precedence over the stored source data.
        DragData<?> dragData = translateFileTransfer(dataTransfer);

        if (dragData == null) {
            dragData = m_currentDragData;
        }

        if ((dragData != null) && target.isDropAllowed(dragData.getType())) {
            target.onDrop(event, dragData);
        }
    }

    /**
     * Example: a file drag over a target accepting "Files" shows hints, restarts the timer,
     * prevents default, stops propagation and runs the callback; an internal drag of a type the
     * target rejects sets the drop effect to none instead.
     */
    private void handleDragOverEvent(DropTarget target, DragDropEventBase<?> event, SuccessCallback<DragData<?>> callback) {
        DataTransfer dataTransfer = event.getDataTransfer();

        DragData<?> dragData = translateFileTransfer(dataTransfer);

        if (dragData != null) {
            // Targets may stop the event before it reaches the RootPanel handler, so file drags
            // keep the hints alive here as well.
            showHints("Files");
            restartHintTimer();
        }

        if (dragData == null) {
            dragData = m_currentDragData;
        }

        if ((dragData != null) && target.isDropAllowed(dragData.getType())) {
            // Cancelling dragover is what marks the element as a valid drop zone; stopping
            // propagation keeps the root-panel handler from then setting the drop effect to none.
            event.preventDefault();
            event.stopPropagation();

            callback.onSuccess(dragData);
        } else {
            showDropEffectNone(dataTransfer);
        }
    }

    /**
     * Listens on the whole page so file drags show hints even when no target is under the pointer.
     */
    private DragDropHandler() {
        Widget container = RootPanel.get();

        container.addDomHandler(new DragOverHandler() {
            @Override
            public void onDragOver(DragOverEvent event) {
                DataTransfer dataTransfer = event.getDataTransfer();

                DragData<?> dragData = translateFileTransfer(dataTransfer);

                if (dragData != null) {
                    showHints("Files");
                    restartHintTimer();

                    // Lets the page accept a file drop, which the root drop handler below then
                    // consumes.
                    event.preventDefault();
                }

                // Reached only by events that no accepting target stopped, so the cursor shows no
                // drop is possible here.
                showDropEffectNone(dataTransfer);
            }
        }, DragOverEvent.getType());

        container.addDomHandler(new DropHandler() {
            @Override
            public void onDrop(DropEvent event) {
                // Catches drops outside any accepting target, so the browser does not open the
                // file, and hides any hints.
                hideHints();
                event.preventDefault();
                event.stopPropagation();
            }
        }, DropEvent.getType());

        // Initialize the timer which is started when DragOverEvent for files is
        // received; it hides the hints once no further DragOverEvents arrive.
        m_hintTimer = new Timer() {
            @Override
            public void run() {
                hideHints();
            }
        };
    }

    /**
     * Dragover events keep pushing the deadline back; 500 ms after the last one the timer fires
     * and hides the hints.
     */
    private void restartHintTimer() {
        // restart the drop hint timer which is started when a file is dragged over the page.
        m_hintTimer.schedule(500);
    }

    /**
     * Only the first call after hints were hidden has an effect; a different type arriving while
     * hints are shown keeps the original type.
     */
    private void showHints(String type) {
        if (!m_showingHints) {
            m_showingHints = true;
            m_showHintType = type;

            for (DropTarget target : m_targets) {
                validateTarget(target);
                if (target.isDropAllowed(type)) {
                    target.showDropHint(type, true);
                }
            }
        }
    }

    private void hideHints() {
        if (m_showingHints) {
            m_showingHints = false;

            for (DropTarget target : m_targets) {
                validateTarget(target);

                if (target.isDropAllowed(m_showHintType)) {
                    target.showDropHint(m_showHintType, false);
                }
            }
        }
    }

    private void validateTarget(DropTarget target) {
        // The check runs only when Java assertions are enabled.
        assert target.getDropWidget().isAttached();
    }

    /**
     * Returns null when the transfer is not a DataTransferEx or lists no "Files" type, and the
     * callers then fall back to m_currentDragData.
     */
    private static DragData<?> translateFileTransfer(DataTransfer transfer) {

        if (transfer instanceof DataTransferEx) {
            DataTransferEx dte = (DataTransferEx) transfer;

            Set<String> types = dte.getTypes();
            for (String type : types) {
                if ("Files".equals(type)) {
                    FileList files = dte.getFiles();
                    return new DragData<FileList>("Files", files);
                }
            }
        }

        return null;
    }

    /**
     * Has no effect unless the transfer is a DataTransferEx.
     */
    private void showDropEffectNone(DataTransfer dataTransfer) {
        if (dataTransfer instanceof DataTransferEx) {
            DataTransferEx dte = (DataTransferEx) dataTransfer;
            dte.setDropEffect(DataTransfer.DropEffect.NONE);
        }
    }
}
