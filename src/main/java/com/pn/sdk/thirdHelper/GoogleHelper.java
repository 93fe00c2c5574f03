/*
 * Runs Google sign-in for an Activity through one process-wide helper, which tries the Credential
 * Manager path first and falls back to the legacy GoogleSignInClient path, then reports the
 * outcome to an ILoginListener. signIn creates a LoginAttempt, stores it as the single active
 * attempt and registers Application lifecycle callbacks; pause and resume of that attempt's
 * Activity mark the sign-in UI as shown and arm timeouts. On the Credential Manager path, a Google
 * ID token is verified on a background executor against the server client ID, and the token's
 * subject becomes the openId. On the legacy path, the host must forward onActivityResult.
 * Credential callbacks, timeouts and verification results are posted to the main thread and
 * compared with activeLoginAttempt, so results for a finished or cancelled attempt are dropped.
 */
package com.pn.sdk.thirdHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Google登录服务助手类
 */
public class GoogleHelper {
    private final static String TAG = "PnSDK GoogleHelper";

    private static final String NETWORK_ERROR_MESSAGE = "Unable to connect to Google services. Please check your network.";
    private static final String SIGN_IN_FAILED_MESSAGE = "Google sign-in failed.";
    private static final String SERVER_CLIENT_ID_MISSING_MESSAGE = "Google Server Client ID is not configured.";
    /**
     * Verification is tried at most twice, and only an UnknownHostException triggers the second
     * try, after a 1500 ms sleep on the worker thread.
     */
    private static final int PUBLIC_KEY_MAX_ATTEMPTS = 2;
    private static final long PUBLIC_KEY_RETRY_DELAY_MILLIS = 1500L;
    /**
     * One shared JSON factory is used both to parse the raw ID token and to build the verifier.
     */
    private static final GsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int RC_SIGN_IN = 9001; //请求标识
    /**
     * A loginExtra equal to this selects ID-token mode: the legacy client then requests an ID
     * token, and a server client ID must exist or signIn fails early.
     */
    private static final String ID_TOKEN_EXTRA = "idtoken";
    /**
     * String resource name that getServerClientId resolves at runtime.
     */
    private static final String SERVER_CLIENT_ID_RESOURCE = "default_web_client_id";
    /**
     * Single thread, so Credential Manager callbacks arrive one at a time off the main thread;
     * each callback reposts its work to MAIN_HANDLER before touching any state.
     */
    private static final Executor CREDENTIAL_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Runs the blocking verifier calls; the returned Future is kept on the attempt so a cancel can
     * interrupt the worker.
     */
    private static final ExecutorService TOKEN_VERIFICATION_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * All attempt state changes happen on this handler's thread: public entry points repost here,
     * and so do callbacks and workers.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Time allowed between scheduling the launch timer and the attempt's Activity being paused;
     * past it the attempt fails with NETWORK_ERROR_MESSAGE.
     */
    private static final long SIGN_IN_UI_LAUNCH_TIMEOUT_MILLIS = 10_000L;
    /**
     * Time allowed after the user returns from the sign-in UI, or after a credential arrives,
     * before the attempt fails without a result.
     */
    private static final long SIGN_IN_COMPLETION_TIMEOUT_MILLIS = 10_000L;
    private static final String METHOD_LOG_PREFIX = "执行方法: ";
    
    // 是否使用新的Google登录方式（Credential Manager）
    private boolean useNewLoginMethod;
    
    // 老版本客户端
    private GoogleSignInClient googleSignInClient;
    // idToken验证器
    private GoogleIdTokenVerifier idTokenVerifier;
    // 新版本凭证管理器
    private CredentialManager credentialManager;
    
    /**
     * Application that currently holds activityLifecycleCallbacks, or null when none is
     * registered; it prevents double registration and makes unregistering idempotent.
     */
    private Application lifecycleApplication;
    /**
     * Client ID the cached verifier was built for; a different ID forces a rebuild in
     * getIdTokenVerifier.
     */
    private String idTokenVerifierClientId;
    /**
     * The only in-flight attempt, or null when idle; every result path compares against it by
     * identity before acting.
     */
    private LoginAttempt activeLoginAttempt;
    /**
     * Records whether the cached googleSignInClient was built with requestIdToken, so switching
     * between ID-token and openid modes rebuilds the client.
     */
    private boolean legacyClientRequestsIdToken;
    /**
     * Receives events for every Activity in the application; only the resumed, paused and
     * destroyed events do work, and each handler filters on the attempt's own Activity.
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityCreated");
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityStarted");
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityResumed");
                    // Returning from the sign-in UI starts the completion timeout, but only after
                    // the UI was marked shown.
                    onSignInActivityResumed(activity);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityPaused");
                    // The first pause of the attempt's Activity is taken as the sign-in UI
                    // covering it.
                    onSignInActivityPaused(activity);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityStopped");
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivitySaveInstanceState");
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityDestroyed");
                    // Cancels the attempt without notifying the listener, and only if the
                    // destroyed Activity is the attempt's own.
                    onDestroy(activity);
                }
            };

    /**
     * Per-call state: the caller's Activity and listener, plus handles used to cancel the
     * credential request, the verification task and both timeouts.
     */
    private static final class LoginAttempt {
        private final Activity activity;
        private final ILoginListener listener;
        /**
         * Set while a Credential Manager request is outstanding and cleared once any callback
         * arrives, so a later cancel leaves a finished request alone.
         */
        private CancellationSignal cancellationSignal;
        private Future<?> tokenVerificationTask;
        private Runnable uiLaunchTimeoutAction;
        private Runnable completionTimeoutAction;
        /**
         * Stays empty on the legacy path, because signIn reads the resource ID only when the new
         * method is selected; verification uses this value.
         */
        private String serverClientId;
        /**
         * Becomes true when the attempt's Activity pauses or a credential arrives. It decides
         * which timeout may fire, and whether a user cancel triggers the legacy fallback.
         */
        private boolean signInUiShown;

