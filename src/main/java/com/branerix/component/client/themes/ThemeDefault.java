package com.branerix.component.client.themes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the default value of a themed resource method,
 * e.g. the ColorScheme.Resources getter methods.
 *
 * @see ColorScheme
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThemeDefault
{
    byte byteValue() default 0x0;

    short shortValue() default 0;

    int intValue() default 0;

    long longValue() default 0L;

    float floatValue() default 0f;

    double doubleValue() default 0.0d;

    char charValue() default '\u0000';

    boolean booleanValue() default false;

    String stringValue() default "";
}
