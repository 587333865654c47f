/*
 * Moves calls between the system call log and XML text: exportCall queries the Calls provider and
 * builds the "calllog" document, getCall hands such text to CallLogParse, and insertCall writes
 * one parsed call back. The context is taken from GlobalApp when the singleton is created, so
 * GlobalApp.onCreate must already have run by the first getInstance.
 */
package com.um.walking.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.um.walking.GlobalApp;
import com.um.walking.data.CallLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Singleton that writes the call log to XML and reads it back for restore.
 */
public class CallLogBackup {

	private static final CallLogBackup callLogBackup = new CallLogBackup();
	private Context context = GlobalApp.getContext();

	public static CallLogBackup getInstance() {
		return callLogBackup;
	}

	/**
	 * 导出通话记录为XML: calllog/c/(id, num, date, type, duration)；写出失败时返回null
	 */
	public String exportCall() {
		StringWriter writer = new StringWriter();
		boolean ret = true;
		try {
			ContentResolver cr = context.getContentResolver();
			// The getString and getInt indexes below follow this order, so _id is column 4 and
			// number column 0.
			String[] projection = new String[] { "number", "date", "type",
					"duration", "_id" };
			Cursor cur = cr.query(Calls.CONTENT_URI, projection, null, null, null);

			OutputFormat xmlFormat = new OutputFormat();
			xmlFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(writer, xmlFormat);
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("calllog");

			while (cur.moveToNext()) {
				Element c = root.addElement("c");
				c.addElement("id").addText(cur.getString(4));
				String num = cur.getString(0);
				// A call without a number is written with empty text, so its "num" element is
				// still present.
				c.addElement("num").addText(num == null ? "" : num);
				c.addElement("date").addText(cur.getString(1));
				c.addElement("type").addText(String.valueOf(cur.getInt(2)));
				c.addElement("duration").addText(String.valueOf(cur.getLong(3)));
			}
			xmlWriter.write(document);
			writer.flush();
			xmlWriter.close();
			cur.close();
		} catch (IOException e) {
			// Only a write failure lands here; the StringWriter may then hold partial XML, which
			// is discarded by returning null.
			ret = false;
		}
		return ret ? writer.toString() : null;
	}

	/**
	 * 解析失败时返回null
	 */
	public List<CallLog> getCall(String str) {
		List<CallLog> calls = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			CallLogParse handler = new CallLogParse();
			reader.setContentHandler(handler);
			// The whole text is parsed in memory; CallLogParse creates its list in startDocument,
			// so calls stays null only when something throws.
			InputStream input = new ByteArrayInputStream(str.getBytes());
			reader.parse(new InputSource(input));
			calls = handler.getList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calls;
	}

	/**
	 * 插入一条通话记录，已有同号码同时间的记录时不再插入；只有出错时返回false
	 */
	public boolean insertCall(CallLog c) {
		try {
			ContentResolver cr = context.getContentResolver();
			// A call counts as already present when number and date both match; type and duration
			// are not compared.
			Cursor cur = cr.query(Calls.CONTENT_URI, new String[] { "number", "date" },
					"number=? AND date=?", new String[] { c.getNumber(), c.getDate() }, null);
			if (cur.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("number", c.getNumber());
				values.put("date", c.getDate());
				values.put("type", c.getType());
				values.put("duration", c.getDuration());
				// The id from the XML is not put, so the provider gives the new row its own.
				cr.insert(Calls.CONTENT_URI, values);
			}
			cur.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
