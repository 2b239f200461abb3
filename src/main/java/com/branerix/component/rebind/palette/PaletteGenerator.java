package com.branerix.component.rebind.palette;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.themes.ThemeColor;
import com.branerix.component.client.utils.Color;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Builds a user customizable chart color palette from a set of RGB Hex Values.
 *
 */
public class PaletteGenerator extends com.google.gwt.core.ext.Generator {

    /** a temporary object (all attributes are 'final') */
    private final static class Generator {

        private final TreeLogger m_logger;

        private final GeneratorContext m_context;

        private final TypeOracle m_typeOracle;

        private final JClassType m_themePaletteType;

        public Generator(final TreeLogger logger, final GeneratorContext context) {
            m_logger = logger;
            m_context = context;
            m_typeOracle = context.getTypeOracle();
            m_themePaletteType = findType(Theme.Palette.class);
            assert m_themePaletteType != null;
        }

        /**
         * Validates that the user provided a type that meets the call specifications. Otherwise, an error is logged and an exception thrown
         */
        public JClassType validateRequestedType(final String typeName) throws UnableToCompleteException {
            // The requested type must be an interface extending exactly one interface,
            // Theme.Palette (compared by erasure), with exactly one type argument. That argument
            // is returned as the theme type.
            final JClassType requestedType = m_typeOracle.findType(typeName);

            // check if the requestedType extends the Theme.Palette interface.

            if (!(requestedType.isInterface() != null)) {
                m_logger.log(TreeLogger.Type.ERROR, "Type '" + requestedType.getName() + "' must be an interface");
                throw new UnableToCompleteException();
            }

            if (requestedType.getImplementedInterfaces().length != 1) {
                m_logger.log(TreeLogger.Type.ERROR, "Type '" + requestedType.getName() + "' must extend only '" + m_themePaletteType.getName() + "'");
                throw new UnableToCompleteException();
            }

            final JClassType iface = requestedType.getImplementedInterfaces()[0];
            if (iface.getErasedType() != m_themePaletteType.getErasedType()) {
                m_logger.log(TreeLogger.Type.ERROR, "Type '" + requestedType.getName() + "' must extend only '" + m_themePaletteType.getName() + "'");
                throw new UnableToCompleteException();
            }

            final JParameterizedType parameterizedType = iface.isParameterized();
            if (parameterizedType == null) {
                m_logger.log(TreeLogger.Type.ERROR, "Type '" + requestedType.getName() + "' must provide a type parameter to '"
                        + m_themePaletteType.getName() + "'");
                throw new UnableToCompleteException();
            }

            if (parameterizedType.getTypeArgs().length != 1) {
                m_logger.log(TreeLogger.Type.ERROR, "Type '" + requestedType.getName() + "' must provide exactly one type parameter to '"
                        + m_themePaletteType.getName() + "'");
                throw new UnableToCompleteException();
            }

            final JClassType themeType = parameterizedType.getTypeArgs()[0];
            return themeType;
        }

        /**
         * Generates a class which implements the given super type (by default <code>Theme.Palette</code>) and provides a getColors method
         */
        public String generatePalette(final JClassType themeType, final List<Color> themeColors, final int shuffleSeed, String superType) throws UnableToCompleteException {

            final String packageName = themeType.getPackage().getName();

            // The class goes into the theme type's package. Its name is the source name with the
            // package stripped and '.' and '$' turned into '_', followed by the given super type with
            // every character other than letters, digits and '_' turned into '_', e.g. com.x.Outer.Inner
            // in package com.x with no super type gives Outer_Inner_Palette.
            final String className = themeType.getQualifiedSourceName().replace(packageName + ".", "").replace('.', '_').replace('$', '_')
                    + (superType != null ? "_" + superType.replaceAll("[^A-Za-z0-9_]", "_") : "") + "_Palette";

            final String themeSourceName = themeType.getQualifiedSourceName();
            // fall back to 'Theme.Palette' parameterized with the theme type when no super type is given
            if (superType == null) {
                superType = getSourceName(Theme.Palette.class) + "<" + themeSourceName + ">";
            }
            final ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, className);
            factory.addImport(Theme.class.getName());
            factory.addImport("com.branerix.component.client.utils.Color");
            factory.addImplementedInterface(superType);

