/*
 * Performs the server requests on AsyncTask background threads and hands the results back in
 * onPostExecute. Each query builds its URL with getParamedUrl, which packs the device parameters
 * and call arguments into one args value that is AES-encrypted, then Base64- and URL-encoded.
 * execGet fetches the body, splits it into tag/length/value records and delivers only the value
 * byte arrays as a List. getRecovery instead streams the body to a file after checking that the
 * name stays inside the recovery directory, and reportInfo posts a tag/length/value body through
 * sendInfo and only logs the reply. Failures travel from doInBackground to onPostExecute as
 * WalkingException objects.
 */
package com.um.walking.protocol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.um.walking.GlobalApp;
import com.um.walking.flash.IOsOperaterCallback;
import com.um.walking.update.ParamsUtil;
import com.um.walking.util.Base64Encoder;
import com.um.walking.util.Constants;
import com.um.walking.util.EncryptorUtil;
import com.um.walking.util.FileUtil;
import com.um.walking.util.NetUtil;
import com.um.walking.util.NumConverter;
import com.um.walking.util.TimeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Single shared instance; it keeps no per-request state, and each call creates its own AsyncTask.
 */
public class ServerImpl implements IServer {
	private static final ServerImpl walkingImpl = new ServerImpl();
	private static final String TAG = "WalkingImpl";

	public static ServerImpl getInstance() {
		return walkingImpl;
	}

