/*
 * Checks the focus chain classes and the focus manager against four stub fields: nesting, linking
 * and unlinking in SimpleFocusChain, null slots in ArrayFocusChain, and skipping and wrapping in
 * UpDownFocusManager. The chain helper builds each chain in argument order, and the tests walk it
 * with getControlAfter and getControlBefore. In the manager test each stub field calls back into
 * the manager when it gains focus, so getCurrentFocus follows the focus that the manager itself
 * moves.
 */
package com.branerix.component.client.widgets.focus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.branerix.component.client.widgets.HasReadOnly;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;

public class FocusChainTest {

    /** A field that reports focus to its manager, as the focus handlers of real fields do. */
    private static class Field implements Focusable, HasEnabled, HasReadOnly {
        private final String m_name;
        private boolean m_enabled = true;
        private boolean m_readOnly;
        /**
         * Set only by the manager test; while it is null, setFocus does nothing, so the chain
         * tests never reach a manager.
         */
        private AbstractFocusManager m_manager;

        Field(String name) {
            m_name = name;
        }

        @Override
        public void setFocus(boolean focused) {
            // Only a gain of focus is reported; setFocus(false) leaves the manager's current focus
            // unchanged.
            if (focused && m_manager != null) {
                m_manager.onFocus(this);
            }
        }

        @Override
        public boolean isEnabled() {
            return m_enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }

        @Override
        public boolean isReadOnly() {
            return m_readOnly;
        }

        @Override
        public void setReadOnly(boolean readOnly) {
            m_readOnly = readOnly;
        }

        @Override
        public int getTabIndex() {
            return 0;
        }

        @Override
        public void setAccessKey(char key) {
        }

        @Override
        public void setTabIndex(int index) {
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    private final Field a = new Field("a");
    private final Field b = new Field("b");
    private final Field c = new Field("c");
    private final Field d = new Field("d");

    /**
     * Controls are added in argument order, so chain(b, c) walks b first and then c.
     */
    private static SimpleFocusChain chain(Field... fields) {
        SimpleFocusChain chain = new SimpleFocusChain();
        for (Field field : fields) {
            chain.addControl(field);
        }
        return chain;
    }

    @Test
    public void nestedChainsAreWalkedInOrderBothWays() {
        // The flat walk order is a, b, c, d; the nested chain stands in for its two controls at
        // the place where it was added.
        SimpleFocusChain top = chain(a);
        top.addChain(chain(b, c));
        top.addControl(d);

        assertSame(b, top.getControlAfter(a));
        assertSame(c, top.getControlAfter(b));
        assertSame(d, top.getControlAfter(c));
        // d is the last control and the walk does not wrap, so nothing follows it.
        assertNull(top.getControlAfter(d));
        assertSame(c, top.getControlBefore(d));
        assertSame(a, top.getControlBefore(b));
        assertTrue(top.hasControl(c));
    }

    @Test
    public void emptyNestedChainsAreSkipped() {
        SimpleFocusChain top = chain(a);
        // An empty chain sits between a and d, and both directions step over it.
        top.addChain(new SimpleFocusChain());
        top.addControl(d);

        assertSame(d, top.getControlAfter(a));
        assertSame(a, top.getControlBefore(d));
    }

    @Test
    public void removingLinksKeepsTheNeighboursInStep() {
        SimpleFocusChain nested = chain(c);
        SimpleFocusChain top = chain(a, b);
        top.addChain(nested);
        top.addControl(d);
        assertSame(c, top.getControlAfter(b));

        // Removing b links a straight to the nested chain's c; removing the whole chain then links
        // a and d in both directions, and c is no longer found.
        top.removeControl(b);
        assertSame(c, top.getControlAfter(a));
        assertTrue(top.removeChain(nested));
        assertSame(d, top.getControlAfter(a));
        assertSame(a, top.getControlBefore(d));
        assertFalse(top.hasControl(c));
    }

    @Test
    public void arrayChainSkipsEmptySlots() {
        // The null slots sit at both ends and between the items, and getItemCount counts them all,
        // so the chain itself must skip them.
        final Field[] items = { null, a, null, b, null };
        ArrayFocusChain chain = new ArrayFocusChain() {
            @Override
            public int getItemCount() {
                return items.length;
            }

            @Override
            public Focusable getItem(int index) {
                return items[index];
            }
        };
        assertSame(a, chain.getFirstControl());
        assertSame(b, chain.getLastControl());
        assertSame(b, chain.getControlAfter(a));
        assertSame(a, chain.getControlBefore(b));
        assertNull(chain.getControlAfter(b));
        // c is not in the array, so it has no successor.
        assertNull(chain.getControlAfter(c));
    }

    @Test
    public void managerSkipsInvalidFieldsAndWraps() {
        // Every field reports to the same manager, set directly on the field's private member.
        SimpleFocusManager manager = new UpDownFocusManager(chain(a, b, c, d));
        for (Field field : new Field[] { a, b, c, d }) {
            field.m_manager = manager;
        }
        // a is disabled and c is read-only, so only b and d are valid.
        a.setEnabled(false);
        c.setReadOnly(true);

        // Focus starts on b; next skips c to reach d, next from d wraps past a to b, and previous
        // from b wraps back to d.
        b.setFocus(true);
        manager.focusNextField();
        assertSame(d, manager.getCurrentFocus());
        manager.focusNextField();
        assertSame(b, manager.getCurrentFocus());
        manager.focusPreviousField();
        assertSame(d, manager.getCurrentFocus());
        assertSame(b, manager.getFirstValidControl(true));

        // With b and d disabled as well, no field is valid: the manager drops its current focus,
        // cannot restore one, and finds nothing at or after d.
        b.setEnabled(false);
        d.setEnabled(false);
        manager.focusNextField();
        assertNull(manager.getCurrentFocus());
        assertFalse(manager.restoreFocus(false));
        assertNull(manager.findValidControlAtOrAfter(d, true));
    }
}
