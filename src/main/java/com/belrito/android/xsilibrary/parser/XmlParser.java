package com.belrito.android.xsilibrary.parser;

import com.belrito.android.xsilibrary.core.ErrorPayload;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads XSI documents.
 */
public class XmlParser {

    /**
     * Reads an XSI ErrorInfo document (summary, errorCode) and throws it as an
     * ErrorResponseException; a well-formed document of another kind returns normally.
     */
    public void parseErrorResponse(Reader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(reader));
        if (!"ErrorInfo".equals(doc.getDocumentElement().getLocalName())) {
            return;
        }
        String code = text(doc, "errorCode");
        throw new ErrorResponseException(new ErrorPayload(text(doc, "summary"),
                code != null ? Integer.parseInt(code.trim()) : 0));
    }

    private static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagNameNS("*", name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
