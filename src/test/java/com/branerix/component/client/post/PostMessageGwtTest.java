/*
 * Runs in the browser and checks cross-window message delivery end to end: two handlers log what
 * they receive into one shared buffer, three messages are sent, and the check runs asynchronously
 * when the wildcard handler sees the done message.
 */
package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.junit.client.GWTTestCase;

/**
 * A message posted to the parent window reaches the receiver's handlers of its type and of "*";
 * one from another origin reaches none.
 */
public class PostMessageGwtTest extends GWTTestCase {

    /**
     * Both handlers append here, so its final content records which handlers ran and in what
     * order.
     */
    private final StringBuilder m_log = new StringBuilder();

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    public void testAPostedMessageReachesTheHandlersOfItsTypeAndTheWildcard() {
        PostMessageReceiver receiver = new PostMessageReceiver();
        receiver.registerMessageHandler("wbData", new PostMessageReceiver.MessageHandler() {
            @Override
            public void onMessageReceived(String type, JavaScriptObject data) {
                m_log.append(type).append(' ').append(data.<WorkbenchData>cast().getConId()).append(';');
            }
        });
        receiver.registerMessageHandler("*", new PostMessageReceiver.MessageHandler() {
            @Override
            public void onMessageReceived(String type, JavaScriptObject data) {
                m_log.append("any ").append(type).append(';');
                if (type.equals("done")) {
                    // The wbData handler logs before the wildcard for the same message, done
                    // reaches only the wildcard, and no c7 entry appears.
                    assertEquals("wbData c42;any wbData;any done;", m_log.toString());
                    finishTest();
                }
            }
        });
        // Unregistering a type that has no handler must leave the two registered handlers working.
        receiver.unregisterMessageHandler("other");

        Message message = Message.create("wbData");
        WorkbenchData data = WorkbenchData.create();
        data.setConId("c42");
        message.setData(data);
        // Delivery is asynchronous, so the test waits up to 5000 ms for finishTest and fails on
        // timeout if done never arrives.
        delayTestFinish(5000);
        // Dispatched before the real posts, so if it were accepted its c7 entry would show up in
        // the log.
        postFromOtherOrigin("{\"type\": \"wbData\", \"data\": {\"conId\": \"c7\"}}");
        PostMessageSender.postMessageToParent(message);
        PostMessageSender.postMessageToParent(Message.create("done"));
    }

    /** A message as another site's page sends it to this window. */
    private static native void postFromOtherOrigin(String data) /*-{
        $wnd.dispatchEvent(new $wnd.MessageEvent('message', { data: data, origin: 'http://other.example' }));
    }-*/;
}
