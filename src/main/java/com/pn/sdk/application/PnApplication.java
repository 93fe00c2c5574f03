/*
 * Sets up an SDK inside the host app's process and keeps a repeating background task running while
 * the app is in the foreground. initPnProvider stores the application, caches and parses the
 * bundled config, registers the activity lifecycle callbacks, and starts several helpers. The
 * callbacks track the top activity and a count of started activities to detect the foreground and
 * background switches; entering the foreground schedules a two-minute Runnable on a static
 * Handler, and going to the background removes it. Each run loads the anti-addiction and alive
 * HTML pages in new WebViews. checkAntiAddiction and checkRestartAntiAddiction keep a count of
 * pages that pause this timer.
 */
package com.pn.sdk.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.CSJHelper;
import com.pn.sdk.utils.LogOverlayManager;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnApplication extends Application {

    private static final String TAG = "PnSDK PnApplication";
    /**
     * Used both as the first delay after scheduling and as the gap between repeats: 120000 ms is
     * two minutes.
     */
    private static final int TIMER_INTERVAL_MS = 120000;
    /**
     * Set only in initPnProvider; the timer and onAlive build WebViews from it, so initPnProvider
     * must run before either fires.
     */
    public static Application mPnApplication;
    /**
     * Holds the raw config JSON string under the key "config".
     */
    public static Map<String, String> tempCache = new HashMap<>(); //缓存
    /**
     * Number of open pages that asked to pause the anti-addiction timer; the timer is only
     * scheduled on returning to the foreground while this is zero or less.
     */
    private static int disableFcmDialogNum = 0;
    /**
     * Cleared on stop or destroy only when it is the same instance, so a newer activity that
     * already replaced it is kept.
     */
    public static Activity currentActivity = null;  //可以持有Activity堆栈，这里简化为持有全局当前栈顶Activity
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates it,
     * so every posted run executes on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Stays null if the config asset fails to parse.
     */
    public static JSONObject configJSONObject;

    /**
     * Each run optionally loads the anti-addiction page, then the alive page, then posts itself
     * again, so it repeats every interval until removeCallbacks drops the pending post.
     */
    private static final Runnable runnable = new Runnable() {
        public void run() {
            PnLog.d(TAG, "执行定时任务");
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查antiaddiction.html");
                PnWebView antiaddiction_web_view = new PnWebView(mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                // The JsApi object is exposed to the page's script under the name "PnSDKNative",
                // which is how the page calls back into native code.
                antiaddiction_web_view.addJavascriptInterface(new JsApi(antiaddiction_web_view, null), "PnSDKNative");
                antiaddiction_web_view.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/antiaddiction.html");
            }
            onAlive();
            handler.postDelayed(this, TIMER_INTERVAL_MS);
        }
    };

    /**
     * Drops any pending run; the cycle stops because the next run is what would re-post it.
     */
    private static void pauseDelayed() {
        if (handler != null) {
            PnLog.d(TAG, "暂停定时任务");
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Only re-posts while in the foreground; when in the background, the next onActivityStarted
     * that brings the app forward schedules the run instead.
     */
    private static void restartDelayed() {
        if (isForground && handler != null) {
            PnLog.d(TAG, "恢复定时任务");
            handler.postDelayed(runnable, TIMER_INTERVAL_MS);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Deprecated
    public static void onCreate(Application application) {
        PnLog.d(TAG, "api onCreate，Deprecated");
    }

    /**
     * Casts the context to Application, so a Context that is not an Application throws
     * ClassCastException here. The steps after the config parse each catch their own failures and
     * continue.
     */
    public static void initPnProvider(Context application) {
        PnLog.d(TAG, "initPnProvider...");
        mPnApplication = (Application) application;
        // 设置进程名字符串后缀
        // 特别提醒：此方法必须在WebView实例化之前执行，一般写在Application的onCreate里即可
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName is only available from API 28; the suffix is only set in
            // the process whose name equals the package name, and other processes keep the default
            // data directory.
            String processName = getProcessName();
            String packageName = mPnApplication.getPackageName();
            if (processName.equals(packageName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // The raw string is cached in memory and in PnSP under "localConfigJson" before parsing,
        // so both copies exist even if the JSON is invalid.
        String configJStr = PnUtils.getAssetsJson("pnsdk/config.json");
        tempCache.put("config", configJStr);
        PnSP.put("localConfigJson", configJStr);
        try {
            // On JSONException the field keeps its previous value and initialization goes on.
            configJSONObject = new JSONObject(configJStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 将自定义策略加入Application 在onActivityDestroyed销毁时检测防沉迷控制
        mPnApplication.registerActivityLifecycleCallbacks(getLifecycleCallbacks());

        //初始化OAID
        try {
            PnLog.d(TAG, "初始化oaid");
            // A missing library surfaces as UnsatisfiedLinkError, which is an Error, so the last
            // catch handles it and setup continues without the native library.
            System.loadLibrary("msaoaidsec");
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "System.loadLibrary msaoaidsec.so not found!");
            e.printStackTrace();
        } catch (Exception e) {
            PnLog.e(TAG, "System.loadLibrary msaoaidsec.so fail!");
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }

        //初始化阿里云相关信息
        AliCloudHelper.initCloudChannel(mPnApplication);

        //获取应用主页面名称
        try {
            PackageManager packageManager = mPnApplication.getPackageManager();
            // Returns null when the package has no launcher activity; the resulting
            // NullPointerException is caught below, mainClassName is not stored, and later
            // comparisons read the default "".
            Intent intent = packageManager.getLaunchIntentForPackage(mPnApplication.getPackageName());
            ComponentName componentName = intent.getComponent();
            String className = componentName.getClassName();
            if (!TextUtils.isEmpty(className)) {
                PnSP.put("mainClassName", className);
            }
        } catch (Exception e) {
            PnLog.e(TAG, "获取主页面名称发生异常");
            e.printStackTrace();
        }

        //穿山甲广告初始化，需要先判断配置文件中是否存在穿山甲配置
        String csj_appid = PnConfigParameterUtil.getConfig("csj_appid");
        String csj_unitid = PnConfigParameterUtil.getConfig("csj_unitid");
        // Both the app id and the unit id must be non-empty; if either is missing the helper is
        // not created.
        if (TextUtils.isEmpty(csj_appid) || TextUtils.isEmpty(csj_unitid)) {
            PnLog.d(TAG, "穿山甲广告配置缺失，不需要初始化穿山甲");
        } else {
            try {
                PnLog.d(TAG, "存在穿山甲配置");
                // Throwable is caught so that a failure in the ad helper, even an Error, does not
                // stop initPnProvider.
                CSJHelper.getInstance(application);
            } catch (Throwable e) {
                PnLog.e(TAG, "初始化穿山甲错误:");
                e.printStackTrace();
            }
        }
    }

    /**
     * The callbacks share the static fields above; actAccount goes up on each start and down on
     * each stop, and the foreground flag follows it.
     */
    private static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityCreated: " + activity);
                currentActivity = activity;
                add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityStarted: " + activity);
                currentActivity = activity;
                actAccount++;

                // True only on the switch from background to foreground, not on every start while
                // the app is already visible.
                if (!isForground) {  // App返回前台后才执行
                    PnLog.i(TAG, "监听Activity生命周期>> App返回前台");
                    isForground = true;
                    //补单操作
                    if (!PnUtils.isCN()) {
                        String componentStr = activity.getComponentName().getClassName();
                        String spMainClassName = (String) PnSP.get("mainClassName", "");
                        String gameActivityClassName = (String) PnSP.get("gameActivity", "");
                        PnLog.d(TAG, "当前类名 = " + componentStr + " , 默认主页类名 = " + spMainClassName + " , 游戏主页面类名 = " + gameActivityClassName);
                        // Pending purchases are re-checked only when the started activity is the
                        // launcher activity or the class stored under "gameActivity", and only
                        // when PnUtils.isCN() is false.
                        if (TextUtils.equals(componentStr, spMainClassName) || TextUtils.equals(componentStr, gameActivityClassName)) {
                            PnLog.d(TAG, "监听Activity生命周期>> 重新返回游戏执行一次补单操作!");
                            Api.onRePurchasesDelayed(activity);
                        }
                    }
                    //当前位于前台，开启定时器并执行定时任务（页面暂停了定时器时，由页面关闭时恢复）
                    if (handler != null && disableFcmDialogNum <= 0) {
                        // The first run comes one interval after the return; it is skipped while a
                        // pausing page is open, and checkRestartAntiAddiction restarts it once the
                        // count reaches zero.
                        handler.postDelayed(runnable, TIMER_INTERVAL_MS);
                    }
                    //执行保活页面
                    onAlive();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityResumed: " + activity);
                currentActivity = activity;

                //检测debug模式
                LogOverlayManager.openLogOverlay(activity);

                //判断主页面
                String componentStr = activity.getComponentName().getClassName();
                // Read with a default of "", so if the launcher class was never stored, this only
                // matches a class name that is empty.
                String spMainClassName = (String) PnSP.get("mainClassName", "");
                PnLog.w(TAG, "监听Activity生命周期>> 当前页面: " + componentStr + " App启动页面: " + spMainClassName);
                if (TextUtils.equals(componentStr, spMainClassName)) {
                    PnLog.d(TAG, "监听Activity生命周期>> 主页面resumed!");
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityPaused: " + activity);
                String componentStr = activity.getComponentName().getClassName();

                //关闭debug模式页面
                LogOverlayManager.closeDebugLogOverlay();

                componentStr.equals(PnSP.get("mainClassName", ""));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityStopped: " + activity);
                // Only clears the reference when it still points at this activity.
                if (currentActivity == activity) {
                    currentActivity = null;
                }

                actAccount--;
                // The app counts as in the background only when no started activity remains. For
                // example, A starts (1), B starts (2), A stops (1) and the app stays in the
                // foreground; B stops (0) and the app goes to the background.
                if (!isForgroundAppValue()) {
                    isForground = false;
                    PnLog.i(TAG, "监听Activity生命周期>> App退至后台");
                    if (!PnUtils.isCN()) {
                        // Clears the in-progress order id, only when PnUtils.isCN() is false.
                        BillingManager.mPurchasingOrderId = "";
                    }
                    //当前位于后台，停止定时器
                    if (handler != null) {
                        // Stops the timer when going to the background; the next return to the
                        // foreground schedules it again.
                        handler.removeCallbacks(runnable);
                    }
                }

                String tapupdate_activity_id = (String) PnSP.get("tapupdate_activity_id", "");
                // The stored value is compared with activity.toString(), which by default holds
                // the class name and hash code, so this finishes only the instance whose string
                // was saved.
                if (TextUtils.equals(tapupdate_activity_id, activity.toString())) {
                    PnLog.d(TAG, "应用切换后台，关掉调用TapUpdateGame的页面");
                    activity.finish();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivitySaveInstanceState: " + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityDestroyed: " + activity);
                if (currentActivity == activity) {
                    currentActivity = null;
                }
                String componentStr = activity.getComponentName().getClassName();
                // The exit and anti-addiction checks below apply only to PnMainActivity.
                if (TextUtils.equals(componentStr, PnMainActivity.class.getName())) {
                    // The second flag is checked first and wins over the first. In both branches
                    // ignoreExitFlag skips the exit once and is then reset, so it suppresses only
                    // one destroy.
                    if (((PnMainActivity) activity).isPrivateExitFlag2()) {//不进行SignOut流程，直接退出应用
                        PnLog.e(TAG, "监听Activity生命周期>> exitApp! privateEXITFlag2:true");
                        if(!ignoreExitFlag){
                            exitApp();
                        }
                        ignoreExitFlag = false;
                    } else if (((PnMainActivity) activity).isPrivateExitFlag()) {//退出应用前会先进行登出
                        PnLog.e(TAG, "监听Activity生命周期>> singOut & exitApp! privateEXITFlag:true");
                        if(!ignoreExitFlag) {
                            PnSDK.signOut(activity);
                            exitApp();
                        }
                        ignoreExitFlag = false;
                    } else {
                        PnLog.d(TAG, "监听Activity生命周期>> privateEXITFlag:false");
                    }

                    // Assumes PnMainActivity is an AppCompatActivity and that the fragment in
                    // R.id.frameLayout is a BaseFragment.
                    FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                    if (fragmentManager != null) {

                        BaseFragment baseFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.frameLayout);
                        if (null != baseFragment && baseFragment.isHiddenClose()) {
                            //防沉迷受限状态下退出app
                            String aaStatus = PnUtils.getAAStatus();
                            // Exits only when the status is exactly "restricted" and the fragment
                            // reported isHiddenClose(); any other status leaves the app running.
                            if (aaStatus.equals("restricted")) {
                                PnLog.w(TAG, "监听Activity生命周期>> onActivityDestroyed(),防沉迷状态，退出app！");
                                exitApp();
                            } else {
                                PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(),不是防沉迷状态");
                            }
                        } else if (null != baseFragment) {
                            {
                                PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(), baseFragment.isHiddenClose(): " + baseFragment.isHiddenClose());
                            }
                        } else {
                            PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(), baseFragment is null!");
                        }
                    } else {
                        PnLog.d(TAG, "监听Activity生命周期>> fragmentManager is null");
                    }
                }
                remove(activity);
            }
        };
    }

    /**
     * Requests both permissions together, with request code 0, if either one is not granted;
     * exceptions are only printed.
     */
    private static void checkPermission(Activity activity) {
        PnLog.d(TAG, "checkPermission");
        try {
            int readPhoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            int writeStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED ||
                    writeStoragePermission != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Written by the lifecycle callbacks; restartDelayed reads it so the timer is not restarted
     * while in the background.
     */
    public static boolean isForground = false; //判断应用是否处于前台
    /**
     * Set from outside to skip the next exit on destroy; onActivityDestroyed clears it after one
     * use.
     */
    public static boolean ignoreExitFlag = false; //忽略应用的关闭标志

    /**
     * Count of started and not yet stopped activities.
     */
    private static int actAccount = 0;

    private static boolean isForgroundAppValue() {
        if (actAccount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Weak references keep this list from holding activities in memory; exitApp skips references
     * that have already been cleared.
     */
    private static ArrayList<WeakReference<Activity>> sActivity = new ArrayList<>();


    private static void add(Activity activity) {
        if (activity != null) {
            WeakReference<Activity> reference = new WeakReference<>(activity);
            sActivity.add(reference);
        }
    }

    private static void remove(Activity activity) {
    }

    /**
     * Finishes every activity still reachable through the list, empties the list, then ends the
     * process with System.exit(0).
     */
    public static void exitApp() {
        PnLog.w(TAG, "exitApp()");
        int size = sActivity.size();
        for (int i = 0; i < size; i++) {
            WeakReference<Activity> activityWeakReference = sActivity.get(i);
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                PnLog.w(TAG, "exitApp finish(): " + activity.getLocalClassName());
                activity.finish();
            }
        }

        if (sActivity != null && sActivity.size() > 0) {
            sActivity.clear();
        }
        System.exit(0);
    }

    /**
     * Returns true and pauses the timer when the URL contains "disable_fcm_dialog", otherwise
     * returns false with no effect. For each true result, one checkRestartAntiAddiction call is
     * expected when that page closes.
     */
    public static boolean checkAntiAddiction(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("disable_fcm_dialog")) {
            PnLog.d(TAG, url + " 包含: disable_fcm_dialog，暂停防沉迷检查。");
            disableFcmDialogNum++;
            PnLog.d(TAG, "暂停防沉迷检查的页面数量: " + disableFcmDialogNum);
            pauseDelayed();
            return true;
        } else {
            PnLog.d(TAG, url + " 不包含: disable_fcm_dialog");
            return false;
        }
    }

    public static void checkRestartAntiAddiction() {
        // This guard keeps the counter from going below zero when there was no matching pause.
        if (disableFcmDialogNum <= 0) {
            PnLog.d(TAG, "防沉迷检查有效，不需要重置。" + disableFcmDialogNum);
            return;
        }

        // For example, with two pausing pages open the count is 2; closing one leaves 1 and the
        // timer stays paused; closing the other leaves 0 and restartDelayed runs.
        disableFcmDialogNum--;

        if (disableFcmDialogNum <= 0) {
            PnLog.d(TAG, "不存在禁用防沉迷的页面，恢复防沉迷检查。");
            restartDelayed();
        } else {
            PnLog.d(TAG, "存在" + disableFcmDialogNum + "个禁用防沉迷的页面，不恢复防沉迷检查。");
        }
    }

    /**
     * Runs only after the terms are agreed and only in the main process.
     */
    private static void onAlive() {
        if (PnUtils.termAgreed()) {
            PnLog.d(TAG, "用户已同意条款，执行alive.html");
            //只在主进程执行
            if (!PnUtils.isMainProcess(mPnApplication)) {
                PnLog.d(TAG, "不是主进程，不执行alive.html");
                return;
            }

            // The WebView is created and loaded inside the Runnable passed to JsUtils.executeMain,
            // not directly on the calling thread.
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    PnLog.d(TAG, "执行alive.html");
                    PnWebView alive_web_view = new PnWebView(mPnApplication) {
                        @Override
                        public void onPageData() {
                        }
                    };
                    alive_web_view.addJavascriptInterface(new JsApi(alive_web_view, null), "PnSDKNative");
                    alive_web_view.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/alive.html");
                }
            });
        } else {
            PnLog.d(TAG, "用户未同意条款，不执行alive.html");
        }
    }
}
