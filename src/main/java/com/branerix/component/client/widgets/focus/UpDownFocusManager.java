package com.branerix.component.client.widgets.focus;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;

/**
 * This class extends the SimpleFocusManager, for implementing the up and down
 * arrow key actions alone on the focus chain.
 */
public class UpDownFocusManager extends SimpleFocusManager
{
    public UpDownFocusManager(FocusChain a_focusChain)
    {
        super(a_focusChain);
    }

    /**
     * Listens for key-down events for all of the components the the focus chain
     * and performs the following actions:
     * Down and Up arrows, will set focus to the next or previous enabled and visible fields.
     */
    @Override
    public void onKeyDown(KeyDownEvent a_event)
    {
        // This replaces the base handler entirely, so Tab and left/right arrows are not handled
        // here. Only unmodified Up and Down move focus.
        if (!a_event.isAnyModifierKeyDown())
        {
            switch (a_event.getNativeKeyCode())
            {
                case KeyCodes.KEY_UP:
                    eatEvent(a_event);
                    focusPreviousField();
                    break;

                case KeyCodes.KEY_DOWN:
                    eatEvent(a_event);
                    focusNextField();
                    break;
            }
        }
    }
}
