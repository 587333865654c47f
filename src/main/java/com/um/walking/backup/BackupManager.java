/*
 * Serves the PC side's requests: each public method gathers one kind of data through its helper
 * singleton, or restores items parsed from a request body, and writes the result with send. All
 * answers go to the one stream that setOutStream stores, so it must be set before any other method
 * is called. The command numbers used are 0, 1, 2 and 14 for backups, 3, 4 and 15 for restores, 5
 * for counts, 16 for storage and 17 for the version.
 */
package com.um.walking.backup;

import com.um.walking.data.CallLog;
import com.um.walking.data.Contact;
import com.um.walking.data.Sms;
import com.um.walking.util.PckInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Answers CoreService's commands for the PC program. Each answer is one package in the request's
 * layout: version (always {@link #VERSION}), the request's command number echoed back, body length
 * (big-endian ints), then the UTF-8 body; a null body is sent empty. A restore sends one package per
 * restored item, its body the percent done, and ends with "100".
 */
public class BackupManager {
	/** Version field of every answer. */
	public static final int VERSION = 1;

	private static final BackupManager instance = new BackupManager();
	/**
	 * Shared by every answer; a null stream makes send throw a NullPointerException on its first
	 * write.
	 */
	private OutputStream outStream;

	public static BackupManager getInstance() {
		return instance;
	}

	public void setOutStream(OutputStream out) {
		outStream = out;
	}

	public void backupSms() throws IOException {
		send(0, BackupAndRestoreInfoUtils.getInstance().backupSms());
	}

	public void backupContact() throws IOException {
		send(1, BackupAndRestoreInfoUtils.getInstance().backupContact());
	}

	public void backupApp() throws IOException {
		send(2, AppBackup.getInstance().exportApp());
	}

	public void backupCallLog() throws IOException {
		send(14, CallLogBackup.getInstance().exportCall());
	}

	public void restoreSms(String body) throws IOException {
		// An empty or null body skips parsing; done then stays 0 and only the final "100" is sent,
		// as it also is when the parser returns no list or an empty one.
		List<Sms> list = hasItems(body) ? SmsBackup.getInstance().getSms(body) : null;
		int done = 0;
		if (list != null) {
			for (Sms s : list) {
				SmsBackup.getInstance().insertSms(s);
				// Each inserted message is followed by its own progress package, so a list of 3
				// sends "33", "66" and "100".
				send(3, percent(++done, list.size()));
			}
		}
		if (done == 0) {
			send(3, "100");
		}
	}

	public void restoreContact(String body) throws IOException {
		List<Contact> list = hasItems(body) ? ContactBackup.getInstance().getContact(body) : null;
		int done = 0;
		if (list != null) {
			for (Contact c : list) {
				ContactBackup.getInstance().insertContact(c);
				send(4, percent(++done, list.size()));
			}
		}
		if (done == 0) {
			send(4, "100");
		}
	}

	public void restoreCallLog(String body) throws IOException {
		List<CallLog> list = hasItems(body) ? CallLogBackup.getInstance().getCall(body) : null;
		int done = 0;
		if (list != null) {
			for (CallLog c : list) {
				CallLogBackup.getInstance().insertCall(c);
				send(15, percent(++done, list.size()));
			}
		}
		if (done == 0) {
			send(15, "100");
		}
	}

	/**
	 * Sends &lt;count&gt;&lt;sms/&gt;&lt;contact/&gt;&lt;calllog/&gt;&lt;app/&gt;&lt;/count&gt;,
	 * the numbers PhoneDataCount gives; BackupCountParse reads it back.
	 */
	public void getBackupCount() throws IOException {
		PhoneDataCount count = new PhoneDataCount();
		Document document = DocumentHelper.createDocument();
		Element r = document.addElement("count");
		r.addElement("sms").addText(String.valueOf(count.getPhoneDataSmsCount()));
		r.addElement("contact").addText(String.valueOf(count.getPhoneDataContactCount()));
		r.addElement("calllog").addText(String.valueOf(count.getPhoneDataCalllogCount()));
		r.addElement("app").addText(String.valueOf(count.getPhoneDataAppCount()));
		OutputFormat xmlFormat = new OutputFormat();
		xmlFormat.setEncoding("UTF-8");
		StringWriter writer = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(writer, xmlFormat);
		xmlWriter.write(document);
		xmlWriter.close();
		send(5, writer.toString());
	}

	public void getStorageSize() throws IOException {
		send(16, StoragetGather.getInstance().exportStorage());
	}

	public void getVersion() throws IOException {
		send(17, PckInfo.getVersion());
	}

	private static boolean hasItems(String body) {
		return body != null && body.length() > 0;
	}

	/** The progress text BackupAndRestoreInfoUtils' restore loops compute. */
	private static String percent(float done, int size) {
		// done is a float so the division keeps its fraction: 1 of 3 gives 33.333332, cut to its
		// first two characters "33"; the last item, where done equals size, gives "100".
		return done < size ? String.valueOf(done * 100 / size).substring(0, 2) : String.valueOf(100);
	}

	private void send(int cmd, String body) throws IOException {
		// The length field counts UTF-8 bytes, not characters: a body of "100" is sent with length
		// 3, and non-ASCII text takes more bytes than it has chars.
		byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
		DataOutputStream out = new DataOutputStream(outStream);
		out.writeInt(VERSION);
		out.writeInt(cmd);
		out.writeInt(b.length);
		out.write(b);
		// Flushing after every package lets the PC read each progress step as soon as it is sent.
		out.flush();
	}
}
