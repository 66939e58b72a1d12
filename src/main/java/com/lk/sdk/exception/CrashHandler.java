/*
 * Captures Java crashes, and native crashes when the CrashHandler library loads. It writes a text
 * report of device info, stack traces and the SDK version to a file and uploads that file on a
 * background thread. init installs this object as the default uncaught-exception handler and keeps
 * the previous one; uncaughtException builds the report, waits up to five seconds for the upload,
 * then restores and calls the previous handler. onNativeCrashed starts CrashHandlerProxy, and
 * submitException(Context) files recent logcat output as a "Native Crash" report. Reports go to
 * external storage when it is mounted, otherwise to the app cache, and each file is deleted after
 * its upload attempt.
 */
package com.lk.sdk.exception;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lk.sdk.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 功能描述:异常信息捕捉及上传 
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    private static final String TAG = "lk_sdk_log";
    
    //系统默认的UncaughtException处理类 
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    
    //CrashHandler实例
    private static CrashHandler mInstance = new CrashHandler();
    
    //外部上下文
    private Context mContext;
    
    //SDK版本
    private String mSdkVersion;
    
    //设备标识
    private String mDeviceId;
    
    // 提交错误日志请求 
    private String mSubmitUrl = "http://sdkapi.example/uploadLog";
    
    /**
     * Set by the constructor once the native library has loaded; init calls jniInit only when this
     * is true.
     */
    private boolean SoLoadSucc = false; 
    
    //上传日志的线程
    private Thread mUploadThread;
    
    //保证只有一个CrashHandler实例
    private CrashHandler(){
        // UnsatisfiedLinkError is an Error, which is why Throwable is caught. When the library is
        // missing the handler still covers Java crashes and native capture stays off.
        try {
            if (!SoLoadSucc) {
                System.loadLibrary("CrashHandler");
                SoLoadSucc = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }        
    }
    
    
    /**
     * 
     * @Description  获取CrashHandler实例 ,单例模式
     * @return getInstance
     * @Throws 
     */
    public static CrashHandler getInstance() {        
        return mInstance;           
    }
    
    
    /**
     * @Description 初始化
     * @param context
     * @Throws 
     */
    public void init(Context context){
        // mContext stored here is used by the cache-directory fallback in submitInformation and by
        // onNativeCrashed, so both need init to have run before a crash.
        mContext = context;
        //获取系统默认的UncaughtException处理器  
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
       //设置该CrashHandler为程序的默认处理器  
        Thread.setDefaultUncaughtExceptionHandler(this);    
        //初始化native崩溃捕获
        if (SoLoadSucc) {
            jniInit();
        }
    }
    
    
    /**
     * 初始化并记录SDK版本
     * @param context
     * @param version
     */
    public void init(Context context, String version) {
        // The version is stored after the handler is installed, so a crash in between produces a
        // report without the SDKVersion line.
        init(context);
        mSdkVersion = version;
    }


    /** 
     * 当UncaughtException发生时会转入该函数来处理 
     * param paramThread
     * param paramThrowable
     * Throws 
     */
    @Override
    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
        // Runs on the crashing thread. handleException writes the report and starts mUploadThread,
        // which the join below waits on.
        handleException(paramThrowable);
        //默认处理器会立即结束进程，先等待日志上传（最多5秒）
        if (mUploadThread != null) {
            try {
                mUploadThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // When no previous handler exists, the method simply returns and the process is not ended
        // here.
        if (mDefaultHandler != null) {  
            //恢复系统默认处理器
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler); 
            mDefaultHandler.uncaughtException(paramThread, paramThrowable);            
        }
    }
    
    
    /** 
     * 自定义错误处理,收集错误信息发送到服务器  
     * Param paramThrowable 
     * Return 返回true：表示处理了异常，false：处理失败
     * Throws 
     */
    public boolean handleException(Throwable paramThrowable) {
        // Returns false only for a null throwable. True means a report was attempted, even if
        // writing the file failed inside submitInformation.
        boolean bIsSuccessful = false;
        if (paramThrowable == null) {
            bIsSuccessful = false;
        } else {
            // 提交错误日志到服务器
            submitInformation(mContext, paramThrowable);
            bIsSuccessful = true;
        }
        return bIsSuccessful;
    }
    
    
    /**
     * @Description 获取设备信息   
     * param ctx
     * return HashMap<String,String>
     * Throws 
     */
    public HashMap<String, String> getDeviceInfo(Context ctx) {
        // Collects the app's package, version, label, the current epoch millis as Time, the device
        // model, OS release, device id and CPU ABI. The device id is also cached in mDeviceId for
        // use in the report file name.
        HashMap<String, String> logInfo = new HashMap<String, String>();
        // 获取应用程序包名
        String package_name = ctx.getPackageName();
        logInfo.put("ApplicationPackageName", package_name);
        // 获取应用程序版本
        String versionName = getVersion(ctx);
        logInfo.put("ApplicationVersion", versionName);
        // 获取应用程序名称
        String name = getApplicationName(ctx);
        logInfo.put("ApplicationName", name);
        // 获取时间
        Date d = new Date();
        long longtime = d.getTime();
        logInfo.put("Time", "" + longtime);
        // 获取手机品牌与型号
        StringBuilder stringBuilder = new StringBuilder();
        // Brand and product are joined with no separator, so brand "abc" and product "xyz" give
        // "abcxyz".
        stringBuilder.append(Build.BRAND).append(Build.PRODUCT);
        logInfo.put("PhoneModel", stringBuilder.toString());
        // 获取系统版本
        logInfo.put("PhoneOs", Build.VERSION.RELEASE);
        //获取设备唯一标识
        try {
            // If Utils.id throws, PhoneUnique is left out and mDeviceId keeps its previous value,
            // which is null on the first report.
            mDeviceId = Utils.id(ctx);
            logInfo.put("PhoneUnique", mDeviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 获取cpu类型
        logInfo.put("PhoneCpu", Build.CPU_ABI);

        return logInfo;
    }
    
    
    /**
     * @Description   
     * param context 应用程序上下文
     * throws 
     */
    private String submitInformation(Context context, Throwable paramThrowable) {
        // The body is key=value lines ending in CRLF, with the device fields first in HashMap
        // order, which is not fixed. Then come CrashReason from getMessage, which shows "null"
        // when there is no message, ErrorLog holding the full trace followed by each cause's own
        // trace, and SDKVersion if it is set. Returns the file name, or null when writing fails.
        HashMap<String, String> logInfo = getDeviceInfo(context);
        StringBuffer mStringBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : logInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            mStringBuffer.append(key + "=" + value + "\r\n");
        }
        String mCrashReason = paramThrowable.getMessage();
        mStringBuffer.append("CrashReason=" + mCrashReason + "\r\n");
        Writer mWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mWriter);
        paramThrowable.printStackTrace(mPrintWriter);
        paramThrowable.printStackTrace();
        Throwable mThrowable = paramThrowable.getCause();
        // 迭代异常原因链把所有的异常信息写入mWriter中
        while (mThrowable != null) {
            mThrowable.printStackTrace(mPrintWriter);
            mPrintWriter.append("\r\n");
            mThrowable = mThrowable.getCause();
        }
        mPrintWriter.close();
        String mResult = mWriter.toString();
        mStringBuffer.append("ErrorLog=" + mResult + "\r\n");
        if(mSdkVersion != null) {
            mStringBuffer.append("SDKVersion=" + mSdkVersion + "\r\n");
        }
        // Joins the app name, package, version, device id and current millis with underscores, for
        // example Game_com.example.game_1.2_abc_123456.txt; the millis suffix keeps successive
        // reports apart.
        String mFileName = logInfo.get("ApplicationName") + "_"
                + logInfo.get("ApplicationPackageName") + "_"
                + logInfo.get("ApplicationVersion") + "_" + mDeviceId + "_"
                + String.valueOf(System.currentTimeMillis()) + ".txt";
        // External storage is used only when it is mounted; otherwise the report goes under the
        // app cache directory in buginfor.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File mDirectory = new File(Environment
                        .getExternalStorageDirectory()
                        + "/gamesdk/buginfor");
                if (!mDirectory.exists()) {
                    mDirectory.mkdirs();
                }
                try (FileOutputStream mFileOutputStream = new FileOutputStream(mDirectory
                        + "/" + mFileName)) {
                    mFileOutputStream.write(mStringBuffer.toString().getBytes());
                }
                // The upload starts only after try-with-resources has closed the stream, so the
                // upload thread reads the complete report.
                createHttpRequest(mDirectory.getAbsolutePath() + "/" + mFileName);
                return mFileName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Uses mContext rather than the context argument; when called through
                // handleException they are the same object.
                File mDirectory = new File(mContext.getCacheDir() + "/buginfor");
                if (!mDirectory.exists()) {
                    mDirectory.mkdirs();
                }
                try (FileOutputStream mFileOutputStream = new FileOutputStream(mDirectory
                        + "/" + mFileName)) {
                    mFileOutputStream.write(mStringBuffer.toString().getBytes());
                }
                createHttpRequest(mDirectory.getAbsolutePath() + "/" + mFileName);
                return mFileName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Same layout and storage choice as submitInformation, but CrashReason is fixed to "Native
     * Crash" and ErrorLog is the text passed in. Only IO exceptions are caught here, so others,
     * such as a SecurityException, reach the caller.
     */
    private void submitException(Context context, String exception) {
        HashMap<String, String> logInfo = getDeviceInfo(context);
        StringBuffer mStringBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : logInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            mStringBuffer.append(key + "=" + value + "\r\n");
        }
        String mCrashReason = "Native Crash";
        mStringBuffer.append("CrashReason=" + mCrashReason + "\r\n");
        mStringBuffer.append("ErrorLog=" + exception + "\r\n");
        if(mSdkVersion != null) {
            mStringBuffer.append("SDKVersion=" + mSdkVersion + "\r\n");
        }
        String mFileName = logInfo.get("ApplicationName") + "_"
                + logInfo.get("ApplicationPackageName") + "_"
                + logInfo.get("ApplicationVersion") + "_" + mDeviceId + "_"
                + String.valueOf(System.currentTimeMillis()) + ".txt";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File mDirectory = new File(Environment
                        .getExternalStorageDirectory()
                        + "/gamesdk/buginfor");
                if (!mDirectory.exists()) {
                    mDirectory.mkdirs();
                }
                try (FileOutputStream mFileOutputStream = new FileOutputStream(mDirectory
                        + "/" + mFileName)) {
                    mFileOutputStream.write(mStringBuffer.toString().getBytes());
                }
                createHttpRequest(mDirectory.getAbsolutePath() + "/" + mFileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                File mDirectory = new File(context.getCacheDir() + "/buginfor");
                if (!mDirectory.exists()) {
                    mDirectory.mkdirs();
                }
                try (FileOutputStream mFileOutputStream = new FileOutputStream(mDirectory
                        + "/" + mFileName)) {
                    mFileOutputStream.write(mStringBuffer.toString().getBytes());
                }
                createHttpRequest(mDirectory.getAbsolutePath() + "/" + mFileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * @Description 获取应用程序当前版本   
     * param context
     * return versionName
     * Throws 
     */
    private String getVersion(Context ctx) {

        // Stays an empty string when the package lookup throws; it can be null when the manifest
        // declares no versionName.
        String versionName = "";
        try {
            PackageManager pkgManager = ctx.getPackageManager();
            PackageInfo packageInfo = pkgManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }

        return versionName;
    }


    /**
     * 
     * @Description   获取应用程序名称  
     * param context
     * return 
     * Throws 
     */
    public String getApplicationName(Context ctx) { 
        String applicationName = null; 
        PackageManager packageManager = null; 
        ApplicationInfo applicationInfo = null; 
        try { 
            packageManager = ctx.getApplicationContext().getPackageManager(); 
            applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0); 
        } catch (PackageManager.NameNotFoundException e) { 
            applicationInfo = null; 
        } 
        if(packageManager != null) {
            // The label comes from getApplicationLabel and is cast to String.
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        }
        return applicationName; 
    }
    
    /**
     * Starts a new thread for each report and replaces mUploadThread, so uncaughtException waits
     * only on the most recent upload. content holds the report's file path.
     */
    private void createHttpRequest(final String content) {
        mUploadThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                uploadFile(new File(content));
            }
        });
        mUploadThread.start();
        
    }

    /**
     * Sends the file with a key=file parameter through UpdateLog.uploadFile to mSubmitUrl and logs
     * the status code. The file is deleted whether or not the upload succeeded, so a failed report
     * is not sent again.
     */
    private void uploadFile(File fil) {
		// 上传文件
    	Log.d("CrashHandler", "开始上传文件：" + fil.getName());
		try {
			Map<String,String> params = new HashMap<String,String>();
			params.put("key", "file");
			UpdateLog.Response response = UpdateLog.uploadFile(mSubmitUrl, params, fil.getName(), fil);
			Log.d("CrashHandler", "上传文件状态：" + response.statusCode);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CrashHandler", "开始上传文件出错：" + e.toString());
		}
		
		// 删除文件
		if (fil != null) {
			fil.delete();
		}
	}
    
    private static String getLogcat() {
        try {
            // -d dumps the buffer and exits, so the read loop below ends. -t 300 limits the output
            // to the last 300 lines, threadtime adds thread and time fields, and *:V includes
            // every tag at verbose level.
            String[] cmds = {"logcat", "-d", "-t", "300", "-v", "threadtime","*:V"};
            Process p = Runtime.getRuntime().exec(cmds);
            StringBuffer sb = new StringBuffer();
            InputStream is = p.getInputStream();
            byte[] buf = new byte[10240];
            int count = 0;
            // Reads in 10240-byte chunks and decodes each chunk separately with the platform's
            // default charset. An IO failure returns an empty string.
            while ((count = is.read(buf)) > 0)
                sb.append(new String(buf, 0, count));
            is.close();
            p.destroy();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // for native crash upload
    public static void onNativeCrashed() {
        // Needs init to have stored mContext. FLAG_ACTIVITY_NEW_TASK lets startActivity work from
        // a context that is not an Activity, and any failure is only logged.
        Log.d("CrashHandler", "onNativeCrashed!");
        try {
            Intent intent = new Intent();
            intent.setClass(mInstance.mContext, CrashHandlerProxy.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mInstance.mContext.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void submitException(Context context) {
        Log.d("CrashHandler", "jni crash!");
        // Logcat is captured at the time of this call and filed with the given context as a native
        // crash report.
        mInstance.submitException(context, getLogcat());
    }
    
    /**
     * Implemented in the CrashHandler library; init calls it only when that library loaded.
     */
    private native void jniInit();
    
}
