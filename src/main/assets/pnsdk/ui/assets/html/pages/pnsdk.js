/*
 * pnsdk.js: the one script every SDK page loads.
 *
 * Bridge: PnSDK.call(method, args) sends {method, promiseId, ...args} as a JSON string to
 * PnSDKNative.Method; native answers by running PnSDK.resolvePromise({promiseId, result, error}).
 * Methods native never answers (save, notify, close, trackSignIn, androidToast, ...) go the same
 * way; their promise just stays open. A page that handles the back key defines
 * PnSDK.proceeBackNavigation itself (native checks whether it exists).
 *
 * Platform server: its address is pn_server in pnsdk/config.json, which params() carries as the
 * text "config". Requests are form-encoded, answers are JSON.
 */
(function () {
    var waiting = {};
    var count = 0;

    // 提示文字，init.html 用 translate 交给原生（SP translateContent），toast.html 按 key 取用
    var TEXTS = {
        en: {
            BYE: "Signed out.",
            ERROR_NOT_LOGIN: "Please sign in first.",
            ALERT_INSTALL_FB: "Please install Facebook first.",
            ALERT_INSTALL_INSTAGRAM: "Please install Instagram first.",
            STOREVIEW_ALERT: "Thank you for your review.",
            ERROR_INFO: "Payment failed (%s). Please restart the game and try again.",
            ERROR_INFO_RETRY: "Payment failed (%s). Please try again.",
            ERROR_GOOGLE_12500: "Google sign-in failed.",
            ERROR_GOOGLE_12501: "Google sign-in was cancelled.",
            ERROR_GOOGLE_12502: "Google sign-in is already in progress."
        },
        zh: {
            BYE: "已退出登录。",
            ERROR_NOT_LOGIN: "请先登录。",
            ALERT_INSTALL_FB: "请先安装 Facebook。",
            ALERT_INSTALL_INSTAGRAM: "请先安装 Instagram。",
            STOREVIEW_ALERT: "感谢您的评价。",
            ERROR_INFO: "支付失败（%s），请重启游戏后再试。",
            ERROR_INFO_RETRY: "支付失败（%s），请重试。",
            ERROR_GOOGLE_12500: "Google 登录失败。",
            ERROR_GOOGLE_12501: "Google 登录已取消。",
            ERROR_GOOGLE_12502: "Google 登录进行中。"
        }
    };

    // native answers an empty object as the text "{}", a JSON object as an object
    function toObject(value) {
        if (value && typeof value === "object") return value;
        try {
            return JSON.parse(value || "{}") || {};
        } catch (e) {
            return {};
        }
    }

    window.PnSDK = {
        call: function (method, args) {
            var promiseId = "p" + (++count) + "_" + Date.now();
            var json = Object.assign({}, args || {}, {method: method, promiseId: promiseId});
            return new Promise(function (resolve, reject) {
                waiting[promiseId] = {resolve: resolve, reject: reject};
                PnSDKNative.Method(JSON.stringify(json));
            });
        },

        // called by native: a non-empty error rejects, anything else resolves with result
        resolvePromise: function (obj) {
            var p = waiting[obj.promiseId];
            if (!p) return;
            delete waiting[obj.promiseId];
            if (obj.error) {
                p.reject(obj.error);
            } else {
                p.resolve(obj.result);
            }
        },

        pageData: function () {
            return PnSDK.call("pageData").then(toObject);
        },

        params: function () {
            return PnSDK.call("params").then(toObject);
        },

        // persistence true: SharedPreferences; false: the temporary cache
        get: function (key, persistence) {
            return PnSDK.call("get", {key: key, defaultvalue: "", persistence: persistence})
                .then(function (value) { return value == null ? "" : value; });
        },

        save: function (key, value, persistence) {
            PnSDK.call("save", {key: key, value: value, persistence: persistence});
        },

        notify: function (notice, data) {
            var args = {notice: notice};
            if (data !== undefined) args.data = typeof data === "string" ? data : JSON.stringify(data);
            PnSDK.call("notify", args);
        },

        close: function () {
            PnSDK.call("close");
        },

        // fields given: POST form-encoded; no fields: GET. Resolves with the JSON answer,
        // rejects when the answer carries "error".
        server: function (path, fields) {
            return PnSDK.params().then(function (p) {
                var base = toObject(p.config).pn_server || "";
                var init = {};
                if (fields) {
                    var body = new URLSearchParams();
                    Object.keys(fields).forEach(function (k) {
                        var v = fields[k];
                        if (v == null) return;
                        body.append(k, typeof v === "object" ? JSON.stringify(v) : String(v));
                    });
                    init = {method: "POST", body: body};
                }
                return fetch(base + path, init);
            }).then(function (res) {
                return res.json();
            }).then(function (answer) {
                if (answer.error) throw answer.error;
                return answer;
            });
        },

        // 登录完成：jwt 存 SP，privateSigned 存缓存，上报登录，通知游戏
        signedIn: function (jwt) {
            PnSDK.save("jwt", jwt, true);
            PnSDK.save("privateSigned", "true", false);
            PnSDK.call("trackSignIn", {jwt: jwt});
            PnSDK.notify("PnSDKPassportNotification");
        },

        jwtPayload: function (jwt) {
            try {
                var s = jwt.split(".")[1].replace(/-/g, "+").replace(/_/g, "/");
                while (s.length % 4) s += "=";
                return JSON.parse(atob(s));
            } catch (e) {
                return {};
            }
        },

        texts: function (lang) {
            return String(lang || "").indexOf("zh") === 0 ? TEXTS.zh : TEXTS.en;
        },

        // term.html、term_cn.html: pageData {sdkOpenTerm: true}: SDK 启动时打开，等待用户同意或拒绝（拒绝时原生退出游戏）
        termPage: function () {
            PnSDK.pageData().then(function (data) {
                if (data.sdkOpenTerm) {
                    document.getElementById("choice").hidden = false;
                    // 必须做出选择，返回键不处理
                    PnSDK.proceeBackNavigation = function () {};
                } else {
                    document.getElementById("closeOnly").hidden = false;
                }
            });
        },

        termAnswer: function (agree) {
            PnSDK.notify("PnSDKTermNotification", {agree: agree});
            PnSDK.close();
        }
    };
})();
