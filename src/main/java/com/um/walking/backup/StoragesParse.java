/*
 * Fills one Storages from the "storage" element of a SAX parse and adds it to a list that
 * startDocument recreates. The four child elements, with their names spelled as in the XML, set
 * the matching fields; getList is null until a document has been parsed.
 */
package com.um.walking.backup;

import com.um.walking.data.Storages;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler reading StoragetGather's "storage" XML into a list of one Storages.
 */
public class StoragesParse extends DefaultHandler {
	
	private String content = null;
	private Storages s;
	private List<Storages> list;
	
	public List<Storages> getList() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		list = new ArrayList<Storages>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if(qName.equals("storage")){
			s = new Storages();
		}
		content = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if(qName.equals("storage")){
			list.add(s);
		}
		content = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// content is null after each end tag, so whitespace between elements is skipped; each
		// callback sets a field to only its own chunk of text.
		if(content != null){
			String data = new String(ch, start, length);
			
			if(content.equals("mobile_all"))
				s.setMobile_all(data);
			else if(content.equals("mobile_availale"))
				s.setMobile_availale(data);
			else if(content.equals("sd_all"))
				s.setSd_all(data);
			else if(content.equals("sd_availale"))
				s.setSd_availale(data);
		}
	}
}
