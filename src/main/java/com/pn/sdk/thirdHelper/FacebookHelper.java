/*
 * Wraps the Facebook SDK behind a lazily created singleton for login, link and photo share
 * dialogs, app-event logging and purchase reporting, plus an Instagram image share sent through an
 * intent. The constructor resolves the app id from a string resource, and the CallbackManager is
 * created only when that id is non-empty. Most public methods return early through
 * hasFacebookConfig or a null CallbackManager check. Login and both shares register callbacks on
 * that one shared CallbackManager, which hears results only when the host activity later forwards
 * them through onActivityResult. Outcomes reach ILoginListener or IFeedListener. Each event call
 * builds a fresh AppEventsLogger, and some events are skipped when PnEventHelper reports them as
 * already tracked.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;

/**
 * Singleton that holds the resolved app id and the one CallbackManager shared by login and both
 * share dialogs; obtain it only through getInstance.
 */
public class FacebookHelper {
    private static final String TAG = "PnSDK FacebookHelper";
    /**
     * Package names used both for the PnUtils.isInstalled checks and, for Instagram, to restrict
     * the share intent with setPackage.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    private static final String IMAGE_MIME_TYPE = "image/*";
    private static final String PUBLIC_PROFILE_PERMISSION = "public_profile";
    /**
     * Bundle key under which onPaymentSuccess attaches a non-zero valueToSum string to the
     * purchase event.
     */
    private static final String VALUE_TO_SUM_PARAMETER = "valueToSum";
    /**
     * Empty string when the resource is missing; every hasFacebookConfig gate tests this value.
     */
    private final String facebookAppId;
    /**
     * Null when the app id is empty or creation threw; login and share paths check it before
     * registering callbacks.
     */
    private final CallbackManager callbackManager;