	@Override
	public void getRecoveryInfo(final String dev,
			final OnGetServerListener listener, final IOsOperaterCallback callback) {
		// doInBackground runs off the main thread and returns either the List of record values or
		// the caught WalkingException; onPostExecute tells the two apart with instanceof.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... args) {
				Object obj = null;
				
				try {
					String urlServer = Constants.URL_ROOT
							+ "Service/GetRecoveryInfo.aspx";
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("dev", dev);
					
					String url = getParamedUrl(urlServer, map);
					Log.d("bin", "url=" + url);
					List<byte[]> list = execGet(url);
					
					if (list != null)
						obj = list;
					else
						obj = null;
				} catch (WalkingException e) {
					obj = e;
				}
				
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result instanceof WalkingException) {
						listener.onFailed((WalkingException) result);
					} else {
						listener.onSucceed(result);
						Log.d(TAG, result.toString());
					}
				}
				
				// The callback gets action 1. A failure with code -1, which execGet uses for I/O
				// errors and malformed bodies, is reported as 1003, and any other code (a non-200
				// HTTP status) as 1004.
				if ( callback != null ){
					if ( result instanceof WalkingException ){
						WalkingException we = (WalkingException) result;
						if ( we.getCode() == -1 ){
							callback.callback(1, 0, false, 1003);
						} else {
							callback.callback(1, 0, false, 1004);
						}
					} else {
						callback.callback(1, 0, true, result);
						Log.d(TAG, result.toString());
					}
				}
			}

		}.execute();
	}

	@Override
	public void getRecovery(final String u,
			final OnGetServerListener listener, final IOsOperaterCallback callback) {
		
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... args) {
				Object obj = null;
				
				try {
					String urlServer = Constants.URL_ROOT
							+ "Service/GetRecovery.aspx";
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("url", u);
					
					String url = getParamedUrl(urlServer, map);
					// The requested name is joined to the recovery directory, so a name like
					// "../x" would resolve outside it; isInsideDir rejects such names with code -1
					// before any request is sent.
					String fileName = Constants.DIR_WUKONG_RECOVERY + u;
					
					if (!isInsideDir(Constants.DIR_WUKONG_RECOVERY, fileName)) {
						throw new WalkingException(-1, null);
					}
					
					// fileDownload either returns true or throws, so on success the result is
					// Boolean.TRUE.
					Boolean downloaded = fileDownload(url, fileName);
					
					if ( downloaded ){
						obj = downloaded;
					} else {
						obj = null;
					}
				} catch (WalkingException e) {
					obj = e;
				}
				
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result instanceof WalkingException) {
						listener.onFailed((WalkingException) result);
					} else {
						listener.onSucceed(result);
						Log.d(TAG, result.toString());
					}
				}
				
				// Same mapping as getRecoveryInfo but with action 4: code -1 (an I/O error or a
				// name outside the directory) gives 1003, and an HTTP status gives 1004.
				if ( callback != null ){
					if ( result instanceof WalkingException ){
						WalkingException we = (WalkingException) result;
						if ( we.getCode() == -1 ){
							callback.callback(4, 0, false, 1003);
						} else {
							callback.callback(4, 0, false, 1004);
						}
					} else {
						callback.callback(4, 0, true, result);
						Log.d(TAG, result.toString());
					}
				}
			}

		}.execute();
	}

	@Override
	public void getRomList(final String dev, final int pageSize,
			final int pageNumber, final OnGetServerListener listener) {
		
		// Same fetch-and-dispatch flow as getRecoveryInfo, without the IOsOperaterCallback.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... args) {
				Object obj = null;
				
				try {
					String urlServer = Constants.URL_ROOT
							+ "Service/GetRomList.aspx";
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("dev", dev);
					// The int arguments are autoboxed here and appear in the query as decimal text
					// when getParamedUrl appends map.get(key).
					map.put("pageSize", pageSize);
					map.put("pageNumber", pageNumber);
					
					String url = getParamedUrl(urlServer, map);
					Log.d("bin", "url=" + url);
					List<byte[]> list = execGet(url);
					
					if (list != null)
						obj = list;
					else
						obj = null;
				} catch (WalkingException e) {
					obj = e;
				}
				
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result instanceof WalkingException) {
						listener.onFailed((WalkingException) result);
					} else {
						listener.onSucceed(result);
						Log.d(TAG, result.toString());
					}
				}
			}

		}.execute();
	}

	@Override
	public void getRomInfo(final int rid, final OnGetServerListener listener) {
		// Same flow, with rid as the only argument besides the device parameters.
		new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... args) {
				Object obj = null;
				
				try {
					String urlServer = Constants.URL_ROOT
							+ "Service/GetRomInfo.aspx";
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("rid", rid);
					
					String url = getParamedUrl(urlServer, map);
					List<byte[]> list = execGet(url);
					
					if (list != null)
						obj = list;
					else
						obj = null;
				} catch (WalkingException e) {
					obj = e;
				}
				
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					if (result instanceof WalkingException) {
						listener.onFailed((WalkingException) result);
					} else {
						listener.onSucceed(result);
						Log.d(TAG, result.toString());
					}
				}
			}

		}.execute();
	}
	
	@Override
	public void getDeciveInfo(final String dev, final OnGetServerListener listener) {
		// Same flow, with dev as the only argument besides the device parameters.
		new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... args) {
				Object obj = null;
				
				try {
					String urlServer = Constants.URL_ROOT
							+ "Service/GetDeviceInfo.aspx";
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("dev", dev);
					String url = getParamedUrl(urlServer, map);
					List<byte[]> list = execGet(url);
					
					if (list != null)
						obj = list;
					else
						obj = null;
				} catch (WalkingException e) {
					obj = e;
				}
				
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result instanceof WalkingException) {
						listener.onFailed((WalkingException) result);
					} else {
						listener.onSucceed(result);
						Log.d(TAG, result.toString());
					}
				}
			}

		}.execute();
	}

	@Override
	public void reportInfo(final int what, final int tools, final String str) {
		// Nothing is reported back: there is no listener, and the request is skipped entirely when
		// NetUtil reports no connection, with no retry.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... args) {
				String url = Constants.URL_ROOT + "report.axd";
				Context ctx = GlobalApp.getContext();
				
				if (NetUtil.isNetConnected(ctx)) {
					sendInfo(what, tools, str, url);
				}
				
				return null;
			}
		}.execute();
	}

	/**
	 * Returns the value of each tag/length/value record in a 200 response, in order; the tags are
	 * read but discarded. Any other status throws WalkingException with that status, and I/O
	 * errors throw code -1.
	 */
	protected List<byte[]> execGet(String url) throws WalkingException {
		List<byte[]> lists = new ArrayList<byte[]>();
		
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl
					.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setConnectTimeout(30000);
			httpURLConnection.setReadTimeout(60000);
			httpURLConnection.setRequestMethod("GET");
			int rc = httpURLConnection.getResponseCode();
			int fileLength = httpURLConnection.getContentLength();
			
			Log.d("bin", "rc=" + rc);
		
			if (rc == HttpURLConnection.HTTP_OK) {
				InputStream is = httpURLConnection.getInputStream();
				ServerPackage pack = new ServerPackage();
				int readLen = 8192;
				byte[] readBuffer = new byte[readLen];
				// the length is -1 when the server sends none, so the body is collected as it comes
				ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(fileLength, 0));
				
				while (true) {
					int readSize = is.read(readBuffer, 0, readLen);
				
					if (readSize == -1)
						break;
					
					data.write(readBuffer, 0, readSize);
				}
				
				is.close();
				
				// response body is a sequence of tag/length/value records
				ByteBuffer bf = ByteBuffer.wrap(data.toByteArray());
				
			    // Each record is a 4-byte big-endian tag, a 4-byte big-endian length and that many
			    // bytes; e.g. the bytes 00 00 00 01 00 00 00 04 followed by four more yield one
			    // 4-byte array.
			    do {
			    	// pack is reused for every record, but value gets a new array each time, so
			    	// the list entries do not share storage.
			    	pack.tag = bf.getInt();
					pack.length = bf.getInt();			
					pack.value = new byte[pack.length];
					bf.get(pack.value);
					lists.add(pack.value);
			    } while ( bf.remaining() != 0 );
				
				return lists;
			} else {
				throw new WalkingException(rc, null);
			}
		} catch (IOException | BufferUnderflowException e) {
			// an empty or cut-off body fails like a broken connection
			Log.e(TAG, "", e);
			throw new WalkingException(-1, null);
		}
	}

	/**
	 * Streams a 200 response into fileName and returns true; any other status throws
	 * WalkingException with that status and I/O errors throw code -1, so false is never returned.
	 */
	protected boolean fileDownload(String url, String fileName)
			throws WalkingException {
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl
					.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setConnectTimeout(30000);
			httpURLConnection.setReadTimeout(60000);
			httpURLConnection.setRequestMethod("GET");
			int rc = httpURLConnection.getResponseCode();
			int fileLength = httpURLConnection.getContentLength();
			
			if (rc == HttpURLConnection.HTTP_OK) {
				InputStream is = httpURLConnection.getInputStream();
				FileUtil.makeDir(fileName);
				FileUtil.makeFile(fileName);
				File file = new File(fileName);
				DataInputStream inputStream = new DataInputStream(
						new BufferedInputStream(is));
				DataOutputStream outputstream = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(file)));
				int bufferSize = 8192;
				byte[] buf = new byte[bufferSize];
				int readSize = 0, read;
				
				// without a length (-1) the file is read to the end of the stream
				while( (read = inputStream.read(buf)) != -1 && (fileLength < 0 || readSize < fileLength) ) {
					outputstream.write(buf, 0, read);
					readSize += read;
				}
				
				outputstream.flush();
				outputstream.close();
				inputStream.close();
				return true;
			} else {
				throw new WalkingException(rc, null);
			}
		} catch (IOException e) {
			Log.e(TAG, "", e);
			throw new WalkingException(-1, null);
		}
	}

	/**
	 * Posts one report whose body holds the records 3 (parameters plus str), 4 (time), 5 (double
	 * MD5 of the fixed aid and the time) and 0x101. The value of 0x101 nests the records 65793
	 * (what), 65794 (time) and, only when what is 7, 65795 (action). Every exception is printed
	 * and swallowed, so the caller never learns of a failure.
	 */
	protected void sendInfo(int what, int action, String str, String url) {
		String param;
		
		if (str != null)
			param = ParamsUtil.generate(GlobalApp.getContext()) + str;
		else
			param = ParamsUtil.generate(GlobalApp.getContext());
		
		if ( param != null ) {
			try {
				// URL-encoding turns the parameters into ASCII, so param.length() below equals the
				// number of bytes that getBytes() writes.
				param = URLEncoder.encode(param, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			Log.d("url", "p=" + param);
			
			try {
				URL chcekUrl = new URL(url);
				URLConnection conn = chcekUrl.openConnection();
	
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.connect();
				
				OutputStream os = conn.getOutputStream();
				
				os.write(intToBytes(3)); //tag
				os.write(intToBytes(param.length())); //len
				os.write(param.getBytes());
				
				String rnd = TimeUtil.getNow();
				
				os.write(intToBytes(4)); //tag
				os.write(intToBytes(rnd.length()));
				os.write(rnd.getBytes());
				
				String aid = "APP_ID_PLACEHOLDER";
				// Hashed twice: the MD5 of the MD5 of aid followed by rnd.
				String sargs = EncryptorUtil.MD5(EncryptorUtil.MD5(aid + rnd));
				
				os.write(intToBytes(5));
				os.write(intToBytes(sargs.length()));
				os.write(sargs.getBytes());
				
				// The inner records are built in a separate buffer first so their total size is
				// known for the length field of the outer 0x101 record.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				// 65793 is 0x10101, so intToBytes writes 00 01 01 01; integer values carry a
				// length of 4.
				bos.write(intToBytes(65793)); //tag: 65793 Action Id
				bos.write(intToBytes(4));
				bos.write(intToBytes(what));
				
				bos.write(intToBytes(65794)); //tag:65794 Time
				bos.write(intToBytes(rnd.length()));
				bos.write(rnd.getBytes());
				
				if( what == 7 ){
					bos.write(intToBytes(65795)); //tag: 65795 Tools Id
					bos.write(intToBytes(4));
					bos.write(intToBytes(action));
				}
				
				bos.flush();
				
				os.write(intToBytes(0x101));
				os.write(intToBytes(bos.size()));
				os.write(bos.toByteArray());
				
				bos.close();
				os.flush();
				os.close();
				
				InputStream is = conn.getInputStream();
				byte[] bb = new byte[512];
				
				// Each read of up to 512 bytes is parsed as two records, an integer code followed
				// by a text, and both are only logged; a reply of any other shape throws into the
				// catch below.
				while (is.read(bb) != -1) {
					ByteBuffer bf = ByteBuffer.wrap(bb);
					int tag;
					int len;
	
					tag = bf.getInt();
					len = bf.getInt();			
					
					byte valueBytes[] = new byte[len];
					bf.get(valueBytes);
					int code = NumConverter.bytesToInt(valueBytes);
					
					tag = bf.getInt();
					len = bf.getInt();
					
					byte textBytes[] = new byte[len];
					bf.get(textBytes);
					String text = new String(textBytes);
					
					Log.d("url", "d=" + code + "h=" + text);
				}
				
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds url?args=<value>, where value is the current device parameters plus each map entry as
	 * key=value, joined by "&", then AES-encrypted, Base64-encoded and URL-encoded. HashMap order
	 * is unspecified, so the entries can appear in any order; e.g. {rid=5} gives
	 * "...&cert=<md5>&rid=5" before encryption.
	 */
	protected String getParamedUrl(String url, HashMap<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		StringBuilder s = new StringBuilder();
		
		sb.append(url).append("?args=");
		s.append(ParameterList.getInstance().getCurrentParameter() + "&");
		
		if ( map  != null ) {
			for ( String key : map.keySet() ) {
				s.append(key).append("=").append(map.get(key)).append("&");
			}
		}
		
		// Drops the final "&"; one is always present because the device parameters are followed by
		// "&" even when map is null or empty.
		String str = s.substring(0, s.length() - 1);
		Log.d("bin", "str=" + str);
		str = URLEncoder.encode(Base64Encoder.encode(EncryptorUtil.AES(str))); 
		sb.append(str);
		
		return sb.toString();
	}

	/**
	 * True only when path, once ".." segments are resolved, lies strictly below baseDir; an empty
	 * baseDir stands for the working directory. The separator is appended so that a sibling such
	 * as /data/rec2 does not count as inside /data/rec. A failed lookup returns false.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			Log.e(TAG, "", e);
			return false;
		}
	}

	/**
	 * Big-endian, matching the ByteBuffer default byte order used when parsing in execGet; e.g.
	 * 0x101 (257) gives 00 00 01 01.
	 */
	private byte[] intToBytes(int value) {
		byte[] ret = new byte[4];
		
		ret[3] = (byte) (value & 0xFF);
		ret[2] = (byte) ((value >> 8) & 0xFF);
		ret[1] = (byte) ((value >> 16) & 0xFF);
		ret[0] = (byte) ((value >> 24) & 0xFF);
		
		return ret;
	}

}
