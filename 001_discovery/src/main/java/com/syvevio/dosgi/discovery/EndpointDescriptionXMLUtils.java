/*
 * Reads and writes the Remote Service Admin endpoint XML format with XOM, on top of a SAX reader
 * set up by createXMLParser. Reading goes through getElements, which keeps the
 * endpoint-description children of a root in the RSA namespace. getEndpointDescription then tries
 * handleArray, handleCollection and handleXML in that order, and falls back to a scalar built by
 * instantiate from the value-type name. toXML mirrors this: arrays, lists and sets become nested
 * value elements, other values become an attribute, and setValueType records the Java simple class
 * name. The methods here take no lock, so one parser must not be used from two threads at once.
 */
package com.syvevio.dosgi.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.ValidityException;

import org.osgi.framework.Bundle;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Internal class to handle conversion of EndpointDescription objects to and
 * from the XML representation.
 */
class EndpointDescriptionXMLUtils {
	static final String REMOTE_SERVICE_ADMIN_NS = "http://www.osgi.org/xmlns/rsa/v1.0.0"; //$NON-NLS-1$
	static final String REMOTE_SERVICE_DIRECTORY = "OSGI-INF/remote-service/"; //$NON-NLS-1$
	static final String REMOTE_SERVICE_HEADER_NAME = "Remote-Service"; //$NON-NLS-1$
	static final String ENDPOINT_DESCRIPTION_ELEMENT = "endpoint-description"; //$NON-NLS-1$

	static final String PROPERTY_ELEMENT = "property"; //$NON-NLS-1$
	static final String PROPERTY_NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
	static final String PROPERTY_VALUE_ATTRIBUTE = "value"; //$NON-NLS-1$
	/**
	 * When value-type is absent the type is String (see getTypeName). Otherwise it holds a
	 * primitive name such as int or a java.lang simple name such as Integer.
	 */
	static final String PROPERTY_VALUE_TYPE_ATTRIBUTE = "value-type"; //$NON-NLS-1$
	static final String PROPERTY_VALUE_TYPE_ARRAY = "array"; //$NON-NLS-1$
	static final String PROPERTY_VALUE_TYPE_LIST = "list"; //$NON-NLS-1$
	static final String PROPERTY_VALUE_TYPE_SET = "set"; //$NON-NLS-1$
	/**
	 * A property with an xml child carries embedded markup, which is returned as its serialized
	 * text.
	 */
	static final String PROPERTY_VALUE_TYPE_XML = "xml"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(EndpointDescriptionXMLUtils.class.getName());
    private static final SAXParserFactory SAX_FACTORY = SAXParserFactory.newInstance();
    /**
     * Rethrows warnings as well as errors, so any problem the parser reports aborts the parse.
     */
    private static final ErrorHandler SAX_ERROR_HANDLER = new ThrowingErrorHandler();

    public static SAXParser createXMLParser() {
    	try {
	        SAXParser parser = SAX_FACTORY.newSAXParser();
	        // reject DOCTYPE declarations so no external entities are resolved
	        parser.getXMLReader().setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        parser.getXMLReader().setErrorHandler(SAX_ERROR_HANDLER);
	        return parser;
    	} catch (ParserConfigurationException pce) {
    		// Configuration failures are rethrown unchecked, including a parser that does not
    		// recognize the DOCTYPE feature.
    		throw new IllegalStateException(pce);
    	} catch (SAXException se) {
    		throw new IllegalStateException(se);
    	}
    }


