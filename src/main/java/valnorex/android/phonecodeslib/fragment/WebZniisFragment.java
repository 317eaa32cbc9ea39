/*
 * Looks a phone number up on a remote check page in a WebView and hands the operator found there
 * back to the host activity. onCreateView loads the page only for a 12-character number starting
 * "+79", after stripping the "+7" prefix. The WebViewClient hooks inject script that passes the
 * page's HTML to the showHTML bridge. showHTML cuts out the operator text after the bold number,
 * cleans it, passes it to closeWebZniis with the unmodified argument, and clears phone.
 */
package valnorex.android.phonecodeslib.fragment;

import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import valnorex.android.phonecodeslib.BaseActivity;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonecodeslib.utils.StringUtils;
import valnorex.android.phonesmscodes.R;

public class WebZniisFragment extends Fragment {

	private WebView webview;
	private String phone = null;
	/**
	 * phoneOrg keeps the argument as given for the result callback, while phone is shortened for
	 * the query and later set to null.
	 */
	private String phoneOrg = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

		webview = (WebView)rootView.findViewById(R.id.web);
		// JavaScript must be on for the injected "javascript:" calls to run and reach the bridge.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36");
		// Exposes the bridge to page script as window.HtmlViewer, the name the injected calls use.
		webview.addJavascriptInterface(new MyJavaScriptInterface(getActivity()), "HtmlViewer");
		webview.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

				// The HTML is sent again on every resource load, so a result can be found before
				// the page has finished loading.
				webview.loadUrl("javascript:window.HtmlViewer.showHTML('" +
						"<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// URL is the url of the page, not the target.
				webview.loadUrl("javascript:window.HtmlViewer.showHTML('" +
						"<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}

			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The default WebViewClient cancels the load when the certificate is rejected.
				super.onReceivedSslError(view, handler, error);
			}
		});



		phoneOrg = getArguments().getString("phone");
        phone = getArguments().getString("phone");
        // A number of the form "+79" plus nine digits passes and becomes "9" plus nine digits
        // before it goes into the URL.
        if ((phone!=null) && (phone.length()==12) && (phone.substring(0, 3).equals("+79"))) {
            if (phone.indexOf("+7")==0)
            	phone=phone.substring(2);

			webview.loadUrl(generateUrl());
			// Only a masked form of the number is logged.
			LogUtils.logPage(getActivity(), getClass(), "check_mnp", "zniis_open",
					PhoneUtils.hidePhone(phone));
		}
        return rootView;
    }

	private String generateUrl(){
		return "https://zniis.ru/bdpn/check?num="+phone;
	}


	/** Bridge between Android and JavaScript */
	class MyJavaScriptInterface {

		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		@JavascriptInterface
		public void showHTML(String html) {
			if (html != null) {
				String searching = "<b>" + phone + "</b><br>Оператор:";
				// The operator text sits between this marker and the next "<br"; it is cleaned of
				// tags, repeated spaces and edge whitespace, then normalized by fixProvider.
				if (html.indexOf(searching)>0){
					String searchedProvider = html.substring(html.indexOf(searching)+searching.length());
					if (searchedProvider.indexOf("<br")>0) {
						searchedProvider = searchedProvider.substring(0, searchedProvider.indexOf("<br"));
						searchedProvider = StringUtils.removeXmlToSpace(searchedProvider);
						searchedProvider = StringUtils.removeDoubleSpace(searchedProvider);
						searchedProvider = StringUtils.trim(searchedProvider);
						searchedProvider = PhoneUtils.fixProvider(searchedProvider);

						if (searchedProvider != null && !searchedProvider.isEmpty()) {
							LogUtils.logPage(getActivity(), getClass(), "check_mnp", "zniis_ok",
									searchedProvider);

							// With phone null the marker no longer matches, so HTML sent by later
							// resource loads reports nothing more.
							phone=null;
							// Exceptions from the activity callback, including a host that is not
							// a BaseActivity, are swallowed.
							try {
								((BaseActivity) getActivity()).closeWebZniis(phoneOrg, searchedProvider, null);
							} catch (Exception e) {

							}
							try {
								// This bridge runs off the UI thread, where the WebView is driven.
								if (webview!=null)
									webview.post(new Runnable() {
										public void run() {
											webview.stopLoading();
										}
									});
							} catch(Exception e){

							}
							phone=null;
						}
					}
				}
            }
		}

	}
}
