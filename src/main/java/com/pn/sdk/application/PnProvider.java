/*
 * Starts the SDK without code in the game. The provider's onCreate sets up PnSP with the context
 * and then passes the application context to PnApplication. Every query, insert, delete and update
 * returns null or 0, so the provider exposes no data.
 */
package com.pn.sdk.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pn.sdk.utils.PnSP;

/**
 * SDK 自启动：系统在 Application.onCreate 之前创建清单中声明的 ContentProvider，
 * 这里把 Application 交给 PnApplication.initPnProvider，游戏无需手动接入。
 */
public class PnProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        PnSP.init(getContext());
        PnApplication.initPnProvider(getContext().getApplicationContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
