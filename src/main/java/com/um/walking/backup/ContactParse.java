/*
 * Collects Contact objects from SAX events: each "c" element becomes one Contact added to the list
 * at its end tag, and the text of its id, name and num children is joined into its fields. The
 * list is recreated by startDocument and is null before any parse.
 */
package com.um.walking.backup;

import com.um.walking.data.Contact;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler rebuilding Contact objects from the "contact"/"c" XML that exportContact writes.
 */
public class ContactParse extends DefaultHandler {

	/**
	 * Name of the open element, or null between elements so that whitespace there is dropped.
	 */
	private String content = null;
	private Contact c;
	private List<Contact> list;

	public List<Contact> getList() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<Contact>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("c")) {
			c = new Contact();
		}
		content = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("c")) {
			list.add(c);
		}
		content = null;
	}

	// 文字可能分几段到达，所以逐段拼接
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (content == null) {
			return;
		}
		String data = new String(ch, start, length);
		if (content.equals("id"))
			c.setId(join(c.getId(), data));
		else if (content.equals("name"))
			c.setName(join(c.getName(), data));
		else if (content.equals("num"))
			c.setNum(join(c.getNum(), data));
	}

	private static String join(String old, String data) {
		return old == null ? data : old + data;
	}
}
