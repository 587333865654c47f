/*
 * Runs a multi-kind backup or restore of contacts, SMS, call logs and apps through one shared
 * instance. BackupAndRestoreInfoUtils produces and consumes the XML, and
 * BackUpAndRestoreDataWithSdcardFile writes it to temporary directories or reads it from the final
 * backup directories. The type codes 0 = contact, 1 = SMS, 2 = call log and 3 = apps are passed
 * along to the progress callbacks. Record totals are gathered before the data is processed and are
 * kept in fields between calls.
 */
package com.um.walking.backup;

import com.um.walking.util.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BackupAndRestoreWay {
	/**
	 * Appended directly to the directory constants to build file paths, so each name carries its
	 * own leading slash.
	 */
	private static final String SMS_FILE = "/sms.xml";
	private static final String CONTACT_FILE = "/contact.xml";
	private static final String CALLLOG_FILE = "/calllog.xml";
	private static final BackupAndRestoreWay backupAndRestoreWay = new BackupAndRestoreWay();
	BackupAndRestoreInfoUtils mBackupAndRestoreTools = BackupAndRestoreInfoUtils.getInstance();
	BackUpAndRestoreDataWithSdcardFile mFileTools = new BackUpAndRestoreDataWithSdcardFile();
	/**
	 * Counts of records on the phone, refreshed at the start of every backup and passed to the
	 * writer as progress totals.
	 */
	private int smsNum;
	private int conatctNum;
	private int calllogNum;
	/**
	 * Counts of entries in the saved backup files, used as progress totals for restores.
	 */
	private int contactReNum;
	private int smsReNum;
	private int callReNum;

	public static BackupAndRestoreWay getInstance(){
		return backupAndRestoreWay;
	}

	/** 返回false表示有一项备份出错 */
	public boolean backUpDataByState(boolean bContact,boolean bSMS,boolean bCallLog,boolean bApp,BackupActivity.UpdateBackupCount up){
		// Kinds run in the order contact, SMS, call log, apps. A failing kind only clears ok, and
		// the remaining selected kinds still run.
		boolean ok = true;
		PhoneDataCount mCount = new PhoneDataCount();
		// Taken before any export, so the totals reflect the phone's state when the backup starts.
		smsNum = mCount.getPhoneDataSmsCount();
		conatctNum = mCount.getPhoneDataContactCount();
		calllogNum = mCount.getPhoneDataCalllogCount();
		if(bContact){
			try {
				// Backups go to the *_TEMP directories, whereas restores and getBackupCount read
				// the directories without that suffix.
				mFileTools.writeDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_CONTACT_TEMP,CONTACT_FILE,mBackupAndRestoreTools.backupContact(),conatctNum,0,up);
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}
		}

		if(bSMS){
			try {
				mFileTools.writeDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_SMS_TEMP,SMS_FILE,mBackupAndRestoreTools.backupSms(),smsNum,1,up);
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}
		}

		if(bCallLog){
			try {
				mFileTools.writeDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_CALLLOG_TEMP,CALLLOG_FILE,mBackupAndRestoreTools.backupCallLog(),calllogNum,2,up);
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		}

		if(bApp){
			try {
				mBackupAndRestoreTools.backupApp(up);
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Restores only the selected kinds whose file exists in the final backup directory. Errors are
	 * printed and the next kind still runs, and no result is returned.
	 */
	public void restoreDataByState(boolean bContact,boolean bSMS,boolean bCallLog,RestroeActivity.UpdateRestoreCount up){
		try {
			// If one of these calls throws, the later counts keep the values from the previous
			// restore.
			contactReNum = mBackupAndRestoreTools.getBackupCount(0);
			smsReNum = mBackupAndRestoreTools.getBackupCount(1);
			callReNum = mBackupAndRestoreTools.getBackupCount(2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String body = null;
		if(bContact&&new File(Constants.DIR_USERDATA_BACKUP_CONTACT+CONTACT_FILE).exists()){
			try {
				body = mFileTools.readDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_CONTACT,CONTACT_FILE);
				mBackupAndRestoreTools.restoreContact(body,up,contactReNum,0);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(bSMS&&new File(Constants.DIR_USERDATA_BACKUP_SMS+SMS_FILE).exists()){
			try {
				body = mFileTools.readDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_SMS,SMS_FILE);
				mBackupAndRestoreTools.restoreSms(body,up,smsReNum,1);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(bCallLog&&new File(Constants.DIR_USERDATA_BACKUP_CALLLOG+CALLLOG_FILE).exists()){
			try {
				body = mFileTools.readDataToSdcardFile(Constants.DIR_USERDATA_BACKUP_CALLLOG,CALLLOG_FILE);
				mBackupAndRestoreTools.restoreCallLog( body,up,callReNum,2);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
