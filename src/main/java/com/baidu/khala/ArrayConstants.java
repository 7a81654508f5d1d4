/*
 * Shared zero-length string arrays, so callers need not allocate empty arrays.
 */
package com.baidu.khala;

public final class ArrayConstants {
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
