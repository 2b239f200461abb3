/*
 * Produces derived images in the browser by loading a source image into a hidden panel, drawing it
 * onto a canvas once it has loaded, and publishing the canvas output as a data-URI resource
 * through an AsyncResource. Each public method returns its AsyncResource at once and fills it
 * later from the image's load or error handler. That handler also detaches the template image
 * again, and on an error the resource receives null. Without canvas support, the canvas-based
 * methods fall back to the unchanged input, or to null for the Base64 string. Tinted icon sets are
 * cached per color scheme type and source resource.
 */
package com.branerix.component.client.utils;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.Context2d.Composite;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.Style.Visibility;
import com.google.gwt.event.dom.client.ErrorEvent;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.widgets.Icon;

import java.util.HashMap;
import java.util.Map;

import org.vectomatic.dom.svg.ui.SVGResource;

public class ImageUtils {
  public static final DataImageResource TRANSPARENT_1X1_GIF_URL = new DataImageResource("",
    UriUtils.fromSafeConstant("data:image/gif;base64,R0lGODlhAQABAIAAAP///////yH5BAEKAAEALAAAAAABAAEAAAICTAEAOw=="), 0, 0, 1, 1);
  public static final SVGResource EMPTY_SVG = new DataSVGResource("","");
  
  /**
   * Maps each source resource to the AsyncResource of its tinted icon; one instance serves one
   * color scheme type, so the same image can be cached with different tints.
   */
  private static final class IconCache {
    private final Map<ImageResource, AsyncResource<Icon>> m_icons = new HashMap<ImageResource, AsyncResource<Icon>>();
    
    public AsyncResource<Icon> getIcon(ImageResource res) {
      return m_icons.get(res);
    }
    
    public void putIcon(ImageResource res, AsyncResource<Icon> icon) {
      m_icons.put(res, icon);
    }
  }
  /**
   * Created on first use by getImageContainer and then reused for all template images.
   */
  private static FlowPanel s_imageContainer = null;
  /**
   * Indexed by ColorScheme.Type ordinal; the static block below fills every slot, so createIcon
   * never reads a null cache.
   */
  private static final IconCache[] s_iconCache = new IconCache[ColorScheme.Type.values().length];
  //one icon cache per color scheme type
  static {
    for (int i=0; i<s_iconCache.length; i++) {
      s_iconCache[i] = new IconCache();
    }
  }
  
  public static AsyncResource<ImageResource> createImageFromBase64String(String id, String str) {
    // Line breaks are removed first, so wrapped Base64 text passes the alphabet check. Any other
    // character, or an empty string, makes the method return null rather than an AsyncResource.
    str = str.replaceAll("[\r\n]", "");
    str = str.matches("[a-zA-Z0-9+/=]+") ? str : null;
    if (str != null) {
      // The payload is wrapped into a data URI with an image/gif media type and then loaded like
      // any other URL.
      SafeUri url = UriUtils.fromTrustedString("data:image/gif;base64,"+str);
      return createImageFromUrl(id, url);
    }
    return null;
  }
  
  public static AsyncResource<ImageResource> createImageFromUrl(final String id, final SafeUri url) {
    final AsyncResource<ImageResource> res = new AsyncResource<ImageResource>();
    final Panel imageContainer = getImageContainer();
    final Image img = new Image();
    img.addLoadHandler(new LoadHandler() {
      @Override
      public void onLoad(LoadEvent event) {
        // The size is read from the loaded image, so the resource is only complete after the
        // browser has decoded it.
        res.setResource(new DataImageResource(id, url, 0, 0, img.getWidth(), img.getHeight()));
        imageContainer.remove(img);
      }
    });
    img.addErrorHandler(new ErrorHandler() {
      public void onError(ErrorEvent event) {
        res.setResource(null);
        imageContainer.remove(img);
      }
    });
    // Handlers are registered before the URL is set and the image attached, so a load that
    // completes immediately is still seen.
    img.setUrl(url);
    imageContainer.add(img);
    return res;
  }
  
