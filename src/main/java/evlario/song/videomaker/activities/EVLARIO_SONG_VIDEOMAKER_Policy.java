/*
 * Shows the privacy policy HTML bundled in the app's assets in a full-screen WebView. A progress
 * dialog is shown each time a page starts loading and dismissed when it finishes.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EVLARIO_SONG_VIDEOMAKER_Policy extends Activity {
    WebView webView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_policy);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView = findViewById(R.id.web);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        // The client is set before loadUrl so the page-start and page-finish callbacks drive the
        // dialog, including for links followed from the policy page.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl("file:///android_asset/Privacy_Policy.html");
    }

}