	/**
	 * Collects endpoint descriptions from each matching XML entry that sits directly in the chosen
	 * bundle directory, not in its subdirectories. The returned list is immutable and is empty
	 * when nothing matches.
	 */
	public static List<EndpointDescription> getEndpointDescriptions(SAXParser parser, Bundle bundle)
	{
		Preconditions.checkNotNull(parser, "SAXParser");
		Preconditions.checkNotNull(bundle, "Bundle");
		
		String dir = REMOTE_SERVICE_DIRECTORY;
		String filePattern = "*.xml";

		// A Remote-Service header replaces the default location. It may name a directory ending in
		// a slash, a path with a file pattern, or only a pattern.
		Dictionary<String,String> headers = bundle.getHeaders();
		// read headers
		if (headers != null) {
			String headerDir = headers.get(REMOTE_SERVICE_HEADER_NAME);
			if (headerDir != null) {
				dir = headerDir;
			}
		}

		// Split dir and filePattern. If no file pattern given, use wildcard.
		if(dir.endsWith("/")) {
			// A trailing slash is stripped and the *.xml default is kept, e.g.
			// OSGI-INF/remote-service/ becomes OSGI-INF/remote-service.
			dir = dir.substring(0, dir.length() - 1);
		} else {
			// Otherwise the last segment is the pattern: OSGI-INF/rs/ep*.xml splits into
			// OSGI-INF/rs and ep*.xml.
			int idx = dir.lastIndexOf('/');
			if ((idx >= 0) & (dir.length() > idx)) {
				filePattern = dir.substring(idx + 1);
				dir = dir.substring(0, idx);
			} else {
				// With no slash the whole value is a pattern searched in the bundle root, e.g.
				// ep.xml.
				filePattern = dir;
				dir = "";
			}
		}
		
		ImmutableList.Builder<EndpointDescription> endpoints = ImmutableList.builder();

		// find resources
		@SuppressWarnings("unchecked")
		Enumeration<URL> urls = bundle.findEntries(dir, filePattern, false);
		// findEntries returns null rather than an empty enumeration when nothing matches. The
		// false argument keeps the search out of subdirectories.
		if (urls != null)
			while (urls.hasMoreElements()) {
				URL resourceURL = urls.nextElement();
				InputStream is = null;
				try {
					// read the endpoint descriptions from the input stream
					is = resourceURL.openStream();
					
					// getElements returns null for a root outside the RSA namespace; iterable then
					// yields nothing, so such a file adds no endpoints.
					for (Element element : iterable(getElements(parser, is))) {
						if (ENDPOINT_DESCRIPTION_ELEMENT.equals(element.getLocalName())) {
							endpoints.add(getEndpointDescription(element));
						}
					}
				} catch (Exception ex) {
					// A failure stops the rest of this file, keeps any endpoints already added
					// from it, and moves on to the next URL.
					LOG.warn("Problem parsing {}", resourceURL, ex);
				} finally {
					// is stays null if openStream threw; closeQuietly accepts null and swallows
					// errors on close.
					Closeables.closeQuietly(is);
				}
			}

		return endpoints.build();
	}
	
	/**
	 * Returns only the first endpoint-description of the document. Returns null when the root is
	 * in another namespace or has no such child.
	 */
	public static EndpointDescription fromXML(SAXParser parser, byte[] xml) {
		Preconditions.checkNotNull(parser, "SAXParser");
		Preconditions.checkNotNull(xml, "byte[] XML");
		
		try {
			InputStream is = new ByteArrayInputStream(xml);
			Elements elements = getElements(parser, is);
			if(elements != null && elements.size() > 0) {
				return getEndpointDescription(elements.get(0));
			}
		} catch (Exception any) {
			// Parse errors and conversion errors alike, including IllegalArgumentException from
			// the property handlers, are rewrapped here.
			throw new IllegalArgumentException("Malformed XML input", any);
		}
		
		return null;
	}
	
