package com.pn.sdk.activitys;

import androidx.appcompat.app.AppCompatActivity;

/**
 * SDK 页面的基类（PnMainActivity、微信回调页面）。
 */
public class BaseActivity extends AppCompatActivity {
}
