package com.branerix.component.client.post;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Frame;

public class PostMessageSender {

    /**
     * Sends a message to the parent frame using the HTML5 <code>postMessage</code> API. It is
     * delivered only if the parent has this page's origin.
     *
     * @param message Message to send
     */
    public static void postMessageToParent(Message message) {
        // Serialize JS object
        String encoded = serializeObject(message);

        // Call out to JavaScript and let it send the message
        postToParent(encoded);
    }

    /**
     * Sends a message to the specified IFrame using the HTML5 <code>postMessage</code> API. It is
     * delivered only if the IFrame's page has this page's origin.
     *
     * @param message Message to send
     * @param iframe IFrame to receive the message
     */
    public static void postMessageToIFrame(Message message, Frame iframe) {
        // Serialize JS object
        String encoded = serializeObject(message);

        // Call out to JavaScript and let it send the message
        Element element = iframe.getElement();
        postToIFrame(encoded, element);
    }

    /**
     * Posts a message to the specified iframe. The Element must refer to an IFrame.
     */
    private static native void postToIFrame(String message, Element element) /*-{
		if( element.tagName.toUpperCase() !== 'IFRAME' ) {
			alert( 'Can only post message to IFrames in message framework!' );
			return;
		}
		
		if( !element.contentWindow ) {
			alert( 'Requesting to post message to an unloaded IFrame' );
			return;
		}
		element.contentWindow.postMessage(message, $wnd.location.origin);
	}-*/;

    /**
     * Post a message to the parent frame using PostMessage
     */
    private static native void postToParent(String message) /*-{
		console.log("postMessage - Sending PostMessage to parent");
		$wnd.parent.postMessage(message, $wnd.location.origin);
	}-*/;

    /**
     * Converts an object to an encoded string.
     */
    private static native String serializeObject(Message object) /*-{
		return JSON.stringify(object);
	}-*/;
}
