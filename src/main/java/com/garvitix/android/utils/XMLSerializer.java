/*
 * Keeps one static XStream instance, built lazily with both localizable converters registered, and
 * uses it to turn objects into XML and back. Every entry point initializes on first use, so
 * callers need no separate setup call. configureAliases has to run before parsing for annotated
 * aliases to apply.
 */
package com.garvitix.android.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.Annotations;

public class XMLSerializer
{

    private static XStream xStream = null;

    public XMLSerializer()
    {
        xStream = null;
    }

    public static void initialize()
    {
        xStream = new XStream();

        xStream.registerConverter(new LocalizableNameConverter());
        xStream.registerConverter(new LocalizableDescriptionConverter());
    }

    public static void configureAliases(Class<?>... classes)
    {
        if(xStream == null)
        {
            initialize();
        }

        // Reads the XStream annotations on the given classes, such as the xml:lang alias, into the
        // shared instance.
        Annotations.configureAliases(xStream, classes);
    }

    /**
     * This overload parses XML into an object; null or empty input returns null without reaching
     * XStream.
     */
    public static Object serialize(String xml) throws Exception
    {
        if(xStream == null)
        {
            initialize();
        }

        if(xml == null || xml.equalsIgnoreCase(""))
        {
            return null;
        }

        return xStream.fromXML( xml );
    }

    public static String serialize(Object object) throws Exception
    {
        if(xStream == null)
        {
            initialize();
        }

        if(object == null)
        {
            return null;
        }

        return xStream.toXML( object );
    }

    /**
     * Works like serialize(Object) but catches any failure, prints it to standard output and
     * returns null, so a failed write and a null input give the same result.
     */
    public static String safeSerialize(Object object)
    {
        String returnObj = null;

        if(xStream == null)
        {
            initialize();
        }

        if(object == null)
        {
            return null;
        }

        try
        {
            returnObj = xStream.toXML( object );
        }
        catch (Exception e)
        {
            System.out.print("[XMLSerializer.safeSerialize]Failed to serialize Protocol tp XML data with exception "+ e.getMessage());
            returnObj = null;
        }

        return  returnObj;
    }
}
