/*
 * Parses an XML file with SAX and builds an equivalent DOM Document by hand, so that each element
 * can carry the line number of its start tag as user data under LINE_NUMBER. A stack holds the
 * elements that are still open. Character data is buffered and flushed as one text node before
 * every start and end tag, which keeps text and child elements in document order.
 */
package com.sybase.esp.cluster.admin;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlReader {

    /**
     * User-data key under which each element stores its line number as a String.
     */
    static final String LINE_NUMBER = "line";

    public static Document parse(File xmlFile) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = saxParserFactory.newSAXParser();

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Elements are created with createElement using qualified names, so the resulting tree
        // carries no namespace URIs.
        final Document document = documentBuilder.newDocument();

        final Stack<Element> stack = new Stack<Element>();
        final StringBuilder textContent = new StringBuilder();

        DefaultHandler handler = new DefaultHandler() {
            private Locator locator;

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                addtextNode();
                Element element = document.createElement(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    element.setAttribute(attributes.getQName(i), attributes.getValue(i));
                }
                // The line number is taken from the parser's locator at the start tag event and
                // stored as a String.
                element.setUserData(LINE_NUMBER, String.valueOf(locator.getLineNumber()), null);
                stack.push(element);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                addtextNode();
                Element element = stack.pop();

                // A child is attached to its parent only when it closes. An empty stack after the
                // pop means this element was the root, so it becomes the document element.
                if (stack.isEmpty()) {
                    document.appendChild(element);
                } else {
                    stack.peek().appendChild(element);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // SAX may split one text run across several characters calls; appending here
                // merges them into a single text node.
                textContent.append(ch, start, length);
            }

            // Outputs text accumulated under the current node
            private void addtextNode() {
                // Text goes to the element on top of the stack. For example, in <a>x<b/>y</a>, "x"
                // is added to a before b starts and "y" is added to a before a ends.
                if (textContent.length() > 0) {
                    stack.peek().appendChild(document.createTextNode(textContent.toString()));
                    textContent.delete(0, textContent.length());
                }
            }
        };

        saxParser.parse(xmlFile, handler);
        return document;
    }

}
