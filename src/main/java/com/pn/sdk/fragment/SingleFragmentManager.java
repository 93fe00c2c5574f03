/*
 * Keeps a stack of BaseFragment pages in one container. show adds a page on top, replaceFragment
 * clears everything first, and the remove methods drop pages and reveal the new top. The stack is
 * never stored here; each call rebuilds it from the FragmentManager's fragments in this container,
 * skipping those being removed. Non-overlay pages are named in the back stack by their hash code,
 * and remove uses that name to decide whether it can close a page by popping. Each new page
 * receives this manager through setSingleFragmentManager.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理一个容器（FrameLayout）中叠放的 BaseFragment 页面。
 * <p>
 * 页面栈直接取自 FragmentManager 中该容器的页面，所以同一个 Activity 中新建的多个 SingleFragmentManager
 * 看到的是同一个栈。事务立即提交，操作后 getFragmentNum() 即为最新数量。
 * <p>
 * 非浮层页面逐个进入 FragmentManager 回退栈：返回键（PnMainActivity.onBackEvent 之后的 super.onBackPressed()）
 * 出栈时关闭最上层页面并显示下面的页面。浮层页面（等待、权限）由代码关闭，不进回退栈。
 */
public class SingleFragmentManager {

    private static final String TAG = "PnSDK SingleFragmentManager";

    private final FrameLayout mFrameLayout;
    private final FragmentManager mFragmentManager;
    private final int mContainerId;

    public SingleFragmentManager(FrameLayout frameLayout, FragmentManager fragmentManager) {
        this.mFrameLayout = frameLayout;
        this.mFragmentManager = fragmentManager;
        // Pages are both added to and later found by this id.
        this.mContainerId = frameLayout.getId();
    }

    /**
     * 在最上层打开页面。
     *
     * @param overlay true：浮在当前页面之上（等待、权限页面），下面的页面保持可见；false：隐藏下面的页面
     */
    public void show(Class<? extends BaseFragment> fragmentClass, Bundle bundle, boolean overlay) {
        PnLog.d(TAG, "show: " + fragmentClass.getName() + " overlay: " + overlay);
        BaseFragment fragment = newFragment(fragmentClass, bundle);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Hiding happens in the same transaction that is pushed to the back stack, so popping that
        // entry shows the pages below again.
        if (!overlay) {
            for (BaseFragment f : getFragments()) {
                transaction.hide(f);
            }
        }
        transaction.add(mContainerId, fragment, fragmentClass.getName());
        if (!overlay) {
            // Overlays skip the back stack, so the back key never pops them, and they must be
            // closed through removeFragment or removeFragmentByName.
            transaction.addToBackStack(backStackName(fragment));
        }
        commit(transaction);
    }

    /**
     * 关闭容器中的全部页面，只留下新打开的页面。
     */
    public void replaceFragment(Class<? extends BaseFragment> fragmentClass, Bundle bundle) {
        PnLog.d(TAG, "replaceFragment: " + fragmentClass.getName());
        BaseFragment fragment = newFragment(fragmentClass, bundle);
        // Pops every back stack entry, closing all non-overlay pages, before the replace. replace
        // then also removes fragments still left in the container, such as overlays.
        mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        commit(mFragmentManager.beginTransaction()
                .replace(mContainerId, fragment, fragmentClass.getName())
                .addToBackStack(backStackName(fragment)));
    }

    public void removeFragment(BaseFragment fragment) {
        PnLog.d(TAG, "removeFragment: " + fragment);
        List<BaseFragment> removeList = new ArrayList<>();
        // A fragment that is not in this container, or is already being removed, is ignored, and
        // remove then does nothing.
        if (getFragments().contains(fragment)) {
            removeList.add(fragment);
        }
        remove(removeList);
    }

    /**
     * 按类名关闭页面（如等待页面）。
     */
    public void removeFragmentByName(String className) {
        PnLog.d(TAG, "removeFragmentByName: " + className);
        List<BaseFragment> removeList = new ArrayList<>();
        for (BaseFragment f : getFragments()) {
            // This compares fully qualified class names, the same string show uses as the tag, and
            // it closes every instance of that class.
            if (f.getClass().getName().equals(className)) {
                removeList.add(f);
            }
        }
        remove(removeList);
    }

    public int getFragmentNum() {
        return getFragments().size();
    }

    public void finishActivity() {
        Activity activity = getActivity();
        PnLog.d(TAG, "finishActivity: " + activity);
        if (activity != null) {
            activity.finish();
        }
    }

    // 移除页面，并显示剩下的最上层页面
    private void remove(List<BaseFragment> removeList) {
        if (removeList.isEmpty()) {
            return;
        }
        // 回退栈顶的页面出栈关闭，与返回键相同，栈中不留下已关闭的页面
        int count = mFragmentManager.getBackStackEntryCount();
        // Popping is used only when the single page is the newest back stack entry. E.g. with
        // stack A,B, closing B pops it and shows A again, while closing A takes the manual path
        // below.
        if (removeList.size() == 1 && count > 0 && backStackName(removeList.get(0))
                .equals(mFragmentManager.getBackStackEntryAt(count - 1).getName())) {
            mFragmentManager.popBackStackImmediate();
            return;
        }
        // rest keeps the open order, so its last element is the new top page.
        List<BaseFragment> rest = getFragments();
        rest.removeAll(removeList);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (BaseFragment f : removeList) {
            transaction.remove(f);
        }
        if (!rest.isEmpty()) {
            BaseFragment top = rest.get(rest.size() - 1);
            // Only the top page is shown again; pages hidden further down stay hidden.
            if (top.isHidden()) {
                transaction.show(top);
            }
        }
        // This transaction is not added to the back stack, so commitNow is allowed and the change
        // takes effect before the method returns.
        transaction.commitNowAllowingStateLoss();
    }

    // 进入回退栈的事务不能 commitNow，提交后立即执行
    private void commit(FragmentTransaction transaction) {
        // State loss is accepted, so a commit made after the activity saved its state is not
        // rejected.
        transaction.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
    }

    private static String backStackName(BaseFragment fragment) {
        // Both pushing and remove call this, so the two always derive the name the same way.
        return String.valueOf(fragment.hashCode());
    }

    private BaseFragment newFragment(Class<? extends BaseFragment> fragmentClass, Bundle bundle) {
        // Creating the page through the fragment factory requires the class to be instantiable by
        // it; the default factory needs a public no-argument constructor.
        BaseFragment fragment = (BaseFragment) mFragmentManager.getFragmentFactory()
                .instantiate(fragmentClass.getClassLoader(), fragmentClass.getName());
        fragment.setArguments(bundle);
        fragment.setSingleFragmentManager(this);
        return fragment;
    }

    // 容器中仍在显示栈里的页面，按打开顺序
    private List<BaseFragment> getFragments() {
        List<BaseFragment> list = new ArrayList<>();
        for (Fragment f : mFragmentManager.getFragments()) {
            // Excluding fragments that are being removed keeps pages from a pending pop or removal
            // out of the stack and the count.
            if (f instanceof BaseFragment && f.getId() == mContainerId && !f.isRemoving()) {
                list.add((BaseFragment) f);
            }
        }
        return list;
    }

    private Activity getActivity() {
        Context context = mFrameLayout.getContext();
        // Unwraps ContextWrapper layers until an Activity is found, and returns null if the chain
        // ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
