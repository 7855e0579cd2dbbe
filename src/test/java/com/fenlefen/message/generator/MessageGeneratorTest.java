/*
 * Builds a MessageGenerator from an inline XML template, a GeneratorFilter and an Entity with two
 * string fields. generate() writes the template "greeting" under the root of a namespace-aware DOM
 * and serializes the node it adds. The three tests differ only in the message attributes:
 * recipient as a String or as a list, and whether note.wanted is set.
 */
package com.fenlefen.message.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML message built from a template: namespaces, attributes, values from the entity, the
 * message and a value generator, and a node left out by its include condition.
 */
public class MessageGeneratorTest {

    /**
     * From the assertions: the ex namespace on Greeting also prefixes its child nodes. To takes
     * the message attribute named by the entity field toAttribute. Year comes from
     * GenerateTimestamp with the filter's yearFormat selector. Note is kept only when the selector
     * named by includeConditionParams gives a value. Note's text is the entity field noteText.
     */
    static final String TEMPLATE = "<templates><messageTemplate ID='greeting'>"
        + "<node name='Greeting'>"
        + "<namespace><value text='urn:example'/><prefix><value text='ex'/></prefix></namespace>"
        + "<attribute name='lang'><value text='en'/></attribute>"
        + "<node name='To'><value entityFieldMsgAttr='toAttribute'/></node>"
        + "<node name='Year'><value class='com.fenlefen.message.generator.GenerateTimestamp' generateValueParams='yearFormat'/></node>"
        + "<node name='Note' includeCondition='com.fenlefen.message.generator.WildcardedStringFieldNonNullIncludeCondition'"
        + " includeConditionParams='note'><value entityField='noteText'/></node>"
        + "</node></messageTemplate></templates>";

    /** A filter holding the selectors the template's generator and condition read. */
    public static class GeneratorFilter extends Filter {
        /**
         * The template reaches these public fields by name through generateValueParams and
         * includeConditionParams. The pattern "yyyy" yields the four digits that the Year
         * assertion matches.
         */
        public Selector<String> yearFormat = new Selector<String>("yyyy", String.class);
        /**
         * Without a note.wanted attribute this selector gives no value, so the include condition
         * leaves Note out.
         */
        public Selector<String> note = new Selector<String>("${note.wanted}", String.class);

        /**
         * The filter is used only as the holder of the selectors, never to process messages, so no
         * processor class is given.
         */
        public Class<? extends MessageProcessor> getMessageProcessorClass() {
            return null;
        }
    }

    static String generate(Message m) throws Exception {
        EntityType t = new EntityType("Generator", null, false);
        t.addField("toAttribute", new FieldType("string", "1", new Value[0]), false);
        t.addField("noteText", new FieldType("string", "1", new Value[0]), false);
        Entity e = new Entity(t);
        e.setStringField("toAttribute", "recipient");
        // The entity keeps ${recipient} as written. It is expanded from the message only when the
        // node is generated, so recipient bob gives "Call bob".
        e.setStringField("noteText", "Call ${recipient}");
        MessageGenerator g = new MessageGenerator(new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8)),
            new GeneratorFilter(), e);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that the generated ex: elements carry their namespace.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        Element root = doc.createElement("root");
        doc.appendChild(root);
        g.generateMessageFromTemplate("greeting", doc, root, m);
        StringWriter out = new StringWriter();
        // The root's first child is the generated Greeting, so only that node is serialized,
        // without the wrapper root.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getFirstChild()), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void templateBecomesNamespacedMessage() throws Exception {
        Message m = new Message(null, this);
        m.put("recipient", "bob");
        m.put("note.wanted", "yes");
        String xml = generate(m);
        // The two lookaheads accept the xmlns:ex and lang attributes in either order inside the
        // Greeting start tag.
        assertTrue(xml.matches(".*<ex:Greeting (?=[^>]*xmlns:ex=\"urn:example\")(?=[^>]*lang=\"en\")[^>]*>.*"), xml);
        assertTrue(xml.contains("<ex:To>bob</ex:To>"), xml);
        assertTrue(xml.matches(".*<ex:Year>\\d{4}</ex:Year>.*"), xml);
        assertTrue(xml.contains("<ex:Note>Call bob</ex:Note>"), xml);
    }

    @Test
    public void textValueFromANonStringAttributeIsLeftOut() throws Exception {
        Message m = new Message(null, this);
        // A list is not a String, so the To node is expected to be missing altogether rather than
        // to appear empty.
        m.put("recipient", java.util.List.of("bob"));
        String xml = generate(m);
        assertEquals(-1, xml.indexOf("<ex:To"), xml);
    }

    @Test
    public void includeConditionLeavesOutNodeWhenItsSelectorIsEmpty() throws Exception {
        Message m = new Message(null, this);
        m.put("recipient", "bob");
        String xml = generate(m);
        assertTrue(xml.contains("<ex:To>bob</ex:To>"), xml);
        // note.wanted is not set here, so Note must not appear anywhere in the output, while To
        // still does.
        assertEquals(-1, xml.indexOf("Note"), xml);
    }
}
