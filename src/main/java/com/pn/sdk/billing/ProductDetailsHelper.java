/*
 * Converts Play Billing product details into the SDK's own ProductDetails by writing selected
 * fields into a JSON object and passing its text to the ProductDetails constructor. Price strings
 * from Play or from NumberFormat pass through cleanDecimalPoints, which trims trailing fractional
 * zeros and leaves the listed Arab-region currencies untouched. formatPrice builds a currency
 * string from micros using the default locale, with a plain-number fallback. getPriceDouble turns
 * micros into a double cut to two decimals.
 */
package com.pn.sdk.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsHelper {
    private static final String TAG = "PnSDK ProductDetailsHelper";
    /**
     * Google谷歌的ProductDetails列表转换成本SDK的ProductDetails列表
     */
    public static List<ProductDetails> convertToPnProductDetailsList(List<com.android.billingclient.api.ProductDetails> googleDetailsList) {
        // A null or empty input returns null, not an empty list, so callers must handle null.
        if (googleDetailsList == null || googleDetailsList.size() == 0) return null;
        List<ProductDetails> pnDetailsList = new ArrayList<>();
        for (com.android.billingclient.api.ProductDetails googleDetails : googleDetailsList) {
            ProductDetails pnDetails = convertToPnProductDetails(googleDetails);
            // Entries whose conversion returned null are skipped, so the result can be shorter
            // than the input.
            if (pnDetails != null) pnDetailsList.add(pnDetails);
        }
        return pnDetailsList;
    }

    /**
     * Google谷歌的ProductDetails转换成本SDK的ProductDetails
     */
    private static ProductDetails convertToPnProductDetails(com.android.billingclient.api.ProductDetails productDetails){
        if (productDetails == null){
            PnLog.e(TAG, "convertToPnProductDetails productDetails cannot be null");
            return null;
        }
        // pnDetails stays null if any JSON put throws, and the list conversion then drops this
        // product.
        ProductDetails pnDetails = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productDetails.getProductId());
            jsonObject.put("type", productDetails.getProductType());
            // For a one-time product with no offer details, only productId and type are written,
            // and a ProductDetails is still built from that partial JSON.
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)){
                com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails detail= productDetails.getOneTimePurchaseOfferDetails();
                if (detail != null){
                    long price_amount_micros = detail.getPriceAmountMicros();
                    String price_currency_code = detail.getPriceCurrencyCode();
                    PnLog.d(TAG, "---------------------------");
                    PnLog.d(TAG, "消费产品项：" + productDetails.getProductId());
                    // displayPrice is Play's own localized text after trimming, while price is
                    // derived separately from micros. The two can differ: for 1.999
                    // micros-derived, price is 1.99 but displayPrice keeps Play's rounding.
                    jsonObject.put("displayPrice", cleanDecimalPoints(price_currency_code, detail.getFormattedPrice()));
                    jsonObject.put("price", getPriceDouble(price_amount_micros));
                    jsonObject.put("price_symbol", PnUtils.getCurrencySymbol(price_currency_code));
                    jsonObject.put("price_amount_micros", price_amount_micros);
                    jsonObject.put("price_currency_code", price_currency_code);
                    jsonObject.put("title", productDetails.getTitle());
                    jsonObject.put("description", productDetails.getDescription());
                }
            }
            // For subscriptions, only the first offer and that offer's first pricing phase supply
            // every price field. Later offers and phases are ignored.
            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
                List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> detailList = productDetails.getSubscriptionOfferDetails();
                if (detailList != null && detailList.size() > 0){
                    com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails detail = detailList.get(0);
                    long price_amount_micros = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    String price_currency_code = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    PnLog.d(TAG, "---------------------------");
                    PnLog.d(TAG, "订阅产品项：" + productDetails.getProductId());
                    jsonObject.put("displayPrice", cleanDecimalPoints(price_currency_code, detail.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()));
                    jsonObject.put("price", getPriceDouble(price_amount_micros));
                    jsonObject.put("price_symbol", PnUtils.getCurrencySymbol(price_currency_code));
                    jsonObject.put("price_amount_micros", price_amount_micros);
                    jsonObject.put("price_currency_code", price_currency_code);
                    jsonObject.put("title", productDetails.getTitle());
                    jsonObject.put("description", productDetails.getDescription());
                }
            }
            // The JSON text is the only input the SDK ProductDetails receives, so any field it
            // reads must be written above under the same key.
            pnDetails = new ProductDetails(jsonObject.toString());
        } catch (JSONException e) {
            PnLog.e(TAG, "ProductDetails convertTo PnProductDetails error:" + e.getMessage());
            e.printStackTrace();
        }
        return pnDetails;
    }

    /**
     * 格式化价格
     */
    public static String formatPrice(long priceAmountMicros, String priceCurrencyCode){
        String result = "";
        try {
            PnLog.d(TAG, "formatPrice()，格式化价格：formatPrice("+priceAmountMicros+","+priceCurrencyCode+")");
            // 将微单位转换为标准单位 (除以1,000,000)
            BigDecimal amount = BigDecimal.valueOf(priceAmountMicros)
                    .divide(BigDecimal.valueOf(1_000_000));

            // 创建带有货币格式的NumberFormat实例
            NumberFormat formatter = NumberFormat.getCurrencyInstance();

            // An unknown code makes Currency.getInstance throw IllegalArgumentException, and a
            // null code throws NullPointerException, which the generic catch handles. Both lead to
            // fallbackFormat.
            Currency currency = Currency.getInstance(priceCurrencyCode);
            formatter.setCurrency(currency);

            // 自动格式化（适合大多数国际货币）
            result = formatter.format(amount);

            PnLog.d(TAG, "初步格式化结果(未处理小数点后面的0): " + result);
            result = cleanDecimalPoints(priceCurrencyCode, result);

        } catch (IllegalArgumentException e) {
            PnLog.e(TAG, "格式化价格：无效的货币代码 " + priceCurrencyCode);
            e.printStackTrace();
            // 返回回退格式
            return fallbackFormat(priceCurrencyCode, priceAmountMicros);
        } catch (Exception e) {
            PnLog.e(TAG, "格式化价格失败：发生错误");
            e.printStackTrace();
            // 返回回退格式
            return fallbackFormat(priceCurrencyCode, priceAmountMicros);
        }
        PnLog.d(TAG, "格式化价格：formatPrice>> " + result);
        return result;
    }

    /**
     * The fallback output has no currency symbol. The code is used only for the Arab-currency
     * check in cleanDecimalPoints. Two fixed decimals are formatted first and then trimmed, for
     * example 1500000 gives "1.50" and then "1.5" under an English locale. If even this fails, the
     * result is "--".
     */
    private static String fallbackFormat(String code, long priceAmountMicros) {
        try {
            PnLog.d(TAG, "使用回退方案格式化价格");
            // 将微单位转换为标准单位 (除以1,000,000)
            BigDecimal amount = BigDecimal.valueOf(priceAmountMicros)
                    .divide(BigDecimal.valueOf(1_000_000));
            // 创建数字格式的NumberFormat实例
            NumberFormat formatter = NumberFormat.getNumberInstance();
            // 设置两位小数精度
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            // 格式化金额
            String formatted = formatter.format(amount);
            PnLog.d(TAG, "使用回退方案初步格式化结果(未处理小数点后面的0): " + formatted);
            formatted = cleanDecimalPoints(code, formatted);
            return formatted;
        } catch (Exception ex) {
            PnLog.e(TAG, "回退格式化也失败");
            ex.printStackTrace();
            return "--";
        }
    }

    /**
     * The text is split into prefix, first numeric run and suffix. Trailing zeros after a dot are
     * removed, the number is reformatted with the default locale, and the three parts are joined
     * again. A null or empty input, or one of the listed currency codes, is returned exactly as
     * given.
     */
    private static String cleanDecimalPoints(String code, String priceText) {
        // 特殊处理：当字符串为NULL或者空时，direct return即可
        if (priceText == null || priceText.isEmpty()) {
            return priceText;
        }

        // 特殊处理：阿拉伯货币，直接返回原始价格字符串
        if (!TextUtils.isEmpty(code) && (code.equals("AED") || code.equals("SAR") || code.equals("BHD")
                || code.equals("IQD") || code.equals("JOD") || code.equals("KWD")
                || code.equals("LYD") || code.equals("OMR") || code.equals("TND"))){
            PnLog.d(TAG, "阿拉伯国家货币，返回原始价格字符串: " + priceText);
            return priceText;
        }

        try {
            PnLog.d(TAG, "格式价格字符串，原始价格: " + priceText);

            // 使用正则表达式提取数字部分
            String numberPart = extractNumberPart(priceText);
            String currencySymbolBefore = "";
            String currencySymbolAfter = "";

            // 从原始字符串中提取货币符号（数字部分之前和之后）
            if (!numberPart.equals(priceText)) {
                int numberStart = priceText.indexOf(numberPart);
                if (numberStart > 0) {
                    currencySymbolBefore = priceText.substring(0, numberStart);
                    currencySymbolAfter = priceText.substring(numberStart + numberPart.length());
                } else {
                    // 货币符号在数字后面
                    currencySymbolBefore = "";
                    currencySymbolAfter = priceText.replace(numberPart, "");
                }
            } else {
                numberPart = priceText; // 如果没有找到货币符号，则整个字符串都是数字
            }

            // 处理数字部分：清理多余的小数点
            if (numberPart.indexOf(".") > 0) {
                // 去除数字小数点后面多余的0（如1.50=>1.5）
                numberPart = numberPart.replaceAll("0+?$", "");
                // 如果数字最后一位是小数点，则去掉(如100.)
                numberPart = numberPart.replaceAll("[.]$", "");

                // 当数字带有小数点时，需要确保格式正确
                if (numberPart.indexOf(".") > 0) {
                    try {
                        // 使用 NumberFormat 重新格式化数字部分，避免货币格式
                        double numericValue = Double.parseDouble(numberPart);
                        // Reformatting uses the default locale. Under a comma-decimal locale,
                        // "1.5" becomes "1,5", and up to ten fraction digits are kept.
                        NumberFormat numberFormat = NumberFormat.getNumberInstance();
                        numberFormat.setMinimumFractionDigits(0);
                        numberFormat.setMaximumFractionDigits(10); // 允许更多小数位精度
                        numberPart = numberFormat.format(numericValue);
                    } catch (NumberFormatException e) {
                        // 如果解析失败，返回原始字符串
                        PnLog.e(TAG, "解析数字部分失败: " + numberPart + "返回：" + priceText);
                        return priceText;
                    }
                }
            }

            // 重新组合字符串
            priceText = currencySymbolBefore + numberPart + currencySymbolAfter;
            PnLog.d(TAG, "格式后价格字符串: " + priceText);
            return priceText;

        } catch (Exception e) {
            PnLog.e(TAG, "cleanDecimalPoints 发生异常，返回原始价格字符串");
            e.printStackTrace();
            // 异常处理，返回原始字符串
            return priceText;
        }
    }

    /**
     * 提取字符串中的数字部分（包括小数点和千位分隔符）
     */
    private static String extractNumberPart(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        // 正则表达式匹配数字、小数点、逗号
        Pattern pattern = Pattern.compile("[0-9,.]+");
        Matcher matcher = pattern.matcher(str);

        if (matcher.find()) {
            return matcher.group();
        }

        return str;
    }

    /**
     * 微单位转换真实货币单位（两位小数），以Double类型返回
     * @param micros 谷歌内贷的微单位，Long类型
     * @return 真实货币单位（两位小数），以Double类型返回
     */
    public static double getPriceDouble(long micros){
        double price = (double) micros / 1000000;
        try {
            price = new BigDecimal(String.valueOf(price)).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
            PnLog.d(TAG, "微单位价格：" + micros + " >> 实际价格：" + price);
            return price;
        } catch (Exception e) {
            PnLog.e(TAG, "微单位价格转换发生异常：");
            e.printStackTrace();
        }
        return 0.00;
    }
}
