package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PostMessageReceiver {

    /** Handlers of messages */
    private HashMap<String, MessageHandler> m_handlers = new HashMap<String, MessageHandler>();

    /** Create a new message receiver instance */
    public PostMessageReceiver() {
        // Forward messages from parent to this object
        initMessageListener();
    }

    /** Registers a new message handler */
    public void registerMessageHandler(String type, MessageHandler handler) {
        m_handlers.put(type, handler);
    }

    /**
     * Unregisters a message handler. Convenience implementation that is
     * equivalent to calling {@link #registerMessageHandler(String, MessageHandler)}
     * with a <code>null</code> handler.
     */
    public void unregisterMessageHandler(String type) {
        registerMessageHandler(type, null);
    }

    /**
     * Called when a new message has been received.
     */
    @SuppressWarnings("unused")
    protected void onMessageReceived(String encodedMessage) throws UnsupportedEncodingException
    {
        // Try to deserialize into a Message object
        Message message = deserializeObject(encodedMessage);

        // Forward to all registered handlers of this message type
        // We differentiate between messages for a specific type and a wildcard "all" ("*") type
        MessageHandler handler = m_handlers.get(message.getType());
        if (handler != null) {
            handler.onMessageReceived(message.getType(), message.getData());
        }
        handler = m_handlers.get("*");
        if (handler != null) {
            handler.onMessageReceived(message.getType(), message.getData());
        }
    }

    /**
     * Initialize message listener. Registers a handler for the incoming
     * PostMessage events for this window context and delegates those sent
     * from this page's origin to onMessageReceived.
     */
    private native void initMessageListener() /*-{
		var self = this;
		$wnd.addEventListener('message', $entry(function(e) {
			if (e.origin === $wnd.location.origin) {
				var encoded = e.data;
				self.@com.branerix.component.client.post.PostMessageReceiver::onMessageReceived(Ljava/lang/String;)(encoded);
			}
		}));
	}-*/;

    /**
     * Converts an encoded string to an object.
     */
    private static native Message deserializeObject(String encodedObject) /*-{
		return JSON.parse(encodedObject);
	}-*/;

    /**
     * Handler for receiving messages of a certain type
     */
    public interface MessageHandler {

        /**
         * Called when a new message of this type has been received.
         *
         * @param type Message type
         * @param data Message data (type of data depends on message type)
         */
        void onMessageReceived(String type, JavaScriptObject data);
    }
}