    /**
     * Runs once, when InstanceHolder is first initialised by getInstance.
     */
    private FacebookHelper() {
        // getIdentifier returns 0 when no such resource exists, and getString would throw for id
        // 0, so the ternary turns that case into an empty id.
        int resourceId = PnHelper.getIdentifier("facebook_appid", "string");
        facebookAppId = resourceId == 0 ? "" : PnApplication.mPnApplication.getString(resourceId);

        // A local is filled first so the final field is assigned exactly once, even when create
        // throws inside the try.
        CallbackManager callbackManager = null;
        if (!TextUtils.isEmpty(this.facebookAppId)) {
            try {
                PnLog.v(TAG, "facebook create callbackManager.");
                callbackManager = CallbackManager.Factory.create();
                // Automatic app-event logging is switched on only when an app id is configured.
                FacebookSdk.setAutoLogAppEventsEnabled(true);
            } catch (Throwable throwable) {
                // Catching Throwable means SDK errors here leave callbackManager null instead of
                // failing singleton initialisation.
                throwable.printStackTrace();
            }
        }
        this.callbackManager = callbackManager;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first call, and class initialisation makes
     * that creation thread-safe.
     */
    public static FacebookHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reads the same key from PnConfigParameterUtil, independent of the instance field, so calling
     * it does not create the singleton.
     */
    public static String getFacebookAppId() {
        return PnConfigParameterUtil.getConfig("facebook_appid");
    }

    /**
     * Returns an empty string both when unconfigured and when the SDK call throws.
     */
    public String getVersion() {
        if (!hasFacebookConfig("getVersion")) {
            return "";
        }
        try {
            String version = com.facebook.FacebookSdk.getSdkVersion();
            PnLog.d(TAG, "FacebookSdk version: " + version);
            return version;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return "";
        }
    }

    /**
     * Only success, userId and content are forwarded; the two middle listener arguments are always
     * empty strings.
     */
    private static void notifyLoginResult(ILoginListener listener, boolean success, String userId, String content) {
        if (listener != null) {
            listener.onLoginResult(success,userId,"","",content);
        }
    }

    /**
     * The result comes either at once, from a cached unexpired token with a known Profile, or
     * later through the registered callback once the host forwards onActivityResult.
     */
    public void login(Activity ctx, final ILoginListener listener) {
        PnLog.d(TAG, "Facebook \u5f00\u59cb\u767b\u5f55...");
        if (callbackManager == null) {
            PnLog.e(TAG, "Facebook CallbackManager \u672a\u521d\u59cb\u5316");
            notifyLoginResult(listener, false, "", "Facebook\u672a\u6b63\u786e\u914d\u7f6e\uff01");
            return;
        }
        try {
            boolean tokenValid;
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A missing token counts as invalid; only an unexpired token is reused.
            if(accessToken == null){
                tokenValid = false;
            }else{
                tokenValid = !accessToken.isExpired();
            }
            if (tokenValid) {
                Profile profile = Profile.getCurrentProfile();
                // A valid token with a null Profile falls through to a fresh login, so success is
                // never reported without a user id.
                if (profile != null) {
                    String userId = profile.getId();
                    notifyLoginResult(listener, true, userId, "");
                    return;
                }
            }
            // Registered before logInWithReadPermissions so the result delivered through
            // callbackManager reaches this listener.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult result) {
                    if (result != null && result.getAccessToken() != null) {
                        PnLog.d(TAG, "Facebook\u767b\u5f55\u6210\u529f\u3002");
                        String userId = result.getAccessToken().getUserId();
                        PnLog.d(TAG, "userId: " + userId);
                        notifyLoginResult(listener, true, userId, "");
                    } else {
                        // A result without an access token is reported as a failure, and logout
                        // clears whatever session the SDK holds.
                        PnLog.e(TAG, "Facebook\u767b\u5f55\u7ed3\u675f\uff0c\u83b7\u53d6AccessToken\u5f02\u5e38!");
                        notifyLoginResult(listener, false, "", "Facebook\u83b7\u53d6AccessToken\u5f02\u5e38\uff01");
                        logout();
                    }
                }

                public void onCancel() {
                    PnLog.d(TAG, "Facebook\u53d6\u6d88\u767b\u5f55\u3002");
                    // A cancel is reported as a failure with empty content, which callers can use
                    // to tell it apart from errors that carry a message.
                    notifyLoginResult(listener, false, "", "");
                }

                public void onError(FacebookException error) {
                    // A null exception falls back to a fixed message so the listener still
                    // receives text.
                    String msg = (error == null) ? "Facebook \u767b\u5f55\u9519\u8bef\uff01" : error.getMessage();
                    PnLog.e(TAG, "Facebook\u767b\u5f55\u53d1\u751f\u9519\u8bef: " + msg);
                    notifyLoginResult(listener, false, "", msg);
                    // Logs out only when a token is present after the error.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
            });
            // Only the public_profile read permission is requested; the login UI's outcome returns
            // through the activity's onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(ctx, Collections.singletonList(PUBLIC_PROFILE_PERMISSION));
        } catch (Throwable throwable) {
            // Any throw while checking the token or starting the flow is reported to the listener
            // as a failure with a fixed message.
            throwable.printStackTrace();
            notifyLoginResult(listener, false, "", "Facebook \u767b\u5f55\u9519\u8bef\uff01");
        }
    }

    /**
     * The host activity must call this for its results; without it, pending login and share
     * callbacks never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "Facebook\u7ed3\u679c\u56de\u8c03,requestCode:" + requestCode);
        // Both a configured app id and an initialised SDK are required; otherwise nothing is
        // forwarded.
        if (!hasFacebookConfig("onActivityResult") || !FacebookSdk.isInitialized()) {
            PnLog.e(TAG, "onActivityResult(), facebookAppId is empty, or facebook not initialized! facebookAppId: " + facebookAppId);
            return;
        }
        try {
            // A result whose request code belongs to some other feature of the app returns here
            // untouched.
            if (!isFacebookRequestCode(requestCode)) {
                PnLog.d(TAG, "onActivityResult(),not facebook login or share ,return");
                return;
            }
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } else {
                PnLog.e(TAG, "onActivityResult(), Facebook CallbackManager \u672a\u521d\u59cb\u5316");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Facebook 回调请求码
     *
     * @return bool
     */
    private static boolean isFacebookRequestCode(int requestCode) {
        // Accepts only the SDK's login and share request-code offsets.
        return (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) ||
                (requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    /**
     * Has no config check, and any throw from LoginManager is swallowed, so it can be called
     * whether or not the SDK is set up.
     */
    public void logout() {
        PnLog.d(TAG, "Facebook\u767b\u51fa\u3002");
        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * methodName appears only in the warning log, to show which caller was skipped.
     */
    private boolean hasFacebookConfig(String methodName) {
        if (!TextUtils.isEmpty(this.facebookAppId)) {
            return true;
        }
        PnLog.w(TAG, "FacebookAppId is empty, " + methodName + " return!");
        return false;
    }

    /**
     * A new logger is built on every call, bound to the application context and this app id; the
     * null argument passes no access token.
     */
    private AppEventsLogger createEventLogger() {
        return AppEventsLogger.newLogger(PnApplication.mPnApplication, this.facebookAppId, null);
    }

    /**
     * An empty name is logged and dropped; evtUnlockedAchievement and evtTrackTransferred can
     * reach this with caller-supplied names.
     */
    private void logEvent(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            PnLog.e(TAG, "Facebook event name is empty");
            return;
        }

        try {
            createEventLogger().logEvent(eventName);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Overload carrying a valueToSum; trackLevel and trackAccount pass an Integer that is unboxed
     * and widened to double, e.g. level 5 becomes 5.0.
     */
    private void logEvent(String eventName, double valueToSum) {
        if (TextUtils.isEmpty(eventName)) {
            PnLog.e(TAG, "Facebook event name is empty");
            return;
        }

        try {
            createEventLogger().logEvent(eventName, valueToSum);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void onPaymentSuccess(String currency, float amount, String valueToSum) {
        PnLog.d(TAG, "FacebookHelper,onPaymentSuccess: currency:" + currency + " amount:" + amount);
        if (!hasFacebookConfig("onPaymentSuccess")) {
            return;
        }
        try {
            PnLog.d(TAG, "\u5145\u503c\u6210\u529f\uff0c\u6267\u884c\u4e0a\u62a5Facebook\u4e8b\u4ef6\u3002");
            AppEventsLogger logger = createEventLogger();
            // The float is widened to double before BigDecimal.valueOf; for example 6.0f becomes
            // 6.0.
            BigDecimal purchaseAmount = BigDecimal.valueOf(amount);
            // Currency.getInstance throws for a null or non-ISO 4217 code; the catch below then
            // drops the whole purchase event.
            Currency purchaseCurrency = Currency.getInstance(currency);
            PnLog.d(TAG, "\u8f6c\u6362amount: " + purchaseAmount);
            PnLog.d(TAG, "\u8f6c\u6362currency: " + purchaseCurrency);
            PnLog.d(TAG, "\u8f6c\u6362sum: " + valueToSum);
            Bundle params = new Bundle();
            // Empty or exactly "0" is left out; "12.5" is added as a string parameter, and "0.0"
            // is still added because the comparison is textual.
            if (!TextUtils.isEmpty(valueToSum) && !TextUtils.equals(valueToSum, "0")) {
                params.putString(VALUE_TO_SUM_PARAMETER, valueToSum);
            }
            logger.logPurchase(purchaseAmount, purchaseCurrency, params);
            PnLog.d(TAG, "\u5145\u503c\u6210\u529f\uff0c\u5b8c\u6210\u4e0a\u62a5Facebook\u4e8b\u4ef6\u3002");
        } catch (Throwable throwable) {
            PnLog.e(TAG, "\u5145\u503c\u6210\u529f\uff0c\u6267\u884c\u4e0a\u62a5Facebook\u4e8b\u4ef6\u53d1\u9001\u9519\u8bef\uff01\uff01");
            throwable.printStackTrace();
        }
    }

    public void completedRegistration() {
        if (!hasFacebookConfig("completedRegistration")) {
            return;
        }
        // When PnEventHelper.trackedEvent returns true for this name, the registration event is
        // not logged.
        if (PnEventHelper.getInstance().trackedEvent("fb_mobile_complete_registration")) {
            PnLog.d(TAG, "\u53d6\u6d88\u7edf\u8ba1\u5b8c\u6210\u6ce8\u518c\u4e8b\u4ef6\uff1afb_mobile_complete_registration");
            return;
        }
        PnLog.d(TAG, "\u6267\u884c\u7edf\u8ba1\u5b8c\u6210\u6ce8\u518c\u4e8b\u4ef6\uff1afb_mobile_complete_registration");
        logEvent("fb_mobile_complete_registration");
    }

    /**
     * svrId only appears in the log; the level is sent as the valueToSum of the level-achieved
     * event, exactly as in trackLevel.
     */
    public void trackAccount(String svrId, Integer level) {
        if (!hasFacebookConfig("trackAccount")) {
            return;
        }
        PnLog.d(TAG, "trackAccount: svrId:" + svrId + " level:" + level);
        // The null check comes before unboxing, which would otherwise throw on passing level to
        // logEvent(String, double).
        if (level == null) {
            PnLog.e(TAG, "trackAccount level is null");
            return;
        }
        logEvent("fb_mobile_level_achieved", level);
    }

    public void trackLevel(Integer level) {
        if (!hasFacebookConfig("trackLevel")) {
            return;
        }
        PnLog.d(TAG, "trackLevel level:" + level);
        if (level == null) {
            PnLog.e(TAG, "trackLevel level is null");
            return;
        }
        logEvent("fb_mobile_level_achieved", level);
    }

    public void evtCompletedTutorial() {
        if (!hasFacebookConfig("evtCompletedTutorial")) {
            return;
        }
        PnLog.d(TAG, "evtCompletedTutorial");
        // Same gating as completedRegistration; when logged, 0.0 is passed as the valueToSum.
        if (PnEventHelper.getInstance().trackedEvent("fb_mobile_tutorial_completion")) {
            PnLog.d(TAG, "evtCompletedTutorial>> \u53d6\u6d88\u7edf\u8ba1\uff1afb_mobile_tutorial_completion");
            return;
        }
        logEvent("fb_mobile_tutorial_completion", 0.0);
    }

    public void evtUnlockedAchievement(String description) {
        if (!hasFacebookConfig("evtUnlockedAchievement")) {
            return;
        }
        PnLog.d(TAG, "Facebook UnlockedAchievement, description: " + description);
        // Two events are sent: the fixed achievement event, then the description used as its own
        // event name, which is dropped when empty.
        logEvent("fb_mobile_achievement_unlocked");
        logEvent(description);
    }

    public void evtTrackTransferred(String eventName) {
        if (!hasFacebookConfig("evtTrackTransferred")) {
            return;
        }
        PnLog.d(TAG, "evtTrackTransferred:" + eventName);
        // The caller's event name is forwarded unchanged; only an empty name is rejected.
        logEvent(eventName);
    }

    /**
     * IFeedListener.onError carries every share outcome: null means success, and "cancel" or
     * "error" name the other cases.
     */
    private static void notifyFeedResult(IFeedListener listener, String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * A null activity is treated like a missing Facebook app: a translated alert is shown and
     * "error" is reported.
     */
    private static boolean ensureFacebookInstalled(Activity ctx, IFeedListener listener) {
        if ((ctx != null) && PnUtils.isInstalled(ctx, FACEBOOK_PACKAGE_NAME)) {
            return true;
        }
        PnLog.e(TAG, "Facebook\u6ca1\u6709\u5b89\u88c5\uff01");
        PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
        notifyFeedResult(listener, "error");
        return false;
    }

    /**
     * Initialises the SDK with the activity when it is not yet initialised; a throw there is
     * reported as "error".
     */
    private boolean ensureFacebookShareReady(Activity ctx, IFeedListener listener) {
        if (callbackManager == null) {
            PnLog.e(TAG, "Facebook CallbackManager \u672a\u521d\u59cb\u5316");
            notifyFeedResult(listener, "error");
            return false;
        }
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(ctx);
            }
            return true;
        } catch (Throwable throwable) {
            PnLog.e(TAG, "Facebook SDK \u521d\u59cb\u5316\u5931\u8d25");
            throwable.printStackTrace();
            notifyFeedResult(listener, "error");
            return false;
        }
    }

    /**
     * actionName is used only in log text; every outcome is forwarded through notifyFeedResult.
     */
    private static FacebookCallback<Sharer.Result> createShareCallback(String actionName, IFeedListener listener) {
        return new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) {
                PnLog.d(TAG, "Facebook\u5206\u4eab" + actionName + "\u6210\u529f");
                notifyFeedResult(listener, null);
            }

            public void onCancel() {
                PnLog.d(TAG, "Facebook\u53d6\u6d88\u5206\u4eab" + actionName);
                notifyFeedResult(listener, "cancel");
            }

            public void onError(FacebookException error) {
                String msg = (error == null) ? "" : error.getMessage();
                PnLog.e(TAG, "Facebook\u5206\u4eab" + actionName + "\u53d1\u751f\u9519\u8bef\uff1a" + msg);
                if (error != null) {
                    error.printStackTrace();
                }
                notifyFeedResult(listener, "error");
            }
        };
    }

    // Facebook分享链接
    public void feedWithLink(Activity ctx, String msg, String url, IFeedListener listener) {
        // Checks run in order: app installed, input present, SDK ready; each failure reports
        // "error" once and returns.
        if (!ensureFacebookInstalled(ctx, listener)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            PnLog.e(TAG, "Facebook\u5206\u4eab\u94fe\u63a5\u4e0d\u80fd\u4e3a\u7a7a");
            notifyFeedResult(listener, "error");
            return;
        }
        if (!ensureFacebookShareReady(ctx, listener)) {
            return;
        }
        PnLog.d(TAG, "Facebook\u5206\u4eab\u94fe\u63a5...");

        try {
            // msg becomes the quote; Uri.parse does not validate the URL, so a malformed link
            // surfaces later through the dialog or its callback.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setQuote(msg)
                    .setContentUrl(Uri.parse(url))
                    .build();
            ShareDialog dialog = new ShareDialog(ctx);
            // The callback sits on the shared callbackManager, so it fires only if the host
            // forwards onActivityResult with the share request code.
            dialog.registerCallback(callbackManager, createShareCallback("\u94fe\u63a5", listener));
            // AUTOMATIC leaves the choice of dialog presentation to the SDK.
            dialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            notifyFeedResult(listener, "error");
        }
    }

    // Facebook分享图片
    public void facebookFeedWithImage(Activity ctx, Bitmap bitmap, IFeedListener listener) {
        if (!ensureFacebookInstalled(ctx, listener)) {
            return;
        }
        if (bitmap == null) {
            PnLog.e(TAG, "Facebook\u5206\u4eab\u56fe\u7247\u4e0d\u80fd\u4e3a\u7a7a");
            notifyFeedResult(listener, "error");
            return;
        }
        if (!ensureFacebookShareReady(ctx, listener)) {
            return;
        }
        PnLog.d(TAG, "Facebook\u5206\u4eab\u56fe\u7247...");

        try {
            // The bitmap is handed to the SDK in memory; nothing is written to storage on this
            // path.
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
            SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
            ShareDialog dialog = new ShareDialog(ctx);
            dialog.registerCallback(callbackManager, createShareCallback("\u56fe\u7247", listener));
            dialog.show(photoContent, ShareDialog.Mode.AUTOMATIC);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            notifyFeedResult(listener, "error");
        }
    }

    /**
     * Instagram分享
     *
     * @param ctx    Activity
     * @param bitmap Bitmap
     */
    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
        // The Instagram path takes no listener and needs no app id; failures are only logged or
        // shown as a translated alert.
        if (ctx == null) {
            PnLog.e(TAG, "instagramFeed activity is null");
            return;
        }
        if (bitmap == null) {
            PnLog.e(TAG, "instagramFeed bitmap is null");
            return;
        }
        if (!PnUtils.isInstalled(ctx, INSTAGRAM_PACKAGE_NAME)) {
            PnLog.e(TAG, "Instagram\u672a\u5b89\u88c5\uff01");
            PnMessage.showMessageTranslate("ALERT_INSTALL_INSTAGRAM");
            return;
        }
        // 检查存储状态
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            PnLog.e(TAG, "instagramFeed external storage is unavailable");
            return;
        }
        // Null means the image could not be written; the reason has already been logged.
        File outputFile = createInstagramShareFile(ctx, bitmap);
        if (outputFile == null) {
            return;
        }
        shareImageToInstagram(ctx, outputFile);
    }

    private static File createInstagramShareFile(Activity ctx, Bitmap bitmap) {
        // 使用外部缓存目录
        File shareDir = ctx.getExternalCacheDir();
        if (shareDir == null) {
            PnLog.e(TAG, "instagramFeed external cache directory is null");
            return null;
        }
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            PnLog.e(TAG, "instagramFeed failed to create external cache directory");
            return null;
        }
        // Each share writes a new JPEG named after the current time in milliseconds.
        File outputFile = new File(shareDir, System.currentTimeMillis() + ".jpeg");
        PnLog.d(TAG, "instagramFeed\u5206\u4eab\u6587\u4ef6:" + outputFile.getAbsolutePath());
        // try-with-resources closes the stream on every path, including the early null return.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // Quality 100 is passed; when compress returns false, the partly written image is
            // deleted.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
            } else {
                PnLog.e(TAG, "instagramFeed failed to compress bitmap");
                deleteFile(outputFile);
                return null;
            }
            return outputFile;
        } catch (Throwable throwable) {
            PnLog.e(TAG, "instagramFeed failed to create share file");
            throwable.printStackTrace();
            deleteFile(outputFile);
            return null;
        }
    }

    /**
     * Deletes only when the file exists; a failed delete is logged, never thrown.
     */
    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            PnLog.w(TAG, "Failed to delete temporary share file: " + file.getAbsolutePath());
        }
    }

    private static void shareImageToInstagram(Activity ctx, File outputFile) {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // and the catch below logs it.
        String authority = PnUtils.getFileproviderAuthorities();
        if (TextUtils.isEmpty(authority)) {
            PnLog.e(TAG, "instagramFeed FileProvider authorities is empty");
            return;
        }
        try {
            PnLog.d(TAG, "fileprovider Path: " + authority);
            Uri uri = FileProvider.getUriForFile(ctx, authority, outputFile);
            // The read-URI grant lets the Instagram app open the content URI without storage
            // permission.
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType(IMAGE_MIME_TYPE)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .setPackage(INSTAGRAM_PACKAGE_NAME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser wraps an intent already restricted to the Instagram package.
            ctx.startActivity(Intent.createChooser(shareIntent, "Share to"));
        } catch (Throwable throwable) {
            PnLog.e(TAG, "instagramFeed \u5206\u4eab\u53d1\u751f\u9519\u8bef");
            throwable.printStackTrace();
        }
    }

    public void appEventNameRated() {
        if (!hasFacebookConfig("appEventNameRated")) {
            return;
        }
        PnLog.d(TAG, "appEventNameRated");
        // Same gating as the other one-shot events; when logged, 0.0 is passed as the valueToSum.
        if (PnEventHelper.getInstance().trackedEvent("fb_mobile_rate")) {
            PnLog.d(TAG, "appEventNameRated>> \u53d6\u6d88\u7edf\u8ba1\uff1afb_mobile_rate");
            return;
        }
        logEvent("fb_mobile_rate", 0.0);
    }

    /**
     * Loaded, and INSTANCE constructed, only on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final FacebookHelper INSTANCE = new FacebookHelper();
    }
}
