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

        Annotations.configureAliases(xStream, classes);
    }

    public static Object serialize(String xml) throws Exception
    {
        Object returnObj = null;

        if(xStream == null)
        {
            initialize();
        }

        if(xml == null || xml.equalsIgnoreCase(""))
        {
            return null;
        }

        returnObj = xStream.fromXML( xml );

        return  returnObj;
    }

    public static String serialize(Object object) throws Exception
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

        returnObj = xStream.toXML( object );

        return  returnObj;
    }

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
