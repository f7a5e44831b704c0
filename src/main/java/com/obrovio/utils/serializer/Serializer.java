package com.obrovio.utils.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Writes and reads the XML of the {@link ISerializable} objects.
 * <p>
 * Writing is a stream of calls: {@link #initData(String)} opens an element (an empty name opens
 * nothing, the container already did), {@link #addProperty(String, String)} writes a
 * {@code <name>value</name>} member, {@link #endData(boolean)} closes the element opened by the
 * matching initData when asked to. Names are written as given (prefixes come from the objects) and
 * in call order. A null value is written as {@code <name i:nil="true"/>}.
 * <p>
 * Reading: {@link #fromXML(String)}, {@link #fromXML(InputStream)} or {@link #fromJSON(String)},
 * then {@link #getPropertyList()} gives the child nodes of the document's root element.
 */
public class Serializer {

    public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    /**
     * A parsed element: its name as written (with "prefix:" if the document used one), its text
     * (leaf elements; null for {@code i:nil} and for elements with child elements) and its child
     * elements (never null).
     */
    public static class SerializedNode {
        public String name;
        public String value;
        public ArrayList<SerializedNode> children = new ArrayList<>();

        public SerializedNode() {
        }

        public SerializedNode(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** An element opened by initData and not closed yet. */
    private static class OpenElement {
        final String name;
        final boolean literal;
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        boolean startTagWritten;

        OpenElement(String name, boolean literal) {
            this.name = name;
            this.literal = literal;
        }
    }

    private StringBuilder mXml = new StringBuilder();
    private ArrayDeque<OpenElement> mOpenElements = new ArrayDeque<>();
    private ArrayList<SerializedNode> mPropertyList = new ArrayList<>();

    public Serializer() {
    }

    // ---------------------------------------------------------------- writing

    /**
     * Opens the element {@code name}; an empty or null name opens nothing.
     */
    public void initData(String name) {
        initData(name, false);
    }

    /**
     * Opens the element {@code name}; an empty or null name opens nothing. With {@code literal} the
     * values of every member written inside it are plain data: they are always escaped, even when
     * they look like a CDATA section.
     */
    public void initData(String name, boolean literal) {
        if (name == null || name.isEmpty()) {
            return;
        }
        writePendingStartTag();
        mOpenElements.push(new OpenElement(name, literal || isLiteral()));
    }

    /**
     * Adds an attribute (e.g. a namespace declaration) to the element just opened, as long as
     * nothing has been written inside it yet; an attribute of the same name is replaced.
     */
    public void addAttribute(String name, String value) {
        OpenElement element = mOpenElements.peek();
        if (element != null && !element.startTagWritten) {
            element.attributes.put(name, value);
        }
    }

    /**
     * Writes {@code <name>value</name>}. The value is escaped, except a value that is a whole
     * CDATA section ({@code <![CDATA[...]]>}), which is written as it is. A null value gives
     * {@code <name i:nil="true"/>}.
     */
    public void addProperty(String name, String value) {
        addProperty(name, value, false);
    }

    /**
     * As {@link #addProperty(String, String)}; with {@code literal} the value is plain data and is
     * always escaped.
     */
    public void addProperty(String name, String value, boolean literal) {
        writePendingStartTag();
        mXml.append('<').append(name);
        if (value == null) {
            mXml.append(" i:nil=\"true\"");
            if (!isXsiDeclared()) {
                mXml.append(" xmlns:i=\"").append(XSI_NAMESPACE).append('"');
            }
            mXml.append("/>");
            return;
        }
        mXml.append('>');
        if (!literal && !isLiteral() && value.startsWith(CDATA_START) && value.endsWith(CDATA_END)
                && value.indexOf(CDATA_END, CDATA_START.length()) == value.length() - CDATA_END.length()) {
            mXml.append(value);
        } else {
            escapeText(value, mXml);
        }
        mXml.append("</").append(name).append('>');
    }

    /**
     * Closes the element opened by the matching initData when {@code closeElement} is true; writes
     * nothing otherwise.
     */
    public void endData(boolean closeElement) {
        if (!closeElement) {
            return;
        }
        OpenElement element = mOpenElements.poll();
        if (element == null) {
            return;
        }
        if (!element.startTagWritten) {
            writeStartTag(element, true);
        } else {
            mXml.append("</").append(element.name).append('>');
        }
    }

    /**
     * The XML written so far.
     */
    public String toXML() {
        writePendingStartTag();
        return mXml.toString();
    }

    private boolean isLiteral() {
        OpenElement element = mOpenElements.peek();
        return element != null && element.literal;
    }

    private boolean isXsiDeclared() {
        for (OpenElement element : mOpenElements) {
            if (XSI_NAMESPACE.equals(element.attributes.get("xmlns:i"))) {
                return true;
            }
        }
        return false;
    }

    private void writePendingStartTag() {
        OpenElement element = mOpenElements.peek();
        if (element != null && !element.startTagWritten) {
            writeStartTag(element, false);
        }
    }

    private void writeStartTag(OpenElement element, boolean empty) {
        mXml.append('<').append(element.name);
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            mXml.append(' ').append(attribute.getKey()).append("=\"");
            escapeAttribute(attribute.getValue(), mXml);
            mXml.append('"');
        }
        mXml.append(empty ? "/>" : ">");
        element.startTagWritten = true;
    }

    private static void escapeText(String text, StringBuilder out) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // A raw CR would be read back as LF.
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
    }

    private static void escapeAttribute(String text, StringBuilder out) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * Parses an XML document. A document that can't be parsed leaves an empty property list.
     */
    public void fromXML(String xml) {
        parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Parses an XML document from a stream (the encoding comes from the document); the stream is
     * not closed. A document that can't be parsed leaves an empty property list.
     */
    public void fromXML(InputStream stream) {
        parse(new InputSource(stream));
    }

    /**
     * Builds the node tree from a JSON object: each member is a node named by its key; a nested
     * object gives a node with children, an array a node whose children are one node per element
     * (each named by the key too), a scalar a leaf whose value is its text (null for JSON null).
     * Invalid JSON throws {@link com.google.gson.JsonSyntaxException}.
     */
    public void fromJSON(String json) {
        ArrayList<SerializedNode> nodes = new ArrayList<>();
        JsonElement root = JsonParser.parseString(json);
        if (root.isJsonObject()) {
            addJsonMembers(root.getAsJsonObject(), nodes);
        }
        mPropertyList = nodes;
    }

    /**
     * The child nodes of the root element of the last document read.
     */
    public ArrayList<SerializedNode> getPropertyList() {
        return mPropertyList;
    }

    /**
     * Drops the nodes read; lists already handed out are left as they are.
     */
    public void releaseData() {
        mPropertyList = new ArrayList<>();
    }

    /**
     * Resets the serializer for reuse: the XML written, the open elements and the nodes read.
     */
    public void clearData() {
        mXml = new StringBuilder();
        mOpenElements = new ArrayDeque<>();
        mPropertyList = new ArrayList<>();
    }

    private static void addJsonMembers(JsonObject object, ArrayList<SerializedNode> nodes) {
        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            nodes.add(toNode(member.getKey(), member.getValue()));
        }
    }

    private static SerializedNode toNode(String name, JsonElement element) {
        SerializedNode node = new SerializedNode(name, null);
        if (element.isJsonObject()) {
            addJsonMembers(element.getAsJsonObject(), node.children);
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                node.children.add(toNode(name, item));
            }
        } else if (element.isJsonPrimitive()) {
            node.value = element.getAsString();
        }
        return node;
    }

    private void parse(InputSource source) {
        TreeHandler handler = new TreeHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, handler);
            mPropertyList = handler.root != null ? handler.root.children : new ArrayList<SerializedNode>();
        } catch (Exception e) {
            e.printStackTrace();
            mPropertyList = new ArrayList<>();
        }
    }

    /** Builds the SerializedNode tree of a document. */
    private static class TreeHandler extends DefaultHandler {
        SerializedNode root;
        private final ArrayDeque<SerializedNode> nodes = new ArrayDeque<>();
        private final ArrayDeque<StringBuilder> texts = new ArrayDeque<>();
        private final ArrayDeque<Boolean> nils = new ArrayDeque<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String name = qName != null && !qName.isEmpty() ? qName : localName;
            SerializedNode node = new SerializedNode(name, null);
            SerializedNode parent = nodes.peek();
            if (parent != null) {
                parent.children.add(node);
            } else if (root == null) {
                root = node;
            }
            nodes.push(node);
            texts.push(new StringBuilder());
            nils.push(isNil(attributes));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            StringBuilder text = texts.peek();
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            SerializedNode node = nodes.pop();
            String text = texts.pop().toString();
            boolean nil = nils.pop();
            node.value = nil || !node.children.isEmpty() ? null : text;
        }

        private static boolean isNil(Attributes attributes) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                if ((name.equals("nil") || name.endsWith(":nil")) && "true".equals(attributes.getValue(i))) {
                    return true;
                }
            }
            return false;
        }
    }
}
