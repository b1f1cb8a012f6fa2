/*
 * Tells whether a string has no characters; a string made only of spaces counts as not empty.
 */
package com.metaforge.util;

/**
 * String helpers shared by the JDBC classes (the maker's utility package; only the member they
 * call is here).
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
