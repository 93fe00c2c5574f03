/*
 * Gets the device's OAID through the MdidSdkHelper identifier SDK and passes it to an
 * AppIdsUpdater callback. The constructor checks the CPU ABI and loads the native library only on
 * non-x86 devices, and the resulting flag decides whether onSupport reads any identifiers at all.
 * getDeviceIds initialises the certificate from the "oaid_cert" config value, sets a global
 * timeout and calls InitSdk. Depending on the returned code, either the SDK calls onSupport itself
 * or the helper calls it directly with a new IdSupplierImpl. onSupport stores the support, limit
 * and permission flags on the instance before handing the OAID, which may be null, to the updater.
 */
package com.pn.sdk.thirdHelper;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * OAID获取
 *
 * InitSdk返回码说明：
 *             1008610：获取接口是同步的，SDK内部会回调onSupport
 *             1008611：不支持的设备厂商
 *             1008612：不支持的设备
 *             1008613：加载配置文件出错
 *             1008614：获取接口是异步的，SDK内部会回调onSupport
 *             1008615：sdk调用出错
 *             1008616：证书未初始化或证书无效
 */
public class OaidHelper implements IIdentifierListener {

    private static final String TAG = "PnSDK OaidHelper";
    /**
     * OAID帮助类版本号
     * */
    public static final int HELPER_VERSION_CODE = 20240310;

    /**
     * OAID初始化证书是否已初始化
     */
    private boolean isCertInit = false;

    /**
     * 当前CPU架构是否支持（非x86）
     */
    private boolean isArchSupport = false;

    /**
     * 是否支持OAID
     * */
    private boolean isSupported = false;

    /**
     * 是否限制广告追踪
     * */
    private boolean isLimited = false;

    /**
     * 是否支持获取OAID权限
     * */
    private boolean isSupportRequestOAIDPermission = false;

    /**
     * Both hold System.nanoTime() readings despite the name, so their difference is in
     * nanoseconds; because they are static, a call on any instance overwrites the values seen by
     * every other instance.
     */
    public static long startTimeMillis,endTimeMillis;

    /**
     * Passed as the log switch to InitSdk; it starts as PnLog.DEBUG and can be changed before
     * getDeviceIds runs.
     */
    public boolean isSDKLogOn = PnLog.DEBUG;
    private final AppIdsUpdater appIdsUpdater;

    public OaidHelper(AppIdsUpdater appIdsUpdater) {
        // Must run first because it sets isArchSupport, which both the version check below and
        // onSupport read.
        loadLibrary("msaoaidsec");
        if(isArchSupport){
            // A mismatch between the SDK's SDK_VERSION_CODE and HELPER_VERSION_CODE is only
            // logged; construction continues either way.
            if (MdidSdkHelper.SDK_VERSION_CODE != HELPER_VERSION_CODE){
                PnLog.e(TAG,"SDK version not match. OaidSDK: " + MdidSdkHelper.SDK_VERSION_CODE
                        + " OaidHelper:" + HELPER_VERSION_CODE);
            }
        }
        this.appIdsUpdater = appIdsUpdater;
    }

    private void loadLibrary(String lib) {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection; if
            // any reflective step throws before the flag is assigned, isArchSupport keeps its
            // false default.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", new Class<?>[] { String.class, String.class });
            String abi = (String) get.invoke(clazz, new Object[]{ "ro.product.cpu.abi", "" });

            // contains matches both "x86" and "x86_64", and both skip System.loadLibrary; an empty
            // ABI string does not match, so the library is loaded.
            if(abi.contains("x86")) {
                isArchSupport = false;
            }else {
                isArchSupport = true;
                PnLog.d(TAG,"System.loadLibrary(" + lib + ")");
                System.loadLibrary(lib);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();

        }
        if (!isArchSupport) {
            PnLog.w(TAG,"Arch: x86");
        } else {
            PnLog.i(TAG,"Arch: Not x86");
        }
    }

