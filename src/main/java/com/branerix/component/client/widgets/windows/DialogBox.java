package com.branerix.component.client.widgets.windows;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.widgets.Label;

/**
 * Message boxes: dialog windows with a message and the buttons to answer it.
 */
public final class DialogBox
{
    private DialogBox()
    {
    }

    /**
     * Shows an error message with an OK button, which (as Escape and the close button do) closes it.
     *
     * @param owner the window the message is modal to, or null for a non-modal message
     */
    public static void error(WindowManager windowManager, FramedWindow owner, String message)
    {
	final DialogWindow dialog = new DialogWindow(windowManager, LabelConstants.INSTANCE.DialogBoxError(), owner);
	dialog.setImage(DialogWindow.ImageType.Error);
	dialog.setContent(new Label(message));
	dialog.setButtons(new String[] {LabelConstants.INSTANCE.DlgBtnOK()}, 0, 0);
	dialog.addSelectionHandler(new SelectionHandler<Integer>()
	{
	    @Override
	    public void onSelection(SelectionEvent<Integer> event)
	    {
		dialog.hide();
	    }
	});
	dialog.show();
    }
}
