/*
 * Shows the web page from the "weburl" intent extra in an in-app WebView, with the page title in
 * the header and a close button. When the main page fails to load, the URL is opened in the
 * external browser instead. Upload requests from the page start the system file chooser, and the
 * WebView's pending callback is held in uploadMessage until onActivityResult or onDestroy answers
 * it.
 */
package com.dorlenix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlenix.app.tool.BrowserUtils;

public class webview extends AppCompatActivity {
    private WebView webview;
    private TextView webtitle;
    /**
     * Ties the chooser's result in onActivityResult to the upload request.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10001;
    /**
     * Callback from the WebView waiting for chosen files; it is set back to null after each
     * answer.
     */
    private ValueCallback<Uri[]> uploadMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#263238"));
        setContentView(R.layout.webview);
        webview=findViewById(R.id.webview);
        webtitle=findViewById(R.id.webtitle);
        initwebview(webview.this,webview.this);
        ImageView end=findViewById(R.id.end);
        end.setColorFilter(getColor(R.color.white));
        end.setOnClickListener(v->webview.this.finish());
    }



    private void initwebview(Activity activity, Context context){
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webtitle.setText(webview.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed main frame sends the user to the browser; failed subresources such
                // as images are ignored.
                if(!request.isForMainFrame())return;
                Toast.makeText(activity, "加载失败，正在跳转浏览器打开！", Toast.LENGTH_SHORT).show();
                BrowserUtils.openBrowser(context,view.getUrl());
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A callback still open from an earlier chooser is answered with null before it is
                // replaced, so that request is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
                } catch (Exception e) {
                    // If no activity can take the chooser intent, the callback is dropped and
                    // false tells the WebView the request was not handled.
                    uploadMessage = null;
                    return false;
                }
                return true;
            }
        });
        String url=getIntent().getStringExtra("weburl");
        webview.loadUrl(url);//加载页面
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage) return;
            Uri[] results = null;
            // A cancelled chooser or an empty result passes null, which the WebView reads as no
            // file chosen.
            if (resultCode == RESULT_OK && data != null) {
                // A single pick comes as the intent's data URI; several picks come as ClipData
                // with one URI for each item.
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            uploadMessage.onReceiveValue(results);
            // Cleared so the same callback is never answered twice.
            uploadMessage = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Answers a callback that is still open with null when the screen is destroyed.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

}
