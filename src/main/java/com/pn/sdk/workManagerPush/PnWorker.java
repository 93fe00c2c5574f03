/*
 * `WorkManager` worker that turns a scheduled request into a local notification. It reads the
 * title and message that `WorkManagerHelper` put into the input data and passes them to
 * `NotificationHelper` with no large icon. It returns success even when no notification was
 * posted, so `WorkManager` never retries it.
 */
package com.pn.sdk.workManagerPush;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

/**
 * 通知工作
 */
public class PnWorker extends Worker {

    private static final String TAG = "PnSDK PnWorker";

    public PnWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PnLog.v(TAG, "doWork()");
        Data inputData = getInputData();
        String title = inputData.getString(WorkManagerHelper.DATA_KEY_TITLE);
        String message = inputData.getString(WorkManagerHelper.DATA_KEY_MESSAGE);

        PnLog.d(TAG, "执行本地推送, 标题: " + title + " 内容: " + message);
        NotificationHelper.sendNotification(title, message, null);

        // Indicate whether the task finished successfully with the Result
        return Result.success();
    }

}
