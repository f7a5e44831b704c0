package com.obrovio.webservice;

import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.objects.WebServiceParamList;
import com.obrovio.webservice.responses.fault.Fault;
import com.obrovio.webservice.responses.fault.FaultDetail;
import com.obrovio.webservice.responses.fault.PlatformBaseFault;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Base of the SOAP 1.1 clients. Each call POSTs the envelope built by an EnvelopeRequest to the
 * service URL with a SOAPAction "{namespace}/{contract}/{action}" (WCF style) and reads the
 * response envelope. A fault becomes a SoapException; HTTP and connection errors an IOException.
 */
public class WebService {

    static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    private final String mUrl;

    private final String mNamespace;

    private final String mPassword;

    private String mContract;

    /**
     * @param urlServicio URL the envelopes are posted to
     * @param urlWS       namespace of the service, used for the body elements and the SOAPAction
     * @param password    password of the service entry
     */
    public WebService(String urlServicio, String urlWS, String password) {
        mUrl = urlServicio;
        mNamespace = urlWS;
        mPassword = password;
        // WCF convention: a service at ".../wsName.svc" implements the contract "IwsName".
        String file = urlServicio.substring(urlServicio.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        mContract = "I" + (dot >= 0 ? file.substring(0, dot) : file);
    }

    /**
     * Sets the contract name used in the SOAPAction (ServiceInfo's contract, e.g. "IwsURL"),
     * replacing the one taken from the service URL.
     */
    public void setContract(String contract) {
        mContract = contract;
    }

    protected String getNamespace() {
        return mNamespace;
    }

    /**
     * Posts the request and returns the response envelope.
     *
     * @param action operation name, last part of the SOAPAction
     * @throws SoapException the server answered with a SOAP fault
     * @throws IOException   connection failure, or an HTTP error that carries no fault
     */
    protected EnvelopeResponse invoke(EnvelopeRequest request, String action) throws SoapException, IOException {
        byte[] body = request.makeRequest().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            if (Configuration.isTrustAllCerts() && connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                try {
                    https.setSSLSocketFactory(Configuration.getTrustAllSocketFactory());
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
                https.setHostnameVerifier(Configuration.TRUST_ALL_HOSTS);
            }
            connection.setConnectTimeout(Configuration.getConnectionTimeout());
            connection.setReadTimeout(Configuration.getReadTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + getSoapAction(action) + "\"");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                try (InputStream in = connection.getInputStream()) {
                    return readEnvelope(in);
                }
            }
            // SOAP 1.1 sends faults with HTTP 500; readEnvelope throws the SoapException.
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try (InputStream in = error) {
                    readEnvelope(in);
                } catch (IOException notAnEnvelope) {
                    // Not a SOAP answer: reported below as an HTTP error
                }
            }
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " (" + mUrl + ")");
        } finally {
            connection.disconnect();
        }
    }

    private String getSoapAction(String action) {
        // Joined as WCF does: no second slash when the namespace already ends with one.
        return mNamespace + (mNamespace.endsWith("/") ? "" : "/") + mContract + "/" + action;
    }

    /**
     * Reads a SOAP 1.1 envelope.
     *
     * @throws SoapException its Body holds a Fault
     * @throws IOException   the stream is not a SOAP envelope
     */
    static EnvelopeResponse readEnvelope(InputStream in) throws SoapException, IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A SOAP envelope carries no DTD: declarations and external entities are refused.
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                // Parser without this feature (Android's): entity references are left unexpanded below
            }
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid SOAP response: " + e.getMessage(), e);
        }

        Element envelope = document.getDocumentElement();
        if (!isSoapElement(envelope, "Envelope")) {
            throw new IOException("Invalid SOAP response: no Envelope");
        }

        WebServiceParamList headers = new WebServiceParamList();
        Element header = firstChild(envelope, "Header");
        if (header != null && isSoapElement(header, "Header")) {
            for (Node node = header.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    Element element = (Element) node;
                    headers.add(new WebServiceParam(element.getLocalName(), getText(element)));
                }
            }
        }

        Element body = firstChild(envelope, "Body");
        if (body == null || !isSoapElement(body, "Body")) {
            throw new IOException("Invalid SOAP response: no Body");
        }

        Element content = firstChild(body, null);
        if (content == null) {
            return new EnvelopeResponse(headers, null);
        }
        if (isSoapElement(content, "Fault")) {
            throw new SoapException(readFault(content));
        }
        return new EnvelopeResponse(headers, toXml(content));
    }

    private static Fault readFault(Element fault) {
        FaultDetail detail = null;
        Element detailElement = firstChild(fault, "detail");
        if (detailElement != null) {
            PlatformBaseFault platformFault = null;
            Element detailContent = firstChild(detailElement, null);
            String code = detailContent != null ? getText(firstChild(detailContent, "FaultCode")) : null;
            if (code != null) {
                try {
                    platformFault = new PlatformBaseFault(Integer.parseInt(code.trim()),
                            getText(firstChild(detailContent, "FaultDescription")));
                } catch (NumberFormatException e) {
                    // No usable numeric code: the fault code and string are used instead
                }
            }
            detail = new FaultDetail(platformFault);
        }
        return new Fault(getText(firstChild(fault, "faultcode")),
                getText(firstChild(fault, "faultstring")), detail);
    }

    private static boolean isSoapElement(Element element, String localName) {
        return localName.equals(element.getLocalName()) && SOAP_ENVELOPE_NS.equals(element.getNamespaceURI());
    }

    /**
     * First child element with the given local name (any namespace), or the first child element
     * at all when localName is null.
     */
    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Text of an element; null when the element is missing or marked i:nil="true".
     */
    private static String getText(Element element) {
        if (element == null || "true".equals(element.getAttributeNS(XSI_NS, "nil"))) {
            return null;
        }
        return element.getTextContent();
    }

    /**
     * Writes the element as a document of its own, declaring on it the namespaces it inherits
     * from the Envelope and Body so that its prefixes still resolve.
     */
    private static String toXml(Element element) throws IOException {
        for (Node parent = element.getParentNode(); parent instanceof Element; parent = parent.getParentNode()) {
            NamedNodeMap attributes = parent.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                        && !element.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName())) {
                    element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getName(), attr.getValue());
                }
            }
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
