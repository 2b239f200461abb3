/*
 * Keeps an ordered focus sequence whose entries are either single controls or nested chains, and
 * walks it forward and backward. A walk goes into a nested chain to take its first or last
 * control. A map from control to entry position serves as a lookup cache. addControl and
 * hasControl fill it, and getField records controls taken from nested chains. A successful removal
 * clears the whole map because positions shift. findControl reads the cache first and falls back
 * to hasControl, which rescans and refills it. Running off either end of the sequence gives null;
 * this class does not wrap.
 */
package com.branerix.component.client.widgets.focus;

import com.google.gwt.user.client.ui.Focusable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * focus manager
 */
public final class SimpleFocusChain implements FocusChain {

    /**
     * One entry of the sequence, holding either a control or a nested chain but not both; isChain
     * asserts that exactly one is set.
     */
    private static final class Link {
        private Focusable m_control;
        private FocusChain m_chain;
        public final Focusable getControl() {
            return m_control;
        }
        public final FocusChain getChain() {
            return m_chain;
        }
        public final boolean isChain() {
            assert (m_control == null ^ m_chain == null);
            return m_chain != null;
        }
        public Link(Focusable a_control) {
            m_control = a_control;
        }
        public Link(FocusChain a_focusChain) {
            m_chain = a_focusChain;
        }
    }

    private final ArrayList<Link> m_chain = new ArrayList<Link>();
    private final Map<Focusable, Integer> m_index = new HashMap<Focusable, Integer>();


    public void addControl(Focusable a_control) {
        // The current size is the index the new entry is about to take. For example, with two
        // entries the control is recorded at 2.
        m_index.put(a_control, Integer.valueOf(m_chain.size()));
        m_chain.add(new Link(a_control));
    }

    public void removeControl(Focusable a_control) {
        // hasControl rescans and stores the control's current position, so the map lookup below
        // sees a fresh index.
        if (hasControl(a_control)) {
            Integer n = m_index.get(a_control);
            assert (n != null);
            Link link = m_chain.get(n.intValue());
            if (link.isChain()) {
                // remove nested node
                assert false;
            } else {
                // remove node
                m_chain.remove(link);
            }
            // need to invalidate the link index
            m_index.clear();
        }
    }

    public void addChain(FocusChain a_focusChain) {
        m_chain.add(new Link(a_focusChain));
    }

    public boolean removeChain(FocusChain a_focusChain) {
        boolean result;

        assert a_focusChain != null;

        result = false;
        for (int i = 0; i < m_chain.size(); ++i) {
            Link link = m_chain.get(i);
            if (link.getChain() == a_focusChain) {
                m_chain.remove(i);
                // need to invalidate the link index
                m_index.clear();
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null for an index outside the sequence. For a nested chain it returns that chain's
     * first or last control and caches it against this entry's index, so a later findControl on
     * that control starts from this entry.
     */
    private Focusable getField(int a_indexOfLink, boolean a_firstControlOfChain) {
        Focusable f;

        if (m_chain.isEmpty() || a_indexOfLink < 0 || a_indexOfLink >= m_chain.size()) {
            f = null;
        } else {
            Link link = m_chain.get(a_indexOfLink);
            if (link.isChain()) {
                if (a_firstControlOfChain) {
                    f = link.getChain().getFirstControl();
                } else {
                    f = link.getChain().getLastControl();
                }
                m_index.put(f, Integer.valueOf(a_indexOfLink));
            } else {
                f = link.getControl();
            }
        }
        return f;
    }

    private Focusable findControl(Focusable a_control, boolean a_after) {
        assert a_control != null;

        Focusable result;

        result = null;

        // On a cache miss, hasControl scans the sequence and stores the position, which is then
        // read again.
        Integer n = m_index.get(a_control);
        if (n == null && this.hasControl(a_control)) {
            n = m_index.get(a_control);
        }

        if (n != null) {
            Link link = m_chain.get(n.intValue());
            // A control inside a nested chain first asks that chain for its neighbour. Only when
            // the nested chain has none, because the control is at its edge, does the search move
            // to neighbouring entries.
            if (link.isChain()) {
                if (a_after) {
                    result = link.getChain().getControlAfter(a_control);
                } else {
                    result = link.getChain().getControlBefore(a_control);
                }
            }
            if (result == null) {
                if (a_after) {
                    // Trace with entries [c0, chain{x, y}, c2]: after y, the nested chain returns
                    // null, so the loop starts at entry 2 and returns c2. Before c2, entry 1 is
                    // read with getField(i, false), which gives y.
                    for (int i = n.intValue() + 1; i < m_chain.size() && result == null; ++i) {
                        result = getField(i, true);
                    }
                } else {
                    for (int i = n.intValue() - 1; i >= 0 && result == null; --i) {
                        result = getField(i, false);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasControl(Focusable a_control) {
        for (int i = 0; i < m_chain.size(); ++i) {
            Link link = m_chain.get(i);
            if (link.isChain()) {
                if (link.getChain().hasControl(a_control)) {
                    // A control found inside a nested chain is cached with the index of the entry
                    // that holds the chain.
                    m_index.put(a_control, Integer.valueOf(i));
                    return true;
                }
            } else if (link.getControl().equals(a_control)) {
                m_index.put(a_control, Integer.valueOf(i));
                return true;
            }
        }
        return false;
    }

    @Override
    public Focusable getFirstControl() {
        Focusable control;

        control = null;
        // Entries that give null, such as an empty nested chain, are skipped until one gives a
        // control.
        for (int i = 0; i < m_chain.size() && control == null; ++i) {
            control = getField(i, true);
        }
        return control;
    }

    @Override
    public Focusable getLastControl() {
        Focusable control;

        control = null;
        for (int i = m_chain.size() - 1; i >= 0 && control == null; --i) {
            control = getField(i, false);
        }
        return control;
    }

    @Override
    public Focusable getControlAfter(Focusable a_control) {
        return findControl(a_control, true);
    }

    @Override
    public Focusable getControlBefore(Focusable a_control) {
        return findControl(a_control, false);
    }
}
