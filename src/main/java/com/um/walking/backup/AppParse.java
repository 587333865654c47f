/*
 * Collects App objects from SAX events: startDocument makes a fresh list, each "a" start tag
 * creates an App that its end tag appends, and text inside the known child tags fills that App's
 * fields. The list is ready from getList once parsing ends and is null before any document is
 * parsed.
 */
package com.um.walking.backup;

import com.um.walking.data.App;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler rebuilding App objects from the "app"/"a" XML that exportApp writes.
 */
public class AppParse extends DefaultHandler {

	/**
	 * Name of the element whose text is being read; reset to null at every end tag so whitespace
	 * between elements never reaches a field.
	 */
	private String content = null;
	private App a;
	private List<App> list;

	public List<App> getList() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<App>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("a")) {
			a = new App();
		}
		content = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("a")) {
			list.add(a);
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
		if (content.equals("tag"))
			a.setTag(join(a.getTag(), data));
		else if (content.equals("name"))
			a.setName(join(a.getName(), data));
		else if (content.equals("code"))
			a.setCode(join(a.getCode(), data));
		else if (content.equals("size"))
			a.setSize(join(a.getSize(), data));
		else if (content.equals("sour"))
			a.setSour(join(a.getSour(), data));
	}

	private static String join(String old, String data) {
		return old == null ? data : old + data;
	}
}
