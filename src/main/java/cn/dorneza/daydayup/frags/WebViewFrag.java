/*
 * Shows a web page in a WebView inside a fragment and appends the signed-in user's identifiers to
 * each URL it loads. It also lets the user share the page and view or post comments on the news
 * item that opened it. Fragment_Load reads the URL and optional news object from the arguments,
 * LoadView sets up the WebView and its clients, and onResume starts the first load once the view
 * exists. Page progress goes from the chrome client through a Handler message to the progress bar,
 * and the chrome client swaps the WebView for a full-screen video view and back. Comment posts go
 * out with request code 101 and come back in PostBack, which raises the reply count.
 */
package cn.dorneza.daydayup.frags;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.NewsBean;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.HoloBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.FileUtils;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.NetUtils;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;
import cn.dorneza.daydayup.view.CommitToolbar;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;

/**
 * 网页显示
 */
public class WebViewFrag<T extends HttpStatus> extends HoloBaseFragment<T> {
    protected WebSettings mWebSettings;
    protected WebView mWebView;
    /**
     * Base URL taken from the "_url" argument; it is also the reference host for isSameHost and
     * the prefix that loadUrlParams extends.
     */
    protected String mWebUrl;
    /**
     * News item passed as "_object"; it supplies the comment key id, the share title, text and
     * image, and whether the comment bar is shown.
     */
    protected NewsBean mNewsBean;
    protected CommitToolbar commitbar;
    
    protected FrameLayout videoLayout;

    /**
     * Cleared in Fragment_Load for system pages; setTitle reads it to choose between a share
     * button and an exit button.
     */
    boolean IsCanShare = true;

    private ProgressBar mProgressBar;

    @Override
    protected void Fragment_Load() {
        mTitle = getString(R.string.content_details);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("_url")) {
            mWebUrl = bundle.getString("_url");
        }
        if (bundle != null && bundle.containsKey("_object")) {
            mNewsBean = (NewsBean) bundle.getSerializable("_object");
            // mKeyID is the id later used by the comment bar for both listing and posting replies.
            mKeyID = mNewsBean.getID();
        }

