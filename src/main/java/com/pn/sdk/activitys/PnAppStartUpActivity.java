/*
 * Acts as the launch gate: before the game opens, it either shows the terms page or starts the
 * game activity directly. The terms page is shown only when the user has not yet agreed,
 * term_method is not "none" and the build is CN. In that case a bundled HTML page opens through
 * PnSDK.showWebContent and AppStartTermBroadcastReceiver waits for the answer. Otherwise the class
 * named by this activity's "launch_activity" meta-data is started, that name is stored in PnSP,
 * and the gate finishes. onResume sends a GDT app-start event when both GDT config values are
 * present.
 */
package com.pn.sdk.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.PnSDK;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import java.util.HashMap;
import java.util.Map;

public class PnAppStartUpActivity extends Activity {
    private static final String TAG = "PnSDK PnAppStartUpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PnLog.d(TAG, "PnAppStartUpActivity onCreate");
        boolean termAgreed = PnUtils.termAgreed();
        PnLog.d(TAG, "TermsAgreed: " + termAgreed);
        // Example: with term_method unset and no agreement stored, a CN build shows the terms,
        // while a non-CN build goes straight to the game without asking.
        if(!termAgreed && openTerm() && PnUtils.isCN()) {
            Map<String, Object> customizeParam = new HashMap<>();
            customizeParam.put("sdkOpenTerm", true);
            String termUrl = "term.html";
            if(PnUtils.isCN()) {// 国内版本使用term_cn.html
                termUrl = "term_cn.html";
            }
            // The page is loaded from the app's bundled assets, and the sdkOpenTerm entry is
            // passed along with it to the web content.
            PnSDK.showWebContent(this, "file:///android_asset/pnsdk/ui/assets/html/pages/" + termUrl, customizeParam);
            // 注册条款同意广播接收器
            AppStartTermBroadcastReceiver.getInstance(this).registBroadcast();
        } else {
            startGameActivity();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs each time the gate returns to the foreground, so this event can be sent
        // more than once while the gate is showing the terms.
        if(PnUtils.isCN()){
            String appid = PnConfigParameterUtil.getConfig("gdt_appid");
            String secret = PnConfigParameterUtil.getConfig("gdt_secretkey");
            if(!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(secret)) {

                //广点通App启动事件回传
                PnLog.d_out(TAG,"广点通开始执行GDTAction.logAction(ActionType.START_APP)");
                DataHelper.gdtLogAction();
            }
        }
    }

    /**
     * 是否开启条款
     */
    private static boolean openTerm() {
        // Defaults to true: a missing or empty term_method opens the terms, and only the exact,
        // case-sensitive value "none" turns them off.
        boolean isOpenTerm = true;
        String termMethod = PnConfigParameterUtil.getConfig("term_method");
        if (!TextUtils.isEmpty(termMethod)) {
            isOpenTerm = !TextUtils.equals(termMethod, "none");
        }
        PnLog.d("PnSDK PnAppStartUpActivity", "OpenTerm: " + isOpenTerm);
        return isOpenTerm;
    }

    /**
     * 启动游戏的Activity
     */
    private void startGameActivity() {
        PnLog.d(TAG, "StartGameActivity");
        try {
            // The gate finishes once the game starts. If the class is not found, only a stack trace
            // is printed and this activity stays on screen.
            Class<?> clTargetActivity = Class.forName(readGameActivityName());
            Intent intent = new Intent(this, clTargetActivity);
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取游戏Activity的名称
     */
    private String readGameActivityName() {
        // Stays empty if there is no meta-data bundle or the lookup throws; Class.forName then
        // fails and the gate stays open.
        String gameActivity = "";
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null) {
                gameActivity = bundle.getString("launch_activity");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        PnLog.d(TAG, "GameActivity:" + gameActivity);
        // Stored even when empty, so the saved "gameActivity" value reflects the latest lookup.
        PnSP.put("gameActivity", gameActivity);
        return gameActivity;
    }

}
