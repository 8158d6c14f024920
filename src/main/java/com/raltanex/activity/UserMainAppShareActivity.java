/*
 * Shows a share page in a WebView with JavaScript enabled, picking a second page when the stored
 * language type is 2. A progress dialog is shown before loading and dismissed when the page
 * finishes.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltanex.util.LanguageUtils;
import com.raltanex.util.Util;
import com.greendrivenew.R;

public class UserMainAppShareActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main_app_share);

	

		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});
		
		
		
		// Used for every language type except 2.
		String Url="http://app.vendor.example:8800/appshare/index.php";
		// language type 2 is Chinese
		if (LanguageUtils.getLanguageType(this)==2)
		{
			Url="http://app.vendor.example:8800/appshare/indexCN.php";
		}
		
		WebView webview=(WebView) findViewById(R.id.webview);
		
		// Shown before loading starts, and dismissed in onPageFinished through the static
		// Util.xh_pDialog.
		Util.showprogressdialog(UserMainAppShareActivity.this, "loading..", true, false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(Url);
		// Set after loadUrl; loading each clicked link in this view and returning true keeps
		// navigation inside the WebView. onPageFinished fires for each page, so the dialog is
		// dismissed again whenever it exists.
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (Util.xh_pDialog != null) {
					Util.xh_pDialog.dismiss();
				}
			}

		});
		
	}
}
