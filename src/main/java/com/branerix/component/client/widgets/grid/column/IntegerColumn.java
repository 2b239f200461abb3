package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.i18n.client.NumberFormat;

/**
 * A column that supports integer numbers.
 *
 * @param <T>
 *            type of the underlying object.
 */
public abstract class IntegerColumn<T>
    extends NumericColumn<T, Integer>
{
    /**
     * Create a new number column. The number format is set to "0".
     */
    public IntegerColumn()
    {
        // Format "0" uses no grouping and no decimals, so 12345 shows as "12345".
        super(NumberFormat.getFormat("0"));
    }

    @Override
    protected Integer parseNumber(String str)
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
            // ignore... invalid value...
        }
        // Null for unparsable input, such as "12.5" or values beyond int range like "3000000000".
        return null;
    }
}
