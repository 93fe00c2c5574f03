/*
 * Hosts one SDK web page in a full-size PnWebView and ties it to the surrounding activity.
 * onCreateView reads the arguments and builds the WebView with a JsApi bridge. onViewCreated then
 * loads the url, pausing the anti-addiction check and setting the native buttons by url. JsApi can
 * ask to close the page or defer an action while the app is in the background; these requests are
 * stored and carried out in onResume. closeFragment removes this page through
 * SingleFragmentManager and finishes the activity when no page is left.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * SDK 网页页面：一个铺满的 PnWebView。
 * <p>
 * 参数（见 PnFragmentParamsHelper）：url 页面地址，type 页面类型，result 页面数据（JS 通过 pageData 读取），
 * openBilling 是否开启支付能力。
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "PnSDK BaseFragment";

    // 当前页面是否暂停了防沉迷检查（页面地址含 disable_fcm_dialog），页面关闭时恢复
    public boolean disableAntiAddiction = false;

    private PnWebView mPnWebView;
    /**
     * Normally set by SingleFragmentManager before the view is made; onCreateView builds one only
     * when it is still null.
     */
    private SingleFragmentManager mSingleFragmentManager;

    private String mUrl;
    private String mType;
    // 当前显示的页面地址（决定原生按钮是否显示）
    private String mCurrentUrl;

    // 隐藏关闭按钮（此时返回键提示退出游戏）
    private boolean isHiddenClose = false;
    // App 在后台时 JS 请求关闭页面，回到前台后执行
    private boolean isClose = false;
    // App 在后台时 JS 暂缓的动作，回到前台后执行
    private String mTempAction = "";

    /**
     * Receives the answer of checkIfFunctionExists, which may come later from the WebView's
     * callback.
     */
    public interface ICheckIfFunctionExistsListener {
        void checkIfFunctionExists(boolean isExists);
    }

    void setSingleFragmentManager(SingleFragmentManager singleFragmentManager) {
        this.mSingleFragmentManager = singleFragmentManager;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return mSingleFragmentManager;
    }

    public PnWebView getPnWebview() {
        return mPnWebView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no arguments, result stays empty, openBilling stays false and mUrl stays null,
        // which onViewCreated treats as nothing to load.
        String result = "";
        boolean openBilling = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUrl = bundle.getString("url");
            mType = bundle.getString("type");
            result = bundle.getString("result");
            openBilling = bundle.getBoolean("openBilling", false);
        }
        PnLog.d(TAG, "onCreateView, type: " + mType + " url: " + mUrl + " openBilling: " + openBilling);

        // 系统重建的页面没有经过 SingleFragmentManager.show()
        if (mSingleFragmentManager == null && container instanceof FrameLayout) {
            // Built from the container only when it is a FrameLayout; otherwise the manager stays
            // null and closeFragment does nothing.
            mSingleFragmentManager = new SingleFragmentManager((FrameLayout) container, getParentFragmentManager());
        }

        // A new WebView is made each time the view is created; onDestroy destroys the current one.
        mPnWebView = new PnWebView(requireActivity());
        // 页面内跳转留在当前 WebView 中
        mPnWebView.setWebViewClient(new WebViewClient());
        // Set before onViewCreated calls loadUrl.
        if (!TextUtils.isEmpty(result)) {
            mPnWebView.setPageData(result);
        }
        // JsApi 构造时读取 getPnWebview() 和 getSingleFragmentManager()
        mPnWebView.addJavascriptInterface(new JsApi(getActivity(), this, openBilling), JsApi.PNSDK_NATIVE);
        mPnWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mPnWebView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no url, nothing is loaded, the anti-addiction check is left running and the buttons
        // keep their state.
        if (TextUtils.isEmpty(mUrl)) {
            PnLog.e(TAG, "url is empty!");
            return;
        }
        if (PnApplication.checkAntiAddiction(mUrl)) {
            PnLog.d(TAG, "暂停防沉迷检查: " + mUrl);
            disableAntiAddiction = true;
        }
        // Button visibility is set for the starting url before the page loads.
        showCloseBtnLayout(mUrl);
        mPnWebView.loadUrl(mUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A close requested in the background takes priority, and the deferred action is not
        // handled.
        if (isClose) {
            PnLog.d(TAG, "onResume, 执行后台时请求的关闭");
            isClose = false;
            closeFragment();
            return;
        }
        if (!TextUtils.isEmpty(mTempAction)) {
            // 后台时暂缓的请求（如 permission PERMIT）没有应答，重新加载页面由页面再次发起
            PnLog.d(TAG, "onResume, 执行后台时暂缓的动作: " + mTempAction);
            // Cleared before the reload, so each deferred action leads to one reload.
            mTempAction = "";
            if (mPnWebView != null) {
                mPnWebView.reload();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy of this fragment, so the check is restored however the page went
        // away.
        super.onDestroy();
        if (disableAntiAddiction) {
            disableAntiAddiction = false;
            PnApplication.checkRestartAntiAddiction();
        }
        if (mPnWebView != null) {
            mPnWebView.destroy();
        }
    }

    /**
     * 关闭当前页面，没有剩余页面时关闭 Activity。
     * 投递到主线程队列执行，避免在 Fragment 生命周期回调中提交事务。
     */
    void closeFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read inside the task, because the manager can change between posting and
                // running.
                SingleFragmentManager singleFragmentManager = mSingleFragmentManager;
                // Skipped when the fragment was already removed before the task ran, which also
                // keeps two close requests from removing it twice.
                if (singleFragmentManager == null || !isAdded()) {
                    return;
                }
                singleFragmentManager.removeFragment(BaseFragment.this);
                // Example: with two pages stacked, closing the top one leaves 1 and the activity
                // stays; closing the last leaves 0 and the activity finishes.
                if (singleFragmentManager.getFragmentNum() == 0) {
                    PnLog.d(TAG, "closeFragment, 关闭页面");
                    singleFragmentManager.finishActivity();
                }
            }
        });
    }

    /**
     * 按页面地址显示或隐藏 Activity 的原生返回/关闭按钮（PnUtils.checkCloseBtnStatus 也调用这里）。
     * SDK 本地页面自带按钮，隐藏原生按钮；其它网页显示原生按钮，隐藏关闭按钮（hideClose）时不显示关闭按钮。
     */
    public void showCloseBtnLayout(String url) {
        // Remembered even when there is no activity yet, so setHiddenClose can reapply it later.
        mCurrentUrl = url;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View btnLayout = activity.findViewById(R.id.btnLayout);
        View closeBtn = activity.findViewById(R.id.closeBtn);
        // Example: a url starting with JsApi.HTML_BASE_PATH gives false and hides both buttons.
        // Any other non-empty url gives true, and the close button then also needs isHiddenClose
        // to be false.
        boolean showBtn = !TextUtils.isEmpty(url) && !url.startsWith(JsApi.HTML_BASE_PATH);
        PnLog.d(TAG, "showCloseBtnLayout: " + showBtn + " hiddenClose: " + isHiddenClose + " url: " + url);
        // Either view may be missing from the activity's layout; the other one is still updated.
        if (btnLayout != null) {
            btnLayout.setVisibility(showBtn ? View.VISIBLE : View.GONE);
        }
        if (closeBtn != null) {
            closeBtn.setVisibility(showBtn && !isHiddenClose ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 判断页面是否定义了 PnSDK.proceeBackNavigation()。
     */
    public void checkIfFunctionExists(final ICheckIfFunctionExistsListener listener) {
        // Without a WebView, the answer is false at once and on the caller's thread.
        if (mPnWebView == null) {
            listener.checkIfFunctionExists(false);
            return;
        }
        // The script evaluates to a boolean, which evaluateJavascript hands back as JSON text, so
        // only the exact string true counts.
        mPnWebView.evaluateJavascript("typeof PnSDK !== 'undefined' && typeof PnSDK.proceeBackNavigation === 'function'",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        PnLog.d(TAG, "checkIfFunctionExists: " + value);
                        // A null value also gives false.
                        listener.checkIfFunctionExists(TextUtils.equals("true", value));
                    }
                });
    }

    public boolean isHiddenClose() {
        return isHiddenClose;
    }

    public void setHiddenClose(boolean hiddenClose) {
        PnLog.d(TAG, "setHiddenClose: " + hiddenClose);
        // The flag is stored at once; only the button update waits for the main thread.
        this.isHiddenClose = hiddenClose;
        // JS 线程调用时，按钮在主线程更新
        if (mPnWebView != null) {
            // View.post queues the update on the main thread, and before the view is attached it
            // runs once attachment happens.
            mPnWebView.post(new Runnable() {
                @Override
                public void run() {
                    showCloseBtnLayout(mCurrentUrl);
                }
            });
        }
    }

    public void setClose(boolean close) {
        // Only stores the request; onResume acts on it, so nothing happens until the fragment
        // resumes again.
        this.isClose = close;
    }

    public void setTempAction(String tempAction) {
        // An empty string means nothing is pending; onResume reloads the page for any other value.
        this.mTempAction = tempAction;
    }
}
