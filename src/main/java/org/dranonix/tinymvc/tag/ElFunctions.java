/*
 * Static helper for JSP EL that returns an enum constant's declared name.
 */
package org.dranonix.tinymvc.tag;

/**
 * EL functions provided.
 * 
 */
public final class ElFunctions
{
    public static String name(Enum<?> e)
    {
        return e.name();
    }

    private ElFunctions()
    {

    }
}
