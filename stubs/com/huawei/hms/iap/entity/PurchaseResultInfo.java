/*
 * Stand-in for the Huawei HMS IAP SDK (PurchaseResultInfo), which no registry serves here: the
 * outcome of one payment. Return codes used by the project: 0 = paid, 60000 = cancelled by the
 * user, -1 / 1 / 60051 = already owned, anything else = failed.
 */
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {

    private final int returnCode;
    private final String inAppPurchaseData;
    private final String inAppDataSignature;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData, String inAppDataSignature) {
        this.returnCode = returnCode;
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppDataSignature = inAppDataSignature;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }
}
