/*
 * Plain holder for a description text and its optional language tag; the annotations map
 * localeValue to an xml:lang attribute, and the constructors chain so that each one fills one more
 * field.
 */
package com.garvitix.android.utils;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class LocalizableDescription {
    @XStreamAlias("xml:lang")
    @XStreamAsAttribute
    public String localeValue = null;
    public  String text = null;

    public LocalizableDescription(){}

    public LocalizableDescription(String aString)
    {
        this();
        this.text = aString;
    }

    public LocalizableDescription(String aString, String lang)
    {
        this(aString);
        this.localeValue = lang;
    }

}
