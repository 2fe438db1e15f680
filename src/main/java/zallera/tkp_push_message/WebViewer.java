package zallera.tkp_push_message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page in the "image" extra (a talk picture's viewer URL) inside the app. Pages are
 * asked for with the header from-app: true, like the talk screen does, and links stay here.
 */
public class WebViewer extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_viewer);

        TextView navLeft = findViewById(R.id.navi_left);
        navLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Followed links are loaded again here with the same header. Returning true stops the
        // WebView's own load, which would go out without the header.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, fromAppHeader());
                return true;
            }
        });

        // The first page gets the header too, so every page this screen loads asks with from-app.
        mWebView.loadUrl(getIntent().getStringExtra("image"), fromAppHeader());
    }

    /**
     * Builds a new map on each call, so each load gets its own header map.
     */
    private Map<String, String> fromAppHeader() {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("from-app", "true");
        return extraHeaders;
    }
}
