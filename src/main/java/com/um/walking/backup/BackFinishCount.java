/*
 * Counts the records in a backup XML string for SMS, contacts or call logs by parsing it with the
 * matching backup singleton and taking the size of the list it returns.
 */
package com.um.walking.backup;

import com.um.walking.data.CallLog;
import com.um.walking.data.Contact;
import com.um.walking.data.Sms;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BackFinishCount
{
    public int getSmsFinishCount(String xml) throws FileNotFoundException, ParserConfigurationException, SAXException,
            IOException, NullPointerException
    {
        int count = 0;
        // A null or empty string gives 0 without any parsing, while a parse or I/O error from the
        // backup class passes on to the caller.
        if (xml != null && xml.length() > 0)
        {
            List<Sms> s = SmsBackup.getInstance().getSms(xml);
            count = s.size();
        }
        return count;
    }

    public int getContactFinishCount(String xml) throws FileNotFoundException, ParserConfigurationException,
            SAXException, IOException, NullPointerException
    {
        int count = 0;
        if (xml != null && xml.length() > 0)
        {
            List<Contact> c = ContactBackup.getInstance().getContact(xml);
            count = c.size();
        }
        return count;
    }

    public int getCallLogFinishCount(String xml) throws FileNotFoundException, ParserConfigurationException, SAXException,
            IOException, NullPointerException
    {
        int count = 0;
        if (xml != null && xml.length() > 0)
        {
            List<CallLog> callLog = CallLogBackup.getInstance().getCall(xml);
            count = callLog.size();
        }
        return count;
    }
}
