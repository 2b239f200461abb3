/*
 * Supplies ux3 radio button styling and state images from one compile-time generated bundle.
 * images() hands that bundle back as RadioButton.Resources, while css() hands back its stylesheet.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.RadioButton;

public class RadioButtonResources implements Theme.Resources<RadioButton.DefaultResources>
{
   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }
   
   public RadioButton.Resources images()
   {
      return m_bundle;
   }
   
   public interface ResourceBundle extends ClientBundle, RadioButton.Resources
   {
      @Source("css/RadioButton.css")
      CssResource css();

      /**
       * Several off states reuse one file: radiobutton_unselected.png backs the disabled, enabled
       * and readonly states, so those three look alike. Only hover and focus get their own off
       * images.
       */
      @Override
      @Source("images/radiobutton/radiobutton_unselected.png")
      ImageResource btnRadioOffDisabled();

      @Override
      @Source("images/radiobutton/radiobutton_unselected.png")
      ImageResource btnRadioOffEnabled();

      @Override
      @Source("images/radiobutton/radiobutton_unselected_hover.png")
      ImageResource btnRadioOffOver();

      @Override
      @Source("images/radiobutton/radiobutton_unselected.png")
      ImageResource btnRadioOffReadonly();

      @Override
      @Source("images/radiobutton/radiobutton_unselected-focus.png")
      ImageResource btnRadioOffFocus();

      /**
       * Likewise, radiobutton_selected.png backs the disabled, enabled, over, press and readonly
       * on states, and only focus has a distinct on image. No press image is declared for the off
       * state.
       */
      @Override
      @Source("images/radiobutton/radiobutton_selected.png")
      ImageResource btnRadioOnDisabled();

      @Override
      @Source("images/radiobutton/radiobutton_selected.png")
      ImageResource btnRadioOnEnabled();

      @Override
      @Source("images/radiobutton/radiobutton_selected.png")
      ImageResource btnRadioOnOver();

      @Override
      @Source("images/radiobutton/radiobutton_selected.png")
      ImageResource btnRadioOnPress();

      @Override
      @Source("images/radiobutton/radiobutton_selected.png")
      ImageResource btnRadioOnReadonly();

      /**
       * Like every image in this bundle, the focus image has no flipRtl option, so it stays
       * unmirrored in right-to-left locales.
       */
      @Override
      @Source("images/radiobutton/radiobutton_selected-focus.png")
      ImageResource btnRadioOnFocus();
   }
}
