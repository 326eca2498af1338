/*
 * Exercises the transformer's two overloads, one writing a description out and one reading it
 * back. A description with typed property values must keep its types through a write and read.
 * Embedded XML and typed primitive arrays must be read correctly from hand-written XML. Broken
 * input must be rejected, and a root in a foreign namespace must be ignored.
 */
package com.syvevio.dosgi.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.remoteserviceadmin.EndpointDescription;

public class EndpointDescriptionXMLTransformerTest {

	private final EndpointDescriptionXMLTransformer _transformer = new EndpointDescriptionXMLTransformer();

	@Test
	public void roundTripKeepsTypedValues() throws Exception {
		// Copied into a HashMap because EndpointDescription.getProperties returns an unmodifiable
		// map.
		Map<String, Object> props = new HashMap<String, Object>(TopologyManager.endpoint("ep-1", "uuid-1").getProperties());
		props.put("long", 5L);
		props.put("flag", Boolean.TRUE);
		props.put("ratio", 0.5d);
		props.put("letter", 'x');
		props.put("numbers", new Integer[] { 1, 2 });
		props.put("set", new HashSet<Object>(Arrays.asList(3L, 4L)));

		// The inner call writes the description out; the outer call reads that output back into a
		// new description.
		EndpointDescription back = _transformer.transform(_transformer.transform(new EndpointDescription(props)));

		Map<String, Object> read = back.getProperties();
		assertEquals(5L, read.get("long"));
		assertEquals(Boolean.TRUE, read.get("flag"));
		assertEquals(0.5d, read.get("ratio"));
		assertEquals('x', read.get("letter"));
		assertEquals(8080, read.get("port"));
		// Arrays keep their component type, and the List and the Set come back as a List and a Set
		// whose elements keep their types, so Longs are not turned into strings.
		assertArrayEquals(new Integer[] { 1, 2 }, (Integer[]) read.get("numbers"));
		assertArrayEquals(new String[] { "org.example.Greeter" }, (String[]) read.get("objectClass"));
		assertEquals(Arrays.asList("a", "b"), read.get("tags"));
		assertEquals(new HashSet<Object>(Arrays.asList(3L, 4L)), read.get("set"));
		assertEquals("ep-1", back.getId());
	}

	@Test
	public void embeddedXmlIsReadAsStringAndPrimitiveArraysAsArrays() throws Exception {
		String xml = "<endpoint-descriptions xmlns='http://www.osgi.org/xmlns/rsa/v1.0.0'><endpoint-description>"
				+ "<property name='endpoint.id' value='ep-2'/>"
				+ "<property name='objectClass'><array><value>org.example.Greeter</value></array></property>"
				+ "<property name='service.imported.configs' value='c'/>"
				+ "<property name='doc'><xml><a xmlns=''><b/></a></xml></property>"
				+ "<property name='letters' value-type='char'><array><value>a</value><value>b</value></array></property>"
				+ "</endpoint-description></endpoint-descriptions>";

		EndpointDescription ed = _transformer.transform(xml.getBytes("UTF-8"));

		// The nested element is expected back as serialized text, with its empty xmlns declaration
		// dropped and the empty element written as <b />.
		assertEquals("<a><b /></a>", ed.getProperties().get("doc"));
		// value-type char on an array must produce a primitive char[], not Character[].
		assertArrayEquals(new char[] { 'a', 'b' }, (char[]) ed.getProperties().get("letters"));
		// A further write and read must give a description equal to the one just parsed.
		assertEquals(ed, _transformer.transform(_transformer.transform(ed)));
	}

	@Test
	public void malformedInputIsRejectedAndForeignRootIgnored() throws Exception {
		try {
			// An unclosed element must surface as IllegalArgumentException, not as null or as a
			// parser exception.
			_transformer.transform("<endpoint-descriptions><unclosed>".getBytes("UTF-8"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// An endpoint-descriptions root in another namespace yields null rather than an error.
		assertNull(_transformer.transform("<endpoint-descriptions xmlns='urn:other'/>".getBytes("UTF-8")));
	}
}
