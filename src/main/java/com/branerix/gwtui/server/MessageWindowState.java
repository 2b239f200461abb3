package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The non-interrupting messages of an application, kept until the client fetches them.
 */
public class MessageWindowState {

    private final List<Message> m_messages = new ArrayList<Message>();

    public synchronized void addMessage(Message a_message) {
        m_messages.add(a_message);
    }

    public synchronized void addMessages(List<Message> a_messages) {
        m_messages.addAll(a_messages);
    }
}
