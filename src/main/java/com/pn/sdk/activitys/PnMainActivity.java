/*
 * Shows the SDK's web-based pages inside one frame layout and chooses which page from the
 * launching intent's "type" extra. A deep link whose scheme contains "pnsdk" is instead sent to
 * its query action, and the activity then finishes. onCreate shows most page types at once, while
 * SMS login, email login and permission pages wait for onResume, which clears the extra or type so
 * a later resume does not reopen them. A back press first asks the visible BaseFragment's web page
 * to handle it through a JavaScript function, then falls back to back handlers, web history and
 * the default behaviour. A Tap update flow shares two PnSP keys between parseTapUpdateGame,
 * onPause and onResume.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.NavigationUtils;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every page is either a BaseFragment or a PnPermissionFragment placed in R.id.frameLayout. Each
 * request builds a new SingleFragmentManager around that container and the activity's
 * FragmentManager.
 */
public class PnMainActivity extends BaseActivity {

    private static final String TAG = "PnSDK PnMainActivity";

    // 页面类型
    public static final String TYPE_MAIN = "main"; //登录主界面
    /**
     * Payment, user centre, bug report, open service, app review, request login and open URL types
     * all pass the intent's "bundle" extra unchanged to initFragment. TYPE_MAIN has no branch in
     * onCreate, so it and any unmatched type go on to the deep-link check and then to the login
     * page.
     */
    public static final String TYPE_PAYMENT = "payment";// 支付界面
    public static final String TYPE_USERCENTER = "userCenter";// 客服中心
    public static final String TYPE_BUGREPORT = "bugReport";// 问题反馈

    public static final String TYPE_OPEN_SERVICE = "openService";//打开服务页面
    /**
     * For this type onCreate ignores the incoming bundle and always builds a new one that holds
     * only the bundled store review page URL.
     */
    public static final String TYPE_STOREREVIEW = "storereview";//app商店评价页面
    public static final String TYPE_APP_REVIEW = "appreview";//app评价页面
    /**
     * The SMS login, email login and permission types return early in onCreate and are shown from
     * onResume. A new intent delivered through onNewIntent and setIntent is therefore acted on
     * when an already open activity resumes.
     */
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";//请求登录
    public static final String TYPE_REQUEST_SMS_LOGIN = "requestSmsLogin";//请求短信验证登录
    public static final String TYPE_REQUEST_EMAIL_LOGIN = "requestEmailLogin";//请求email验证登录
    /**
     * Types are compared verbatim with TextUtils.equals, so senders must use this exact string,
     * including its spelling.
     */
    public static final String TYPE_PERMISSION = "permisssion";//打开权限页面
    public static final String TYPE_WAIT = "wait";//打开等待页面
    public static final String TYPE_OPEN_URL = "openUrl";//打开Url页面

    private boolean mPrivateExitFlag = false;
    private boolean mPrivateExitFlag2 = false;

    /**
     * Holds the receiver most recently registered by registBroadcast. Each onResume replaces it
     * after unregistering the old one, and onDestroy unregisters the last one.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Every SingleFragmentManager adds its pages to this container. Its id R.id.frameLayout is
     * also what findFragmentById uses to locate the page currently on top.
     */
    FrameLayout frameLayout;
    RelativeLayout btnLayout;
    /**
     * These views may be null if the layout lacks them, and listeners are attached only to the
     * ones that were found.
     */
    Button backBtn;
    Button closeBtn;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // 根据当前fragment的页面地址重置关闭按钮布局
    private void resetCloseBtnLayout(){
        // Runs after a page's view is destroyed and after the close button removes a page, so the
        // close-button layout follows whichever page is now on top. The decision is left to
        // BaseFragment.showCloseBtnLayout, given the web view's original URL. A page that is not a
        // BaseFragment, or one without a web view, leaves the layout as it is.
        PnLog.d(TAG, "判读是否显示关闭按钮...");
        // findFragmentById returns the fragment most recently added to the container, which is the
        // page the user currently sees.
        Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if(currentFragment==null){
            PnLog.d(TAG, "currentFragment is null , return");
            return;
        }
        PnLog.d(TAG, "当前fragment，currentFragment："+ currentFragment.toString());
        if(currentFragment instanceof BaseFragment) {
            BaseFragment mBaseFragment = (BaseFragment) currentFragment;
            if(mBaseFragment.getPnWebview() != null) {
                String originalUrl = mBaseFragment.getPnWebview().getOriginalUrl();
                PnLog.d(TAG, "当前fragment，originalUrl："+ originalUrl);
                mBaseFragment.showCloseBtnLayout(originalUrl);
            }else {
                PnLog.d(TAG, "mBaseFragment.getPnWebview() is null");
            }
        }
    }