        // 系统页面，不显示分享
        if (!StringUtil.isEmpty(mWebUrl)
                && mWebUrl.indexOf("Business/Sys") > 0) {
            IsCanShare = false;
        }
    }

    @Override
    public void setTitle() {
        super.setTitle();
        if (mTitleBar != null) {
            if (IsCanShare) {
                mTitleBar.setOKBtnClickListener("分享", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });
            } else {
                // On system pages the exit button is added only when the WebView already has
                // history at the time setTitle runs. It calls the base onBackPressed directly,
                // which skips this class's override that would only step back one page.
                if (mWebView != null && mWebView.canGoBack()) {
                    mTitleBar.setOKBtnClickListener("退出",
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    WebViewFrag.super.onBackPressed();
                                }
                            });
                }
            }
        }
    }

    /**
     * 分享
     */
    private void share() {
        // Uses the WebView's current URL rather than mWebUrl, so the page the user has navigated
        // to is shared; an empty URL makes share do nothing.
        String url = mWebView.getUrl();
        if (!StringUtil.isEmpty(url)) {
            String newUrl = url;
            
            UserBean_New user = LocalCookie.getUser();
            if(user != null){
                if(newUrl.contains("userid")){
                    String uid = "userid=" + user.getUserID();
                    // 删除用户参数
                    newUrl = newUrl.replace(uid, "");
                    uid = "&userToken=" + user.getUserToken();
                    newUrl = newUrl.replace(uid, "");
                    if(user.getUserType() == Constants.USER_TEACHER){
                        newUrl = newUrl.replace(uid, "&classid=" + LocalCookie.getClassId());
                    } else if(user.getUserType() == 2){
                        newUrl = newUrl.replace(uid, "&studentid=" + user.getDefaultStuID());
                    }
                }
            }

            // The page title wins; the news title is used only when the WebView reports an empty
            // title.
            String shareTitle = mWebView.getTitle();
            String shareImgUrl = "";
            String shareContent = "";
            if (mNewsBean != null) {
                if(StringUtil.isEmpty(shareTitle)){
                    shareTitle = mNewsBean.getTitle();
                }
                shareContent = mNewsBean.getContent();
                shareImgUrl = HttpUrl.getImgUrl(mNewsBean.getImgPath(), 200, 200);
            }
            
            OnekeyShare oks = new OnekeyShare();
            // 关闭sso授权
            oks.disableSSOWhenAuthorize();

            // title标题
            oks.setTitle(shareTitle);
            // titleUrl是标题的网络链接
            oks.setTitleUrl(newUrl);
            // text是分享文本
            
            if(StringUtil.isEmpty(shareContent) && user != null){
                // Default share text when the news item has none; without a signed-in user the
                // text stays empty.
                shareContent = user.getUserName() + "分享自【" + getString(R.string.app_name) + "】";
            }
            oks.setText(shareContent);
            // 没有网络图片时使用本地应用图标
            if(StringUtil.isEmpty(shareImgUrl)){
                // The app icon is written to the photo storage path once so OnekeyShare gets a
                // file path; later shares reuse the file because of the isExists check. A failed
                // write is only printed, and the path is still handed to the share dialog.
                String iconPath = LocalCookie.getStoragePathPhoto() + "ic_app_icon.png";
                if (!FileUtils.isExists(iconPath)) {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_icon);
                    if(bmp != null){
                        FileOutputStream fos;
                        try {
                            File iconFile = new File(iconPath);
                            fos = new FileOutputStream(iconFile);
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
                oks.setImagePath(iconPath);// 本地图片地址
            } else {
                oks.setImageUrl(shareImgUrl);// 网络图片url
            }
            
            // The same cleaned URL serves as title link, content link and site link.
            oks.setUrl(newUrl);
            // site是分享此内容的网站名称
            oks.setSite(getString(R.string.app_name));
            // siteUrl是分享此内容的网站地址
            oks.setSiteUrl(newUrl);

            // 启动分享GUI
            oks.show(getActivity());
        }
    }

    /**
     * 加载网页，并附加用户参数
     * 
     * @param url
     */
    public void loadUrl(String url) {
        if (!StringUtil.isEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            UserBean_New user = LocalCookie.getUser();
            if (user != null) {
                // The contains checks are plain substring tests on the whole URL, so a name like
                // "userid" anywhere in it stops the parameter from being added.
                String uid = "userid=" + user.getUserID();
                if (!url.contains("userid")) {
                    if (url.indexOf("?") > 0) {
                        url = url + "&" + uid;
                    } else {
                        url = url + "?" + uid;
                    }
                }

                if (!url.contains("userToken") && url.indexOf("?") > 0) {
                    url = url + "&userToken=" + user.getUserToken();
                }

                if (user.getUserType() == Constants.USER_TEACHER) {
                    if (!url.contains("classid")) {
                        url = url + "&classid=" + LocalCookie.getClassId();
                    }
                } else if (user.getUserType() == 2) {
                    if (!url.contains("studentid")) {
                        url = url + "&studentid=" + user.getDefaultStuID();
                    }
                }
            }

            LogUtil.e(url);
            // loadUrl relies on mWebView and commitbar, which exist only after LoadView has run.
            mWebView.loadUrl(url);
            
            // The comment bar is shown only for a news item that allows replies, seeded with its
            // current reply count.
            if (mNewsBean != null && mNewsBean.getIsAllowReply()) {
                commitbar.setVisibility(View.VISIBLE);
                commitbar.setReplyCount(mNewsBean.getReplyCount());
            } else {
                commitbar.setVisibility(View.GONE);
            }
            
        }
    }

    private boolean isSameHost(String url) {
        if (StringUtil.isEmpty(mWebUrl) || StringUtil.isEmpty(url)) {
            return false;
        }
        String base = mWebUrl.startsWith("http") ? mWebUrl : "http://" + mWebUrl;
        String baseHost = Uri.parse(base).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public void loadUrlParams(String urlParams) {
        String totalUrl = "";
        if (mWebUrl.indexOf("?") > 0) {
            totalUrl = "&" + urlParams;
        } else {
            totalUrl = "?" + urlParams;
        }
        totalUrl = mWebUrl + totalUrl;
        loadUrl(totalUrl);
    }
    private WebChromeClient myChromeClient = new WebChromeClient() {
        WebChromeClient.CustomViewCallback customViewCallback;

        // 进度发生变化
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is sent as message 200 so the handler below updates the bar.
            Message msg = new Message();
            msg.what = 200;
            msg.obj = newProgress;
            handler.sendMessage(msg);
        }

        // 获取Web页中的标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Skips empty titles, "undefined", "about:blank" and titles that the current URL ends
            // with, such as a page that reports its own address as its title.
            if (!StringUtil.isEmpty(title)
                    && !title.equalsIgnoreCase("undefined")
                    && !title.equalsIgnoreCase("about:blank")
                    && (view.getUrl() == null || !view.getUrl().endsWith(title))) {
                mTitle = title;
                if(mTitleBar != null){
                    mTitleBar.setTitle(mTitle);
                }
            }
        }
        
        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the app cache runs out, the quota is set to twice the space requested.
            quotaUpdater.updateQuota(2 * spaceNeeded);
        }

        /**
         * 全屏播放配置
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request is ignored while a custom view is already active.
            if (customViewCallback != null) {
                return;
            }

            customViewCallback = callback;
            setFullScreen();

            // The video view takes the WebView's place in the same parent; onHideCustomView
            // reverses this through myView's parent, so both views must share that parent.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            parent.removeView(mWebView);
            parent.addView(view);
            myView = view;
        }

        @Override
        public void onHideCustomView() {
            // The callback is notified and then cleared, so a later show request is accepted
            // again.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            if (myView != null) {
                quitFullScreen();
                // 把视频View给移除掉
                ViewGroup parent = (ViewGroup) myView.getParent();
                parent.removeView(myView);
                // 把原来WebView再添加回来
                parent.addView(mWebView);
                myView = null;
            }
        }

        /**
         * 设置成全屏
         */
        private void setFullScreen() {
            // Hides the title bar, forces landscape, keeps the screen on and sets the
            // hardware-accelerated and full-screen window flags.
            setTitleVisible(View.GONE);
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        /**
         * 退出全屏
         */
        private void quitFullScreen() {
            // Undoes setFullScreen, but forces portrait instead of restoring the orientation that
            // was in use before.
            setTitleVisible(View.VISIBLE);
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getActivity()
                    .getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            getActivity()
                    .getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        /**
         * 视频
         */
        private View myView = null;
    };

    CommitToolbar.btnOnClickListener listener = new CommitToolbar.btnOnClickListener() {

        @Override
        public void onClick(View v, String msg) {
            // The reply button opens the reply list for mKeyID, and the send button posts the
            // typed text as a comment.
            switch (v.getId()) {
            case R.id.commit_btn_reply:
                // 查看评论
                if (!StringUtil.isEmpty(mKeyID)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("_id", mKeyID);
                    showFragment(NoticeReplyListFrag.class, bundle);
                }
                break;
            case R.id.commit_btn_send:
                // 发布评论
                doCommitAction(mKeyID, msg);
                break;
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View LoadView(LayoutInflater inflater, ViewGroup container,
            int layout) {
        // The layout argument is ignored; R.layout.webview is always inflated.
        View v = super.LoadView(inflater, container, R.layout.webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.id_web_progressbar);
        mWebView = (WebView) v.findViewById(R.id.id_webview);
        
        // 滚动条覆盖在内容上
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Webview设置
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);//js
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setAppCacheMaxSize(10);

        // The cache mode is chosen once when the view is created, from connectivity at that
        // moment.
        if (NetUtils.isConnected(getActivity())) {
            // 根据cache-control决定是否从网络上取数据
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // 无网络时优先读取本地缓存
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebSettings.setDomStorageEnabled(true);
        

        String appCachePath = getActivity().getCacheDir().getAbsolutePath();
        mWebSettings.setAppCachePath(appCachePath);
        mWebSettings.setAllowFileAccess(true);

        commitbar = (CommitToolbar) v.findViewById(R.id.CommitToolbar);
        commitbar.setListener(listener);

        mWebView.setWebChromeClient(myChromeClient);
        // Every navigation is handled here, and the method always returns true so the WebView
        // never loads a link on its own.
        mWebView.setWebViewClient(new WebViewClient() {

            // 电话、邮件等非网页链接交给系统处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-http schemes such as tel: or mailto: go to an ACTION_VIEW intent, and a
                // toast appears when no app can handle them.
                if (!url.startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.showMessage(R.string.sorry_to_not_found);
                    }
                } else if (isSameHost(url)) {
                    loadUrl(url);
                } else {
                    view.loadUrl(url);
                }

                return true;
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only on the first page is the content replaced
        // with a blank page before the base class handles back.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mWebView.loadUrl("about:blank");
            super.onBackPressed();
        }
    }

    @Override
    protected void PostBack(HttpStatus bean, int requestCode) {
        // Code 101 matches doCommitAction; a successful post raises the local reply count by one
        // without reloading it.
        if (requestCode == 101) {
            // 评论

            if (bean.getState()) {
                commitbar.setReplyCount(commitbar.getReplyCount() + 1);
            }
        }
    }

    private void doCommitAction(String id, String content) {
        // Without a news id no request is sent and a failure toast is shown.
        if (StringUtil.isEmpty(id)) {
            ToastUtil.showMessage(R.string.action_fail);
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("content", content);
            params.put("id", id);
            params.put("type", "news");
            PostData(params, HttpUrl.new_replyBroadCast, 101);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        // The page loads only when the WebView has no URL yet, so the first resume starts loading
        // and returning to the fragment keeps the current page.
        if(StringUtil.isEmpty(mWebView.getUrl())){
            loadUrl(mWebUrl);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 200:
                // The bar is shown while progress is below 100 and hidden once it reaches 100.
                int newProgress = (Integer) msg.obj;
                // 更新进度条进度
                mProgressBar.setProgress(newProgress);
                mProgressBar.postInvalidate();
                if (newProgress == 100) {
                    // 隐藏进度条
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
}
