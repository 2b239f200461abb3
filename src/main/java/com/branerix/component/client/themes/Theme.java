/*
 * Holds the single client-side theme: themes are registered by id and display name with a factory
 * and a list of required theme ids, and create builds the named theme once, building its required
 * themes first. Lookups for resources, palettes and icon color schemes go to the current theme,
 * which checks its own entries and then its required themes from last to first, so later entries
 * in the required list win. When no theme exists or nothing is found, a default is returned.
 * registerTheme must be called before create, and create can succeed only once.
 */
package com.branerix.component.client.themes;

import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.IconColorScheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Non-instantiable class that is responsible for holding the current client-side theme.
 */
public abstract class Theme
{
   public static interface VoidResources extends Resources<VoidResources.Resources>
   {
      public static interface Resources extends ThemedResources {};
   }

   /**********************
    * Nested definitions *
    **********************/
   public interface Palette<T extends Theme>
   {
      Color[] getColors();
   }

   public static interface Resources<T extends ThemedResources>
   {
   }

   public interface Registrar<T extends Theme>
   {
      void register( String... ids );
   }

   public interface ThemeFactory<T extends Theme>
   {
      T createTheme();
   }

   /**
    * Immutable record of one registration; the required-id array is kept as passed, without a
    * copy.
    */
   static private final class ThemeInformation
   {
      /*****************
       * Public access *
       *****************/
      public ThemeInformation( String name, ThemeFactory<?> factory, String[] required_ids )
      {
         m_name = name;
         m_factory = factory;
         m_requiredThemeIds = required_ids;
      }

      public String getName()
      {
         return m_name;
      }

      public ThemeFactory<?> getFactory()
      {
         return m_factory;
      }

      public String[] getRequiredThemeIds()
      {
         return m_requiredThemeIds;
      }

      /*******************
       * Private members *
       *******************/
      private final String m_name;
      private final ThemeFactory<?> m_factory;
      private final String[] m_requiredThemeIds;
   }

   /**
    * A new instance is made for each top-level create, so m_createdThemes shares themes built
    * during that one call, while m_activeChain holds the ids currently being built further up the
    * recursion.
    */
   static private final class ThemeCreator
   {
      /****************
       * Construction *
       ****************/
      private ThemeCreator()
      {
         /* intentionally blank */
      }

      /*****************
       * Public access *
       *****************/
      static public Theme create( String theme_id )
      {
         return new ThemeCreator().createImpl( theme_id );
      }

      /*******************
       * Private members *
       *******************/

      private Theme createImpl( String theme_id )
      {
         // An unknown id, whether asked for at the top level or as a requirement, yields null,
         // which propagates up and makes Theme.create return false.
         ThemeInformation theme_info = s_themesById.get( theme_id );
         if( null == theme_info )
         {
            // Theme not registered.
            return null;
         }
         // add fails when the id is already being built higher up: if A requires B and B requires
         // A, building A adds A, building B adds B, and B's request for A fails here and throws.
         if( false == m_activeChain.add( theme_id ))
         {
            throw new IllegalStateException( "Circular inheritance in theme inheritance" );
         }
         try
         {
            final String[] required_theme_ids = theme_info.getRequiredThemeIds();
            Theme[] required_themes = new Theme[ required_theme_ids.length ];
            for( int i = 0; i < required_theme_ids.length; i++ )
            {
               // The cache is checked first so a shared requirement is built once: if A requires B
               // and C and both require D, D is created while building B and the same object is
               // reused for C.
               required_themes[ i ] = m_createdThemes.get( required_theme_ids[ i ] );
               if( null == required_themes[ i ] )
               {
                  required_themes[ i ] = createImpl( required_theme_ids[ i ] );
                  if( null == required_themes[ i ] )
                  {
                     return null;
                  }
               }
            }

            // Create!
            final ThemeFactory<?> factory = theme_info.getFactory();
            assert( null != factory );
            final Theme theme = factory.createTheme();
            assert( null != theme );
            // The array keeps the registration order of the required ids, which the last-to-first
            // lookups below depend on.
            theme.setRequiredThemes( required_themes );
            m_createdThemes.put( theme_id, theme );
            return theme;
         }
         finally
         {
            // Remove from chain.
            m_activeChain.remove( theme_id );
         }
      }

      private final Map<String, Theme> m_createdThemes = new HashMap<String, Theme>();
      private final Set<String> m_activeChain = new HashSet<String>();
   }

   /****************
    * Constructors *
    ****************/
   protected Theme()
   {
      super();
   }

   /*****************
    * Public access *
    *****************/
   static public synchronized boolean create(
      String theme_name )
      throws IllegalStateException
   {
      // Only create assigns s_currentTheme, so once it succeeds every later call throws; a failed
      // create leaves it null, so create can be tried again.
      if( null != s_currentTheme )
      {
         throw new IllegalStateException( "A theme has already been created" );
      }
      String theme_id = s_themeIdsByName.get( theme_name );
      if( null == theme_id )
      {
         // Theme not registered.
         return false;
      }
      s_currentTheme = ThemeCreator.create( theme_id );
      if( null == s_currentTheme )
      {
         return false;
      }
      s_currentTheme.applyStyles();
      return true;
   }

   static public <T> T getResource( String resource_name, T the_default )
   {
      if( null != s_currentTheme )
      {
         Object o = s_currentTheme.getResourceImpl( resource_name );
         if( null != o )
         {
            // The cast is unchecked, so a resource of the wrong type surfaces as a
            // ClassCastException where the caller uses the result, not here.
            @SuppressWarnings( "unchecked" )
            T r = (T)o;
            return r;
         }
      }
      return the_default;
   }