    /**
     * 获取OAID
     * */
    public void getDeviceIds(Context cxt){
        PnLog.d(TAG,"getDeviceIds() ");
        // Only the OAID is requested, although onSupport still reads VAID and AAID from the
        // supplier.
        getDeviceIds(cxt, true, false, false);
    }

    private void getDeviceIds(Context cxt,
                              boolean isGetOAID,
                              boolean isGetVAID,
                              boolean isGetAAID) {

        startTimeMillis = System.nanoTime(); // 开始时间
        int errCode = 0;
        // 初始化证书
        if (!isCertInit) {
           try{
               startTimeMillis = System.nanoTime(); // 开始时间
               String cert = PnConfigParameterUtil.getConfig("oaid_cert");
               if (!TextUtils.isEmpty(cert)) {
                   PnLog.d(TAG,"OIAD初始化证书");
                   // The certificate is logged only after PnUtils.replaceStar has masked it.
                   PnLog.d(TAG,"证书字符串：" + PnUtils.replaceStar(cert));
                   isCertInit = MdidSdkHelper.InitCert(cxt, cert);
               }
               else {
                   PnLog.d(TAG,"证书字符串空");
               }
           }catch (Error e){
               e.printStackTrace();
           }

            if (!isCertInit) {
                PnLog.w(TAG,"getDeviceIds: cert init failed");
            }
        }

        try {
            //设置全局的超时时间
            MdidSdkHelper.setGlobalTimeout(5000);
        }catch (Error e){
            e.printStackTrace();
        }

        try {
           // 开始调用
           errCode = MdidSdkHelper.InitSdk(cxt,
                   isSDKLogOn,
                   /** 是否获取OAID信息 */
                   isGetOAID,
                   /** 是否获取VAID信息 */
                   isGetVAID,
                   /** 是否获取AAID信息 */
                   isGetAAID,
                   this);
        }catch (Error e){
            e.printStackTrace();
        }finally {
            PnLog.d(TAG,"Time Consume:" + (endTimeMillis - startTimeMillis));
        }

        // For codes after which the SDK will not call back, onSupport is called directly with this
        // new supplier so that the updater still runs; what that supplier reports is defined by
        // the SDK.
        IdSupplier errSupplier = new IdSupplierImpl();
        // Codes 1008614 and 1008610 rely on the SDK calling onSupport itself; 1008616 and any
        // unlisted code only log, so the updater is not called in those cases.
        if (errCode == 1008614) {
            PnLog.i(TAG,"获取接口是异步的，SDK内部会回调onSupport");

        } else if (errCode == 1008612) {
            PnLog.w(TAG,"不支持的设备, SDK内部不会回调onSupport");
            onSupport(errSupplier);

        } else if (errCode == 1008611) {
            PnLog.w(TAG,"不支持的设备厂商, SDK内部不会回调onSupport");
            onSupport(errSupplier);

        } else if (errCode == 1008613) {
            PnLog.w(TAG,"加载配置文件出错, SDK内部不会回调onSupport");
            onSupport(errSupplier);

        } else if (errCode == 1008610) {
            PnLog.i(TAG,"获取接口是同步的，SDK内部会回调onSupport");

        } else if (errCode == 1008615) {
            PnLog.w(TAG,"sdk调用出错, SDK内部不会回调onSupport");
            onSupport(errSupplier);

        } else if (errCode == 1008616) {
            PnLog.w(TAG,"证书未初始化或证书无效，SDK内部不会回调onSupport");

        } else {
            PnLog.w(TAG,"getDeviceIds: unknown code: " + errCode);
        }
    }

