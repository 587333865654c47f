/*
 * Serialises the device's SMS messages to an XML string and restores parsed messages into the SMS
 * provider. exportSms writes an sms root with one s element per message, holding id, num, date,
 * type, body and read. getSms turns such a string back into Sms objects through SmsParse, and
 * insertSms adds one of them unless an identical message already exists. The class is used through
 * its single shared instance.
 */
package com.um.walking.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.um.walking.GlobalApp;
import com.um.walking.data.Sms;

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

public class SmsBackup {
		
	private static final SmsBackup smsBackup = new SmsBackup();
	private Context context = GlobalApp.getContext();
	
	public static SmsBackup getInstance() {
		return smsBackup;
	}

	public String exportSms() {
		StringWriter writer = new StringWriter();
		boolean ret = true;
		Cursor cur = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { "_id", "address", "body",
					"date", "type", "read" };
			Uri uri = Uri.parse("content://sms/");
			// Sorted by date descending, so the newest message comes first in the output.
			cur = cr.query(uri, projection, null, null, "date desc");
			
			int Index_Id		= cur.getColumnIndex("_id");
			int Index_Address	= cur.getColumnIndex("address");
			int Index_Body		= cur.getColumnIndex("body");
			int Index_Date		= cur.getColumnIndex("date");
			int Index_Type		= cur.getColumnIndex("type");
			int Index_Read		= cur.getColumnIndex("read");
			
			OutputFormat xmlFormat = new OutputFormat();
			xmlFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(writer, xmlFormat);
			Document document = DocumentHelper.createDocument();

			Element root = document.addElement("sms");

			while (cur.moveToNext()) {
				String id		 = cur.getString(Index_Id);
				String phoneNumber = cur.getString(Index_Address);
				String smsBody	 = cur.getString(Index_Body);
				String date		 = cur.getString(Index_Date);
				String type		 = String.valueOf(cur.getInt(Index_Type));
				String read		 = cur.getString(Index_Read);
				// Rows without an address are skipped entirely; a null body becomes a single space
				// and a null read flag becomes 1, so every child element gets text.
				if (!TextUtils.isEmpty(phoneNumber)) {
					if(smsBody==null){
						smsBody = " ";
					}
					if(read==null){
						read ="1";
					}
					Element r = root.addElement("s");
					
					Element eId = r.addElement("id");
					eId.addText(id);
					
					Element eNum = r.addElement("num");
					eNum.addText(phoneNumber);
					
					Element eDate = r.addElement("date");
					eDate.addText(date);

					Element eType = r.addElement("type");
					eType.addText(type);
					
					Element eBody = r.addElement("body");
					// NUL characters are removed because XML 1.0 does not allow that character.
					smsBody = smsBody.replaceAll("\0", "");
					eBody.addText(smsBody);
					
					Element eRead = r.addElement("read");
					eRead.addText(read);
				}
			}
			xmlWriter.write(document);
			writer.flush();
			xmlWriter.close();
		} catch (IOException e) {
			ret = false;
		} finally {
			// closed on every path, also when building or writing the document throws
			if (cur != null) {
				cur.close();
			}
		}
		// An IOException while writing makes the result null; other exceptions are not caught here
		// and propagate to the caller.
		return ret == true ? writer.toString() : null;
	}

	public List<Sms> getSms(String str){
		
		List<Sms> sms = null;
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			SmsParse handler = new SmsParse();
			
			reader.setContentHandler(handler);

			// The bytes come from the platform default charset; any parse failure is printed and
			// leaves the result null.
			InputStream input = new ByteArrayInputStream(str.getBytes());
			reader.parse(new InputSource(input));
			sms = handler.getList();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return sms;
	}

	public boolean insertSms(Sms s){
		boolean isInsert=true;
		ContentValues c = new ContentValues();
		Cursor cur = null;
		try{
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { 
					"address",
					"date",
					"body"
					};
			Uri uri = Uri.parse("content://sms/");
			// A message counts as already present when its address, date and body all match an
			// existing row.
			cur = cr.query(uri, projection, " address=? AND date=? AND body=?",
					new String[] { 
						s.getNum(),
						s.getDate(),
						s.getBody()
					}, null);
			
			// Both branches report true; false comes only from an exception, in which case the
			// cursor is closed in the catch block.
			if (cur.getCount() > 0) {
				isInsert =true;
			}else{
				c.put("address", s.getNum());
				c.put("body",s.getBody());
				c.put("date",s.getDate());
				c.put("type",s.getType());
				c.put("read",s.getRead());
				context.getContentResolver().insert(Uri.parse("content://sms"), c);
				c.clear();
				isInsert =true;
			}
				
			cur.close();
		}catch(Exception e){
			isInsert =false;
			if (cur != null) {
				cur.close();
			}
		}
		return isInsert;
	}
	
}
