/*
 * Tests that an Accelerator finds its letter in a label ignoring case, and that
 * AcceleratorSupplier gives menu entries distinct letters taken from their own text.
 */
package com.branerix.component.client.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.branerix.component.client.utils.AcceleratorSupplier;
import com.google.gwt.user.client.ui.HasText;

public class AcceleratorTest {

    /** A menu entry as AcceleratorSupplier sees one. */
    private static class Entry implements HasAccelerator, HasText {
        private final String m_text;
        private Accelerator m_accelerator;

        Entry(String text) {
            m_text = text;
        }

        @Override
        public String getText() {
            return m_text;
        }

        /**
         * AcceleratorSupplier only reads the text here, so setting it does nothing.
         */
        @Override
        public void setText(String text) {
        }

        @Override
        public Accelerator getAccelerator() {
            return m_accelerator;
        }

        @Override
        public void setAccelerator(Accelerator accelerator) {
            m_accelerator = accelerator;
        }
    }

    @Test
    public void acceleratorIsFoundAndComparedIgnoringCase() {
        // findInString returns the index of the first case-insensitive occurrence, or -1.
        Accelerator s = new Accelerator('s');
        assertEquals(0, s.findInString("Save"));
        // In "Print all" the 'a' sits at index 6, after "Print ".
        assertEquals(6, new Accelerator('A').findInString("Print all"));
        assertEquals(-1, s.findInString("Open"));
        assertTrue(s.equals(new Accelerator('S')));
    }

    @Test
    public void suppliedAcceleratorsAreDistinctAndSkipEntriesWithoutText() {
        Entry open = new Entry("Open");
        Entry separator = new Entry("");
        Entry options = new Entry("Options");
        Entry oo = new Entry("Oo");
        // Entries are handled in array order. "Open" takes O and the empty separator gets nothing.
        // "Options" can't reuse O, in either case, so it takes the 'p' at index 1. "Oo" has no
        // letter left and gets null.
        AcceleratorSupplier.setAccelerators(new HasAccelerator[] {open, separator, options, oo});
        assertEquals(new Accelerator('O'), open.getAccelerator());
        assertNull(separator.getAccelerator());
        assertEquals(1, options.getAccelerator().findInString("Options"));
        assertNull(oo.getAccelerator());
    }
}