    /**
     * 结果回调
     * */
    @Override
    public void onSupport(IdSupplier idSupplier) {
        // Both early returns happen before endTimeMillis is set, so getTimeConsume keeps returning
        // the previous result.
        if (idSupplier == null) {
            PnLog.w(TAG,"onSupport: supplier is null");
            return;
        }
        if (appIdsUpdater == null) {
            PnLog.w(TAG,"onSupport: callbackListener is null");
            return;
        }

        endTimeMillis = System.nanoTime(); // 结束时间

        boolean isSupport = false;
        boolean isLimit = false;
        String oaid = null;
        String vaid = null;
        String aaid = null;
        // On x86 nothing is read from the supplier, so the updater receives null and both flags
        // are stored as false.
        if(isArchSupport){
            isSupport = idSupplier.isSupported();
            isLimit = idSupplier.isLimited();
            oaid = idSupplier.getOAID();
            vaid = idSupplier.getVAID();
            aaid = idSupplier.getAAID();

        }

        // Dividing nanoseconds by 1,000,000 gives milliseconds; for example, a difference of
        // 2,500,000 ns is logged as 2.5ms.
        float timeConsume = (float) (endTimeMillis - startTimeMillis) / 1000000;

        final String ids =  "support: " + (isSupport ? "true" : "false") +
                "\nlimit: " + (isLimit ? "true" : "false") +
                "\nIs arch Support: " + (!isArchSupport ? "false" : "true") +
                "\nOAID: " + oaid +
                "\nVAID: " + vaid +
                "\nAAID: " + aaid +
                "\nTime Consume: " + timeConsume + "ms" +
                "\n";
        PnLog.d(TAG,"onSupport: ids: \n" + ids);

        setIsSupported(isSupport);
        setIsLimited(isLimit);
        // This value is read from the supplier even when isArchSupport is false, unlike the fields
        // above.
        setSupportRequestOAIDPermission(idSupplier.isSupportRequestOAIDPermission());
        // The updater runs last, after the flags are stored, so getters called from inside
        // onIdsValid already see this result.
        appIdsUpdater.onIdsValid(oaid);
    }

    /**
     * 获取耗时
     */
    public long getTimeConsume(){return endTimeMillis - startTimeMillis;}

    /**
     * 加载assets文件
     * */
    public static String loadPemFromAssetFile(Context context, String asset) {
        try {
            // Each line is appended with '\n', so the result ends in a newline even when the asset
            // does not; an IOException returns "" instead.
            InputStream in = context.getAssets().open(asset);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                sb.append(readLine);
                sb.append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            PnLog.e(TAG,"loadPemFromAssetFile failed");
        }
        return "";
    }


    /**
     * 结果回调
     */
    public interface AppIdsUpdater {

        /**
         * Receives the supplier's OAID, or null when the architecture check failed.
         */
        void onIdsValid(String oaid);
    }

    public boolean isArchSupport() {
        return isArchSupport;
    }

    /**
     * 申请获取OAID权限
     * */
    public void requestOAIDPermission(Context appcontext, IPermissionCallbackListener listener){
        // Delegates directly to the SDK; getIsSupportRequestOAIDPermission tells whether this is
        // supported, but only after onSupport has run.
        MdidSdkHelper.requestOAIDPermission(appcontext, listener);
    }

    /**
     * 获取OAID是否支持
     * */
    public boolean getIsSupported() {
        return isSupported;
    }

    /**
     * 设置OAID是否支持
     * */
    public boolean setIsSupported(boolean isSupported) {
        // Each setter returns the value it has just stored.
        this.isSupported = isSupported;
        return isSupported;
    }

    /**
     * 获取定向广告状态
     * */
    public boolean getIsLimited() {
        return isLimited;
    }

    /**
     * 设置定向广告状态
     * */
    public boolean setIsLimited(boolean isLimited) {
        this.isLimited = isLimited;
        return isLimited;
    }

    /**
     * 是否支持获取oaid权限
     */
    public boolean getIsSupportRequestOAIDPermission() {
        return isSupportRequestOAIDPermission;
    }

    /**
     * 设置是否支持获取oaid权限
     */
    public void setSupportRequestOAIDPermission(boolean isSupportRequestOAIDPermission) {
        this.isSupportRequestOAIDPermission = isSupportRequestOAIDPermission;
    }

}