  public static AsyncResource<ImageResource> convertToGrayscaleAlpha(final ImageResource res) {
    assert(res != null);
    final Canvas canvas = Canvas.createIfSupported();
    if (canvas == null) {
      return new AsyncResource<ImageResource>(res);
    }
    final Panel imageContainer = getImageContainer();
    final Image template = new Image(res.getSafeUri());
    final AsyncResource<ImageResource> image = new AsyncResource<ImageResource>();
    template.addLoadHandler(new LoadHandler() {
      @Override
      public void onLoad(LoadEvent event) {
        // A declared resource size wins. A zero size falls back to the loaded image's natural
        // size, and if both are zero the original resource is passed through.
        int sw = res.getWidth()>0 ? res.getWidth() : template.getWidth();
        int sh = res.getHeight()>0 ? res.getHeight() : template.getHeight();
        ImageResource result = res;
        if (sw > 0 && sh > 0) {
          // The source offset comes from the resource, and so does the size when it is declared.
          int sx = res.getLeft();
          int sy = res.getTop();
          assert(sx >= 0 && sy >= 0);
          int dw = sw;
          int dh = sh;
          canvas.setCoordinateSpaceWidth(dw);
          canvas.setCoordinateSpaceHeight(dh);
          ImageElement img = ImageElement.as(template.getElement());
          assert(img != null);
        
          Context2d ctx = canvas.getContext2d();
          assert(ctx != null);
          // Copies the resource's region, starting at its left/top offset, to the canvas origin at
          // 1:1 scale, so a resource that is a region of a larger image yields only that region.
          ctx.drawImage(img, sx, sy, sw, sh, 0, 0, dw, dh);
          ImageData data = ctx.getImageData(0, 0, dw, dh);
          int minAlpha = 255;
          int maxAlpha = 0;
          for (int y=0; y<data.getHeight(); y++) {
            for (int x=0; x<data.getWidth(); x++) {
              int r = data.getRedAt(x, y);
              int g = data.getGreenAt(x, y);
              int b = data.getBlueAt(x, y);
              int a = data.getAlphaAt(x, y);
              // Darker pixels become more opaque, since alpha = (255 - lum) * a / 255. For
              // example, a black pixel with a=128 keeps alpha 128, while brighter pixels fade
              // toward transparency. Only alpha is written; red, green and blue stay as drawn.
              int lum = (int)(0.3*r+0.59*g+0.11*b);
              int alpha = (255-lum)*a/255;
              minAlpha = Math.min(alpha, minAlpha);
              maxAlpha = Math.max(alpha, maxAlpha);
              data.setAlphaAt(alpha, x, y);
            }
          }
          // The alpha values are stretched to 0..255 unless they already span the full range, or
          // unless every pixel got the same alpha, which would make alphaRange zero.
          if ((minAlpha > 0 || maxAlpha < 255) && maxAlpha > minAlpha) {
            int alphaRange = maxAlpha-minAlpha; 
            for (int y=0; y<data.getHeight(); y++) {
              for (int x=0; x<data.getWidth(); x++) {
                int alpha = data.getAlphaAt(x, y);
                // Example: with minAlpha 40 and maxAlpha 200 the range is 160, so an alpha of 120
                // becomes 80 * 255 / 160 = 127 after integer division.
                alpha = (alpha-minAlpha)*255/alphaRange;
                data.setAlphaAt(alpha, x, y);
              }
            }
          }
          ctx.putImageData(data, 0, 0);
          // The canvas becomes a new data-URI resource at offset 0,0 with the drawn size, keeping
          // the source name.
          result = new DataImageResource(res.getName(), UriUtils.fromTrustedString(canvas.toDataUrl()), 0, 0, dw, dh);
        }
        image.setResource(result);
        imageContainer.remove(template);
      }
    });
    template.addErrorHandler(new ErrorHandler() {
      public void onError(ErrorEvent event) {
        image.setResource(null);
        imageContainer.remove(template);
      }
    });
    imageContainer.add(template);
    return image;
  }
  
  /**
   * The cache stores the AsyncResource itself, so a second request for the same resource and
   * scheme type shares the pending load instead of starting another.
   */
  public static AsyncResource<Icon> createIcon(ImageResource res, ColorScheme.Type schemeType) {
    IconCache iconCache = s_iconCache[schemeType.ordinal()];
    AsyncResource<Icon> icon = iconCache.getIcon(res);
    if (icon == null) {
      icon = createIcon(res, ColorScheme.getIconColorScheme(schemeType));
      iconCache.putIcon(res, icon);
    }
    return icon;
  }
  
