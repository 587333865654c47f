/*
 * SAX handler that rebuilds a list of Sms objects from the XML written by SmsBackup.exportSms.
 * startElement opens a new Sms for each s element and records the current tag name in content.
 * characters copies text into the field that matches that name. endElement appends the finished
 * Sms to the list and clears content.
 */
package com.um.walking.backup;

import com.um.walking.data.Sms;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsParse extends DefaultHandler {
	
	/**
	 * Name of the element whose text is being read, or null between elements, so whitespace after
	 * a closing tag is ignored.
	 */
	private String content =null;
	private Sms s;
	private List<Sms> list;
	
	public List<Sms> getList() {
		return list;
	}

	public void setList(List<Sms> list) {
		this.list = list;
	}
	
	public Sms getS() {
		return s;
	}

	public void setS(Sms s) {
		this.s = s;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// 處理文件開頭後執行
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		// A fresh list per document, so reusing the handler does not mix results.
		list = new ArrayList<Sms>();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

	}

	// 處理每一個標籤(Tag)的開始
	// qName : 標籤名稱
	// attributes : 屬性名稱集合
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if(qName.equals("s")){
			s = new Sms();
		}
		
		// For the s element itself, content matches no field, so whitespace before its first child
		// is dropped.
		content = qName;
	}

	// 處理每一個標籤(Tag)的結束
	// qName : 標籤名稱
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if(qName.equals("s")){
			list.add(s);
		}
		
		content = null;		
	}

	// 處理字元發現時會執行
	// ch : 字元陣列
	// start : ch 有效值的起始位置
	// length : 有效值長度
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		if(content != null){
			String data = new String(ch, start, length);
				
			if(content.equals("id"))
				s.setId(data);
			else if(content.equals("num"))
				s.setNum(data);
			else if(content.equals("body"))
				// the parser may deliver the body text in several chunks
				s.setBody(s.getBody() == null ? data : s.getBody() + data);
			else if(content.equals("date"))
				s.setDate(data);
			else if(content.equals("type"))
				s.setType(data);
			else if(content.equals("read"))
				s.setRead(data);
		}
		
	}
	


}