	/**
	 * Builds an endpoint-descriptions root holding one endpoint-description with one property
	 * element per map entry, then serializes it.
	 */
	public static byte[] toXML(EndpointDescription ed) {
		Element rootElement = new Element("endpoint-descriptions", REMOTE_SERVICE_ADMIN_NS);
		Document document = new Document(rootElement);
		
		Element contentElement = new Element(ENDPOINT_DESCRIPTION_ELEMENT, REMOTE_SERVICE_ADMIN_NS);
		rootElement.appendChild(contentElement);
		
		Map<String, Object> properties = ed.getProperties();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			String propertyKey = entry.getKey().toString();
			Object propertyValue = entry.getValue();
			
			Element propertyElement = new Element(PROPERTY_ELEMENT, REMOTE_SERVICE_ADMIN_NS);
			propertyElement.addAttribute(new Attribute(PROPERTY_NAME_ATTRIBUTE, propertyKey));
			
			// Array elements become nested value elements holding their toString text. For
			// example, new int[]{1,2} gives value-type Integer and values 1 and 2, which
			// handleArray reads back as an Integer[] rather than an int[].
			if(propertyValue.getClass().isArray()) {
				Element arrayElement = new Element(PROPERTY_VALUE_TYPE_ARRAY, REMOTE_SERVICE_ADMIN_NS);
				propertyElement.appendChild(arrayElement);
				for (Object element : asList(propertyValue)) {
					// Called for each element, and each call replaces the value-type attribute, so
					// the last element's class is what gets written. An empty array gets no
					// attribute and reads back as an empty String[].
					setValueType(propertyElement, element);

					Element valueElement = new Element("value", REMOTE_SERVICE_ADMIN_NS);
					arrayElement.appendChild(valueElement);
					valueElement.appendChild(element.toString());
				}
			} else if(propertyValue instanceof List) {
				Element listElement = new Element(PROPERTY_VALUE_TYPE_LIST, REMOTE_SERVICE_ADMIN_NS);
				propertyElement.appendChild(listElement);
				handleCollectionValue(REMOTE_SERVICE_ADMIN_NS, (Collection<?>) propertyValue, propertyElement, listElement);
			} else if(propertyValue instanceof Set) {
				Element setElement = new Element(PROPERTY_VALUE_TYPE_SET, REMOTE_SERVICE_ADMIN_NS);
				propertyElement.appendChild(setElement);
				handleCollectionValue(REMOTE_SERVICE_ADMIN_NS, (Collection<?>) propertyValue, propertyElement, setElement);
			} else {
				// For a scalar, value-type is the simple class name (omitted for String) and the
				// text goes in the value attribute, e.g. Long 5 writes value-type Long and value
				// 5.
				setValueType(propertyElement, propertyValue);
				propertyElement.addAttribute(new Attribute(PROPERTY_VALUE_ATTRIBUTE, propertyValue.toString()));
			}
			
			contentElement.appendChild(propertyElement);
		}
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
			// XOM's Serializer writes UTF-8 by default.
			new Serializer(bos).write(document);
			return bos.toByteArray();
		} catch (IOException ioex) {
			// The checked IOException declared by Serializer is rethrown unchecked.
			throw new IllegalStateException(ioex);
		}
	}

	/**
	 * Builds the property map in handler order: array, then list or set, then embedded XML, then a
	 * plain value. The first handler that finds its child element claims the property, and a
	 * repeated name overwrites the earlier entry.
	 */
	private static EndpointDescription getEndpointDescription(Element endpointDescriptionElement)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		Elements properties = endpointDescriptionElement.getChildElements(PROPERTY_ELEMENT, REMOTE_SERVICE_ADMIN_NS);
		for (Element prop : iterable(properties)) {
			boolean handled = handleArray(prop, map);
			if (handled) {
				continue;
			}

			handled = handleCollection(prop, map);
			if (handled) {
				continue;
			}

			handled = handleXML(prop, map);
			if (handled) {
				continue;
			}

			String name = prop.getAttributeValue(PROPERTY_NAME_ATTRIBUTE);
			String value = prop.getAttributeValue(PROPERTY_VALUE_ATTRIBUTE);
			// Without a value attribute the element's text content is used, e.g. a property with
			// value-type int and text 7 gives Integer 7.
			if (value == null) {
				value = prop.getValue();
			}
			String type = getTypeName(prop);
			map.put(name, instantiate(type, value));
		}

		// The EndpointDescription constructor checks the map and throws IllegalArgumentException
		// when required endpoint properties are missing.
		return new EndpointDescription(map);
	}

	/**
	 * Builds a XOM document through the parser's own XMLReader, so the DOCTYPE rule and the
	 * throwing error handler both apply.
	 */
	private static Elements getElements(SAXParser parser, InputStream in)
			throws IOException, SAXException, ParsingException, ValidityException
	{
		XMLReader reader = parser.getXMLReader();
		Builder builder = new Builder(reader);
		Document doc = builder.build(in);
		Element root = doc.getRootElement();
		// Only the root's namespace is checked, not its local name.
		if (root.getNamespaceURI().equals(REMOTE_SERVICE_ADMIN_NS))
		{
			return root.getChildElements(ENDPOINT_DESCRIPTION_ELEMENT, REMOTE_SERVICE_ADMIN_NS);
		}
		return null;
	}

	private static String getTypeName(Element prop) {
		String type = prop.getAttributeValue(PROPERTY_VALUE_TYPE_ATTRIBUTE);
		return (type == null) ? "String" : type; //$NON-NLS-1$
	}

	/**
	 * Returns false unless the property has an array child. A primitive type name yields a
	 * primitive array. Any other name is loaded as java.lang.<type> from the system class loader,
	 * so Integer gives Integer[] and an unknown name fails.
	 */
	private static boolean handleArray(Element prop, Map<String,Object> map) {
		Element arrayEl = prop.getFirstChildElement(PROPERTY_VALUE_TYPE_ARRAY, REMOTE_SERVICE_ADMIN_NS);
		if (arrayEl == null) {
			return false;
		}
		String type = getTypeName(prop);
		Class<?> cls = null;
		if ("boolean".equals(type)) { //$NON-NLS-1$
			cls = Boolean.TYPE;
		} else if ("byte".equals(type)) { //$NON-NLS-1$
			cls = Byte.TYPE;
		} else if ("char".equals(type)) { //$NON-NLS-1$
			cls = Character.TYPE;
		} else if ("short".equals(type)) { //$NON-NLS-1$
			cls = Short.TYPE;
		} else if ("int".equals(type)) { //$NON-NLS-1$
			cls = Integer.TYPE;
		} else if ("long".equals(type)) { //$NON-NLS-1$
			cls = Long.TYPE;
		} else if ("float".equals(type)) { //$NON-NLS-1$
			cls = Float.TYPE;
		} else if ("double".equals(type)) { //$NON-NLS-1$
			cls = Double.TYPE;
		}
		Elements values = arrayEl.getChildElements("value", REMOTE_SERVICE_ADMIN_NS);
		try {
			if (cls == null) {
				ClassLoader cl = ClassLoader.getSystemClassLoader();
				cls = cl.loadClass("java.lang." + type); //$NON-NLS-1$
			}
			Object array = Array.newInstance(cls, values.size());
			for (int i = 0; i < values.size(); i++) {
				Element vEl = values.get(i);
				// Array.set unboxes values into primitive arrays; a type mismatch or an unparsable
				// value throws and is wrapped below.
				Object val = handleValue(vEl, type);
				Array.set(array, i, val);
			}

			String name = prop.getAttributeValue(PROPERTY_NAME_ATTRIBUTE);
			map.put(name, array);
		} catch (Exception any) {
			throw new IllegalArgumentException("Could not create array for EndpointDescription: ", any);
		}
		return true;
	}

	/**
	 * A list becomes an ArrayList and a set a HashSet, so set values that parse equal collapse;
	 * e.g. values 1 and 01 with type int leave one element.
	 */
	private static boolean handleCollection(Element prop, Map<String,Object> map) {
		@SuppressWarnings("rawtypes")
		Collection col = Collections.emptyList();

		Element el = prop.getFirstChildElement(PROPERTY_VALUE_TYPE_LIST, REMOTE_SERVICE_ADMIN_NS);
		if (el != null) {
			col = new ArrayList<Object>();
		} else {
			el = prop.getFirstChildElement(PROPERTY_VALUE_TYPE_SET, REMOTE_SERVICE_ADMIN_NS);
			if (el != null) {
				col = new HashSet<Object>();
			}
		}
		// The empty placeholder is never stored; false tells the caller to try the next handler.
		if (el == null) {
			return false;
		}

		String type = getTypeName(prop);
		Elements values = el.getChildElements("value", REMOTE_SERVICE_ADMIN_NS);
		for (Element val : iterable(values)) {
			Object obj = handleValue(val, type);
			col.add(obj);
		}
		String name = prop.getAttributeValue(PROPERTY_NAME_ATTRIBUTE);
		map.put(name, col);
		return true;
	}
	
	/**
	 * Writes each member as a value element holding its toString text. As in the array case,
	 * value-type ends up naming the last member's class.
	 */
	private static void handleCollectionValue(String namespace, Collection<?> values, Element propertyElement, Element collectionElement) {
		for (Object value : values) {
			setValueType(propertyElement, value);

			Element valueElement = new Element("value", REMOTE_SERVICE_ADMIN_NS);
			valueElement.appendChild(value.toString());
			collectionElement.appendChild(valueElement);
		}
	}

	/**
	 * readXML checks the value element's own value-type attribute, not the property's, so an xml
	 * child here is returned as a String. Otherwise the text is converted by instantiate.
	 */
	private static Object handleValue(Element valueElement, String type) {
		String xml = readXML(valueElement);
		if (xml != null) {
			return xml;
		} else {
			return instantiate(type, valueElement.getValue());
		}
	}
	
	/**
	 * The property must have no value-type, or value-type String, for embedded markup to be
	 * accepted.
	 */
	private static boolean handleXML(Element propertyElement, Map<String,Object> map) {
		String xml = readXML(propertyElement);
		if (xml == null) {
			return false;
		}
		String name = propertyElement.getAttributeValue(PROPERTY_NAME_ATTRIBUTE);
		map.put(name, xml);
		return true;
	}

	/**
	 * Returns null when there is no xml child, so callers fall through to the next handler. Only
	 * element children are serialized, in order; text or comments directly inside xml are not
	 * included.
	 */
	private static String readXML(Element propertyElement) {
		Element xmlElement = propertyElement.getFirstChildElement(PROPERTY_VALUE_TYPE_XML, REMOTE_SERVICE_ADMIN_NS);
		if (xmlElement == null) {
			return null;
		}

		String type = getTypeName(propertyElement);
		if (!"String".equals(type)) { //$NON-NLS-1$
			throw new IllegalArgumentException(
					"Embedded XML must be of type String, found: '" + type + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		StringBuilder sb = new StringBuilder(4096);
		Elements children = xmlElement.getChildElements();
		for (Element child : iterable(children)) {
			child.detach();
			sb.append(child.toXML());
		}
		
		return sb.toString();
	}

	/**
	 * Maps a primitive or java.lang wrapper name to a parsed value, and passes String text through
	 * unchanged. Parse errors propagate, e.g. Integer with abc throws NumberFormatException.
	 * Boolean.valueOf never fails: any text but true (ignoring case) gives false.
	 */
	private static Object instantiate(String type, String value) {
		if ("boolean".equals(type) || "Boolean".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.valueOf(value);
		} else if ("byte".equals(type) || "Byte".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Byte.valueOf(value);
		} else if ("char".equals(type) || "Character".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			// Only the first character is kept, so xyz gives 'x'; empty text throws
			// StringIndexOutOfBoundsException.
			return value.charAt(0);
		} else if ("short".equals(type) || "Short".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Short.valueOf(value);
		} else if ("int".equals(type) || "Integer".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Integer.valueOf(value);
		} else if ("long".equals(type) || "Long".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Long.valueOf(value);
		} else if ("float".equals(type) || "Float".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Float.valueOf(value);
		} else if ("double".equals(type) || "Double".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Double.valueOf(value);
		} else if ("String".equals(type)) { //$NON-NLS-1$
			return value;
		} else {
			throw new IllegalArgumentException(
					"Could not create endpoint property of type '" + type //$NON-NLS-1$
							+ "' and value '" + value + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}


	/**
	 * Wraps a primitive array in Guava's boxed list view so toXML can iterate any array the same
	 * way. Any other array is treated as Object[].
	 */
	private static List<?> asList(Object value) {
		if (value instanceof boolean[]) {
			return Booleans.asList((boolean[]) value);
		} else if (value instanceof byte[]) {
			return Bytes.asList((byte[]) value);
		} else if (value instanceof char[]) {
			return Chars.asList((char[]) value);
		} else if (value instanceof int[]) {
			return Ints.asList((int[]) value);
		} else if (value instanceof long[]) {
			return Longs.asList((long[]) value);
		} else if (value instanceof float[]) {
			return Floats.asList((float[]) value);
		} else if (value instanceof short[]) {
			return Shorts.asList((short[]) value);
		} else if (value instanceof double[]) {
			return Doubles.asList((double[]) value);
		} else {
			return Arrays.asList((Object[]) value);
		}
	}
	
	/**
	 * Strings get no value-type attribute because getTypeName defaults to String on reading.
	 */
	private static void setValueType(Element propertyElement, Object value) {
		if(value instanceof String) {
			return;
		}
		
		String valueType = value.getClass().getSimpleName();
		propertyElement.addAttribute(new Attribute(PROPERTY_VALUE_TYPE_ATTRIBUTE, valueType));
	}


    /**
     * Adapts XOM's Elements, which is not Iterable, for for-each loops. A null Elements yields an
     * empty iteration.
     */
    private static Iterable<Element> iterable(final Elements els) {
        return new Iterable<Element>() {
			public Iterator<Element> iterator() {
				return new ElementsIterator(els);
			}
        };
    }

    private static class ElementsIterator implements Iterator<Element> {

    	  private final Elements _e;
          /**
           * Index of the next element, starting at 0.
           */
          private int _i;

    	  public ElementsIterator(Elements els) {
    		  _e = els;
    	  }

          public boolean hasNext() {
              return   (_e != null) && (_i < _e.size());
          }

          public Element next() {
              return _e != null ? _e.get(_i++) : null;
          }

          public void remove() {
              throw new UnsupportedOperationException();
          }
    }

    private static class ThrowingErrorHandler implements ErrorHandler {

		public void warning(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void error(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			throw exception;
		}
    }
}
