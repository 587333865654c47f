/*
 * Moves contacts between the Android Contacts provider and XML. The export reads every
 * phone-number row into a "contact" root, with one "c" element per row holding id, name and num.
 * The import parses that XML with a SAX reader and ContactParse into Contact objects. The insert
 * adds each contact as a new raw contact with a name row and a mobile number row, unless one with
 * the same name and number already exists. The Context comes from GlobalApp when the singleton is
 * created.
 */
package com.um.walking.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import com.um.walking.GlobalApp;
import com.um.walking.data.Contact;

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

public class ContactBackup {
    /**
     * Built when the class loads, and the context field below is read from GlobalApp at that
     * moment, so GlobalApp's context must already be set.
     */
    private static final ContactBackup contactBackup = new ContactBackup();
    /**
     * These indexes follow the order of the projection built in exportContact; the _ID column at
     * index 2 is read by its literal index.
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private Context context = GlobalApp.getContext();

    public static ContactBackup getInstance() {
        return contactBackup;
    }

    // 导出所有带号码的联系人为XML，失败时返回null
    public String exportContact() {
        // Only an IOException from writing turns this false, which makes the method return null;
        // other exceptions propagate to the caller.
        boolean ret = true;
        StringWriter str = new StringWriter();
        try {

            ContentResolver resolver = context.getContentResolver();

            String[] PHONES_PROJECTION = new String[]{
                    Phone.DISPLAY_NAME, Phone.NUMBER, Phone._ID };

            String contactName;
            String phoneNumber;
            String id;
            // Queries phone data rows, one per number, so a contact with two numbers produces two
            // "c" elements with the same name. The id written out is the phone row's _ID.
            Cursor cur = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION,
                    null, null, null);

            OutputFormat format = new OutputFormat();
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(str, format);
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("contact");
            Element r;
            Element name;
            Element eId;
            Element num;
            while (cur.moveToNext()) {
                phoneNumber = cur.getString(PHONES_NUMBER_INDEX);
                // Rows with a null or empty number are left out of the export.
                if (TextUtils.isEmpty(phoneNumber))
                    continue;
                contactName = cur.getString(PHONES_DISPLAY_NAME_INDEX);
                id = cur.getString(2);
                r = root.addElement("c");
                eId = r.addElement("id");
                eId.addText(id);
                name = r.addElement("name");
                name.addText(contactName);
                num = r.addElement("num");
                num.addText(phoneNumber);
            }
            writer.write(document);
            str.flush();
            writer.close();
            cur.close();
        } catch (IOException e) {
            ret = false;
        }
        return ret ? str.toString() : null;
    }

    /**
     * Returns null when parsing fails for any reason, so callers must handle a null list.
     */
    public List<Contact> getContact(String str){
        List<Contact> contact = null;
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // 不解析外部实体
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ContactParse mParse= new ContactParse();
            xr.setContentHandler(mParse);
            // String.getBytes uses the platform default charset, which on Android is UTF-8,
            // matching the encoding the export declares.
            InputStream in = new ByteArrayInputStream(str.getBytes());
            xr.parse(new org.xml.sax.InputSource(in));
            contact = mParse.getList();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    // 插入联系人，已存在同名同号码的联系人时不再插入
    public boolean insertContact(Contact contact) {
        ContentValues values = new ContentValues();
        Cursor cur = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            String[] PHONES_PROJECTION = new String[]{
                    Phone.DISPLAY_NAME, Phone.NUMBER};
            // The duplicate check needs an exact match on both display name and number, so the
            // same number stored in a different format, such as with spaces, is not treated as a
            // duplicate.
            cur = resolver.query(
                    Phone.CONTENT_URI,
                    PHONES_PROJECTION,
                    Phone.DISPLAY_NAME + "=? AND " + Phone.NUMBER + "=?",
                    new String[]{contact.getName(),contact.getNum()},
                    null);

            // An existing match returns true without inserting, so callers cannot tell a skipped
            // contact from a new one.
            if (cur.getCount()>0){
                cur.close();
                return true;
            }

            // Inserted with an empty ContentValues; the new raw contact id, taken from the
            // returned URI, links the name row and the number row below.
            Uri res = context.getContentResolver().insert(
                    ContactsContract.RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(res);
            values.clear();
            values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
            values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            // Only GIVEN_NAME is set, so the whole display name goes into the given-name field.
            values.put(StructuredName.GIVEN_NAME, contact.getName());
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(Phone.RAW_CONTACT_ID, rawContactId);
            values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, contact.getNum());
            // Every restored number is stored as a mobile number, whatever its type was on the
            // source phone.
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

            cur.close();
            return true;
        }catch (Exception e) {
            if (cur != null) {
                cur.close();
            }
            return false;
        }
    }


}
