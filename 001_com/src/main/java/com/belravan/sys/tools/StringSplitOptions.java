package com.belravan.sys.tools;

/**
 * None keeps empty entries in split results.
 */
public enum StringSplitOptions
{
    None,
    
    /**
     * Omits empty entries from the split result
     */
    RemoveEmptyEntries;

}
