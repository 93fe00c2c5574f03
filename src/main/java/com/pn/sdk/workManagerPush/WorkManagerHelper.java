/*
 * Schedules and cancels one-shot local notification jobs run by `PnWorker`. Three `workEnqueue`
 * overloads take a delay, a `yyyy-MM-dd HH:mm:ss` string or a `Date`. The last two convert the
 * target into a delay from now through `enqueueAtTargetTime`, drop it if it is past, and then call
 * the delay overload, which tags the request with the caller's id. Cancelling works through those
 * tags on the `WorkManager` obtained from `PnApplication`'s context. The `map` argument is passed
 * along but never read.
 */
package com.pn.sdk.workManagerPush;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.DateUtil;
import com.pn.sdk.utils.PnLog;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WorkManagerHelper {
    // 标题key
    final static String DATA_KEY_TITLE = "title";
    // 消息key
    final static String DATA_KEY_MESSAGE = "message";

    private static final String TAG = "PnSDK WorkManagerHelper";


    /**
     * 延迟指定时间执行通知任务
     *
     * @param id              id
     * @param delayTimeMillis 延迟执行时间
     */
    public static void workEnqueue(String id, long delayTimeMillis, String title, String message, Map map) {
        PnLog.d(TAG, "延迟执行通知任务：");
        if (id == null || id.isEmpty()) {
            PnLog.e(TAG, "通知任务ID不能为空，不创建任务");
            return;
        }
        PnLog.d(TAG, "id: " + id + " title: " + title + " message: " + message + " delayTimeMillis: " + delayTimeMillis);

        // The title and message travel in this `Data` bundle, which is where `PnWorker` reads
        // them.
        Data workData = new Data.Builder().putString(DATA_KEY_TITLE, title).putString(DATA_KEY_MESSAGE, message).build();

        // Create a WorkRequest
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(PnWorker.class)
                        .setInitialDelay(delayTimeMillis, TimeUnit.MILLISECONDS)
                        .setInputData(workData)
                        .addTag(id)
                        .build();

        // Enqueue
        getWorkManager().enqueue(workRequest);
    }

    /**
     * 定点执行通知任务
     *
     * @param id        id
     * @param startTime 执行时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static void workEnqueue(String id, String startTime, String title, String message, Map map) {
        PnLog.d(TAG, "指定时间执行通知任务：");
        long currentTimeMillis = System.currentTimeMillis();
        // An unparseable string yields 0, the epoch, so the delay comes out negative and nothing
        // is enqueued.
        long targetTimeMillis = getTargetTimeMillis(startTime);

        enqueueAtTargetTime(id, currentTimeMillis, targetTimeMillis, title, message, map);
    }

    /**
     * 按照日期/时间执行通知任务
     *
     * @param id            id
     * @param date 执行时间
     */
    public static void workEnqueue(String id, Date date, String title, String message, Map map) {
        PnLog.d(TAG, "特定时间执行通知任务：");
        long currentTimeMillis = System.currentTimeMillis();
         long targetTimeMillis = getTargetTimeMillis(date);

        enqueueAtTargetTime(id, currentTimeMillis, targetTimeMillis, title, message, map);
    }

    private static void enqueueAtTargetTime(String id, long currentTimeMillis, long targetTimeMillis, String title, String message, Map map) {
        // For example, a target of 10:00:05 with now at 10:00:00 gives 5000 ms. A past target
        // gives a negative value and is dropped, while exactly now gives 0 and still runs.
        long delayTimeMillis = targetTimeMillis - currentTimeMillis;
        if (delayTimeMillis < 0) {
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }
        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);
        workEnqueue(id, delayTimeMillis, title, message, map);
    }

    /**
     * 根据ids删除通知任务，如果ids为空，删除所有通知任务
     *
     * @param ids ids，可为null
     */
    public static void deleteWork(List<String> ids) {
        PnLog.d(TAG, "删除通知任务");

        WorkManager workManager = getWorkManager();
        // A null or empty list cancels by the worker's class-name tag. `WorkManager` adds that tag
        // to every request built for `PnWorker`, so this removes all scheduled notifications.
        if (ids == null || ids.isEmpty()) {
            PnLog.d(TAG, "ids is null, delete all local notification work!");
            workManager.cancelAllWorkByTag(PnWorker.class.getName());
            return;
        }
        for (String id : ids) {
            if (id == null || id.isEmpty()) {
                PnLog.w(TAG, "忽略无效的通知任务ID");
                continue;
            }
            PnLog.d(TAG, "cancelAllWorkByTag is: " + id);
            workManager.cancelAllWorkByTag(id);
        }

    }

    private static WorkManager getWorkManager() {
        return WorkManager.getInstance(PnApplication.mPnApplication);
    }

    /**
     * 转换Date to ms
     * @param date
     * @return
     */
    private static long getTargetTimeMillis(Date date) {
        // `date` must not be null; `toString` would throw before any conversion.
        PnLog.d(TAG, "getTargetTimeMillis(Date), date: " + date.toString());
        long time = DateUtil.dateToLong(date);

        PnLog.d(TAG, "long time: " + time);
        return time;
    }
    /**
     * 转换String to ms
     * @param startTime
     * @return
     */
    private static long getTargetTimeMillis(String startTime) {
        PnLog.d(TAG, "getTargetTimeMillis(String), string date: " + startTime);
        long time = 0L;
        try {
            time = DateUtil.stringToLong(startTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        PnLog.d(TAG, "long time: " + time);
        return time;
    }
}
