/*
 * An Android service that runs a TCP server on the loopback address at port 54731 on its own
 * thread. Each accepted connection is handed to a cached thread pool, where SingleService reads
 * one framed request: a 12-byte big-endian header of ver, cmd and bodyLen, followed by bodyLen
 * body bytes. It then passes the command to the shared BackupManager, which gets the socket's
 * output stream for its reply, and closes the socket. The static serverThread is the running flag
 * for the whole process. onCreate replaces any earlier thread, and onDestroy clears the loop flag
 * and closes the server socket.
 */
package com.um.walking.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoreService extends Service implements Runnable{
    private ExecutorService executorService;
    private ServerSocket serverSocket;
    private static int port = 54731;
    /**
     * The accept loop checks this only after accept returns, so closing serverSocket in onDestroy
     * is what actually ends a blocked accept.
     */
    private boolean isStart = false;
    //服务运行标识
    protected static Thread serverThread = null;

    /**
     * Holds one request: the three header integers and the body bytes, which stay null when
     * bodyLen is zero or less.
     */
    public class SyncPackage{
        public int ver;
        public int cmd;
        public int bodyLen;
        public byte[] body;
    }

    /**
     * Serves exactly one request per connection; the socket is closed in the finally block once
     * the command has been dispatched.
     */
    public class SingleService implements Runnable{

        private Socket socket;

        public SingleService(Socket socket){
            this.socket = socket;
        }

        public void run(){
            SyncPackage recvPkg;

            try{
                InputStream inputStream = socket.getInputStream();
                // A header larger than the buffer cannot arise, since it is 12 bytes; body bytes
                // beyond each read are streamed into bodyStream.
                int readLen = 8192;
                byte[] readBuffer = new byte[readLen];
                int readSize = 0;
                int writePos = 0;
                int readPos = 0;
                // 已收到的包头字节数，包头可能分几次到达
                int headSize = 0;
                boolean isParseHeader = false;
                ByteArrayOutputStream bodyStream = null;
                recvPkg = new SyncPackage();
                while(true){
                    // Reads at offset headSize so that a partial header continues where the last
                    // read stopped. Once the header is parsed, headSize is 0 and reads start at
                    // index 0 again.
                    readSize = inputStream.read(readBuffer, headSize, readLen - headSize);
                    // 对方已关闭连接
                    if (readSize < 0) {
                        return;
                    }

                    readPos = 0;
                    if (!isParseHeader) {
                        // Example: a first read of 5 bytes leaves headSize at 5. A next read of 9
                        // bytes at offset 5 makes readSize 14, so the header is parsed from bytes
                        // 0 to 11 and 2 body bytes remain starting at readPos 12.
                        readSize += headSize;
                        headSize = readSize;
                    }
                    if(readSize >= 12 && isParseHeader == false){
                        // ByteBuffer is big-endian by default and wrap starts at index 0, so the
                        // three integers are the first 12 buffer bytes.
                        ByteBuffer bf = ByteBuffer.wrap(readBuffer);
                        recvPkg.ver = bf.getInt();
                        recvPkg.cmd = bf.getInt();
                        recvPkg.bodyLen = bf.getInt();
                        // With a bodyLen of zero or less no stream is made, and the check below
                        // exits at once because writePos 0 is already at least bodyLen.
                        if (recvPkg.bodyLen > 0){
                            bodyStream = new ByteArrayOutputStream();
                        }
                        readSize -= 12;
                        readPos += 12;
                        headSize = 0;
                        isParseHeader = true;
                    }

                    if(isParseHeader){
                        if (readSize > 0 && recvPkg.bodyLen > 0){
                            // Caps the copy at the bytes still owed, so any bytes past bodyLen in
                            // the same read are discarded.
                            int copyLen = Math.min(readSize, recvPkg.bodyLen - writePos);
                            bodyStream.write(readBuffer, readPos, copyLen);
                            writePos += copyLen;
                        }

                        if(writePos >= recvPkg.bodyLen) {
                            if (bodyStream != null) {
                                recvPkg.body = bodyStream.toByteArray();
                            }
                            break;
                        }
                    }

                }//end while read package

                OutputStream outStream = socket.getOutputStream();
                BackupManager manager = BackupManager.getInstance();
                // The manager is shared across connections; each request points it at this
                // connection's output stream before dispatching.
                manager.setOutStream(outStream);

                String body = null;
                if(recvPkg.body != null)
                    body = new String(recvPkg.body);
                // Commands 0, 1, 2 and 14 back up SMS, contacts, apps and call logs. Commands 3, 4
                // and 15 restore SMS, contacts and call logs from the body. Command 5 returns
                // backup counts, 16 storage sizes and 17 the version. Any other command gets no
                // reply before the socket closes.
                switch(recvPkg.cmd){
                    case 0:
                        manager.backupSms();
                        break;

                    case 1:
                        manager.backupContact();
                        break;
                    case 2:
                        manager.backupApp();
                        break;
                    case 14:
                        manager.backupCallLog();
                        break;
                    case 3:
                        manager.restoreSms(body);
                        break;
                    case 15:
                        manager.restoreCallLog(body);
                        break;
                    case 5:
                        manager.getBackupCount();
                        break;
                    case 16:
                        manager.getStorageSize();
                        break;
                    case 4:
                        manager.restoreContact(body);
                        break;
                    case 17:
                        manager.getVersion();
                        break;
                    default:break;
                }
            }catch (IOException e) {
            	// Any I/O failure while reading or dispatching sends a broadcast with the action
            	// "restart" and then ends this connection.
            	Intent intent = new Intent("restart");
            	CoreService.this.sendBroadcast(intent);
            	return;
            }finally {
                try {
                    if (socket != null){
                        socket.close();
                        socket = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only used through startService.
        return null;
    }

    @Override
    public void onCreate() {
        // Interrupts and drops a server thread left by an earlier instance before starting a new
        // one.
        if(CoreService.serverThread != null)
        {
        	CoreService.serverThread.interrupt();
        	CoreService.serverThread = null;
        }

        isStart = true;
        CoreService.serverThread = new Thread(this);
        CoreService.serverThread.start();
    }

	/**
	 * Only calls the superclass; all setup happens in onCreate.
	 */
	public void onStart(Intent intent, int startId) {  
        super.onStart(intent, startId);  
    }

    public static boolean isRunning()
    {
    	// True from onCreate until onDestroy clears the static thread reference; the receiver uses
    	// this to decide whether to stop the service first.
    	return CoreService.serverThread != null;
    }
    
    @Override
    public void onDestroy() 
    {
    	isStart = false;
        serverThread.interrupt();
        serverThread = null;
		// Closing the socket makes a blocked accept throw, which ends run through its catch.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
	public void run() {
		try{
			/**
			 * 容纳进行对相应的Socket进行操作的线程池,
			 * 此处创建的是具有缓存功能的线程池
			 */
			executorService = Executors.newCachedThreadPool();

			/**
			 * 服务器套接字，只在本机回环地址上监听：PC程序经USB转发(adb forward)连入，
			 * 网络上的其他设备连不进来
			 */
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			
			/**
			 * 进入服务主循环
			 */
			while (isStart) 
			{
				/**
				 * 此处一直等待，直到有Client连接服务器
				 */
				Socket socket = serverSocket.accept();
				
				
				/**
				 * 将此Client的session(Socket)交由指定的线程池管理，
				 * 若是当前集合中有可用(空闲)的线程，则由其对相应的服务请求进行处理，
				 * 若此时暂未有空闲线程，则创建新的线程进行操作(重用线程)。
				 */
				executorService.execute(new SingleService(socket));
			}
		}catch (IOException e) {
			// Reached when the server socket is closed in onDestroy or when binding the port
			// fails; the thread then ends.
			e.printStackTrace();
		}
	}
	
}
