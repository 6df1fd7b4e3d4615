/*
 * Writes export XML through a StAX writer. Each value becomes one element on its own line,
 * indented with one tab per level. Primitives, boxed numbers and byte arrays are turned into text
 * and routed through the String overload, which skips null. Byte arrays, and text passed to
 * writeStringElement, go out as base64, and needsBase64 lets callers test text before choosing.
 * writeProperties nests base64 name and value elements inside user-property elements.
 */
package backup;

import annotation.Nullable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Writes the elements of the export files: one element a line, indented with tabs; text that XML
 * cannot hold as it is, and binary values, in base64.
 */
public final class ExportXml {

    /**
     * The encoder holds no state, so a single shared instance serves every call.
     */
    public static final Encoder base64Encoder = new Encoder();

    private ExportXml() {
    }

    /**
     * Level 0 writes an empty string; level 3 writes three tabs.
     */
    public static void indent(final XMLStreamWriter writer, final int level) throws XMLStreamException {
        writer.writeCharacters("\t".repeat(level));
    }

    public static void writeElement(final XMLStreamWriter writer, final long value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, String.valueOf(value), name, level);
    }

    public static void writeElement(final XMLStreamWriter writer, final int value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, String.valueOf(value), name, level);
    }

    public static void writeElement(final XMLStreamWriter writer, final boolean value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, String.valueOf(value), name, level);
    }

    /**
     * A null Integer writes no element, while the int overload always writes one.
     */
    public static void writeElement(final XMLStreamWriter writer, @Nullable final Integer value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, value == null ? null : String.valueOf(value), name, level);
    }

    public static void writeElement(final XMLStreamWriter writer, @Nullable final Long value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, value == null ? null : String.valueOf(value), name, level);
    }

    public static void writeElement(final XMLStreamWriter writer, @Nullable final byte[] value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, value == null ? null : base64Encoder.encode(value), name, level);
    }

    /**
     * A null value writes no element.
     */
    public static void writeElement(final XMLStreamWriter writer, @Nullable final String value, final String name, final int level) throws XMLStreamException {
        // Absent optional values leave no element at all rather than an empty one.
        if (value == null) {
            return;
        }
        indent(writer, level);
        writer.writeStartElement(name);
        writer.writeCharacters(value);
        writer.writeEndElement();
        // The newline after the end tag keeps one element per line; the writer adds no line breaks
        // or indentation of its own.
        writer.writeCharacters("\n");
    }

    /**
     * Writes the text as base64 of its UTF-8 bytes.
     */
    public static void writeStringElement(final XMLStreamWriter writer, @Nullable final String value, final String name, final int level) throws XMLStreamException {
        writeElement(writer, value == null ? null : value.getBytes(StandardCharsets.UTF_8), name, level);
    }

    /**
     * @return whether the text holds characters that XML 1.0 cannot hold.
     */
    public static boolean needsBase64(final String text) {
        return text.codePoints().anyMatch(c -> c < 0x20 && c != '\t' && c != '\n' && c != '\r'
                || c >= 0xD800 && c <= 0xDFFF || c == 0xFFFE || c == 0xFFFF);
    }

    /**
     * Writes the properties as one user-properties element, each name and value in base64.
     */
    public static void writeProperties(final XMLStreamWriter writer, @Nullable final Map<String, String> properties, final int level) throws XMLStreamException {
        // A null or empty map writes nothing, not even an empty user-properties element.
        if (properties == null || properties.isEmpty()) {
            return;
        }
        indent(writer, level);
        writer.writeStartElement("user-properties");
        // The line break after each start tag puts the children on their own lines, and
        // re-indenting before the end tag lines it up with its start tag.
        writer.writeCharacters("\n");
        for (final Map.Entry<String, String> property : properties.entrySet()) {
            indent(writer, level + 1);
            writer.writeStartElement("user-property");
            writer.writeCharacters("\n");
            // Names and values always go through base64, whether or not they need it, so a reader
            // must decode both.
            writeStringElement(writer, property.getKey(), "name", level + 2);
            writeStringElement(writer, property.getValue(), "value", level + 2);
            indent(writer, level + 1);
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }
        indent(writer, level);
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * Turns bytes into base64 text.
     */
    public static class Encoder {

        public String encode(final byte[] bytes) {
            // Uses the standard alphabet with padding, not the URL-safe one.
            return Base64.getEncoder().encodeToString(bytes);
        }
    }
}
