package com.obrovio.webservice.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeRequestTest {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String SERVICE = "http://amplus.example/UpdateInspector";
    static final String HEADER = "http://services.example/services";
    static final String DTO = "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities";

    @Test
    public void buildsEnvelopeWithHeaderParamsAndObjects() throws Exception {
        // A DTO that writes its members the way the request objects do.
        Serializable dto = new Serializable() {
            @Override
            public void serialize(Serializer serializer, boolean isRootElement) {
                // Only the root names its element. Under addObject, the envelope opens it.
                serializer.initData(isRootElement ? "Dto" : "");
                super.serialize(serializer, isRootElement);
                // getProperty prefixes the name with s0, bound to the namespace given to
                // addObject.
                serializer.addProperty(getProperty("Id"), "7");
                serializer.addProperty(getProperty("Name"), "x");
                serializer.endData(isRootElement);
            }
        };
        EnvelopeRequest request = new EnvelopeRequest(SERVICE, "UpdateInspectorFileRequest");
        // Each header element gets its own prefix, h0 here, bound to the given namespace.
        request.addHeader("SecurityToken", "tok-1", HEADER);
        request.addParam("LanguageID", "1");
        request.addObject("Resources", dto, DTO);
        // A null object still yields an element, marked nil and with no content.
        request.addObject("Config", null, DTO);

        // The parser must be namespace aware, or getNamespaceURI returns null for every element.
        Element envelope = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.makeRequest().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();

        // Prefixes are checked as well as namespaces, so renaming e, n, h0 or s0 fails the test.
        assertElement(envelope, SOAP, "e:Envelope");
        List<Element> parts = children(envelope);
        // Only Header and Body, in that order.
        assertEquals(2, parts.size());
        assertElement(parts.get(0), SOAP, "e:Header");
        assertElement(parts.get(1), SOAP, "e:Body");

        List<Element> headers = children(parts.get(0));
        assertEquals(1, headers.size());
        assertElement(headers.get(0), HEADER, "h0:SecurityToken");
        assertEquals("tok-1", headers.get(0).getTextContent());

        List<Element> body = children(parts.get(1));
        assertEquals(1, body.size());
        // The request element takes the service namespace under prefix n, as its params and
        // objects do.
        assertElement(body.get(0), SERVICE, "n:UpdateInspectorFileRequest");

        List<Element> members = children(body.get(0));
        // Params and objects come in the order they were added.
        assertEquals(3, members.size());
        assertElement(members.get(0), SERVICE, "n:LanguageID");
        assertEquals("1", members.get(0).getTextContent());
        assertElement(members.get(1), SERVICE, "n:Resources");
        List<Element> dtoMembers = children(members.get(1));
        assertEquals(2, dtoMembers.size());
        assertElement(dtoMembers.get(0), DTO, "s0:Id");
        assertEquals("7", dtoMembers.get(0).getTextContent());
        assertElement(dtoMembers.get(1), DTO, "s0:Name");
        assertEquals("x", dtoMembers.get(1).getTextContent());
        assertElement(members.get(2), SERVICE, "n:Config");
        // nil must be in the XSI namespace; a nil attribute without it would not match.
        assertEquals("true", members.get(2).getAttributeNS(XSI, "nil"));
        assertNull(members.get(2).getFirstChild());
    }

    private static void assertElement(Element element, String namespace, String qualifiedName) {
        assertEquals(qualifiedName, element.getTagName());
        assertEquals(namespace, element.getNamespaceURI());
    }

    /**
     * Element children only; text and whitespace between elements are skipped.
     */
    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
