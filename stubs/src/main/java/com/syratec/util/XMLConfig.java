/*
 * Stand-in for the in-house utility library (com.syratec.util), which was never shipped with
 * these parts: an XML document whose values are read by XPath.
 */
package com.syratec.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLConfig {

    public static class XMLConfigException extends Exception {
        public XMLConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Document document;

    /**
     * Throws XMLConfigException when the text is not well-formed XML (or is null).
     */
    public XMLConfig(String xml) throws XMLConfigException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e) {
            throw new XMLConfigException("Invalid XML config", e);
        }
    }

    /**
     * The trimmed text at the XPath, or null when nothing is there.
     */
    public String getString(String xpath) throws XMLConfigException {
        try {
            Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
            return node == null ? null : node.getTextContent().trim();
        }
        catch (XPathExpressionException e) {
            throw new XMLConfigException("Invalid path " + xpath, e);
        }
    }
}
