/*
 * Asks a gateway service for the app's privacy settings on a background thread and stores the
 * answer in static state. That state is the popupEnabled switch plus the three agreement addresses
 * inherited from AppUrls. A caller gets the singleton and calls fetchPrivacyUrls with an app key
 * and a ResultCallback. onResult then says whether the addresses were replaced. The network check
 * runs first, and readStream turns the response body into text for JSON parsing.
 */
package app.privacy2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.callback.ResultCallback;
import app.links.AppUrls;
import app.support.PrivacyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyManager extends AppUrls {

    private static volatile PrivacyManager instance;
    /**
     * Starts true and is set by each 200 response that parses as JSON. It becomes true when
     * FAIR_OPEN is "YES" or missing, and false for any other value. Every other outcome leaves it
     * unchanged.
     */
    public static boolean popupEnabled = true;//默认为true:开启隐私协议弹窗

    /**
     * Both null checks run while holding the class lock, so concurrent callers are serialized and
     * all receive the same instance.
     */
    public static PrivacyManager getInstance() {
        synchronized (PrivacyManager.class) {
            if (instance == null) {
                synchronized (PrivacyManager.class) {
                    if (instance == null) {
                        instance = new PrivacyManager();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Ends every line with a newline, so a body of "a\r\nb" becomes "a\nb\n", and an empty body
     * yields "". Bytes are decoded with the platform default charset.
     */
    private String readStream(InputStream inStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String line = "";
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            // Closing the reader also closes the connection's input stream, and the finally block
            // does this even when readLine throws.
            reader.close();
        }
        return sb.toString();
    }

    /**
     * 检查网络连接
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean capability = false;
        // Below API 23 the check is skipped and the method reports no network, so fetchPrivacyUrls
        // fails at once on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                // Only a validated network counts: a connected network whose internet access the
                // system has not confirmed gives false.
                capability = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return capability;
    }


    /**
     *
     * 作用：请求获取后台服务端配置的隐私协议地址
     */
    public void fetchPrivacyUrls(final Activity activity, final String fair_app_key, final ResultCallback callback) {
        //检查网络连接
        // This early failure is reported on the caller's thread, before any worker thread starts.
        if (!isNetworkAvailable(activity)) {
            PrivacyLogger.log("请求隐私协议地址", "当前没有网络");
            callback.onResult(false);
            return;
        }
        // From here on, the callback runs on this new thread rather than the caller's, so a
        // callback that touches views must post back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    // The base address can be overridden with the privacy.gateway system property,
                    // and "privacyurl" is always appended to whichever base is used.
                    final String requestPath = System.getProperty("privacy.gateway", "https://gateway.studio.example/api/sys/properties/") + "privacyurl";
                    URL url = new URL(requestPath);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestProperty("fair_app_key",fair_app_key);
                    con.setUseCaches(false);
                    con.setRequestMethod("GET");
                    // Connect and read each give up after one second, and the timeout ends in the
                    // SocketTimeoutException handler.
                    con.setConnectTimeout(1000);
                    con.setReadTimeout(1000);
                    con.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");
                    // Any status other than 200, including other 2xx codes, goes to the failure
                    // branch.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            String result = readStream(con.getInputStream());
                            JSONObject jsonObject = new JSONObject(result);
                            try {
                                //是否开启隐私协议弹窗
                                String open = jsonObject.getString("FAIR_OPEN");//获取结点的值
                                if (open.equals("YES")) {
                                    PrivacyManager.popupEnabled = true;//开启隐私协议弹窗
                                    PrivacyLogger.log("当前App开启了隐私协议弹窗功能", popupEnabled + "");
                                } else {
                                    PrivacyManager.popupEnabled = false;//关闭隐私协议弹窗
                                    PrivacyLogger.log("当前App关闭了隐私协议弹窗功能", popupEnabled + "");
                                }
                            } catch (Exception e2) {
                                PrivacyManager.popupEnabled = true;//默认开启隐私协议弹窗
                                PrivacyLogger.log("是否开启隐私协议获取失败", "默认开启");
                            }
                            try {
                                // With a null fallback, optString returns null when FAIR_STATE is
                                // absent. The equals call then throws the NullPointerException
                                // handled below.
                                String state = jsonObject.optString("FAIR_STATE", null);//获取结点的值
                                // Only the exact string "OK" accepts the payload, and only then
                                // are the three inherited static addresses replaced.
                                if (state.equals("OK")) {
                                    // A missing address key throws JSONException. It bypasses the
                                    // NullPointerException handler and reaches the outer
                                    // JSONException catch, which reports false.
                                    privacyPopupUrl = jsonObject.getString("PRIVACY_POPUP");
                                    privacyAgreementUrl = jsonObject.getString("PRIVACY_AGREEMENT");
                                    userAgreementUrl = jsonObject.getString("USER_AGREEMENT");
                                    PrivacyLogger.log("请求隐私协议地址成功", "PRIVACY_POPUP：" + privacyPopupUrl);
                                    PrivacyLogger.log("请求隐私协议地址成功", "PRIVACY_AGREEMENT：" + privacyAgreementUrl);
                                    PrivacyLogger.log("请求隐私协议地址成功", "USER_AGREEMENT：" + userAgreementUrl);
                                    callback.onResult(true);
                                } else {
                                    callback.onResult(false);
                                }
                            } catch (NullPointerException nullPointerException) {
                                PrivacyLogger.log("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码正常，但内部状态码\"FAIR_STATE\"不存在，数据不合法：--->" + result);//不合法
                                callback.onResult(false);
                            }
                        } catch (JSONException e) {
                            PrivacyLogger.log("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码为200，正常，但对返回内容解析转JSON时报错！");
                            e.printStackTrace();
                            callback.onResult(false);
                        } catch (IOException e) {
                            PrivacyLogger.log("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码为200，正常，但流读取返回内容时报错！");
                            e.printStackTrace();
                            callback.onResult(false);
                        }
                    } else {
                        // getResponseCode returns the status already received here; it does not
                        // send the request again.
                        PrivacyLogger.log("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码异常：" + con.getResponseCode());
                        callback.onResult(false);
                    }
                } catch (SocketTimeoutException e) {
                    PrivacyLogger.log("请求隐私协议地址", "链接超时！");
                    e.printStackTrace();
                    callback.onResult(false);
                } catch (Exception e) {
                    PrivacyLogger.log("请求隐私协议地址", "游戏内向服务端请求隐私协议地址报错啦！");
                    e.printStackTrace();
                    callback.onResult(false);
                } finally {
                    // con is still null if building the URL or opening the connection failed, so
                    // it is checked before disconnect.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }
}
