/*
 * Builds one BackupCount per "count" element from SAX events and keeps them in a list that
 * startDocument recreates for each parse. Text inside sms, contact, calllog and app goes into the
 * matching field of the current BackupCount; getList is null until a document has been parsed.
 */
package com.um.walking.backup;

import com.um.walking.data.BackupCount;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler reading the "count" XML that BackupManager.getBackupCount sends into a list of one
 * BackupCount.
 */
public class BackupCountParse extends DefaultHandler {
	
	private String content = null;
	private BackupCount c;
	private List<BackupCount> list;
	
	public List<BackupCount> getList() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		list = new ArrayList<BackupCount>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if(qName.equals("count")){
			c = new BackupCount();
		}
		content = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if(qName.equals("count")){
			list.add(c);
		}
		content = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// Text after an end tag is skipped because content is null then; each callback sets the
		// field to only its own chunk of text.
		if(content != null){
			String data = new String(ch, start, length);
			
			if(content.equals("sms"))
				c.setSms(data);
			else if(content.equals("contact"))
				c.setContact(data);
			else if(content.equals("calllog"))
				c.setCalllog(data);
			else if(content.equals("app"))
				c.setApp(data);
		}
	}
}
