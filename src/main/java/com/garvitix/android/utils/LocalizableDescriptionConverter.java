/*
 * XStream converter that writes a LocalizableDescription as an element whose text is the
 * description and whose xml:lang attribute is the locale, and reads it back the same way.
 */
package com.garvitix.android.utils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class LocalizableDescriptionConverter implements Converter
{

    @Override
    public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext)
    {
        LocalizableDescription ld = (LocalizableDescription) o;
        if(ld != null)
        {
            if ( ld.localeValue != null )
            {
                // The attribute is added ahead of the element text; a null locale leaves it out,
                // and a null text leaves the element empty.
                hierarchicalStreamWriter.underlyingWriter().addAttribute("xml:lang", ld.localeValue);
            }
            if( ld.text != null )
            {
                hierarchicalStreamWriter.underlyingWriter().setValue( ld.text );
            }
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext)
    {
        LocalizableDescription ld = new LocalizableDescription();

        // A missing attribute yields null, so localeValue stays unset rather than empty.
        ld.localeValue = hierarchicalStreamReader.getAttribute("xml:lang");
        ld.text = hierarchicalStreamReader.getValue();

        return ld;
    }

    @Override
    public boolean canConvert(Class aClass)
    {
        // Only an exact class match is accepted, so subclasses are left to other converters.
        return aClass.equals(LocalizableDescription.class);
    }
}
