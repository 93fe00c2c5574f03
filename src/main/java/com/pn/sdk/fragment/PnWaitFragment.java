package com.pn.sdk.fragment;

/**
 * 等待页面（wait.html），浮在当前页面之上，由 JsApi 按类名关闭。
 * 返回键由 PnMainActivity 处理：等待页面在最上层时提示退出游戏（PnUtils.isExitGame）。
 */
public class PnWaitFragment extends BaseFragment {
}
