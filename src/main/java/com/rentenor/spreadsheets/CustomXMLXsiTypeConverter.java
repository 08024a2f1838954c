/*
 * Converts an XML text value into an object through its single conversion method.
 */
package com.rentenor.spreadsheets;

public interface CustomXMLXsiTypeConverter {
    Object convert(String xmlText);
}
