/*
 * Keeps a static registry of theme definitions keyed by id and by name, builds one current theme
 * together with the themes it requires, and answers resource and stylesheet lookups against it.
 * registerTheme records a factory and required ids; create maps a name to its id, and ThemeCreator
 * builds the required themes depth-first before the theme itself, sharing instances within one
 * build and rejecting cycles. applyStyles then injects the CSS, required themes first. Themes must
 * be registered before create, which can succeed only once; getResource and getStylesheetData fall
 * back to the caller's default or an empty string while no theme exists.
 */
package com.branerix.component.client.themes;

import com.google.gwt.resources.client.CssResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Theme
{
    /**
     * A new ThemeCreator is made for each create call, so its cache and cycle set hold state for a
     * single build only.
     */
    private static final class ThemeCreator
    {
        public static Theme create (String name)
        {
            return (new ThemeCreator()).createImpl(name);
        }

        private ThemeCreator ()
        {
            m_createdThemes = new HashMap<String, Theme>();
            m_activeChain   = new HashSet<String>();
        }

        private Theme createImpl (String name)
        {
            final ThemeInformation info = s_themesById.get(name);
            if (info == null)
            {
                return null;
            }

            // add fails when the name is already on the current recursion path. For example, A
            // requires B and B requires A: createImpl(A) adds A, createImpl(B) adds B, then
            // createImpl(A) fails the add and throws.
            if (!m_activeChain.add(name))
            {
                throw new IllegalStateException("Circular inheritance in theme inheritance");
            }
            try
            {
                final String[] requiredThemeIds   = info.getRequiredThemeIds();
                final Theme[]  requiredThemes = new Theme[requiredThemeIds.length];
                for (int i = 0; i < requiredThemeIds.length; ++i)
                {
                    // The cache lets a theme required by several others be built once and shared;
                    // if A requires B and C and both require D, D is created once.
                    requiredThemes[i] = m_createdThemes.get(requiredThemeIds[i]);
                    if (requiredThemes[i] == null)
                    {
                        requiredThemes[i] = createImpl(requiredThemeIds[i]);
                        if (requiredThemes[i] == null)
                        {
                            // An unknown required id makes the whole chain return null, so create
                            // reports false.
                            return null;
                        }
                    }
                }

                final ThemeFactory<?> factory = info.getFactory();
                assert factory != null;

                final Theme theme = factory.createTheme();
                assert theme != null;

                // Every theme built here gets a non-null array, empty if it requires nothing,
                // which applyStyles, getResourceImpl and getStylesheetDataImpl all iterate.
                theme.setRequiredThemes(requiredThemes);
                m_createdThemes.put(name, theme);

                return theme;
            }
            finally
            {
                // The name is removed even on a null return or an exception, so a finished theme
                // reached again through another branch is not mistaken for a cycle.
                m_activeChain.remove(name);
            }
        }

        private final Map<String, Theme> m_createdThemes;
        private final Set<String> m_activeChain;
    }

    private static final class ThemeInformation
    {
        public ThemeInformation (String name, ThemeFactory<?> factory, String[] requiredThemeIds)
        {
            m_name             = name;
            m_factory          = factory;
            m_requiredThemeIds = requiredThemeIds;
        }

        public String getName ()
        {
            return m_name;
        }

        public ThemeFactory<?> getFactory ()
        {
            return m_factory;
        }

        public String[] getRequiredThemeIds ()
        {
            return m_requiredThemeIds;
        }

        private final String               m_name;
        private final ThemeFactory<?>      m_factory;
        private final String[]             m_requiredThemeIds;
    }

    public static interface VoidResources extends Resources<VoidResources.Resources>
    {
        public static interface Resources extends ThemedResources {}
    }

    public static interface Resources<T extends ThemedResources> {}

    public static interface Registrar<T extends Theme>
    {

        void register (String... requiredThemeIds);
    }

    /**
     * Called once per theme per build by ThemeCreator, after that theme's required themes exist; a
     * null result trips the assertion.
     */
    public static interface ThemeFactory<T extends Theme>
    {
        public abstract T createTheme ();
    }

    /**
     * Creates the Theme with a given name.
     * Theme should be created once on a startup.
     *
     * @param themeName - the Theme name
     * @return true if the Theme found and created
     * @throws IllegalStateException if the Theme was already created.
     */
    public static synchronized boolean create (String themeName) throws IllegalStateException
    {
        // A failed create leaves s_currentTheme null, so a later call may try again; only a
        // successful one blocks further calls.
        if (s_currentTheme != null)
        {
            throw new IllegalStateException("A theme has already been created");
        }
        // get the Theme Id from Name
        String id = s_themeIdsByName.get(themeName);
        if (id == null)
        {
            return false;
        }
        s_currentTheme = ThemeCreator.create(id);
        if (s_currentTheme == null)
        {
            return false;
        }
        s_currentTheme.applyStyles();
        return true;
    }

    /**
     * Returns the Theme's Resource registered under the given name.
     *
     * @param resourceName The name of the Resource which should be returned,
     *
     * @return The Resource by name or the given default one
     */
    public static <T> T getResource (String resourceName, T the_default)
    {
        // Before a successful create this always returns the_default.
        if (s_currentTheme != null)
        {
            // The cast is unchecked; a resource of the wrong type surfaces as a ClassCastException
            // where the caller uses the result.
            @SuppressWarnings("unchecked")
            T resource = (T)s_currentTheme.getResourceImpl(resourceName);
            if (resource != null)
            {
                return resource;
            }
        }
        return the_default;
    }

    public static void registerTheme (String id, String name, ThemeFactory<?> factory, String... requiredThemeIds)
    {
        final ThemeInformation oldTheme = s_themesById.get(id);
        // The old name is dropped only while it still points to this id. For example, after
        // registering a as Light, then b as Light, then a as Dark, Light maps to b and is kept.
        if (oldTheme != null && id.equals(s_themeIdsByName.get(oldTheme.getName())))
        {
            s_themeIdsByName.remove(oldTheme.getName());
        }
        s_themesById.put(id, new ThemeInformation(name, factory, requiredThemeIds));
        s_themeIdsByName.put(name, id);
    }

    public static String getStylesheetData()
    {
        return s_currentTheme != null ? s_currentTheme.getStylesheetDataImpl() : "";
    }

    private static final Map<String, ThemeInformation>     s_themesById     = new HashMap<String, ThemeInformation>();
    private static final Map<String, String>               s_themeIdsByName = new HashMap<String, String>();
    private static       Theme                             s_currentTheme   = null;

    private final Map<String, Object>    m_resources = new HashMap<String, Object>();
    private final List<CssResource>      m_styles    = new ArrayList<CssResource>();
    private       Theme[] m_requiredThemes = null;
    /**
     * Guards against injecting a shared required theme's styles more than once.
     */
    private       boolean                m_applied   = false;

    protected Theme () {
    }

    public final void registerResource (String resourceName, Object resource)
    {
        // Null resources are ignored, so a null from getResourceImpl always means no registration;
        // a repeated name overwrites the earlier one.
        if (resource != null)
        {
            m_resources.put(resourceName, resource);
        }
    }

    public final void registerStyle (CssResource style)
    {
        if (style != null)
        {
            m_styles.add(style);
        }
    }

    private final void setRequiredThemes (Theme[] requiredThemes)
    {
        m_requiredThemes = requiredThemes;
    }

    private final void applyStyles ()
    {
        if (m_applied)
        {
            return;
        }

        // Required themes inject first, so this theme's own CSS is injected after theirs.
        for (Theme theme : m_requiredThemes)
        {
            theme.applyStyles();
        }
        for (CssResource style : m_styles)
        {
            style.ensureInjected();
        }

        m_applied = true;
    }

    private final Object getResourceImpl (String resourceName)
    {
        Object resource = m_resources.get(resourceName);
        if (resource == null)
        {
            // later required themes take precedence over earlier ones
            for (int i = m_requiredThemes.length - 1; i >= 0; --i)
            {
                resource = m_requiredThemes[i].getResourceImpl(resourceName);
                if (resource != null)
                {
                    return resource;
                }
            }
        }
        return resource;
    }

    private final String getStylesheetDataImpl ()
    {
        StringBuilder builder = new StringBuilder();
        // Unlike applyStyles there is no visited check, so a theme reached through two required
        // themes contributes its text twice.
        for (Theme theme : m_requiredThemes)
        {
            builder.append(theme.getStylesheetDataImpl());
        }
        for (CssResource style : m_styles)
        {
            builder.append(style.getText());
            builder.append('\n');
        }
        return builder.toString();
    }
}