  private static AsyncResource<Icon> createIcon(final ImageResource res, final IconColorScheme scheme) {
    assert(res != null);
    final Canvas canvas = Canvas.createIfSupported();
    // Without a canvas or an icon color scheme, every state uses the untinted source image.
    if (canvas == null || scheme == null) {
      return new AsyncResource<Icon>(new Icon(res, res, res, res));
    }
    final Panel imageContainer = getImageContainer();
    final Image template = new Image(res.getSafeUri());
    final AsyncResource<Icon> resource = new AsyncResource<Icon>();
    template.addLoadHandler(new LoadHandler() {
      @Override
      public void onLoad(LoadEvent event) {
        // Here the fallback size is the rendered offset size of the template in the hidden
        // container.
        int sw = res.getWidth()>0 ? res.getWidth() : template.getOffsetWidth();
        int sh = res.getHeight()>0 ? res.getHeight() : template.getOffsetHeight();
        ImageResource results[] = new ImageResource[]{res, res, res, res};
        if (sw > 0 && sh > 0) {
          int dw = sw;
          int dh = sh;
          canvas.setCoordinateSpaceWidth(dw);
          canvas.setCoordinateSpaceHeight(dh);
          int sx = res.getLeft();
          int sy = res.getTop();
          assert(sx >= 0 && sy >= 0);
          // State order is disabled, enabled, hover, pressed, matching the Icon constructor
          // arguments below; results keeps the source image for any state not produced.
          String colors[] = new String[]{scheme.getDisabled(), scheme.getEnabled(), scheme.getHover(), scheme.getPressed()};
          ImageElement img = ImageElement.as(template.getElement());
          assert(img != null);
      
          Context2d ctx = canvas.getContext2d();
          assert(ctx != null);
          for (int i=0; i<colors.length; i++) {
            if (colors[i].equalsIgnoreCase("Grayscale")) {
              // The composite mode is reset and the canvas cleared because an earlier pass may
              // have left DESTINATION_ATOP and a tinted image behind.
              ctx.setGlobalCompositeOperation(Composite.SOURCE_OVER);
              ctx.clearRect(0, 0, dw, dh);
              ctx.drawImage(img, sx, sy, sw, sh, 0, 0, dw, dh);
              ImageData data = ctx.getImageData(0, 0, dw, dh);
              data = convertToGrayScale(data);
              ctx.putImageData(data, 0, 0);
            } else {
              // COPY fills the whole canvas with the state color. Drawing the image with
              // DESTINATION_ATOP then keeps that color only where the image has coverage, giving a
              // one-colored silhouette of the icon.
              ctx.setGlobalCompositeOperation(Composite.COPY);
              ctx.setFillStyle(colors[i]);
              ctx.fillRect(0, 0, dw, dh);
              ctx.setGlobalCompositeOperation(Composite.DESTINATION_ATOP);
              ctx.drawImage(img, sx, sy, sw, sh, 0, 0, dw, dh);
            }
            // All passes share one canvas, so each state's data URL is taken before the next pass
            // redraws it.
            results[i] = new DataImageResource(res.getName(), UriUtils.fromTrustedString(canvas.toDataUrl()), 0, 0, dw, dh);
          }
        }
        resource.setResource(new Icon(results[0], results[1], results[2], results[3]));
        imageContainer.remove(template);
      }
    });
    template.addErrorHandler(new ErrorHandler() {
      public void onError(ErrorEvent event) {
        resource.setResource(null);
        imageContainer.remove(template);
      }
    });
    imageContainer.add(template);
    return resource;
  }
  
  //Convert color data to grayscale values
  private static ImageData convertToGrayScale(final ImageData data) {
    // Rewrites the pixels in place and returns the same object, with alpha untouched. Each channel
    // gets the weighted sum truncated to an int.
    for(int y = 0; y < data.getHeight(); y++) {
      for (int x = 0; x < data.getWidth(); x++) {
        //Map from RGB to grayscale, where we use 30% red, 59% green, and 11% blue
        int r = data.getRedAt(x,y);
        int g = data.getGreenAt(x,y);
        int b = data.getBlueAt(x,y);
        int grayScale = (int)(r*.3 + g*.59 + b*.11);
        data.setRedAt(grayScale, x, y);
        data.setGreenAt(grayScale, x, y);
        data.setBlueAt(grayScale, x, y);
      }
    }
    return data;
  }
  
