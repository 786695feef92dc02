/*
 * Shows two privacy dialogs, each a WebView page inside an AlertDialog: an agreement dialog with
 * agree and cancel views, and a viewing dialog with only a close view. The public schedule methods
 * store the activity and callback in fields and post a message. The handler later reads those
 * fields and builds the dialog, so the fields are shared between the caller and the handler.
 * Agreement is remembered through PreferenceHelper, so once the user has agreed, the dialog is
 * skipped and the listener is accepted at once. URL fetching is passed on to PrivacyManager.
 */
package app.privacy.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.PrivacyListener;
import app.callback.ResultCallback;
import app.callback.ViewCallback;
import app.links.AppUrls;
import app.privacy2.PrivacyManager;
import app.support.PreferenceHelper;
import app.support.PrivacyLogger;
import app.support.ResourceIds;

public class PrivacyDialogManager extends AppUrls {
    private volatile static PrivacyDialogManager uniqueInstance;
    /**
     * Set by scheduleAgreementDialog and read when message 1 is handled; a second call before the
     * message runs replaces both values, so both queued messages use the newer pair.
     */
    private Activity pendingActivity;
    private PrivacyListener pendingListener;
    /**
     * Same pattern for the viewing dialog, paired with message 2.
     */
    private Activity viewActivity;
    private ViewCallback viewCallback;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the singleton, and that thread runs the dialog-building code.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    showAgreementDialog(pendingActivity, pendingListener);
                    break;
                case 2:
                    showViewPolicyDialog(viewActivity, viewCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lazily creates the one instance, and with it the handler above, on the first caller's
     * thread.
     */
    public static synchronized PrivacyDialogManager getInstance() {
        if (uniqueInstance == null) {
            synchronized (PrivacyDialogManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new PrivacyDialogManager();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Builds the close-only dialog: picks the portrait or landscape layout, loads privacyPopupUrl
     * from AppUrls into its WebView, falls back to the bundled asset page on load errors and calls
     * onClose when the user closes it; any exception is logged and swallowed, so the callback is
     * not called in that case.
     */
    private void showViewPolicyDialog(final Activity activity, final ViewCallback callback) {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
            // The dialog is shown before its window content is set, so the custom layout replaces
            // the default content; setCancelable(false) stops back presses and outside taps from
            // closing it, leaving only the cancel view.
            dialog.show();
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            // With no window, nothing further is set up and the callback is never called.
            if (window != null) {
                WebView webContent;
                TextView tvCancel;
                // Portrait uses the _sp layout and ids, and any other orientation the _hp ones;
                // the ids must exist in the chosen layout, or the later calls on the found views
                // throw into the catch block.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    window.setContentView(ResourceIds.getLayoutId(activity, "dialog_initmate_wan_sp"));
                    webContent = window.findViewById(ResourceIds.getId(activity,"tv_content_wan_sp"));
                    tvCancel = window.findViewById(ResourceIds.getId(activity,"tv_cancel_wan_sp"));
                } else {
                    window.setContentView(ResourceIds.getLayoutId(activity, "dialog_initmate_wan_hp"));
                    webContent = window.findViewById(ResourceIds.getId(activity, "tv_content_wan_hp"));
                    tvCancel = window.findViewById(ResourceIds.getId(activity, "tv_cancel_wan_hp"));
                }
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                webContent.loadUrl(privacyPopupUrl);
                webContent.getSettings().setJavaScriptEnabled(true);
                // This onReceivedError overload takes a WebResourceRequest and is called by the
                // platform from API 23 on; each reported error switches the view to the local
                // asset page.
                webContent.setWebViewClient(new WebViewClient() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        PrivacyLogger.log("查看隐私弹窗","当前URL地址" + request.getUrl() + "错误，将加载默认地址。 Error：" + error.getErrorCode());
                        view.loadUrl("file:///android_asset/aiyagames_privacyhtml.html");
                    }

                    // Returning true keeps every link inside this WebView: the URL is loaded here
                    // rather than handed to another app.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url != "") {
                            view.loadUrl(url);
                            PrivacyLogger.log("查看隐私弹窗","当前跳转url为:" + url);
                        }
                        return true;
                    }
                });
                final ProgressBar progressBar = window.findViewById(ResourceIds.getId(activity, "aiyagames_progress_bar_wan"));
                // Shows the bar with the current percentage, 0 to 100, while loading and hides it
                // once progress reaches 100.
                webContent.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        if (newProgress == 100) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(newProgress);
                        }
                    }
                });
                // Cancel Button
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PrivacyLogger.log("查看隐私弹窗", "用户关闭隐私协议弹窗");
                        // Closes the dialog before notifying, so the callback runs with the dialog
                        // already gone; a null callback is allowed.
                        dialog.cancel();
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onClose();
                        }
                    }
                });
            }
        } catch (Exception e) {
            PrivacyLogger.log("查看隐私弹窗", "游戏内查看隐私协议弹窗报错啦");
            e.printStackTrace();
        }

    }

    /**
     * Decides whether to ask: when PrivacyManager.popupEnabled is false, or a stored isAuthUser
     * value exists, onAccept is called without a dialog; otherwise the agreement dialog is built
     * like the viewing one, with an extra agree view.
     */
    private void showAgreementDialog(final Activity activity,final PrivacyListener listener) {
        try {
            if (!PrivacyManager.popupEnabled) {
                listener.onAccept();
                return;
            }
            // Here the isAuthUser key in the user store is written only by the agree view below,
            // so a null read means the user has not agreed yet; rejecting writes nothing, so the
            // dialog appears again on the next call.
            if (PreferenceHelper.get(activity, "isAuthUser", "user") == null) {
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.show();
                dialog.setCancelable(false);
                Window window = dialog.getWindow();
                if (window != null) {
                    WebView webContent;
                    TextView tvCancel;
                    TextView tvAgree;
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        window.setContentView(ResourceIds.getLayoutId(activity, "dialog_initmate_sp"));
                        webContent = window.findViewById(ResourceIds.getId(activity,"tv_content_sp"));
                        tvCancel = window.findViewById(ResourceIds.getId(activity,"tv_cancel_sp"));
                        tvAgree = window.findViewById(ResourceIds.getId(activity,"tv_agree_sp"));
                    } else {
                        window.setContentView(ResourceIds.getLayoutId(activity, "dialog_initmate_hp"));
                        webContent = window.findViewById(ResourceIds.getId(activity, "tv_content_hp"));
                        tvCancel = window.findViewById(ResourceIds.getId(activity, "tv_cancel_hp"));
                        tvAgree = window.findViewById(ResourceIds.getId(activity, "tv_agree_hp"));
                    }
                    window.setGravity(Gravity.CENTER);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    webContent.loadUrl(privacyPopupUrl);
                    webContent.getSettings().setJavaScriptEnabled(true);
                    webContent.setWebViewClient(new WebViewClient() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            PrivacyLogger.log("展示隐私弹窗", "当前URL地址" + request.getUrl() + "错误，将加载默认地址。 Error：" + error.getErrorCode());
                            view.loadUrl("file:///android_asset/aiyagames_privacyhtml.html");
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url != "") {
                                view.loadUrl(url);
                                PrivacyLogger.log("展示隐私弹窗","当前跳转url为:" + url);
                            }
                            return true;
                        }
                    });
                    final ProgressBar progressBar = window.findViewById(ResourceIds.getId(activity, "aiyagames_progress_bar"));
                    webContent.setWebChromeClient(new WebChromeClient(){
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            if (newProgress == 100) {
                                progressBar.setVisibility(View.GONE);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(newProgress);
                            }
                        }
                    });
                    // Cancel Button
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            PrivacyLogger.log("展示隐私弹窗", "用户本次拒绝隐私协议");
                            dialog.cancel();
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onReject();
                            }
                        }
                    });
                    // Agree Button
                    tvAgree.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            PrivacyLogger.log("展示隐私弹窗", "用户本次同意隐私协议");
                            // Saving the value sends every later call down the already-agreed
                            // branch below.
                            PreferenceHelper.put(activity, "isAuthUser", "user", "Agree");
                            dialog.cancel();
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onAccept();
                            }
                        }
                    });
                }
            } else {
                // Already agreed: no dialog is built, and a null listener gets no call.
                if (listener != null) {
                    PrivacyLogger.log("展示隐私弹窗", "用户之前同意过隐私协议");
                    listener.onAccept();
                }
            }
        } catch (Exception e) {
            // On any exception the user is let through: the failure is logged and onAccept is
            // called as if they had agreed.
            PrivacyLogger.log("展示隐私弹窗", "游戏内展示隐私协议弹窗报错啦，但报错了，建议先让用户进游戏，已默认回调onAgree接口。");
            listener.onAccept();
            e.printStackTrace();
        }

    }

    /**
     * Passes the request unchanged to the PrivacyManager singleton.
     */
    public void fetchPrivacyUrls(Activity activity, String apiKey, ResultCallback callback) {
        PrivacyManager.getInstance().fetchPrivacyUrls(activity, apiKey, callback);
    }

    /**
     * Stores the pair for the handler and posts message 1; the dialog appears only when the
     * handler's looper processes it, after this method returns.
     */
    public void scheduleAgreementDialog(Activity activity, PrivacyListener listener) {
        this.pendingActivity = activity;
        this.pendingListener = listener;

        Message msg = messageHandler.obtainMessage();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }

    /**
     * Same as scheduleAgreementDialog but for the viewing dialog, posting message 2 through
     * sendEmptyMessage.
     */
    public void scheduleViewPolicyDialog(Activity activity, ViewCallback callback) {
        this.viewActivity = activity;
        this.viewCallback = callback;
        messageHandler.sendEmptyMessage(2);
    }
}
