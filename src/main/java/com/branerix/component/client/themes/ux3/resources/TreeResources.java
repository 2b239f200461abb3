/*
 * Collects the tree stylesheet and its arrow and node icons in one generated ClientBundle; css()
 * returns the stylesheet, and images() returns the same bundle typed as Tree.Resources, whose
 * image methods the annotated overrides here fill in.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.trees.Tree;

/**
 * Tree theme: a stylesheet plus the expand/collapse arrows and node icons, exposed through images().
 */
public class TreeResources implements Theme.Resources<Tree.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource css()
  {
    return m_bundle.css();
  }

  /**
   * No copy is made: the caller receives the bundle object itself, which implements
   * Tree.Resources.
   */
  public Tree.Resources images()
  {
    return m_bundle;
  }

  public interface ResourceBundle extends ClientBundle, Tree.Resources
  {
    @Source("css/Tree.css")
    CssResource css();

    /**
     * The collapsed arrows in all three states carry flipRtl, so GWT mirrors them in right-to-left
     * locales.
     */
    @Override
    @Source("images/tree/icn_collapsed-enabled.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource icnCollapsedEnabled();

    @Override
    @Source("images/tree/icn_collapsed-hover.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource icnCollapsedHover();

    @Override
    @Source("images/tree/icn_collapsed-press.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource icnCollapsedPress();

    /**
     * The expanded arrows and the folder and file icons have no flipRtl, so they keep the same
     * orientation in either text direction.
     */
    @Override
    @Source("images/tree/icn_expanded-enabled.png")
    ImageResource icnExpandedEnabled();

    @Override
    @Source("images/tree/icn_expanded-hover.png")
    ImageResource icnExpandedHover();

    @Override
    @Source("images/tree/icn_expanded-press.png")
    ImageResource icnExpandedPress();

    @Override
    @Source("images/tree/icn_folder-expanded.png")
    ImageResource icnFolderExpanded();

    @Override
    @Source("images/tree/icn_folder-collapsed.png")
    ImageResource icnFolderCollapsed();

    @Override
    @Source("images/tree/icn_file.png")
    ImageResource icnFile();
  }
}