  /**
   * Shrinks the resource proportionally to fit within maxWidth by maxHeight. Images already inside
   * the bounds are redrawn at their own size, not enlarged.
   */
  public static AsyncResource<ImageResource> downscaleImageToBounds(final ImageResource res, final int maxWidth, final int maxHeight) {
    assert(res != null);
    assert(maxWidth > 0);
    assert(maxHeight > 0);
    final Canvas canvas = Canvas.createIfSupported();
    if (canvas == null) {
      return new AsyncResource<ImageResource>(res);
    }
    final Panel imageContainer = getImageContainer();
    final Image template = new Image(res.getSafeUri());
    final AsyncResource<ImageResource> resource = new AsyncResource<ImageResource>();
    template.addLoadHandler(new LoadHandler() {
      @Override
      public void onLoad(LoadEvent event) {
        // Only the declared resource size is used; if either side is zero the original resource is
        // returned unscaled.
        int sw = res.getWidth();
        int sh = res.getHeight();
        ImageResource result = res;
        if (sw > 0 && sh > 0) {
          int dw = sw;
          int dh = sh;
          // Cross-multiplying compares aspect ratios without division, and a relatively wider
          // image is limited by width. Example: 400x200 into 100x100 gives 40000 >= 20000, so dw =
          // 100 and dh = 100 * 200 / 400 = 50.
          if (sw * maxHeight >= maxWidth * sh) {
            if (sw > maxWidth) {
              dh = maxWidth * sh /sw;
              dw = maxWidth;
            }
          } else {
            if (sh > maxHeight) {
              dw = maxHeight * sw / sh;
              dh = maxHeight;
            }
          }
          canvas.setCoordinateSpaceWidth(dw);
          canvas.setCoordinateSpaceHeight(dh);
          int sx = res.getLeft();
          int sy = res.getTop();
          assert(sx >= 0 && sy >= 0);
          ImageElement img = ImageElement.as(template.getElement());
          assert(img != null);
      
          Context2d ctx = canvas.getContext2d();
          assert(ctx != null);
          ctx.drawImage(img, sx, sy, sw, sh, 0, 0, dw, dh);
          result = new DataImageResource(res.getName(), UriUtils.fromTrustedString(canvas.toDataUrl()), 0, 0, dw, dh);
        }
        resource.setResource(result);
        imageContainer.remove(template);
      }
    });
    template.addErrorHandler(new ErrorHandler() {
      public void onError(ErrorEvent event) {
        resource.setResource(null);
        imageContainer.remove(template);
      }
    });
    imageContainer.add(template);
    return resource;
  }
  
  public static AsyncResource<String> getImageBase64String(final ImageResource res) {
    assert(res != null);
    // A resource whose URI is already a Base64 data URI is answered at once from the URI, with no
    // canvas or image load.
    String encodedString = getEncodeString(res.getSafeUri().asString());
    if (encodedString != null) {
      return new AsyncResource<String>(encodedString);
    }
    final Canvas canvas = Canvas.createIfSupported();
    if (canvas == null) {
      return new AsyncResource<String>(null);
    }
    final Panel imageContainer = getImageContainer();
    final Image template = new Image(res.getSafeUri());
    final AsyncResource<String> resource = new AsyncResource<String>();
    template.addLoadHandler(new LoadHandler() {
      @Override
      public void onLoad(LoadEvent event) {
        int sw = res.getWidth();
        int sh = res.getHeight();
        // If the resource declares no size, the resource is completed with an empty string rather
        // than null.
        String encodeStr = "";
        if (sw > 0 && sh > 0) {
          int dw = sw;
          int dh = sh;
          canvas.setCoordinateSpaceWidth(dw);
          canvas.setCoordinateSpaceHeight(dh);
          int sx = res.getLeft();
          int sy = res.getTop();
          assert(sx >= 0 && sy >= 0);
          ImageElement img = ImageElement.as(template.getElement());
          assert(img != null);
      
          Context2d ctx = canvas.getContext2d();
          assert(ctx != null);
          ctx.drawImage(img, sx, sy, sw, sh, 0, 0, dw, dh);
          // The payload is the canvas's own re-encoding of the drawn pixels, PNG by default, not
          // the source file's bytes.
          encodeStr  = getEncodeString(canvas.toDataUrl());
        }
        resource.setResource(encodeStr);
        imageContainer.remove(template);
      }
    });
    template.addErrorHandler(new ErrorHandler() {
      public void onError(ErrorEvent event) {
        resource.setResource(null);
        imageContainer.remove(template);
      }
    });
    imageContainer.add(template);
    return resource;
  }
  
  private static String getEncodeString(final String input) {
    // Captures everything after ';base64,' in a data URI. For example, 'data:image/png;base64,abc'
    // yields 'abc', while a URI without the base64 marker yields null.
    final String pattern = "^data:[^;]*;base64,(.*)$";
    final RegExp regExp = RegExp.compile(pattern);
    MatchResult matcher = regExp.exec(input);
    // The whole match counts as a group, so a successful match reports two groups and group 1 is
    // the payload.
    if(matcher != null && matcher.getGroupCount() == 2) {
      return matcher.getGroup(1);
    }
    return null;
  }
  
  /**
   * Template images wait in this panel while they load. It is attached to the root panel so they
   * are in the document, but it is hidden, absolutely positioned and placed at top -100px, so it
   * never shows or shifts the layout.
   */
  private static synchronized Panel getImageContainer() {
    if (s_imageContainer == null) {
      s_imageContainer = new FlowPanel();
      Style style = s_imageContainer.getElement().getStyle();
      style.setPosition(Position.ABSOLUTE);
      style.setVisibility(Visibility.HIDDEN);
      style.setTop(-100, Unit.PX);
      RootPanel.get().add(s_imageContainer);
    }
    return s_imageContainer;
  }
}