        private LoginAttempt(Activity activity, ILoginListener listener) {
            PnLog.d(TAG, METHOD_LOG_PREFIX + "LoginAttempt.<init>");
            this.activity = activity;
            this.listener = listener;
        }
    }

    // 单例
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call; class initialization guarantees a single instance
         * across threads.
         */
        private static final GoogleHelper INSTANCE = new GoogleHelper();
    }

    /**
     * Only this constructor sets useNewLoginMethod to true; the fallbacks in signIn and its
     * callbacks set it to false for the rest of the process.
     */
    private GoogleHelper() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "GoogleHelper.<init>");
        // 检查Credential Manager是否可用
        useNewLoginMethod = isCredentialManagerAvailable();
        PnLog.d(TAG, "Google登录使用" + (useNewLoginMethod ? "新版" : "旧版") + "登录方式");
    }

    // 获取实例
    public static GoogleHelper getInstance() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "getInstance");
        return InstanceHolder.INSTANCE;
    }

    /**
     * Single success/failure exit. It drops calls for an inactive attempt, clears both timeouts
     * and any running verification while keeping the cached verifier, and detaches the attempt.
     * The listener is called last, so a listener that immediately calls signIn again finds the
     * helper idle.
     */
    private void notifyLoginResult(LoginAttempt attempt, boolean isSuccess, String openId,
                                   String idToken, String email, String errorMessage) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "notifyLoginResult, success=" + isSuccess);
        if (!isActiveLogin(attempt)) {
            return;
        }
        cancelSignInUiLaunchTimeout(attempt);
        cancelSignInCompletionTimeout(attempt);
        cancelTokenVerification(attempt, false);
        activeLoginAttempt = null;
        // The signal is dropped rather than cancelled: by now the request has either completed or
        // been cancelled by the caller.
        attempt.cancellationSignal = null;
        unregisterActivityLifecycleCallbacks();

        attempt.listener.onLoginResult(isSuccess, openId, idToken, email, errorMessage);
    }

    private boolean isActiveLogin(LoginAttempt attempt) {
        // Identity comparison: a stale attempt never matches, even after a new attempt starts.
        boolean active = activeLoginAttempt == attempt;
        PnLog.d(TAG, METHOD_LOG_PREFIX + "isActiveLogin, active=" + active);
        return active;
    }

    /**
     * Unlike notifyLoginResult, this also cancels the outstanding credential request, and discards
     * the verifier if a running verification was interrupted. With notifyListener set, the
     * listener receives a failure with an empty message, the same shape as a user cancel.
     */
    private void cancelLoginAttempt(LoginAttempt attempt, boolean notifyListener) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "cancelLoginAttempt, notifyListener=" + notifyListener);
        if (!isActiveLogin(attempt)) {
            return;
        }
        cancelSignInUiLaunchTimeout(attempt);
        cancelSignInCompletionTimeout(attempt);
        cancelTokenVerification(attempt, true);
        cancelCredentialRequest(attempt);

        activeLoginAttempt = null;
        unregisterActivityLifecycleCallbacks();
        if (notifyListener) {
            attempt.listener.onLoginResult(false, "", "", "", "");
        }
    }

    /**
     * The field is read and nulled before cancel, so a second call finds null and returns.
     */
    private void cancelCredentialRequest(LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "cancelCredentialRequest");
        CancellationSignal cancellationSignal = attempt.cancellationSignal;
        attempt.cancellationSignal = null;
        if (cancellationSignal == null) {
            return;
        }
        try {
            // A failure inside cancel is logged and swallowed, so the caller's cancel-and-notify
            // sequence still completes.
            cancellationSignal.cancel();
        } catch (RuntimeException e) {
            PnLog.w(TAG, "取消Google登录请求失败: " + e.getMessage());
        }
    }

    private void cancelTokenVerification(LoginAttempt attempt, boolean invalidateVerifier) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "cancelTokenVerification, invalidateVerifier=" + invalidateVerifier);
        Future<?> tokenVerificationTask = attempt.tokenVerificationTask;
        attempt.tokenVerificationTask = null;
        // A finished task is left alone; it is too late to interrupt it.
        if (tokenVerificationTask == null || tokenVerificationTask.isDone()) {
            return;
        }
        // cancel(true) interrupts the worker. The shared verifier is discarded only when the
        // cancel actually took effect and the caller asked for it, so the next verification builds
        // a new one.
        boolean cancelled = tokenVerificationTask.cancel(true);
        if (cancelled && invalidateVerifier) {
            invalidateIdTokenVerifier();
        }
    }

    /**
     * Arms the launch timer and also removes any completion timer, then resets signInUiShown. A
     * fallback from Credential Manager to legacy therefore restarts with a full 10,000 ms. If the
     * Activity is never paused in that time, the request is cancelled and the listener gets
     * NETWORK_ERROR_MESSAGE.
     */
    private void scheduleSignInUiLaunchTimeout(LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "scheduleSignInUiLaunchTimeout");
        cancelSignInUiLaunchTimeout(attempt);
        cancelSignInCompletionTimeout(attempt);
        attempt.signInUiShown = false;
        Runnable timeoutAction = () -> {
            // Re-checked when the timer fires, because the attempt may have ended or the UI may
            // have appeared after the timer was posted.
            if (!isActiveLogin(attempt) || attempt.signInUiShown) {
                return;
            }
            attempt.uiLaunchTimeoutAction = null;
            PnLog.e(TAG, "Google登录界面启动超时");
            cancelCredentialRequest(attempt);
            notifyLoginResult(attempt, false, "", "", "", NETWORK_ERROR_MESSAGE);
        };
        attempt.uiLaunchTimeoutAction = timeoutAction;
        MAIN_HANDLER.postDelayed(timeoutAction, SIGN_IN_UI_LAUNCH_TIMEOUT_MILLIS);
    }

    private void cancelSignInUiLaunchTimeout(LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "cancelSignInUiLaunchTimeout");
        Runnable timeoutAction = attempt.uiLaunchTimeoutAction;
        if (timeoutAction == null) {
            return;
        }
        attempt.uiLaunchTimeoutAction = null;
        MAIN_HANDLER.removeCallbacks(timeoutAction);
    }

    /**
     * Returns early if a timer is already armed, so repeated resumes do not push the deadline
     * back: resumes at 0 s and 3 s still fire at 10 s.
     */
    private void scheduleSignInCompletionTimeout(LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "scheduleSignInCompletionTimeout");
        if (attempt.completionTimeoutAction != null) {
            return;
        }
        Runnable timeoutAction = () -> {
            // Fires only after the UI was shown; before that, the launch timer is responsible.
            if (!isActiveLogin(attempt) || !attempt.signInUiShown) {
                return;
            }
            attempt.completionTimeoutAction = null;
            PnLog.e(TAG, "Google登录界面已返回，但未收到登录结果");
            // A verification still running at the deadline is interrupted, and the verifier is
            // discarded.
            cancelTokenVerification(attempt, true);
            cancelCredentialRequest(attempt);
            notifyLoginResult(attempt, false, "", "", "", NETWORK_ERROR_MESSAGE);
        };
        attempt.completionTimeoutAction = timeoutAction;
        MAIN_HANDLER.postDelayed(timeoutAction, SIGN_IN_COMPLETION_TIMEOUT_MILLIS);
    }

    private void cancelSignInCompletionTimeout(LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "cancelSignInCompletionTimeout");
        Runnable timeoutAction = attempt.completionTimeoutAction;
        if (timeoutAction == null) {
            return;
        }
        attempt.completionTimeoutAction = null;
        MAIN_HANDLER.removeCallbacks(timeoutAction);
    }

    private void onSignInActivityResumed(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "onSignInActivityResumed");
        LoginAttempt attempt = activeLoginAttempt;
        // A resume counts only for the attempt's own Activity, and only after it was paused for
        // the UI.
        if (attempt == null || attempt.activity != activity || !attempt.signInUiShown) {
            return;
        }
        scheduleSignInCompletionTimeout(attempt);
    }

    private void onSignInActivityPaused(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "onSignInActivityPaused");
        LoginAttempt attempt = activeLoginAttempt;
        if (attempt == null || attempt.activity != activity) {
            return;
        }
        // Any pause of that Activity counts as the UI being shown, and the launch timer is
        // stopped.
        attempt.signInUiShown = true;
        cancelSignInUiLaunchTimeout(attempt);
    }

    private static boolean isActivityUnavailable(Activity activity) {
        // Null, finishing or destroyed; any of these ends the attempt without calling the
        // listener.
        boolean unavailable = activity == null || activity.isFinishing() || activity.isDestroyed();
        PnLog.d(TAG, METHOD_LOG_PREFIX + "isActivityUnavailable, unavailable=" + unavailable);
        return unavailable;
    }

    private void registerActivityLifecycleCallbacks(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "registerActivityLifecycleCallbacks");
        Application application = activity.getApplication();
        // Registration is kept for one Application at a time: the same one returns early, and a
        // different one is unregistered first.
        if (lifecycleApplication == application) {
            return;
        }
        unregisterActivityLifecycleCallbacks();
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        lifecycleApplication = application;
    }

    private void unregisterActivityLifecycleCallbacks() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "unregisterActivityLifecycleCallbacks");
        Application application = lifecycleApplication;
        if (application == null) {
            return;
        }
        // The field is cleared before unregistering, so nested or repeated calls return early.
        lifecycleApplication = null;
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Runs the action on the main thread only if the attempt is still active. If its Activity has
     * gone away, the attempt is cancelled silently instead.
     */
    private void postForActiveLogin(LoginAttempt attempt, Runnable action) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "postForActiveLogin");
        MAIN_HANDLER.post(() -> {
            if (!isActiveLogin(attempt)) {
                return;
            }
            if (isActivityUnavailable(attempt.activity)) {
                cancelLoginAttempt(attempt, false);
                return;
            }
            action.run();
        });
    }

    /**
     * Same checks as postForActiveLogin, but run synchronously. A RuntimeException or LinkageError
     * thrown by the action becomes a failure with SIGN_IN_FAILED_MESSAGE instead of escaping to
     * the caller.
     */
    private void runLoginAction(LoginAttempt attempt, Runnable action) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "runLoginAction");
        if (!isActiveLogin(attempt)) {
            return;
        }
        if (isActivityUnavailable(attempt.activity)) {
            cancelLoginAttempt(attempt, false);
            return;
        }
        try {
            action.run();
        } catch (RuntimeException | LinkageError e) {
            PnLog.e(TAG, "启动Google登录失败: " + e.getMessage());
            notifyLoginResult(attempt, false, "", "", "", SIGN_IN_FAILED_MESSAGE);
        }
    }

    /**
     * A zero resource id or any runtime failure yields an empty string, so callers test only for
     * emptiness.
     */
    private String getServerClientId() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "getServerClientId");
        try {
            @SuppressLint("DiscouragedApi")
            int resId = PnHelper.getIdentifier(SERVER_CLIENT_ID_RESOURCE, "string");
            if (resId == 0) {
                PnLog.e(TAG, "Google Server Client ID resource is missing");
                return "";
            }
            return PnApplication.mPnApplication.getString(resId);
        } catch (RuntimeException e) {
            PnLog.e(TAG, "读取Google Server Client ID失败: " + e.getMessage());
            return "";
        }
    }

    private String getConfiguredServerClientId() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "getConfiguredServerClientId");
        try {
            // Reads the SDK configuration key; callers use TextUtils, which treats null and empty
            // alike.
            return PnConfigParameterUtil.getConfig("google_service_client_id");
        } catch (RuntimeException e) {
            PnLog.w(TAG, "读取SDK配置中的Google Server Client ID失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * The legacy path prefers the SDK configuration and falls back to the string resource only
     * when the configuration is empty.
     */
    private String getLegacyServerClientId() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "getLegacyServerClientId");
        String configuredServerClientId = getConfiguredServerClientId();
        if (!TextUtils.isEmpty(configuredServerClientId)) {
            return configuredServerClientId;
        }
        return getServerClientId();
    }

    private boolean isServerClientIdInconsistent(String serverClientId) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "isServerClientIdInconsistent");
        String configuredServerClientId = getConfiguredServerClientId();
        // Counts as a mismatch only when the configuration is non-empty and differs from the
        // resource. Configuration "A" with resource "B" gives true; an empty configuration always
        // gives false.
        boolean inconsistent = !TextUtils.isEmpty(configuredServerClientId)
                && !TextUtils.equals(configuredServerClientId, serverClientId);
        if (inconsistent) {
            PnLog.e(TAG, "default_web_client_id 与 SDK 配置不一致");
        }
        return inconsistent;
    }

    /**
     * Tries the static factory and then the Kotlin Companion factory. If both throw, the field is
     * left null and false is returned, so callers can fall back or give up.
     */
    private boolean initCredentialManager(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "initCredentialManager");
        try {
            credentialManager = CredentialManager.create(activity.getApplicationContext());
        } catch (RuntimeException | LinkageError e) {
            PnLog.w(TAG, "生成CredentialManager失败: " + e.getMessage());
            PnLog.d(TAG, "生成CredentialManager改用兼容方式");
            try {
                credentialManager = CredentialManager.Companion.create(activity.getApplicationContext());
            } catch (RuntimeException | LinkageError fallbackError) {
                PnLog.e(TAG, "兼容方式生成CredentialManager失败: " + fallbackError.getMessage());
                credentialManager = null;
                return false;
            }
        }
        return true;
    }

    /**
     * 发起Google登录流程
     *
     * @param activity 登录发起的Activity对象
     * @param loginExtra 登录扩展参数
     *                   当传入按照idtoken，来处理，否则就是处理openid
     * @param listener   登录监听，登录结果通过{@link ILoginListener#onLoginResult(boolean, String, String, String, String)}
     *                   方法进行通知
     */
    public void signIn(Activity activity, String loginExtra, ILoginListener listener) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "signIn, useNewLoginMethod=" + useNewLoginMethod);
        // Calls from other threads are reposted, so attempt state is only changed on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> signIn(activity, loginExtra, listener));
            return;
        }
        // No attempt is created here; the listener is told at once.
        if (isActivityUnavailable(activity)) {
            listener.onLoginResult(false, "", "", "", SIGN_IN_FAILED_MESSAGE);
            return;
        }
        
        // 打印当前使用的登录方式
        PnLog.d(TAG, "开始 Google 登录流程, " + "使用" + (useNewLoginMethod ? "新版" : "旧版") + "登录方式");
        
        // A second call while one is running gets an immediate failure with an empty message; the
        // running attempt is not affected.
        if (activeLoginAttempt != null) {
            PnLog.w(TAG, "Google登录流程正在进行中,忽略重复的Google登录请求");
            listener.onLoginResult(false, "", "", "", "");
            return;
        }

        // The attempt becomes active before any early exit, so notifyLoginResult below can deliver
        // the result and unregister the callbacks.
        LoginAttempt attempt = new LoginAttempt(activity, listener);
        activeLoginAttempt = attempt;
        registerActivityLifecycleCallbacks(activity);

        // The resource is read only for the new path; the legacy path gets its ID later from
        // getLegacyServerClientId.
        String serverClientId = "";
        if (useNewLoginMethod) {
            serverClientId = getServerClientId();
        }
        
        // A missing or mismatched resource ID switches to legacy permanently, before any UI is
        // launched.
        if (useNewLoginMethod && (TextUtils.isEmpty(serverClientId) || isServerClientIdInconsistent(serverClientId))) {
            PnLog.w(TAG, "Credential Manager配置异常，切换到旧版登录方式");
            useNewLoginMethod = false;
        }
        
        // ID-token mode needs a client ID. For example, loginExtra "idtoken" with an empty
        // configuration and a missing resource ends with SERVER_CLIENT_ID_MISSING_MESSAGE. In
        // openid mode, legacy sign-in goes ahead without an ID.
        if (!useNewLoginMethod && TextUtils.equals(loginExtra, ID_TOKEN_EXTRA)
                && TextUtils.isEmpty(getLegacyServerClientId())) {
            notifyLoginResult(attempt, false, "", "", "", SERVER_CLIENT_ID_MISSING_MESSAGE);
            return;
        }
        // Kept on the attempt for the background verification in handleSignIn.
        attempt.serverClientId = serverClientId;
        
        // The lambda reads useNewLoginMethod when it runs, after the switch above.
        runLoginAction(attempt, () -> {
            if (useNewLoginMethod) {
                // 使用新版登录方式（Credential Manager）
                signInWithCredentialManager(activity, loginExtra, attempt);
            } else {
                // 使用旧版登录方式
                signInWithLegacy(activity, loginExtra, attempt);
            }
        });
    }

    /**
     * 使用新版登录方式（Credential Manager）
     */
    private void signInWithCredentialManager(Activity activity, String loginExtra, LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "signInWithCredentialManager");
        // The manager is created lazily; if creation fails, the same attempt continues on the
        // legacy path, and the switch is permanent.
        if (credentialManager == null) {
            if (!initCredentialManager(activity)) {
                PnLog.w(TAG, "Credential Manager 不可用，切换到旧版登录方式");
                useNewLoginMethod = false;
                signInWithLegacy(activity, loginExtra, attempt);
                return;
            }
        }

        CancellationSignal cancellationSignal = new CancellationSignal();
        // Stored so cancelLoginAttempt can abort the pending request.
        attempt.cancellationSignal = cancellationSignal;
        // 创建请求对象
        GetCredentialRequest getCredRequest = createCredentialRequest(attempt.serverClientId);
        // The launch timer is armed before the request, so a picker that never appears still ends
        // the attempt.
        scheduleSignInUiLaunchTimeout(attempt);
        // 异步调用 getCredentialAsync 方法
        credentialManager.getCredentialAsync(
                activity, getCredRequest, cancellationSignal, CREDENTIAL_EXECUTOR, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(@NonNull GetCredentialResponse result) {
                        PnLog.d(TAG, METHOD_LOG_PREFIX + "getCredentialAsync.onResult");
                        // A received credential counts as the UI having been shown. The launch
                        // timer is removed and the completion timer is armed, so parsing and
                        // verification are bounded by it. If the timer was already armed on
                        // resume, the earlier deadline stands.
                        postForActiveLogin(attempt, () -> {
                            cancelSignInUiLaunchTimeout(attempt);
                            attempt.cancellationSignal = null;
                            attempt.signInUiShown = true;
                            scheduleSignInCompletionTimeout(attempt);
                            PnLog.d(TAG, "Google 获得凭证成功");
                            // 成功获得凭证，调用 handleSignIn
                            handleSignIn(result, attempt);
                        });
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        PnLog.d(TAG, METHOD_LOG_PREFIX + "getCredentialAsync.onError, error=" + e.getClass().getSimpleName());
                        postForActiveLogin(attempt, () -> {
                            cancelSignInUiLaunchTimeout(attempt);
                            attempt.cancellationSignal = null;
                            PnLog.d(TAG, "Google 获得凭证失败: " + e.getClass().getSimpleName());
                            
                            // A cancel after the UI was shown is reported as a failure with an
                            // empty message. A cancel before it was shown is treated as the UI
                            // failing to launch, and the legacy path is tried.
                            if (isUserCanceled(e)) {
                                if (attempt.signInUiShown) {
                                    PnLog.d(TAG, "Google 取消登录，不执行旧版登录兜底");
                                    notifyLoginResult(attempt, false, "", "", "", "");
                                    return;
                                }
                                PnLog.w(TAG, "Google登录界面未启动，切换到旧版登录方式");
                                useNewLoginMethod = false;
                                runLoginAction(attempt, () -> signInWithLegacy(activity, loginExtra, attempt));
                                return;
                            }

                            // Credential Manager失败，自动切换到旧版登录
                            PnLog.e(TAG, "Google 获得凭证失败: " + e.getMessage() + "，切换到旧版登录方式");
                            // Any other error permanently switches to legacy, within the same
                            // attempt; signInWithLegacy re-arms the launch timer.
                            useNewLoginMethod = false;
                            
                            runLoginAction(attempt, () -> signInWithLegacy(activity, loginExtra, attempt));
                        });
                    }

                }
        );
    }

    private static boolean isUserCanceled(@NonNull GetCredentialException e) {
        // Only GetCredentialCancellationException counts as a user cancel; every other subtype
        // falls back to legacy.
        boolean canceled = e instanceof GetCredentialCancellationException;
        PnLog.d(TAG, METHOD_LOG_PREFIX + "isUserCanceled, canceled=" + canceled);
        return canceled;
    }

    /**
     * 使用旧版登录方式
     */
    private void signInWithLegacy(Activity activity, String loginExtra, LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "signInWithLegacy");
        boolean requestsIdToken = TextUtils.equals(loginExtra, ID_TOKEN_EXTRA);
        // The client is rebuilt when none exists or when the ID-token mode differs from the one it
        // was built with.
        if (googleSignInClient == null || legacyClientRequestsIdToken != requestsIdToken) {
            initGoogleSignInClient(activity, loginExtra);
        }
        //弹出登录界面
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The timer is armed before launching; the Activity's pause then marks the UI as shown.
        scheduleSignInUiLaunchTimeout(attempt);
        //回调到onActivityResult中
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * 旧版SDK 初始化方法
     */
    private void initGoogleSignInClient(Activity activity, String loginExtra) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "initGoogleSignInClient");
        boolean requestsIdToken = TextUtils.equals(loginExtra, ID_TOKEN_EXTRA);
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId(); //请求用户的ID
        // An ID token is requested only in ID-token mode, with the configuration-first client ID.
        if (requestsIdToken) {
            String serverClientId = getLegacyServerClientId();
            optionsBuilder.requestIdToken(serverClientId);
        }
        //请求用户的openId、邮箱，获取到idtoken
        GoogleSignInOptions googleSignInOptions = optionsBuilder.build();
        googleSignInClient = GoogleSignIn.getClient(activity.getApplicationContext(),
                googleSignInOptions);
        // Recorded so signInWithLegacy can detect a mode change.
        legacyClientRequestsIdToken = requestsIdToken;
    }

    /**
     * 旧版登录，用户确认登录后回调方法，有登录信息调用
     *
     * @param resultCode Activity的结果代码 RESULT_OK
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Results with any other request code belong to other features and are ignored.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        LoginAttempt attempt = activeLoginAttempt;
        // Results for a different Activity, or when no attempt is active, are ignored.
        if (attempt == null || attempt.activity != activity) {
            return;
        }
        // A result has arrived, so the launch timer is no longer needed even if no pause was seen.
        cancelSignInUiLaunchTimeout(attempt);
        if (isActivityUnavailable(activity)) {
            cancelLoginAttempt(attempt, false);
            return;
        }
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                PnLog.d(TAG, "Google Sign In was successful ");
                //登录成功，获取登录账号信息
                GoogleSignInAccount account = task.getResult(ApiException.class);
                //获取账号信息
                String openId = account.getId();      //Google OpenId，用户的唯一标识
                String email = account.getEmail();       //邮箱
                String token = account.getIdToken();    //IdToken
                // Success requires a non-empty openId. The token is only requested in ID-token
                // mode, so in openid mode it may be absent.
                if (!TextUtils.isEmpty(openId)) {
                    notifyLoginResult(attempt, true, openId, token, email, "");
                } else {
                    notifyLoginResult(attempt, false, "", "", "", "Google登录获取openid失败！");
                }
                // Runs after the listener was notified, so it also runs on the failure branch.
                PnLog.i_permission(TAG, "GoogleHelper，personId:" + openId + ", email:" + email);
                PnLog.d(TAG, "Google登录账号信息获取完成");
            } else {
                handleLegacyError(attempt, task.getException());
            }
        } catch (Exception e) {
            handleLegacyError(attempt, e);
        }
    }

    /**
     * Maps an exception to a listener message, checked in this order: null gives a fixed
     * unknown-error text; ApiException with NETWORK_ERROR gives NETWORK_ERROR_MESSAGE; an empty
     * message gives SIGN_IN_FAILED_MESSAGE; the exact "4:" forms get a suffix. Messages containing
     * 12501, then 12502, then 12500 are replaced by translated text under the matching key;
     * anything else passes through unchanged. For example, "12501: " becomes
     * getTextTranslate("ERROR_GOOGLE_12501").
     */
    private void handleLegacyError(LoginAttempt attempt, Exception e) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "handleLegacyError, error="
                + (e == null ? "null" : e.getClass().getSimpleName()));
        if (e != null) {
            String msg = e.getMessage();
            if (e instanceof ApiException
                && ((ApiException) e).getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR) {
                msg = NETWORK_ERROR_MESSAGE;
            } else if (TextUtils.isEmpty(msg)) {
                msg = SIGN_IN_FAILED_MESSAGE;
            } else {
                if (msg.equals("4: ") || msg.equals("4:")) {
                    msg += "Play Game Service unavailable";
                } else if (msg.contains("12501")) {
                    msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12501");
                } else if (msg.contains("12502")) {
                    msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12502");
                } else if (msg.contains("12500")) {
                    msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12500");
                }
            }

            notifyLoginResult(attempt, false, "", "", "", msg);
        } else {
            notifyLoginResult(attempt, false, "", "", "", "Google登录发生未知异常");
        }
    }

    /**
     * Google登录注销方法
     */
    public void signOut(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "signOut");
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> signOut(activity));
            return;
        }
        // A running attempt is cancelled first and its listener receives a failure with an empty
        // message. A listener exception is logged so sign-out still proceeds.
        LoginAttempt activeLoginAttempt = this.activeLoginAttempt;
        if (activeLoginAttempt != null) {
            try {
                cancelLoginAttempt(activeLoginAttempt, true);
            } catch (RuntimeException e) {
                PnLog.e(TAG, "通知Google登录取消失败: " + e.getMessage());
            }
        }
        // Credential state is cleared whenever the class is present, whatever useNewLoginMethod
        // is. The legacy sign-out always runs as well, and each path is wrapped so that one
        // failing does not skip the other.
        if (isCredentialManagerAvailable()) {
            try {
                signOutWithCredentialManager(activity);
            } catch (RuntimeException | LinkageError e) {
                PnLog.e(TAG, "Google Credential Manager 登出发生异常: " + e.getMessage());
            }
        }
        try {
            signOutWithLegacyClient(activity);
        } catch (RuntimeException | LinkageError e) {
            PnLog.e(TAG, "Google 旧版登录登出发生异常: " + e.getMessage());
        }
    }
    
    /**
     * 使用 Credential Manager API 登出
     */
    private void signOutWithCredentialManager(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "signOutWithCredentialManager");
        // If the manager cannot be created, only the legacy sign-out runs.
        if (credentialManager == null) {
            if (!initCredentialManager(activity)) {
                PnLog.e(TAG, "Credential Manager 初始化失败，无法清理Google登录状态");
                return;
            }
        }
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        // Fire-and-forget: the new CancellationSignal is never cancelled, and both callbacks only
        // log.
        credentialManager.clearCredentialStateAsync(clearRequest, new CancellationSignal(), CREDENTIAL_EXECUTOR, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(@NonNull Void result) {
                PnLog.d(TAG, METHOD_LOG_PREFIX + "clearCredentialStateAsync.onResult");
                PnLog.d(TAG, "Google Credential Manager 登出完成");
            }

            @Override
            public void onError(@NonNull ClearCredentialException e) {
                PnLog.d(TAG, METHOD_LOG_PREFIX + "clearCredentialStateAsync.onError, error=" + e.getClass().getSimpleName());
                PnLog.e(TAG, "Google Credential Manager 登出失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * 使用旧版 GoogleSignInClient 登出
     */
    private void signOutWithLegacyClient(Activity activity) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "signOutWithLegacyClient");
        // When no client exists, one is built in openid mode (empty loginExtra) just to sign out.
        if (googleSignInClient == null) {
            initGoogleSignInClient(activity, "");
        }
        
        // The completion listener is registered with the Activity scope and only logs the outcome.
        googleSignInClient.signOut().addOnCompleteListener(activity, task -> {
            PnLog.d(TAG, "Google 旧版登录登出完成: " + task.isSuccessful());
        });
    }

    /**
     * 销毁Google Help
     */
    @Deprecated
    public void onDestroy() {
        // Full reset: cancels silently, unregisters callbacks and drops both cached clients so the
        // next use rebuilds them. useNewLoginMethod and the cached verifier are left as they are.
        PnLog.d(TAG, METHOD_LOG_PREFIX + "onDestroy");
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(this::onDestroy);
            return;
        }
        LoginAttempt activeLoginAttempt = this.activeLoginAttempt;
        if (activeLoginAttempt != null) {
            cancelLoginAttempt(activeLoginAttempt, false);
        }
        unregisterActivityLifecycleCallbacks();
        credentialManager = null;
        googleSignInClient = null;
        legacyClientRequestsIdToken = false;
    }

    public void onDestroy(Activity activity) {
        // Acts only when the given Activity is the attempt's own; the lifecycle callback calls
        // this for every destroyed Activity.
        PnLog.d(TAG, METHOD_LOG_PREFIX + "onDestroy(Activity)");
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> onDestroy(activity));
            return;
        }
        LoginAttempt activeLoginAttempt = this.activeLoginAttempt;
        if (activeLoginAttempt == null || activeLoginAttempt.activity != activity) {
            return;
        }
        cancelLoginAttempt(activeLoginAttempt, false);
    }

    /**
     * 创建凭证请求对象
     */
    private GetCredentialRequest createCredentialRequest(String serverClientId) {
        // Builds a request with a single Sign in with Google option for the given client ID; no
        // other credential types are requested.
        PnLog.d(TAG, METHOD_LOG_PREFIX + "createCredentialRequest");
        // 配置 GetSignInWithGoogleOption
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(serverClientId)
                        .build();

        // 创建 GetCredentialRequest
        return new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();
    }

    /**
     * 处理登录结果
     */
    private void handleSignIn(GetCredentialResponse result, LoginAttempt attempt) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "handleSignIn");
        try {
            // 检查 result 是否为 null
            if (result == null) {
                PnLog.e(TAG, "GetCredentialResponse 为空");
                handleFailure(attempt, "获取凭证响应为空");
                return;
            }

            PnLog.d(TAG, "开始处理登录凭证响应...");

            // 处理返还的凭证
            Credential credential = result.getCredential();
            PnLog.d(TAG, "凭证类型: " + credential.getClass().getSimpleName()
                    + "凭证类型标识" + credential.getType());

            // 检查是否为自定义凭证类型
            if (credential instanceof CustomCredential) {
                PnLog.d(TAG, "处理 CustomCredential...");

                // 检查是否为 Google ID Token
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                        credential.getType())) {

                    // 使用库提供的工具将 CustomCredential 转换为 GoogleIdTokenCredential
                    GoogleIdTokenCredential googleIdTokenCredential =
                            GoogleIdTokenCredential.createFrom(credential.getData());

                    // The credential's id is passed to the listener as the email; the openId comes
                    // only from the verified token's subject.
                    String email = googleIdTokenCredential.getId();
                    String idToken = googleIdTokenCredential.getIdToken();
                    String name = googleIdTokenCredential.getDisplayName();

                    PnLog.i_permission(TAG, "Google凭证，Email: " + email + " 名称：" + name +
                            " idToken: " + PnUtils.replaceStar(idToken));
                    PnLog.d(TAG, "Google凭证解析成功");

                    if (TextUtils.isEmpty(idToken)) {
                        PnLog.e(TAG, "缺失必要的idToken");
                        handleFailure(attempt, "idToken is empty!");
                        return;
                    }
                    // Verification runs on the pool because the verifier may fetch keys over the
                    // network. Every outcome is posted back and clears the stored future: an empty
                    // openId gives SIGN_IN_FAILED_MESSAGE, an IOException (including a failed
                    // retry or an interrupted wait) gives NETWORK_ERROR_MESSAGE, and a
                    // RuntimeException gives SIGN_IN_FAILED_MESSAGE.
                    attempt.tokenVerificationTask = TOKEN_VERIFICATION_EXECUTOR.submit(() -> {
                        try {
                            String openId = verifyAndGetOpenId(idToken, attempt.serverClientId);
                            if (!TextUtils.isEmpty(openId)) {
                                postForActiveLogin(attempt, () -> {
                                    attempt.tokenVerificationTask = null;
                                    PnLog.d(TAG, "Google登录成功，返回凭证信息");
                                    notifyLoginResult(attempt, true, openId, idToken, email, "");
                                });
                            } else {
                                //idToken验证失败
                                postForActiveLogin(attempt, () -> {
                                    attempt.tokenVerificationTask = null;
                                    handleFailure(attempt, SIGN_IN_FAILED_MESSAGE);
                                });
                            }
                        } catch (IOException e) {
                            PnLog.e(TAG, "获取Google公钥失败: " + e.getMessage());
                            postForActiveLogin(attempt, () -> {
                                attempt.tokenVerificationTask = null;
                                handleFailure(attempt, NETWORK_ERROR_MESSAGE);
                            });
                        } catch (RuntimeException e) {
                            PnLog.e(TAG, "验证Google idToken发生异常: "
                                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                            postForActiveLogin(attempt, () -> {
                                attempt.tokenVerificationTask = null;
                                handleFailure(attempt, SIGN_IN_FAILED_MESSAGE);
                            });
                        }
                    });

                } else {
                    PnLog.e(TAG, "未知的CustomCredential类型: " + credential.getType());
                    handleFailure(attempt, "不支持的凭证");
                }
            } else {
                PnLog.e(TAG, "不支持的凭证类型: " + credential.getClass().getName());
                handleFailure(attempt, "不支持的凭证类型: " + credential.getClass().getSimpleName());
            }

        } catch (Exception e) {
            // Also catches failures from createFrom when the credential data cannot be converted.
            handleFailure(attempt, "处理登录响应时发生错误: " + e.getMessage());
            PnLog.e(TAG, "处理凭证响应时发生错误:");
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because workers call this while the main thread may call
     * invalidateIdTokenVerifier. For example, a verifier built for client "A" is reused for "A"
     * and replaced when "B" is requested.
     */
    private synchronized GoogleIdTokenVerifier getIdTokenVerifier(String serverClientId) {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "getIdTokenVerifier");
        if (idTokenVerifier == null || !TextUtils.equals(idTokenVerifierClientId, serverClientId)) {
            idTokenVerifier = new GoogleIdTokenVerifier.Builder(new NetHttpTransport(), JSON_FACTORY)
                    .setAudience(Collections.singletonList(serverClientId))
                    .build();
            idTokenVerifierClientId = serverClientId;
        }
        return idTokenVerifier;
    }

    private synchronized void invalidateIdTokenVerifier() {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "invalidateIdTokenVerifier");
        idTokenVerifier = null;
        idTokenVerifierClientId = null;
    }

    private boolean verifyIdTokenWithRetry(GoogleIdToken idToken, String serverClientId) throws IOException, GeneralSecurityException {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "verifyIdTokenWithRetry");
        GoogleIdTokenVerifier verifier = getIdTokenVerifier(serverClientId);
        // With a maximum of 2: an UnknownHostException on try 1 sleeps 1500 ms, and the same
        // exception on try 2 is rethrown. Other IOExceptions and GeneralSecurityException leave on
        // the first try, and verify's boolean is returned directly.
        for (int attempt = 1; attempt <= PUBLIC_KEY_MAX_ATTEMPTS; attempt++) {
            try {
                return verifier.verify(idToken);
            } catch (UnknownHostException e) {
                if (attempt == PUBLIC_KEY_MAX_ATTEMPTS) {
                    throw e;
                }
                PnLog.w(TAG, "获取Google公钥域名解析失败，第" + attempt + "次重试");
                try {
                    Thread.sleep(PUBLIC_KEY_RETRY_DELAY_MILLIS);
                } catch (InterruptedException e1) {
                    // The interrupt flag, set by cancel(true), is restored and the interruption is
                    // reported as an IOException, whose result is then dropped if the attempt is
                    // no longer active.
                    Thread.currentThread().interrupt();
                    throw new IOException("Google公钥验证重试被中断", e1);
                }
            }
        }
        // Reached only if the maximum number of tries is below one; otherwise every iteration
        // either returns or throws.
        return false;
    }

    /**
     * Returns the token's subject, or an empty string for empty input, a missing client ID, an
     * unparsable token, a failed verification, a security exception or a missing payload or
     * subject. Only IOExceptions from verification reach the caller.
     */
    private String verifyAndGetOpenId(String idTokenValue, String serverClientId) throws IOException {
        PnLog.d(TAG, METHOD_LOG_PREFIX + "verifyAndGetOpenId");
        if (TextUtils.isEmpty(idTokenValue)) {
            PnLog.e(TAG, "idToken 为空");
            return "";
        }

        if (TextUtils.isEmpty(serverClientId)) {
            PnLog.e(TAG, "Google Server Client ID 未配置");
            return "";
        }

        GoogleIdToken idToken;
        try {
            idToken = GoogleIdToken.parse(JSON_FACTORY, idTokenValue);
        } catch (IOException e) {
            PnLog.e(TAG, "idToken格式无效: " + e.getMessage());
            return "";
        }

        try {
            if (!verifyIdTokenWithRetry(idToken, serverClientId)) {
                PnLog.e(TAG, "idToken验证失败");
                return "";
            }
        } catch (GeneralSecurityException e) {
            PnLog.e(TAG, "idToken安全验证失败: " + e.getMessage());
            return "";
        }

        GoogleIdToken.Payload payload = idToken.getPayload();
        if (payload == null) {
            PnLog.e(TAG, "Token payload 为空");
            return "";
        }

        // The subject becomes the openId that handleSignIn passes to the listener.
        String userId = payload.getSubject();
        if (TextUtils.isEmpty(userId)) {
            PnLog.e(TAG, "获取到的 userId 为空");
            return "";
        }

        // Token details are logged only through i_permission.
        PnLog.i_permission(TAG, "idToken验证成功，详细信息：");
        PnLog.i_permission(TAG, "User ID: " + userId);
        PnLog.i_permission(TAG, "Email: " + payload.getEmail());
        PnLog.i_permission(TAG, "Email Verified: " + payload.getEmailVerified());
        PnLog.i_permission(TAG, "Audience: " + payload.getAudience());
        PnLog.i_permission(TAG, "Expiration Time: " + payload.getExpirationTimeSeconds());
        PnLog.d(TAG, "idToken验证成功");
        return userId;
    }

    /**
     * 处理失败情况
     */
    private void handleFailure(LoginAttempt attempt, String errorMessage) {
        // Logs the message and forwards it, so it is dropped like any other result when the
        // attempt is no longer active.
        PnLog.d(TAG, METHOD_LOG_PREFIX + "handleFailure");
        PnLog.e(TAG, "获取凭证失败:" + errorMessage);
        notifyLoginResult(attempt, false, "", "", "", errorMessage);
    }

    public static boolean isCredentialManagerAvailable() {
        // Checks only that the class can be loaded, not whether the device supports the feature;
        // the constructor and signOut both rely on it.
        PnLog.d(TAG, METHOD_LOG_PREFIX + "isCredentialManagerAvailable");
        try {
            Class.forName("androidx.credentials.CredentialManager");
            return true;
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            PnLog.w(TAG, "Credential Manager 不可用: " + e.getMessage());
            return false;
        }
    }

}
