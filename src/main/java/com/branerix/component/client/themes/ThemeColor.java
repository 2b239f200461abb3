/*
 * Declares an annotation for types, kept at runtime, carrying a string array and an integer seed.
 */
package com.branerix.component.client.themes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE } )
public @interface ThemeColor
{
   // The default is a one-element array holding an empty string, not an empty array.
   String[] values() default "";
   int shuffleSeed() default 1;
}
