/*
 * Collects CallLog objects from SAX events: startDocument makes a fresh list, each "c" element
 * becomes one CallLog appended at its end tag, and text in id, num, date, type and duration is
 * joined into that call's fields. The "calllog" root is only passed through, and getList is null
 * before a parse.
 */
package com.um.walking.backup;

import com.um.walking.data.CallLog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler rebuilding CallLog objects from the "calllog"/"c" XML that exportCall writes.
 */
public class CallLogParse extends DefaultHandler {

	/**
	 * Current element name; null after each end tag, so whitespace between the child elements
	 * never reaches a field.
	 */
	private String content = null;
	private CallLog c;
	private List<CallLog> list;

	public List<CallLog> getList() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<CallLog>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("c")) {
			c = new CallLog();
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
		else if (content.equals("num"))
			c.setNumber(join(c.getNumber(), data));
		else if (content.equals("date"))
			c.setDate(join(c.getDate(), data));
		else if (content.equals("type"))
			c.setType(join(c.getType(), data));
		else if (content.equals("duration"))
			c.setDuration(join(c.getDuration(), data));
	}

	private static String join(String old, String data) {
		// A new CallLog starts with null fields, so the first chunk is taken as it is.
		return old == null ? data : old + data;
	}
}
