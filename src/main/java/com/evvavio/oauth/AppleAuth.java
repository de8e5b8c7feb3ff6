/*
 * Runs an Apple sign-in page inside a WebView shown in a dialog over the main activity, and
 * reports the outcome to a LoginListener. login builds the dialog and the WebView on the UI
 * thread. AppleWebView checks each navigation, and when a URL contains the callback marker it
 * reads that URL's id_token query parameter. The internal WebListener then closes the dialog and
 * posts either the token or an error message through a Handler created on the thread that called
 * login.
 */
package com.evvavio.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

public class AppleAuth {
    /**
     * Any navigated URL that contains this text anywhere is treated as the end of the sign-in
     * flow.
     */
    private static final String CALLBACK_METHOD = "oauth2callback";

    public static void login(String url, LoginListener listener) {
        EvvavioMainActivityWrapper mainActivityWrapper =
                EvvavioMainActivityWrapper.getInstance();

        // new Handler() binds to the calling thread's Looper, so listener callbacks run on the
        // thread that called login, and that thread must have a Looper.
        Handler handler = new Handler();
        mainActivityWrapper.runOnUiThread(() -> {
            Dialog dialog = new Dialog(mainActivityWrapper);
            WebListener webListener = new WebListener() {
                @Override
                public void onLoginCompleted(String identityToken) {
                    dialog.dismiss();
                    handler.post(() -> listener.onUserLoggedIn(identityToken));
                }

                @Override
                public void onLoginError(String message) {
                    dialog.dismiss();
                    handler.post(() -> listener.onError(message));
                }
            };

            WebView web = new WebView(mainActivityWrapper);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setWebViewClient(new AppleWebView(webListener, mainActivityWrapper));
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(url);
            dialog.setContentView(web);
            dialog.show();
        });
    }

    private interface WebListener {
        void onLoginCompleted(String identityToken);

        void onLoginError(String error);
    }

    public static class AppleWebView extends WebViewClient {
        private final WebListener listener;
        private final Activity mainActivity;

        public AppleWebView(WebListener listener, Activity mainActivity) {
            this.listener = listener;
            this.mainActivity = mainActivity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(CALLBACK_METHOD)) {
                handleUrl(url);
                // Returning true stops the WebView from loading the callback URL itself, because
                // the dialog is about to be dismissed.
                return true;
            }
            // Other pages of the flow, such as the credentials or consent steps, load in the
            // WebView; only a callback URL ends the login.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After every page load, the WebView's height is set again to 90% of the visible
            // height of the activity window.
            Rect rect = new Rect();
            Window window = mainActivity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Example: a visible frame 2000 px tall gives a WebView height of 1800 px, and the int
            // cast drops any fraction.
            int maxHeight = (int) (rect.height() * 0.90);
            params.height = maxHeight;
            view.setLayoutParams(params);
        }

        private void handleUrl(String url) {
            Uri uri = Uri.parse(url);
            // Only the query string is read; if there is no id_token parameter, the login is
            // reported as failed with a fixed message.
            String idToken = uri.getQueryParameter("id_token");
            if (idToken != null) {
                listener.onLoginCompleted(idToken);
            } else {
                listener.onLoginError("Problems with apple sign in");
            }
        }
    }
}