   static public void registerTheme(
      String theme_id, String name, ThemeFactory<?> factory,
      String... required_themes )
   {
      ThemeInformation old_theme = s_themesById.get( theme_id );
      // When an id is re-registered, its old name is dropped only if that name still maps to this
      // id, so a name since claimed by another id keeps its mapping.
      if( null != old_theme && theme_id.equals( s_themeIdsByName.get( old_theme.getName() )))
      {
         // Remove existing.
         s_themeIdsByName.remove( old_theme.getName() );
      }
      s_themesById.put( theme_id, new ThemeInformation( name, factory, required_themes ));
      // Reusing a name for a different id overwrites it here, leaving the earlier id reachable
      // only through required-id lists.
      s_themeIdsByName.put( name, theme_id );
   }

   public static String getStylesheetData()
   {
      if( null != s_currentTheme )
      {
         return s_currentTheme.getStylesheetDataImpl();
      }
      return "";
   }

   /**
    * Null values are ignored, so a registered resource cannot be cleared; registering the same
    * name again replaces it.
    */
   public final void registerResource( String resource_name, Object resource )
   {
      if( null != resource )
      {
         m_resources.put( resource_name, resource );
      }
   }

   public final void registerStyle( CssResource resource )
   {
      if( null != resource )
      {
         m_styles.add( resource );
      }
   }


   /*******************
    * Private members *
    *******************/
   private static final Color[] DEFAULT_PALETTE =
   {
      Color.BLACK,
      Color.WHITE,
   };

   public static Color[] getPalette()
   {
      if( null != s_currentTheme )
      {
         Color[] colors = s_currentTheme.getPaletteImpl();
         if( null != colors )
         {
            return colors;
         }
      }
      return DEFAULT_PALETTE;
   }

   private Color[] getPaletteImpl()
   {
      Color[] colors = getPaletteColors();
      if( null != colors )
      {
         return colors;
      }
      // Walks the required themes from last to first, so with required ids {X, Y} a palette from Y
      // is preferred over one from X.
      for( int i = m_requiredThemes.length - 1; i >= 0; --i )
      {
         colors = m_requiredThemes[ i ].getPaletteImpl();
         if( null != colors )
         {
            return colors;
         }
      }
      // Reached only when no theme in the chain supplied a palette, so this returns null and
      // getPalette falls back to black and white.
      return colors;
   }

   protected Color[] getPaletteColors()
   {
      return null;
   }

   private final void setRequiredThemes( Theme[] requiredThemes )
   {
      m_requiredThemes = requiredThemes;
   }
   
   private static final IconColorScheme DEFAULT_COLORSCHEME = new IconColorScheme(
      "black", "black", "black", "black" );
   
   public static IconColorScheme getColorScheme( ColorScheme.Type type )
   {
      if( null != s_currentTheme )
      {
         return s_currentTheme.getColorSchemeImpl( type );
      }
      return DEFAULT_COLORSCHEME;
   }

   private IconColorScheme getColorSchemeImpl( ColorScheme.Type type )
   {
      ColorScheme.Resources resources = getColorResources( type );
      if( null == resources )
      {
         // Only direct required themes are consulted, through their getColorResources, not their
         // own required themes, unlike the palette and resource lookups.
         for( int i = m_requiredThemes.length - 1; i >= 0; --i )
         {
            resources = m_requiredThemes[ i ].getColorResources( type );
            if( null != resources )
            {
               break;
            }
         }
      }
      if( null != resources )
      {
         // A fresh IconColorScheme is built on every call from the four strings in the resources.
         return new IconColorScheme(
            resources.enabled(),
            resources.disabled(),
            resources.hover(),
            resources.pressed() );
      }
      return DEFAULT_COLORSCHEME;
   }

   protected ColorScheme.Resources getColorResources( ColorScheme.Type type )
   {
      return null;
   }

   private final void applyStyles()
   {
      if( m_applied )
      {
         return;
      }
      // Required themes inject first, so a theme's own CSS is injected after theirs; the m_applied
      // guard means a requirement shared by two parents is injected only once.
      for( Theme theme : m_requiredThemes )
      {
         theme.applyStyles();
      }
      for( CssResource resource : m_styles )
      {
         resource.ensureInjected();
      }
      m_applied = true;
   }

   private final Object getResourceImpl( String resource_name )
   {
      Object resource = m_resources.get( resource_name );
      if( null == resource )
      {
         for( int i = m_requiredThemes.length - 1; i >= 0; --i )
         {
            resource = m_requiredThemes[ i ].getResourceImpl( resource_name );
            if( null != resource )
            {
               break;
            }
         }
      }
      return resource;
   }

   private final String getStylesheetDataImpl()
   {
      final StringBuilder data_buf = new StringBuilder();
      // Unlike applyStyles, nothing here tracks what was already emitted, so a requirement reached
      // through two parents contributes its CSS text twice.
      for( Theme theme : m_requiredThemes )
      {
         data_buf.append( theme.getStylesheetDataImpl() );
      }
      for( CssResource resource : m_styles )
      {
         data_buf.append( resource.getText() );
         data_buf.append( '\n' );
      }
      return data_buf.toString();
   }

   private static final Map<String, ThemeInformation> s_themesById =
      new HashMap<String, ThemeInformation>();
   private static final Map<String, String> s_themeIdsByName =
      new HashMap<String, String>();
   private static Theme s_currentTheme = null;

   private final Map<String, Object> m_resources =
      new HashMap<String, Object>();
   private final List<CssResource> m_styles =
      new ArrayList<CssResource>();
   /**
    * Null until ThemeCreator sets it before handing the theme out; the lookup and styling methods
    * read its length, so they rely on it having been set.
    */
   private Theme[] m_requiredThemes = null;
   private boolean m_applied = false;
}
