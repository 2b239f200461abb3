package com.branerix.component.client.shortcut;

/**
 * A shortcut key with the description and category under which the shortcut help lists it.
 */
public class ShortcutInfo {

    public enum Category {
        ACTION, GENERAL, RECORD_NAV, SESSION_NAV
    }

    private final ShortcutKey m_key;
    private final String m_description;
    private final Category m_category;
    private final boolean m_goto;

    /**
     * @param isGoto true for a shortcut that works after the goto key only
     */
    public ShortcutInfo(ShortcutKey key, String description, Category category, boolean isGoto) {
        m_key = key;
        m_description = description;
        m_category = category;
        m_goto = isGoto;
    }

    public ShortcutKey getKey() {
        return m_key;
    }

    public String getDescription() {
        return m_description;
    }

    public Category getCategory() {
        return m_category;
    }

    public boolean isGoto() {
        return m_goto;
    }
}
