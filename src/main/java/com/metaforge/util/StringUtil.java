package com.metaforge.util;

/**
 * String helpers shared by the JDBC classes.
 */
public class StringUtil
{
    /**
     * @return true if the value is null or ""
     */
    public static boolean isEmpty( String value )
    {
        return value == null || value.isEmpty();
    }
}