            // tryCreate returns null when this class was already generated in this compilation;
            // its name is still returned.
            final PrintWriter printWriter = m_context.tryCreate(m_logger, packageName, className);
            if (printWriter != null) {

                // Get a writer ..
                final SourceWriter writer = factory.createSourceWriter(m_context, printWriter);

                final Color[] colors = getColorPalette(themeColors, shuffleSeed);

                // The trailing comma after the last element is legal Java. getColors hands out the
                // same static array on every call.
                writer.println("private final static Color[] COLORS = new Color[] {");
                for (final Color color : colors) {
                    writer.println("    new Color(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "),");
                }
                writer.println("};");

                writer.println("public Color[] getColors() {");
                writer.println("    return COLORS;");

                writer.println("}");

                // .. and commit what you wrote.
                writer.commit(m_logger);
            }

            return factory.getCreatedClassName();
        }

        private JClassType findType(final Class<?> clazz) {
            return m_typeOracle.findType(getSourceName(clazz));
        }

        private static String getSourceName(final Class<?> clazz) {
            // TypeOracle expects source names, so the '$' of a nested binary name becomes '.',
            // e.g. Theme$Palette becomes Theme.Palette.
            return clazz.getName().replace('$', '.');
        }

    }

    private static List<Color> getThemeColors(final GeneratorContext context, final String typeName) {
        final JClassType requestedType = context.getTypeOracle().findType(typeName);
        final List<Color> themeColors = new ArrayList<Color>();

        final ThemeColor annotation = requestedType.getAnnotation(ThemeColor.class);
        if (annotation != null) {
            for (final String color : annotation.values()) {
                try {
                    // Entries that are not valid hex are dropped silently. With no annotation the
                    // list is empty, and toneSet then keeps every sampled hue.
                    themeColors.add(Color.fromHexString(color));
                } catch (final IllegalArgumentException ex) {
                    // ignore invalid colors
                }
            }
        }
        return themeColors;

    }

    private static int getShuffleSeed(final GeneratorContext context, final String typeName) {
        final JClassType requestedType = context.getTypeOracle().findType(typeName);
        // Without a ThemeColor annotation the seed is 1.
        int seed = 1;

        final ThemeColor annotation = requestedType.getAnnotation(ThemeColor.class);
        if (annotation != null) {
            seed = annotation.shuffleSeed();
        }
        return seed;
    }

    /**
     * Builds the color palette: the theme colors followed by sets of tones with varying saturation and brightness,
     * each set shuffled with the given seed.
     */
    public static Color[] getColorPalette(final List<Color> themeColors, final int shuffleSeed) {

        // colorSets[0] is the caller's themeColors list itself, so the shuffle below reorders that
        // list in place.
        final List<List<Color>> colorSets = new ArrayList<List<Color>>();
        final List<List<Color>> tempSets = new ArrayList<List<Color>>();
        final List<Color> palette = new ArrayList<Color>();

        // The first set of colors are the theme colors
        colorSets.add(themeColors);

        // Populate remaining sets of colors with different values of Saturation and brightness

        for (int saturation = 28; saturation <= 100; saturation += 18) {
           // Nine tone sets: saturation 28, 46, 64, 82, 100 at full brightness (indices 0-4), then
           // brightness 85, 68, 51, 34 at full saturation (indices 5-8). The zig-zag reads indices
           // n + 3 and n + 6, so fewer sets would run past the end.
           tempSets.add(toneSet(themeColors, saturation, 100));
        }
        for (int brightness = 85; brightness >= 34; brightness -= 17) {
           tempSets.add(toneSet(themeColors, 100, brightness));
        }

        // populate the palette in a zig-zag pattern (reduce similarity back to back in palette)
        for (int n = 0; n <= (tempSets.size() - 1) / 3; n++) {
           // first tier
           colorSets.add(tempSets.get(n));
           // second tier
           colorSets.get(n + 1).addAll(tempSets.get(n + 3));
           // third tier
           colorSets.get(n + 1).addAll(tempSets.get(n + 6));
        }

        // colorSets now holds the theme colors, then sat 28 + sat 82 + bright 68, sat 46 + sat 100
        // + bright 51, and sat 64 + bright 85 + bright 34. addAll extended the tone lists
        // themselves.
        for (final List<Color> colorSet : colorSets) {
            // Each set is shuffled on its own, so the theme colors always come first and set
            // boundaries stay fixed. A fresh Random with the same seed per set makes the output
            // repeat across builds.
            shuffleList(colorSet, shuffleSeed);
            palette.addAll(colorSet);
        }

        return palette.toArray(new Color[0]);
    }

    /**
     * Takes given Set of Color's, and samples each step as the provided saturation and brightness values to create a new set of similar hues.
     * colors from this new set are compared with the existing set, and only added if they are different from all existing colors (determined by
     * the isColorDifferent(color a, color b) function)
     *
     * @param themeColors
     * @param saturation
     * @param brightness
     * @return a List of different colors in the provided Hue tone.
     */
    public static List<Color> toneSet(final List<Color> themeColors, final int saturation, final int brightness) {
        final List<Color> palette = new ArrayList<Color>();

        // Think in Degrees while stepping around Hue's color wheel ...
        for (int hue = 0; hue <= 336;) {
            // The first new Sample color to potentially add to the palette
            Color color = null;
            // Hue runs from 0 to 336 in steps of 22 inside the listed ranges and 14 elsewhere,
            // giving at most 19 samples (0, 22, 44, 58, 72, ...).
            color = Color.fromHSB(hue, saturation, brightness);

            // Do not permit the existing theme colors to be duplicated
            for (final Color sohoColor : themeColors) {
                // A sample is checked only against the theme colors, not against samples already
                // kept in this set.
                if (!isColorDifferent(color, sohoColor)) {
                    color = null;
                    break;
                }
            }

            if (color != null) {
                palette.add(color); // keep it if it passed all checks
            }

            // step 22 degrees inside the listed hue ranges, 14 degrees elsewhere
            if ((hue >= 0 && hue <= 30) || (hue >= 90 && hue <= 130) || (hue >= 160 && hue <= 190) ||
                (hue >= 220 && hue <= 270) || (hue >= 290 && hue <= 320)) {
                hue += 22;
            } else {
                hue += 14;
            }
        }

        return palette;
    }

    /**
     * Compares two given colors and determines if they are different enough to warrant using both in a palette.
     *
     * @param ca
     * @param cb
     * @return True if different enough
     */
    public static boolean isColorDifferent(final Color ca, final Color cb) {
        final double[] colorA = ca.toHSB(); // hue degrees, saturation and brightness percentages (0-100)
        final double[] colorB = cb.toHSB();

        // Differences are summed with hue in degrees and saturation and brightness in points. For
        // example, deltas 5, 4 and 2 give 11, below 12, so the pair is too similar.
        final double deltaH = Math.min(Math.abs(colorA[0] - colorB[0]), 360.0 - Math.abs(colorA[0] - colorB[0]));
        final double deltaS = Math.abs((colorA[1] - colorB[1]));
        final double deltaB = Math.abs((colorA[2] - colorB[2]));
        // Inside the 90-130 and 220-260 bands, judged by the average hue, a pair needs a sum above
        // 32.
        final double avgH = (colorA[0] + colorB[0]) / 2.0;

        // If the aggregated difference in hue, sat, and bright is not enough, reject
        if ((deltaH + deltaS + deltaB) < 12.0) {
            return false;
        }
        // reject colors in the 220-260 and 90-130 hue ranges which are no more than 32 points apart
        if (((avgH > 220 && avgH < 260) || (avgH > 90 && avgH < 130)) && (deltaH + deltaS + deltaB) <= 32.0) {
            return false;
        }

        // This match is good, add it to the palette
        return true;
    }

    private static void shuffleList(final List<Color> palette, final int seed) {
        final int num = palette.size();

        final Random random = new Random(seed);
        random.nextInt(); // warm up

        for (int index = 0; index < num; index++) {
            // change falls in index..num-1, the standard in-place shuffle; an empty list skips the
            // loop.
            final int change = index + random.nextInt(num - index);
            swap(palette, index, change);
        }
    }

    private static void swap(final List<Color> palette, final int index, final int change) {
        final Color holder = palette.get(index);

        palette.set(index, palette.get(change));
        palette.set(change, holder);
    }

    /**
     * The requested type name is passed as superType, so the generated class implements that
     * interface and the Theme.Palette fallback is not used on this path.
     */
    public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName) throws UnableToCompleteException {

        final Generator generator = new Generator(logger, context);
        final JClassType themeType = generator.validateRequestedType(typeName);
        return generator.generatePalette(themeType, getThemeColors(context, typeName), getShuffleSeed(context, typeName), typeName);
    }

}