    /**
     * 窗口重新获得焦点时，重新隐藏底部导航栏。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        PnLog.d(TAG, "onWindowFocusChanged");
        if (!hasFocus) {
            return;
        }
        // 获取当前是否是手势操作系统
        boolean isGestureNavigation = NavigationUtils.isGestureNavigation();
        // With gesture navigation the bar is hidden through WindowInsetsController, which exists
        // only from API 30 (R). On older versions with gesture navigation nothing is hidden.
        if (isGestureNavigation) {
            // 手势操作隐藏底部虚拟导航按钮
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                }
            }
        } else {
            // Button navigation uses the older system UI flags. With IMMERSIVE_STICKY a swipe
            // shows the bar only for a moment, and it hides again without the flags being cleared.
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            // 隐藏导航栏
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                                    // 沉浸式全屏
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pn_activity_main);

        frameLayout = findViewById(R.id.frameLayout);
        btnLayout = findViewById(R.id.btnLayout);
        backBtn = findViewById(R.id.backBtn);
        closeBtn = findViewById(R.id.closeBtn);

        // getNotchHeight only posts work to the decor view, so safeInsetLeft is written to PnSP
        // after the first layout pass, later than the page created below.
        getNotchHeight();

        // 横屏时输入框页面自适应高度
        int screenOrientation = PnUtils.getScreenOrientation(this);
        // AndroidBug5497Workaround is attached only when PnUtils.getScreenOrientation returns 0,
        // the same test getNotchHeight uses before measuring.
        if (screenOrientation == 0) {
           PnLog.d(TAG, "输入框页面自适应高度");
            // 输入框页面自适应高度
            AndroidBug5497Workaround.assistActivity(this);
        }

        // The on-screen back button calls onBackPressed, so it takes the same JavaScript-first
        // path as the system back key.
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PnLog.d(TAG, "点击返回按钮");
                    onBackPressed();
                }
            });
        }

        if(closeBtn!=null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click acts only while the button is VISIBLE at that moment. Otherwise it
                    // is logged and dropped.
                    if (v.getVisibility() != View.VISIBLE) {
                        PnLog.d(TAG, "不显示关闭按钮。");
                        return;
                    }
                    // The fragment lookup and removal are handed to JsUtils.executeMain rather
                    // than run directly in the click listener.
                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment curFragment = fragmentManager.findFragmentById(R.id.frameLayout);
                            if (curFragment == null) {
                                PnLog.e(TAG, "curFragment is null , return!");
                                return;
                            }
                            if (curFragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) curFragment;
                                PnLog.d(TAG, "closeBtn , close start...");
                                // Each BaseFragment carries the SingleFragmentManager that showed
                                // it, and removing the page through that manager keeps its page
                                // count in step. With two pages open, closing one leaves a count
                                // of 1, and the close layout is then recomputed for the remaining
                                // page. Closing the last page leaves 0, and the manager finishes
                                // the activity instead of leaving an empty container.
                                SingleFragmentManager singleFragmentManager = baseFragment.getSingleFragmentManager();
                                if (singleFragmentManager != null) {
                                    PnLog.v(TAG, "closeBtn , 关闭 Fragment: " + baseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                                    singleFragmentManager.removeFragment(baseFragment);
                                    PnLog.v(TAG, "closeBtn , after, fragments num:" + singleFragmentManager.getFragmentNum());
                                    if (singleFragmentManager.getFragmentNum() == 0) {
                                        PnLog.d(TAG, "closeBtn , close 关闭页面");
                                        singleFragmentManager.finishActivity();
                                    }else{
                                        resetCloseBtnLayout();
                                    }
                                }
                                PnLog.d(TAG, "closeBtn , close end.");
                            } else {
                                PnLog.e(TAG, "curFragment is not BaseFragment , return!");
                                return;
                            }
                        }
                    });
                }
            });
        }

        // In the CN build the HMS, Honor and vivo ids are read from manifest meta-data only to be
        // logged, with "-1" standing for a missing entry. Nothing else in this class uses them.
        if (PnUtils.isCN()) {
            String huaweiConfiId = PnUtils.getAppMetadata(this, "com.huawei.hms.client.appid", "-1");
            PnLog.d_out_thirddata(TAG + " 配置com.huawei.hms.client.appid: " + huaweiConfiId);

            String honorConfiId =  PnUtils.getAppMetadata(this, "com.hihonor.push.app_id", "-1");
            PnLog.d_out_thirddata(TAG + " 配置com.hihonor.push.app_id: " + honorConfiId);

            String vivoConfigkey =  PnUtils.getAppMetadata(this, "com.vivo.push.api_key", "-1");
            PnLog.d_out_thirddata(TAG + " 配置vivo api_key: " + vivoConfigkey);

            String vivoConfiId =  PnUtils.getAppMetadata(this, "com.vivo.push.app_id", "-1");
            PnLog.d_out_thirddata(TAG + " 配置com.vivo.push.app_id: " + vivoConfiId);

        }

        // 启动 fragment 的生命周期回调。
        registerFragmentLifecycleCallbacks();

        // The lifecycle callbacks are registered above, before any page is shown, so every page,
        // including the first, triggers resetCloseBtnLayout. The type extra is checked first. Only
        // an intent with no matching type reaches deep-link handling, and only one that is not a
        // pnsdk deep link ends at the login page.
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            Bundle bundle = intent.getBundleExtra("bundle");
            PnLog.d(TAG, "打开页面类型：" + type);

            if (TextUtils.equals(type, TYPE_PAYMENT)) {
                initFragment(bundle);
                return;
            }

            if (TextUtils.equals(type, TYPE_USERCENTER) || TextUtils.equals(type, TYPE_BUGREPORT)) {
                initFragment(bundle);
                return;
            }

            if (TextUtils.equals(type, TYPE_OPEN_SERVICE)) {
                initFragment(bundle);
                return;
            }

            if (TextUtils.equals(type, TYPE_STOREREVIEW)) {
                Bundle storeReviewBundle = new Bundle();
                storeReviewBundle.putString("url", "file:///android_asset/pnsdk/ui/assets/html/pages/storereview.html");
                initFragment(storeReviewBundle);
                return;
            }

            if (TextUtils.equals(type, TYPE_APP_REVIEW)) {
                initFragment(bundle);
                return;
            }

            if (TextUtils.equals(type, TYPE_REQUEST_LOGIN)) {
                initFragment(bundle);
                return;
            }

            // 短信、邮箱登录和权限页面在 onResume 中处理
            if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {
                // Returning here skips initLoginFragment, so the container stays empty until
                // onResume shows the requested page.
                return;
            }

            if (TextUtils.equals(type, TYPE_REQUEST_EMAIL_LOGIN)) {
                return;
            }


            // onResume shows the permission page only when the "extra" value is "sdk". With any
            // other extra the activity stays open with no page at all.
            if (TextUtils.equals(type, TYPE_PERMISSION)) {
                return;
            }

            if (TextUtils.equals(type, TYPE_OPEN_URL)) {
                initFragment(bundle);
                return;
            }

            String dataString = intent.getDataString();
            PnLog.d(TAG, "dataString: " + dataString);

            // The scheme only has to contain "pnsdk", so a scheme such as "pnsdkgame" also
            // matches. With no data, or with another scheme, the intent falls through to the login
            // page.
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                PnLog.d(TAG, "scheme: " + scheme + "  host：" + host);
                if (scheme != null && scheme.contains("pnsdk")) {

                    // Deep links are tried in a fixed order: open-only links, then Tap update
                    // links, then an authorizeIntent launch while signed out, and finally
                    // parseAction. The first two may end onCreate before parseAction runs.
                    PnLog.d(TAG, "start launchIntent by deeplink!");
                    // deeplink 不带任何动作参数时，仅拉起app
                    if(onlyOpenApp(uri.toString())){
                        // A link that names no action, productIdentifier or authorizeIntent starts
                        // the app's launcher activity and closes this one, so no SDK page is
                        // shown.
                        PackageManager pm = getPackageManager();
                        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
                        startActivity(launchIntent);
                        finish();
                        return;
                    }


                    // 判断是否为 Tap 更新游戏
                    if (parseTapUpdateGame(uri.toString())) {
                        // A Tap update keeps this activity open while the update runs. onPause and
                        // onResume then watch it through the PnSP keys set in parseTapUpdateGame.
                        PnLog.d(TAG, "执行Tap更新游戏，return!");
                        return;
                    }

                    // 授权请求且未登录时，先拉起应用
                    String uriStr = uri.toString();
                    // This test is a plain substring match on the whole URI. While signed out, the
                    // launcher activity is started first, and parseAction then shows the
                    // not-logged-in message and stores the link. While signed in, parseAction
                    // opens the URL directly.
                    if (!TextUtils.isEmpty(uriStr) && uriStr.contains("authorizeIntent")) {

                        if (!Api.isSigned()) {
                            PnLog.d(TAG, "authorizeIntent,未登录,唤起应用");
                            PackageManager pm = getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
                            startActivity(launchIntent);
                        }

                    }

                    // Every other pnsdk link is sent to parseAction, and the activity finishes
                    // without ever showing a page.
                    parseAction(uri.toString());
                    finish();
                    return;
                }
            }
        }

        // Reached when there is no intent, when the type is unmatched, or when the data is not a
        // pnsdk link.
        initLoginFragment();

    }

    /**
     * 判断 deeplink 是否只需要拉起app。<br/>
     * uri 中不含 action、productIdentifier、authorizeIntent 任一字段时，仅拉起app。
     *
     * @param uriStr deeplink 唤醒app的uri地址
     * @return 是否仅拉起app
     */
    private boolean onlyOpenApp(String uriStr){

        // An empty URI counts as open-only and returns true.
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "唤起app...");
            return true;
        }

        // All three tests are substring matches anywhere in the URI, not query-key checks. For
        // example, a path segment "transaction" contains "action" and makes this return false even
        // with no query at all.
        if (!uriStr.contains("action") &&
                !uriStr.contains("productIdentifier")&& !uriStr.contains("authorizeIntent")) {
            PnLog.d(TAG, "唤起app.");
            return true;
        }
        PnLog.d(TAG, "不需要唤起app...");
        return false;
    }

    /**
     * Tap 更新游戏。
     * <p>
     * 1. 解析更新游戏链接，判断是否需要更新 <br/>
     * 2. 处理不支持使用Tap更新，手动更新.<br/>
     * 3. 调用更新游戏方法 <br/>
     *
     * @param uriStr
     * @return 是否进行更新
     */
    private boolean parseTapUpdateGame(String uriStr) {
        PnLog.d(TAG, "解析Tap更新唤起:" + uriStr);
        // Returns false for any link whose action query parameter is not updateIntent, so onCreate
        // carries on to the authorizeIntent check and parseAction with the same link.
        boolean isNeed = isTapUpdateGame(uriStr);
        if (!isNeed) {
            return false;
        }
        // When Tap updates are supported, the activity stays open. The cancel callback clears both
        // PnSP keys before finishing, so a later launch is not taken for the update activity.
        if (TapHelper.isSupportTapUpdate(this)) {
            TapHelper.updateGame(this,new TapHelper.PnTapUpdateCallback() {

                @Override
                public void onCancel() {
                    PnLog.d(TAG, "取消更新");
                    // 清除标记，避免影响下次启动
                    PnSP.put("tapupdate_activity_id", "");
                    PnSP.put("tapupdate_was_paused", false);
                    finish();
                }
            });
            
            // 记录当前更新状态
            PnSP.put("tapupdate_was_paused", false);
            
            // 记录当前activity的唯一标识
            String activityId = this.toString();
            // The default Object toString, the class name plus an identity hash, tells this
            // instance apart. onPause and onResume compare their own toString with the stored
            // value, so only this instance reacts to the stored flags.
            PnSP.put("tapupdate_activity_id", activityId);
            PnLog.d(TAG, "当前调用tapupdate_activity_id的activityId = " + activityId);
            return true;
        } else {
            PnLog.d(TAG, "不支持使用Tap更新");

            // Without Tap support, a non-empty placeholder parameter is opened as web content for
            // a manual download and the activity finishes. If the parameter is missing, false is
            // returned and onCreate keeps processing the link.
            String downloadUrl = getUpdateUrl(uriStr);
            if(!TextUtils.isEmpty(downloadUrl)) {
                PnLog.d(TAG, "手动更新地址:" + downloadUrl);
                PnSDK.showWebContent(this, downloadUrl);
                finish();
                return true;
            }

        }

        return false;
    }

    /**
     * 判断是否为Tap更新游戏
     *
     * @param uriStr
     * @return true：Tap更新游戏
     */
    private boolean isTapUpdateGame(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "uriStr为空,不需要更新");
            return false;
        }

        // The contains test is only a quick filter; the result depends on the parsed action
        // parameter. For example, ?action=updateIntent returns true, while ?action=purchaseIntent,
        // or a path that merely contains "action", returns false.
        if (uriStr.contains("action")) {
            Uri uri = Uri.parse(uriStr);
            final String action = uri.getQueryParameter("action");
            PnLog.d(TAG, "action= " + action);
            if (TextUtils.equals(action, "updateIntent")) {
                return true;
            }
        }
        PnLog.d(TAG, "解析uriStr完成，不需要Tap更新唤起.");
        return false;
    }

    /**
     * 获取apk下载地址
     *
     * @param uriStr
     * @return
     */
    private String getUpdateUrl(String uriStr) {
        PnLog.d(TAG, "getDownloadUrl:" + uriStr);
        String downloadUrl = "";
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "uriStr为空");
            return downloadUrl;
        }

        // The URL is read from the placeholder query parameter, which Uri.getQueryParameter
        // decodes. The method always returns a non-null string, "" when the parameter is absent or
        // empty.
        if (uriStr.contains("placeholder")) {
            Uri uri = Uri.parse(uriStr);
            downloadUrl = uri.getQueryParameter("placeholder");
            if (!TextUtils.isEmpty(downloadUrl)) {
                PnLog.d(TAG, "downloadUrl: " + downloadUrl);
                return downloadUrl;
            }
        }
        PnLog.d(TAG, "downloadUrl为空.");
        return "";
    }

    /**
     * 解析 deeplink 中的动作。
     * <p>
     * purchaseIntent: 发起充值或发送充值广播.<br/>
     * authorizeIntent: 已登录时附带jwt打开url（仅限 pn_server 的域名），未登录时给出提示.<br/>
     * serviceIntent: 打开服务、问题反馈或客服中心页面.<br/>
     *
     * @param uriStr deeplink 路由地址
     */
    public static void parseAction(String uriStr) {
        // The method is static, so it reaches the app only through PnApplication.currentActivity
        // and PnApplication.mPnApplication, which must already be set when it runs.
        PnLog.d(TAG, "解析deeplink...");
        String logHead = "解析deeplink>> ";
        if (TextUtils.isEmpty(uriStr)) {

            PnLog.w(TAG, logHead +"uri is empty,return");
            return;
        }

        // This is the same substring filter as onlyOpenApp, so a link that onCreate treated as
        // open-only would be ignored here too.
        if (!uriStr.contains("action") &&
                !uriStr.contains("productIdentifier") && !uriStr.contains("authorizeIntent")) {
            PnLog.w(TAG, logHead +"uri不符合要求");
            return;
        }

        Uri uri = Uri.parse(uriStr);
        // Only purchaseIntent, authorizeIntent and serviceIntent do anything. Any other action
        // value, or a missing one, ends the method without effect.
        String action = uri.getQueryParameter("action");
        PnLog.d(TAG, logHead +"action= " + action);

        if (TextUtils.equals(action, "purchaseIntent")) {

            // 充值
            String productIdentifier = uri.getQueryParameter("productIdentifier");

            // A purchase whose svrid and nonce are both non-empty pays directly for the product id
            // and returns. If either is missing, or the link has neither, it falls through to the
            // broadcast below. productIdentifier may be null on either path.
            if(uriStr.contains("nonce")&&uriStr.contains("svrid")) {
                String svrid = uri.getQueryParameter("svrid");
                String nonce = uri.getQueryParameter("nonce");

                if (!TextUtils.isEmpty(nonce) && !TextUtils.isEmpty(svrid)) {
                    PnLog.d(TAG, logHead +"发起充值， svrid: " + svrid + " nonce: " + PnUtils.replaceStar(nonce));
                    PnSDK.payWithProductID(PnApplication.currentActivity, productIdentifier, svrid, nonce, null);
                    return;
                }else{
                    PnLog.w(TAG, logHead +"svrid: " + svrid + "  nonce:" + nonce + "  svrid or nonce is empty.");
                }
            }

            PnLog.d(TAG, logHead +"发送充值广播， productid: " + productIdentifier);
            // setPackage limits the broadcast to receivers in this app's own package. The product
            // id travels in the "productid" extra.
            Intent intent = new Intent("PnSDKRequestPaymentNotification");
            intent.putExtra("productid", productIdentifier);
            intent.setPackage(PnApplication.mPnApplication.getPackageName());
            PnApplication.mPnApplication.sendBroadcast(intent);
        } else if (TextUtils.equals(action, "authorizeIntent")) {
            String url = uri.getQueryParameter("url");
            PnLog.d(TAG, logHead +"authorizeIntent,url: " + url);

            // 已登录，拼接 jwt 跳转到指定 链接地址
            if (Api.isSigned()) {

                // The stored jwt defaults to "" when none is saved. In that case the link still
                // opens, with an empty jwt value.
                String jwt = (String) PnSP.get("jwt", "");
                if(TextUtils.isEmpty(url)){
                    PnLog.e(TAG, logHead +"url is empty,please check service config!");
                    return;
                }
                // jwt 只发给平台服务器（config.json 的 pn_server）所在的域名
                String host = Uri.parse(url).getHost();
                // The host comparison ignores case but needs an exact match, so a subdomain of the
                // pn_server host does not qualify. A URL with no host logs an error and opens
                // nothing.
                if (host == null || !host.equalsIgnoreCase(Uri.parse(PnConfigParameterUtil.getConfig("pn_server")).getHost())) {
                    PnLog.e(TAG, logHead +"url host is not pn_server's, jwt not appended: " + url);
                    return;
                }
                StringBuffer stringBuffer = new StringBuffer(url);
                // The jwt is always appended as "&jwt=", after a "?" that is added when the URL
                // has none. For example, page?a=1 becomes page?a=1&jwt=T, and page becomes
                // page?&jwt=T.
                if(!url.contains("?")){
                    PnLog.d(TAG, logHead +"url canot contains '?' ");
                    stringBuffer.append("?");
                }
                stringBuffer.append("&");
                stringBuffer.append("jwt=");
                stringBuffer.append(jwt);

                PnLog.d(TAG, logHead +"authorizeIntent append jwt, url: " + url);
                // Only the built string carries the jwt; the log line above prints the original
                // url.
                PnUtils.startUrlByBrowser(PnApplication.mPnApplication, stringBuffer.toString(), true);
            } else {
                PnLog.i(TAG, logHead +"未登录，给出提示");
                // 未登录，记录链接，登录后再处理
                PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
                // The whole deep link is stored in PnApplication.tempCache under the key
                // "authorizeIntent".
                PnApplication.tempCache.put("authorizeIntent", uriStr);
                PnLog.d(TAG, "记录deeplink链接，登录完成附带jwt后跳转." + uriStr);
            }
        }  else if (TextUtils.equals(action, "serviceIntent")) {
            // For serviceIntent the name parameter picks the page. A name other than openService,
            // bugReport or userCenter does nothing.
            String name = uri.getQueryParameter("name");

            Map<String, String> extra = new HashMap<>();

            Set<String> paramKeys = uri.getQueryParameterNames();

            // Only action and name are copied into extra. Other query parameters reach the pages
            // only through the explicit srvid, nickname and version reads below.
            for (String key : paramKeys) {
                if ("action".equals(key) || "name".equals(key)) {
                    extra.put(key, uri.getQueryParameter(key));
                }
            }

            if (TextUtils.equals("openService", name)) {
                PnLog.d(TAG, "通过deeplink调用openService");
                PnSDK.openService(PnApplication.currentActivity, name, extra);
            }
            if (TextUtils.equals("bugReport", name)) {
                // 问题反馈界面需要传params
                String srvid = uri.getQueryParameter("srvid");
                String nickname = uri.getQueryParameter("nickname");
                String version = uri.getQueryParameter("version");

                // A missing srvid, nickname or version becomes "" before the call, so
                // PnSDK.bugReport and PnSDK.userCenter never receive null for them.
                if (srvid == null) {
                    srvid = "";
                }
                if (nickname == null) {
                    nickname = "";
                }
                if (version == null) {
                    version = "";
                }
                PnLog.d(TAG, "通过deeplink调用bugReport");
                PnSDK.bugReport(PnApplication.currentActivity, srvid, nickname, version, extra);
            }
            if (TextUtils.equals("userCenter", name)) {
                // 客服中心界面需要传params
                String srvid = uri.getQueryParameter("srvid");
                String nickname = uri.getQueryParameter("nickname");
                String version = uri.getQueryParameter("version");
                if (srvid == null) {
                    srvid = "";
                }
                if (nickname == null) {
                    nickname = "";
                }
                if (version == null) {
                    version = "";
                }
                PnLog.d(TAG, "通过deeplink调用userCenter");
                PnSDK.userCenter(PnApplication.currentActivity, srvid, nickname, version, extra);
            }
        }
    }

    /**
     * 获取安全区高度，如：刘海区高度
     */
    private void getNotchHeight() {
        // The try only covers scheduling the post. An exception thrown later inside the posted
        // Runnable is not caught here.
        try {
            int orientation = PnUtils.getScreenOrientation(this);
            if(orientation!= 0){
                PnLog.d(TAG, "竖屏不需要获取刘海高度");
                return;
            }
            // The work is posted to the decor view because getRootWindowInsets returns null until
            // the view is attached to a window.
            View decorView = getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        // DisplayCutout exists only from API 28 (P). On older versions nothing is
                        // measured or stored.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                            if (displayCutout != null) {
                                List<Rect> rects = displayCutout.getBoundingRects();
                                if (rects == null || rects.size() == 0) {
                                    PnLog.d(TAG, "rects==null || rects.size()==0,不是缺口屏");
                                } else {
                                    // Only the left safe inset is saved, under safeInsetLeft. When
                                    // there is no cutout, or it has no bounding rects, the key is
                                    // not written at all.
                                    int safeInsetLeft = displayCutout.getSafeInsetLeft();
                                    PnSP.put("safeInsetLeft", safeInsetLeft);
                                    PnLog.d(TAG, "获得刘海高度：" + safeInsetLeft);
                                }
                            } else {
                                PnLog.d(TAG, "没获得刘海高度：0");
                            }
                        }
                    } else {
                        PnLog.d(TAG, "未获得刘海高度：0");
                    }
                }
            });
        } catch (Exception e) {
            PnLog.d(TAG, "获取刘海高度发生异常：0");
            e.printStackTrace();
        }
    }

    /**
     * 功能组件生命周期 回调
     */
    private void registerFragmentLifecycleCallbacks() {
        // The final true registers the callbacks recursively, so fragments in child fragment
        // managers are reported too. Every callback only logs, except onFragmentViewDestroyed.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                super.onFragmentPreAttached(fm, f, context);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPreAttached()  " + f.toString());
            }

            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                super.onFragmentAttached(fm, f, context);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentAttached()  " + f.toString());
            }

            @Override
            public void onFragmentPreCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentPreCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPreCreated()  " + f.toString());
            }

            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentCreated()  " + f.toString());
            }

            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentActivityCreated()  " + f.toString());
            }

            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentViewCreated()  " + f.toString());
            }

            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentStarted(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentStarted()  " + f.toString());
            }

            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentResumed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentResumed()  " + f.toString());
            }

            @Override
            public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentPaused(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPaused()  " + f.toString());
            }

            @Override
            public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentStopped(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentStopped()  " + f.toString());
            }

            @Override
            public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Bundle outState) {
                super.onFragmentSaveInstanceState(fm, f, outState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentSaveInstanceState()  " + f.toString());
            }

            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentViewDestroyed()  " + f.toString());

                // When a page's view goes away, the close-button layout is recomputed for whatever
                // fragment is now on top of the container. Because the registration is recursive,
                // this also runs for child fragments.
                resetCloseBtnLayout();
            }

            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDestroyed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentDestroyed()  " + f.toString());
            }

            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDetached(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentDetached()  " + f.toString());
            }
        }, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.d_out(TAG, "onNewIntent()");
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String extra = intent.getStringExtra("extra");
            PnLog.d(TAG, "onNewIntent result: " + type + " extra: " + extra);
            // setIntent makes the new intent the one onResume reads. That is how a new SMS, email
            // or permission request reaches an activity that is already open; the type itself is
            // not acted on here.
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // 检查是否是Tap更新Activity恢复
        String currentActivityId = this.toString();
        // If this instance started a Tap update and has been paused since, a resume is taken to
        // mean the update prompt was dismissed. Both markers are cleared and the activity finishes
        // before anything is registered.
        String tapUpdateActivityId = (String) PnSP.get("tapupdate_activity_id", "");
        
        if (currentActivityId.equals(tapUpdateActivityId)) {
            boolean wasPaused = (boolean) PnSP.get("tapupdate_was_paused", false);
            if (wasPaused) {
                PnLog.d(TAG, "检测到Tap更新Activity恢复，可能是系统询问框被取消，关闭Activity");
                // 清除标记，避免影响下次启动
                PnSP.put("tapupdate_activity_id", "");
                PnSP.put("tapupdate_was_paused", false);
                // 关闭Activity
                finish();
                return;
            }
        }
        
        // A new receiver for PnSDKPassportNotification is created on every resume. registBroadcast
        // unregisters the previous one first, so only one is registered at a time.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.equals(action, "PnSDKPassportNotification")) {

                }
            }
        };
        registBroadcast(broadcastReceiver);

        // 回到 MainActivity 界面，启动请求的 Fragment
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            // Each deferred request is used once: the permission page clears extra, and the login
            // pages clear type, so a later resume does not show them again. A permission type
            // whose extra is not "sdk" passes through the checks below without effect.
            if (TextUtils.equals(type, TYPE_PERMISSION)) {
                String extra = intent.getStringExtra("extra");
                if (TextUtils.equals("sdk", extra)) {
                    requestPermissionFragment();
                    intent.putExtra("extra", "");
                    return;
                }
            }
            if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {
                requestSmsLoginFragment();
                intent.putExtra("type", "");
            }
            if (TextUtils.equals(type, TYPE_REQUEST_EMAIL_LOGIN)) {
                requestEmailLoginFragment();
                intent.putExtra("type", "");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // 检查是否是Tap更新Activity暂停
        String currentActivityId = this.toString();
        // Pausing the marked Tap update instance sets tapupdate_was_paused. The posted Runnable
        // then finishes the activity 2000 ms after the pause, unless it is already finishing or
        // the markers no longer name this instance. A resume before then has already finished it
        // in onResume.
        String tapUpdateActivityId = (String) PnSP.get("tapupdate_activity_id", "");
        
        if (currentActivityId.equals(tapUpdateActivityId)) {
            PnLog.d(TAG, "Tap更新Activity暂停，可能是系统询问框显示");
            // 记录暂停状态，但不立即关闭，因为暂停可能是正常的生命周期
            PnSP.put("tapupdate_was_paused", true);
            
            // 延迟检查，如果应用在2秒内没有恢复，则关闭Activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check is skipped if the activity is already finishing or destroyed, for
                    // example after onResume or the cancel callback finished it.
                    if (!isFinishing() && !isDestroyed()) {
                        // 检查是否仍然是同一个Tap更新Activity
                        String currentId = PnMainActivity.this.toString();
                        String tapId = (String) PnSP.get("tapupdate_activity_id", "");
                        boolean wasPaused = (boolean) PnSP.get("tapupdate_was_paused", false);
                        
                        if (currentId.equals(tapId) && wasPaused) {
                            PnLog.d(TAG, "检测到Tap更新Activity长时间暂停，可能是系统询问框取消后Activity未关闭，主动关闭Activity");
                            // 清除标记
                            PnSP.put("tapupdate_activity_id", "");
                            PnSP.put("tapupdate_was_paused", false);
                            // 关闭Activity
                            finish();
                        }
                    }
                }
            }, 2000); // 延迟2秒检查
        }
    }

    private void registBroadcast(BroadcastReceiver broadcastReceiver) {
        // The previous receiver is unregistered first, so repeated onResume calls do not leave
        // several registrations behind.
        if (this.mBroadcastReceiver != null) {
            unregisterReceiver(this.mBroadcastReceiver);
        }
        this.mBroadcastReceiver = broadcastReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKPassportNotification");

        PnLog.d(TAG, "注册广播接收器");
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so it only receives
        // broadcasts from this app. Older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PnLog.d(TAG, String.format(Locale.CHINA, "onActivityResult(%s , %s)", requestCode, resultCode));

        // No request code is filtered here; every result is forwarded. Google and Facebook always
        // receive it, Tencent only when present, and Huawei login and IAP only on HarmonyOS.
        GoogleHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);

        if (TencentHelper.hasTencent()) {
            TencentHelper.onActivityResult(requestCode, resultCode, data);
        }

        // Facebook登录回调
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);

        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiLoginHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
            HuaweiIAPHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PnLog.d(TAG, "接受权限请求结果：");
        // Only results for Api.REQUEST_PERMISSION_CODE are handled. Only the first permission and
        // the first result are read, and an empty permissions or results array is treated as a
        // cancel.
        if (requestCode == Api.REQUEST_PERMISSION_CODE) {
            if (permissions == null || permissions.length == 0) {
                PnLog.e(TAG, "您收到空的权限数组，视为取消。");
                return;
            }
            if (grantResults == null || grantResults.length == 0) {
                PnLog.e(TAG, "您收到空的结果数组，视为取消。");
                return;
            }
            // On a first denial where the rationale may still be shown, the permission goes into
            // tempDeniedPermissionsList, is saved as denied, and is reported as PERMISSION_DENIED.
            // On a later denial where the rationale may not be shown, the list or Api's denied
            // record leads to the prohibited branch.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // shouldShowRequestPermissionRationale 权限被拒绝时返回值：false:禁止并且不允许显示系统授权UI  true:启动显示系统授权UI
                boolean isShow = shouldShowRequestPermissionRationale(permissions[0]);
                if (isShow) {
                    PnLog.d(TAG, "请求权限被拒绝");
                    tempDeniedPermissionsList.add(permissions[0]);
                }

                boolean deniedPermission = Api.getInstance().isDeniedPermission(permissions[0]);

                // In the prohibited branch, Api receives 100 instead of the grant result and the
                // prohibition is saved. For POST_NOTIFICATIONS, request_notification_over is also
                // set, and the method returns without the final report.
                if (!isShow && (tempDeniedPermissionsList.contains(permissions[0]) || deniedPermission)) {
                    PnLog.d(TAG, "已经禁止权限");
                    Api.getInstance().onRequestPermissionsResult(permissions[0], 100);
                    Api.getInstance().saveProhibitPermission(permissions[0]);

                    // 如果是通知权限，用于判断通知权限是否被处理过
                    if (TextUtils.equals(permissions[0], "android.permission.POST_NOTIFICATIONS")) {
                        PnSP.put("request_notification_over", true);
                    }
                    return;
                }

                // A denial that does not reach the prohibited branch is saved as denied, then
                // reported with its real result below, the same way a grant is.
                Api.getInstance().saveDeniedPermission(permissions[0]);
                PnLog.d(TAG, "是否禁止，是否允许显示系统授权UI " + isShow);
            }
            Api.getInstance().onRequestPermissionsResult(permissions[0], grantResults[0]);
        }
    }

    /**
     * Holds the permissions denied while the rationale could still be shown, for this activity
     * instance only. Nothing removes entries, so any later denial without a rationale counts as
     * prohibited.
     */
    private List<String> tempDeniedPermissionsList = new ArrayList<>();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the receiver registered by the last onResume. A pause alone does not unregister
        // it.
        if (mBroadcastReceiver != null) {
            PnLog.d(TAG, "取消注册广播接收器");
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void initFragment(Bundle bundle) {
        // The bundle may be null when the intent carried no "bundle" extra. It is passed to
        // BaseFragment as it is.
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);
    }

    private void initLoginFragment() {

        PnLog.d_out(TAG, "signIn: 加载登录页面");
        // The login page takes its arguments from PnFragmentParamsHelper.getMainParams, not from
        // the intent.
        Bundle bundle = PnFragmentParamsHelper.getMainParams();
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);

    }




    private void requestSmsLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");
        Bundle bundle = PnFragmentParamsHelper.getRequestSmsLoginParams(getIntent());
        String extra = getIntent().getStringExtra("extra");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        // Unless extra is "bind", the SMS page goes through replaceFragment. For "bind" it goes
        // through show, the same split the email variant below uses.
        if (!TextUtils.equals(extra, "bind")) {
            singleFragmentManager.replaceFragment(BaseFragment.class, bundle);
        } else {
            singleFragmentManager.show(BaseFragment.class, bundle, false);
        }
    }

    private void requestEmailLoginFragment() {
        PnLog.v(TAG, "requestEmailLoginFragment");
        Bundle bundle = PnFragmentParamsHelper.getRequestEmailLoginParams(getIntent());
        String extra = getIntent().getStringExtra("extra");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        if (!TextUtils.equals(extra, "bind")) {
            PnLog.d(TAG, "requestEmailLoginFragment,replaceFramment");
            singleFragmentManager.replaceFragment(BaseFragment.class, bundle);
        } else {
            PnLog.d(TAG, "requestEmailLoginFragment,show");
            singleFragmentManager.show(BaseFragment.class, bundle, false);
        }
    }

    private void requestPermissionFragment() {
        PnLog.v(TAG, "requestPermissionFragment()");
        Bundle bundle = PnFragmentParamsHelper.getRequestPermissionParams(getIntent());
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        // The permission page is the only page shown as PnPermissionFragment, and the only one
        // that passes true to show.
        singleFragmentManager.show(PnPermissionFragment.class, bundle, true);
    }

    @Override
    public void onBackPressed() {
        PnLog.d(TAG, "点击返回按钮，通知JS处理返回按钮事件");

        // With no fragments at all, the native path runs at once. Otherwise the visible
        // BaseFragment decides: if its page defines the back function,
        // PnSDK.proceeBackNavigation() runs in that page's web view, and if not, backNavigation
        // runs.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        if(fragments==null||fragments.size()==0){
            PnLog.d(TAG, "页面中不存在fragments，执行原生返回按钮事件");
            backNavigation();
            return;
        }

        // 逆序查找当前可见的 BaseFragment
        for (int i = fragments.size() - 1; i >= 0; i--) {
            // Scanning from the end finds the most recently added visible fragment. Visible
            // fragments that are not BaseFragment are skipped, and if none qualifies, the fallback
            // below runs.
            Fragment childFragment = fragments.get(i);
            if (childFragment != null && childFragment.isVisible()) {
                if (childFragment instanceof BaseFragment) {
                    // The web view is captured before the check, so the JavaScript call goes to
                    // the same web view whose page was asked.
                    PnWebView pnWebview = ((BaseFragment) childFragment).getPnWebview();
                    ((BaseFragment) childFragment).checkIfFunctionExists(new BaseFragment.ICheckIfFunctionExistsListener() {
                        @Override
                        public void checkIfFunctionExists(boolean isExists) {
                            if (isExists) {
                                PnLog.w(TAG, "JS处理返回事件callJs>> javascript:PnSDK.proceeBackNavigation()");
                                JsUtils.executeMain(new CallJsThread(pnWebview,
                                        "javascript:PnSDK.proceeBackNavigation()"));
                            } else {
                                PnLog.d(TAG, "页面中不存在BaseFragment，执行原生返回按钮事件");
                                backNavigation();
                            }
                        }
                    });
                    return;
                }

            }
        }
        // 保底原生返回按钮响应
        PnLog.d(TAG, "保底执行原生返回按钮事件");
        backNavigation();
    }

    /**
     * 原生返回按钮响应
     */
    public void backNavigation() {
        PnLog.d(TAG, "开始执行原生返回按钮事件");
        // Runs on the UI thread whichever thread calls it. Handlers registered with
        // PnBackHandlerHelper go first and onBackEvent second. The default back handling runs only
        // if both decline, and it calls the super method directly, so it does not come back into
        // onBackPressed.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Any exception in this chain is logged and swallowed, so that back press
                    // simply does nothing more.
                    if (!PnBackHandlerHelper.handleBackPress(PnMainActivity.this)) {
                        if (!onBackEvent()){
                            PnMainActivity.super.onBackPressed();
                        }
                    }
                }catch (Exception e){
                    PnLog.e(TAG, "backNavigation()返回键发送异常");
                    e.printStackTrace();
                }



            }
        });
    }

    // 处理页面的返回操作，返回true表示已处理返回事件
    private boolean onBackEvent() {
        String logHead = "处理返回操作>> ";
        // Only the last fragment in the list is examined. The wait page, or a page with a hidden
        // close button, asks whether to exit the game and consumes the event. Otherwise the web
        // history is used.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            Fragment fragment = fragmentList.get(fragmentList.size() - 1);
            if (fragment != null && fragment.isVisible() &&fragment instanceof BaseFragment) {
                // 等待页面直接提示退出游戏
                if(TextUtils.equals(fragment.getClass().getName(), PnWaitFragment.class.getName())) {
                    // The match is on the exact class name, so only a PnWaitFragment itself
                    // matches, not a subclass.
                    PnUtils.isExitGame(this);
                    return true;
                }
                PnLog.d(TAG, logHead + "onKeyDown: currentFragmet: " + fragment.getClass().getName());

                // A page with a hidden close button cannot be backed out of. The back key instead
                // leads to the exit-game prompt.
                boolean isHiddenClose = ((BaseFragment) fragment).isHiddenClose();

                // 隐藏关闭按钮时提示退出游戏
                if (isHiddenClose) {
                    PnUtils.isExitGame(this);
                    return true;
                }

                PnWebView pnWebView = ((BaseFragment) fragment).getPnWebview();

                // canGoBackOrForward(-2) is true only when at least two earlier history entries
                // exist. With history A, B, C on C it is true and goBack moves to B. With A, B on
                // B it is false and falls through.
                if(pnWebView.canGoBackOrForward(-2)) {
                    PnLog.d(TAG, logHead + "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
                    pnWebView.goBack();
                    PnLog.d(TAG, logHead +  "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
                    return true;
                }else{
                    PnLog.d(TAG, logHead +  "pnWebView can not GoBack!");

                    // With no usable history, the activity finishes only when this is the last
                    // back-stack entry or the only fragment. Either way false is returned, so
                    // backNavigation still runs the default back handling.
                    if(getSupportFragmentManager().getBackStackEntryCount()==1 ||
                            fragmentList.size()==1){
                        PnLog.d(TAG, logHead +  "pnWebView can not GoBack , last one fragment,finish!");
                        finish();
                    }
                }
            }
            // A last fragment that is neither a BaseFragment nor visible finishes its host
            // activity, which is this one.
            if (fragment != null && !(fragment instanceof BaseFragment) && !fragment.isVisible()) {
                fragment.getActivity().finish();
            }
        }
        return false;
    }


    /**
     * Plain accessors for the two exit flags. Nothing in this class reads or sets them except
     * these four methods.
     */
    public boolean isPrivateExitFlag() {
        return mPrivateExitFlag;
    }

    public void setPrivateExitFlag(boolean mPrivateExitFlag) {
        this.mPrivateExitFlag = mPrivateExitFlag;
    }

    public boolean isPrivateExitFlag2() {
        return mPrivateExitFlag2;
    }

    public void setPrivateExitFlag2(boolean mPrivateExitFlag2) {
        this.mPrivateExitFlag2 = mPrivateExitFlag2;
    }
}
