/*
 * Lets a visible fragment use the back press to pop its own child back stack, searching depth
 * first from the topmost top-level fragment. It returns false when no visible fragment at any
 * depth has child entries.
 */
package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * 返回键先交给可见的 Fragment 处理：可见 Fragment 的子 Fragment 回退栈不为空时，先回退子页面。
 */
public class PnBackHandlerHelper {

    private static final String TAG = "PnSDK PnBackHandlerHelper";

    /**
     * @return true：返回事件已被 Fragment 处理
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // The walk starts from the last fragment in the list, so the newest visible page gets the
        // first chance.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment == null || !fragment.isAdded() || !fragment.isVisible()) {
                continue;
            }
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            // Deeper levels go first, so a grandchild stack is popped before this fragment's own
            // child stack.
            if (handleBackPress(childFragmentManager)) {
                return true;
            }
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                PnLog.d(TAG, "回退子页面: " + fragment);
                // popBackStack runs asynchronously, and the method reports the event as handled
                // without waiting for the pop.
                childFragmentManager.popBackStack();
                return true;
            }
        }
        return false;
    }
}
