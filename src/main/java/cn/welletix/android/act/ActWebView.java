/*
 * Displays the page given in the intent's "url" extra inside a WebView that is created in code and
 * added to the layout's container, with the screen titled from the "title" extra. The
 * WebViewClient shows a horizontal progress dialog when a page starts and dismisses it when the
 * page finishes. The WebChromeClient feeds load progress into the same dialog through the shared
 * mProgress field. Back presses walk the WebView history before finishing, and onDestroy destroys
 * the WebView and dismisses any open dialog.
 */
package cn.welletix.android.act;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.welletix.android.R;

import com.telleria.template.TempBaseActivity;

public class ActWebView extends TempBaseActivity {
    private LinearLayout mContentView;
    private WebView mWebView;
    private ProgressDialog mProgress;

    /**
     * Progress callbacks can arrive before onPageStarted has created mProgress, hence the null
     * check.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgress != null)
                mProgress.setProgress(newProgress);
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            dismissProgressDialog();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            initOrShowProgressDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returns the default, so the WebView loads tapped links itself.
            return super.shouldOverrideUrlLoading(webView, url);
        }
    };

    /**
     * 显示对话框
     */
    private void initOrShowProgressDialog() {
        // The dialog is created once and reused across page loads, while its style, message and
        // max of 100, which matches WebView progress percentages, are set again on every show.
        if (mProgress == null)
            mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setCanceledOnTouchOutside(true);
        mProgress.setMessage("加载中");
        mProgress.setMax(100);
        mProgress.show();
    }

    private void dismissProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            // Resetting to 0 keeps the next load from starting with the previous bar filled.
            mProgress.setProgress(0);
            mProgress.dismiss();
        }
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override
    protected void init(Bundle savedInstanceState) {
        loadMainUI(R.layout.temp_webview);
        title(getIntent().getStringExtra("title"));
        mContentView = fv(R.id.webview_layout);
        // Built from the application context and attached to mContentView in code rather than
        // declared in the layout.
        mWebView = new WebView(getApplicationContext());

        // 辅助WebView处理网页的一些事件,诸如网页标题获得，进度回调获得等
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Handle alert
                return super.onJsAlert(view, url, message, result);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        mContentView.addView(mWebView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
                true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // Cache and database files go into private app directories named "cache" and "database".
        mWebView.getSettings().setAppCachePath(mWebView.getContext().getDir("cache", MODE_PRIVATE)
                .getPath());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mWebView.getSettings().setAllowContentAccess(true);
        }
// 打开WebView的file权限
        mWebView.getSettings().setAllowFileAccess(true);
        // On API 16 and up, scripts in file URLs may not read other files or cross-origin content,
        // even though file URLs can be loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setDatabasePath(mWebView.getContext().getDir("database", MODE_PRIVATE).getPath());
        // 设置是否支持缩放比例
        mWebView.getSettings().setSupportZoom(false);
        //设置webview长按屏蔽
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                // Returning true consumes the long press, so the default selection and context
                // menu do not appear.
                return true;
            }
        });
        // 设置是否支持viewport属性，默认值false
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebView.setScrollBarStyle(2);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        // The extras bundle must exist and hold "url".
        String url = getIntent().getExtras().getString("url");
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // 退出时彻底销毁
        mWebView.destroy();
        // Nulling the field makes onBackPressed fall through to finish if it is called after
        // destruction.
        mWebView = null;
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigates within the page history first, and finishes the activity only when no
        // history is left.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }
}
