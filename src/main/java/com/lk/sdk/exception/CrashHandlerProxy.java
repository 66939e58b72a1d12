/*
 * An activity that, when created, has CrashHandler submit the crash report with itself as context
 * and then closes at once.
 */
package com.lk.sdk.exception;

import android.app.Activity;
import android.os.Bundle;

/**
 * native崩溃后由CrashHandler.onNativeCrashed启动，提交崩溃日志
 */
public class CrashHandlerProxy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().submitException(this);
        finish();
    }
}
