/*
 * Turns phone data into XML strings and turns XML strings back into phone records, through one
 * shared instance. Backups ask the per-kind helper singletons for an XML export and return it,
 * except for apps, where the app list XML is parsed and each flagged APK is copied to a temporary
 * backup directory. Restores parse XML into records, insert them one by one and report progress
 * through the caller's callback. Each call overwrites the shared body and isSuccess fields, so
 * those fields only describe the most recent call. getBackupCount reads the saved XML files back
 * from the final backup directories and counts their entries.
 */
package com.um.walking.backup;

import android.content.Context;

import com.um.walking.data.App;
import com.um.walking.data.CallLog;
import com.um.walking.data.Contact;
import com.um.walking.data.Sms;
import com.um.walking.data.Storages;
import com.um.walking.util.Constants;
import com.um.walking.util.PckInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BackupAndRestoreInfoUtils {

	/**
	 * Created eagerly when the class loads; every caller of getInstance gets this same object and
	 * shares its fields.
	 */
	private static BackupAndRestoreInfoUtils instance = new BackupAndRestoreInfoUtils();
	//响应命令字
	private int cmdAck = 0x0000;
	//响应Body
	private String body = null;
	//body长度
	private int bodyLen = 0;
	/**
	 * Backups set this from checkBody, which is true whenever the body is non-null; every restore
	 * ends by forcing it to true.
	 */
	private boolean isSuccess = false;
	private byte[] sendBuffer = null;

	public static BackupAndRestoreInfoUtils getInstance(){
		return instance;
	}

	/**
	 * Returns SmsBackup's export unchanged, including null, and records whether it was non-null.
	 */
	public String backupSms() throws IOException{
		body = SmsBackup.getInstance().exportSms();
		isSuccess = this.checkBody(body);
		return body;
	}
	public String backupContact() throws IOException{
		body = ContactBackup.getInstance().exportContact();
		isSuccess = this.checkBody(body);
		return body;
	}
	/**
	 * Exports the app list XML, parses it into App entries and copies the APKs of entries tagged
	 * "1" into the temporary APK directory as the app's name plus ".apk". Progress uses type code
	 * 3, with the phone's app count minus one passed as the total.
	 */
	public void  backupApp(BackupActivity.UpdateBackupCount up) throws Exception{
		body =  AppBackup.getInstance().exportApp();
		isSuccess = this.checkBody(body);
		List<App> apps = DataParseXml.getInstance().getApp(body);
		BackUpAndRestoreDataWithSdcardFile mBackupandRestore = new BackUpAndRestoreDataWithSdcardFile();
		int mSize = apps.size();
		for(int i=0;i<mSize;i++){
			if(apps.get(i).getTag().equals("1")){
			// The source path is split on '/' only to check for an APK segment; "/data/app/x.apk"
			// gives "", "data", "app", "x.apk", so exactly one copy is made. The full source path,
			// not the segment, is what gets copied.
			String [] pathList =apps.get(i).getSour().split("/");
			int size = pathList.length;
			for(int j=0;j<size;j++){
				if(pathList[j].endsWith(".apk")){
					mBackupandRestore.backupAndRestoreApk(apps.get(i).getSour(),Constants.DIR_APK_BACKUP_TEMP,(apps.get(i).getName().toString()+".apk"), new PhoneDataCount().getPhoneDataAppCount()-1,3,up);
				}						
			}					
			}
					
		}
	}
	public String backupCallLog() throws Exception{
		body = CallLogBackup.getInstance().exportCall();
		isSuccess = this.checkBody(body);
		return body;
	}

	/**
	 * Does nothing when xml is null or empty. Otherwise each parsed Sms is inserted and the
	 * callback receives the running count together with the caller's total, not the parsed list
	 * size.
	 */
	public void restoreSms(String xml,RestroeActivity.UpdateRestoreCount up,int total,int type) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException{
		if(xml!=null&&xml.length()>0){
			List<Sms> s = SmsBackup.getInstance().getSms(xml);
			float smsC = 0;
			int sms=0;
			for(Sms ss : s){
				isSuccess = SmsBackup.getInstance().insertSms(ss);
				smsC++;
				sms ++;
				up.callback(type, sms, total);
				if(smsC<s.size()){
					// Keeps the first two characters of the float percentage: 2 of 3 gives
					// 66.666664, so body becomes "66". The last record takes the else branch and
					// gives "100".
					body = String.valueOf((smsC*100/s.size())).substring(0, 2);
				}else{
					body = String.valueOf(100);
				}
			}
		}
		// This overrides every per-record insert result, so isSuccess is true after any restore,
		// including one that inserted nothing.
		isSuccess = true;
	}

	/**
	 * Follows the same steps as restoreSms, using ContactBackup. Its insert reports true for a
	 * contact that already exists with the same name and number.
	 */
	public void restoreContact(String xml,RestroeActivity.UpdateRestoreCount up,int total,int type) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException{
		if(xml!=null&&xml.length()>0){
			List<Contact> c = ContactBackup.getInstance().getContact(xml);
			float conC = 0;
			int con=0;
			for(Contact cc : c){
				isSuccess = ContactBackup.getInstance().insertContact(cc);
				conC++;
				con++;
				up.callback(type, con, total);
				if(conC<c.size()){
					body = String.valueOf((conC*100/c.size())).substring(0, 2);
				}else{
					body = String.valueOf(100);
				}
			}
		}
		isSuccess = true;
	}

	public void restoreApp(Context context) throws FileNotFoundException{
		File file = new File(Constants.DIR_APK_BACKUP);
		File [] apkName = file.listFiles();
		int size = apkName.length;
		for(int i=0;i<size;i++){

		}

	}

	/**
	 * Follows the same steps as restoreSms, using CallLogBackup's parser and insert.
	 */
	public void restoreCallLog(String xml,RestroeActivity.UpdateRestoreCount up,int total,int type) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException{
		if(xml!=null&&xml.length()>0){
			List<CallLog> callLog = CallLogBackup.getInstance().getCall(xml);
			float callC = 0;
			int call=0;
			for(CallLog c : callLog){
				isSuccess = CallLogBackup.getInstance().insertCall(c);
				callC++;
				call++;
				up.callback(type, call, total);
				if(callC<callLog.size()){
					body = String.valueOf((callC*100/callLog.size())).substring(0, 2);
				}else{
					body = String.valueOf(100);
				}
			}
		}
		isSuccess = true;
	}
	/**
	 * 
	 * @param id 表示是拿联系人、短信、通话记录、中哪个的总数
	 * @return 返回的是对应的个数
	 * @throws IOException
	 */
	public int getBackupCount(int id) throws IOException{

		// Id 0 counts contacts, 1 counts SMS and 2 counts call logs, each read from its final
		// backup directory. A missing file, a parse or null-pointer failure, or any other id gives
		// 0. After a caught exception in the id 0 or id 1 branch, control falls through the later
		// id checks, which cannot match, and reaches the final return.
		int  count =0;
		String SMS_FILE = "sms.xml";
		String CONTACT_FILE = "contact.xml";
		String CALLLOG_FILE = "calllog.xml";
		BackUpAndRestoreDataWithSdcardFile fileTools = new BackUpAndRestoreDataWithSdcardFile();
		BackFinishCount bfc =new BackFinishCount();
		if(id==0){
			try{
				if(new File(Constants.DIR_USERDATA_BACKUP_CONTACT+CONTACT_FILE).exists()){
					String contact = fileTools.readDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_CONTACT, CONTACT_FILE);
					count =  bfc.getContactFinishCount(contact);
				}
				return count;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		if(id==1){
			try{
				if(new File(Constants.DIR_USERDATA_BACKUP_SMS+SMS_FILE).exists()){
					String sms = fileTools.readDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_SMS, SMS_FILE);
					count =  bfc.getSmsFinishCount(sms);
				}
				return count;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		// Unlike the two branches above, this try wraps the id check itself, and it returns
		// through the common return below.
		try{
			if(id==2){
				if(new File(Constants.DIR_USERDATA_BACKUP_CALLLOG+CALLLOG_FILE).exists()){
					String calllog = fileTools.readDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_CALLLOG, CALLLOG_FILE);
					count =  bfc.getCallLogFinishCount(calllog);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Exports storage XML, parses it and reads the first Storages entry. Id 0 gives getMobile_all,
	 * 1 gives getMobile_availale, 2 gives getSd_all, 3 gives getSd_availale, and any other id
	 * gives an empty string.
	 */
	public String getStorageSize(int id) throws IOException{
		body = StoragetGather.getInstance().exportStorage();
		isSuccess = this.checkBody(body);
		List<Storages> sto = DataParseXml.getInstance().getStorages(body);
		return id==0?sto.get(0).getMobile_all():id==1?sto.get(0).getMobile_availale():id==2?sto.get(0).getSd_all():id==3?sto.get(0).getSd_availale():"";
	}
	/**
	 * Returns nothing; the version string is kept only in the body field.
	 */
	public void getVersion() throws IOException{
		body = PckInfo.getVersion();
		isSuccess = this.checkBody(body);
	}

	/**
	 * Only a null body counts as failure; an empty string passes as success.
	 */
	private boolean checkBody(String body)
	{
		if(body != null)
		{
			return true;
		}else{
			return false;
		}
	}

}
