/*
 * Plain holder for a name text and its optional language tag; the annotations map localeValue to
 * an xml:lang attribute, and the constructors chain so each fills one more field.
 */
package com.garvitix.android.utils;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class LocalizableName {
    @XStreamAlias("xml:lang")
    @XStreamAsAttribute
    public String localeValue = null;
    public     String text = null;

    public LocalizableName(){}

    public LocalizableName(String aString)
    {
        this();
        this.text = aString;
    }

    public LocalizableName(String aString, String lang)
    {
        this(aString);
        this.localeValue = lang;
    }
}
