/*
 * Shows a web page inside the app. The start address comes from the "_url" extra and is loaded
 * through loadUrl, which appends the signed-in user's id and a class id or student id as query
 * parameters. Links on the same host as that start address also go through loadUrl, so they get
 * the same parameters. Other web links load unchanged, and non-web schemes are handed to the
 * system. Progress goes from the chrome client through a Handler to the progress bar, and the
 * chrome client swaps the WebView for a full-screen video view and back.
 */
package cn.dorneza.daydayup.act;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.HoloBaseActivity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.NetUtils;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;

public class WebviewAct extends HoloBaseActivity {

	protected String mWebUrl;

	private ProgressBar mProgressBar;
	protected WebView mWebView;
	protected WebSettings mWebSettings;
	protected FrameLayout videoLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_title);
		setAppTitle(R.string.content_details);

		mProgressBar = (ProgressBar) findViewById(R.id.id_web_progressbar);
		mWebView = (WebView) findViewById(R.id.id_webview);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 滚动条样式

		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);// 支持js

		mWebSettings.setAppCacheEnabled(true);// 支持缓存
		mWebSettings.setAppCacheMaxSize(10L);// 最大缓存

		if (NetUtils.isConnected(this)) {
			// 根据网络状态决定是否使用缓存
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			// 优先使用缓存:
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		mWebSettings.setDomStorageEnabled(true);// 支持dom storage
		String appCachePath = getCacheDir().getAbsolutePath();
		mWebSettings.setAppCachePath(appCachePath);// 设置缓存路径
		mWebSettings.setAllowFileAccess(true);

		mWebView.setWebChromeClient(myChromeClient);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 非网页链接（电话、邮件等）交给系统处理；用户参数只附加到本站的网页
				String ownHost = Uri.parse(mWebUrl.startsWith("http") ? mWebUrl : "http://" + mWebUrl).getHost();
				// Schemes such as tel: or mailto: land here; if no app can handle them a toast is
				// shown instead of the exception escaping.
				if (!url.startsWith("http")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						ToastUtil.showMessage(R.string.sorry_to_not_found);
					}
				} else if (ownHost != null && ownHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					loadUrl(url);
				} else {
					view.loadUrl(url);
				}
				// Always true: every branch has already loaded or dispatched the url, so the
				// WebView must not load it again on its own.
				return true;
			}
		});

		// Without a "_url" extra nothing is loaded and mWebUrl stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("_url")) {
			mWebUrl = bundle.getString("_url");
			loadUrl(mWebUrl);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void setAppTitle(String str) {
		super.setAppTitle(str);
		// When the WebView has page history, the right title-bar button becomes a "退出" button that
		// finishes the activity at once, since the back key only steps back through pages.
		// Otherwise the button is hidden.
		if (mTitleBar != null) {
			if (mWebView != null && mWebView.canGoBack()) {
				mTitleBar.setOKBtnClickListener("退出", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
			} else {
				mTitleBar.setRightBtnShow(false);
			}
		}
	}

	private WebChromeClient myChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress (0–100) is boxed into msg.obj under what = 200 and handed to handler, which
			// updates the bar.
			Message msg = new Message();
			msg.what = 200;
			msg.obj = newProgress;
			handler.sendMessage(msg);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Pages with no title, or whose title is "undefined", keep the current title.
			if (!StringUtil.isEmpty(title) && !title.equalsIgnoreCase("undefined")) {
				setTitle(title);
			}
		}

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the requested size: a request for 5000 bytes sets the quota to 10000.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

		// A non-null customViewCallback means full-screen mode is active. myView is the video view
		// standing in for the WebView in its parent.
		CustomViewCallback customViewCallback;
		private View myView = null;

		/**
		 * 全屏播放配置
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show request while already full screen is ignored. The WebView is detached
			// from its parent and the video view takes its place.
			if (customViewCallback == null) {
				customViewCallback = callback;
				setFullScreen();
				ViewGroup parent = (ViewGroup) mWebView.getParent();
				parent.removeView(mWebView);
				parent.addView(view);
				myView = view;
			}
		}

		@Override
		public void onHideCustomView() {
			// Tells the WebView the custom view is gone, then puts the WebView back into the
			// parent the video view occupied.
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}
			if (myView != null) {
				quitFullScreen();
				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(mWebView);
				myView = null;
			}
		}

		// Hides the title bar, forces landscape and keeps the screen on during playback;
		// quitFullScreen undoes each step and returns to portrait.
		private void setFullScreen() {
			setTitleVisible(View.GONE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		private void quitFullScreen() {
			setTitleVisible(View.VISIBLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				// At 100 the bar is hidden; any lower value, as when a new page starts, shows it
				// again.
				int newProgress = (Integer) msg.obj;
				mProgressBar.setProgress(newProgress);
				mProgressBar.postInvalidate();
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		AppUtil.hideSoftInput(this);
		// Back steps through page history first and finishes the activity only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * 加载 url
	 * 
	 * @param url
	 */
	private void loadUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return;
		}
		
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}

		UserBean_New user = LocalCookie.getUser();
		if (user != null) {
			String uidStr = "userid=" + user.getUserID();
			if (!url.contains("userid")) {
				if (url.indexOf("?") > 0) {
					url += "&" + uidStr;
				} else {
					url += "?" + uidStr;
				}
			}

			if (user.getUserType() == Constants.USER_TEACHER) {
				if (!url.contains("classid")) {
					url += "&classid=" + LocalCookie.getClassId();
				}
			} else if (user.getUserType() == 2) {
				if (!url.contains("studentid")) {
					url += "&studentid=" + user.getDefaultStuID();
				}
			}
		}

		LogUtil.e(url);
		mWebView.loadUrl(url);
	}
}
