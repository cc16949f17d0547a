package cn.dorneza.daydayup;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.frags.ChartPanlFrag;
import cn.dorneza.daydayup.http.AqClient;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.http.IAqCallBack;
import cn.dorneza.daydayup.http.IMyTransformer;
import cn.dorneza.daydayup.http.ImageLoader;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;
import cn.dorneza.daydayup.view.TitleBar;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * 页面基类：T 为接口返回的数据类型。数据经 aqClient 以 POST 载入，本类同时是回调和转换器。
 */
public abstract class HoloBaseFragment<T extends HttpStatus> extends Fragment
		implements IAqCallBack<T>, IMyTransformer<T> {

	private static ProgressDialog mWaitingDialog;

	protected int mLayout_View_main;
	protected boolean isDataRefresh = false;
	protected boolean isDataLoad = false;
	/** 未显示时也在创建后立即载入（角标需要） */
	protected boolean mIsFirstShow = false;
	protected int mPageIndex = 1;
	protected int mPageSize = HttpUrl.PAGE_SIZE;
	protected Map<String, Object> mParams = new HashMap<String, Object>();
	protected String mApiUrl;
	protected String mTitle;
	protected String mUserID;
	protected ImageLoader mImageLoader;
	protected AqClient aqClient;
	protected TitleBar mTitleBar;
	protected String mKeyID;
	/** 所属主页面的 hashCode，用于通知其刷新 */
	protected int mainFrmCode = 0;
	protected Handler handler = new Handler();
	protected T mEntityBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserID = LocalCookie.getUserID();
		aqClient = new AqClient(getActivity());
		mImageLoader = new ImageLoader(getActivity(), 200);
		Fragment_Load();
	}

	protected void Fragment_Load() {
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = LoadView(getLayoutInflater(), container, mLayout_View_main);
		setTitle();
		return v;
	}

	public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
		View v = inflater.inflate(layout, container, false);
		mTitleBar = (TitleBar) v.findViewById(R.id.id_titlebar);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isHidden() || mIsFirstShow) {
			loadIfNeeded();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadIfNeeded();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			loadIfNeeded();
		}
	}

	private void loadIfNeeded() {
		if (!isDataLoad || isDataRefresh) {
			isDataLoad = true;
			isDataRefresh = false;
			onLoadData();
		}
	}

	protected void LoadUI(T bean) {
	}

	public void onLoadData() {
		onLoadData(mParams, mApiUrl);
	}

	public void onLoadData(Map<String, Object> params, String apiUrl) {
		onLoadData(params, apiUrl, false, 0);
	}

	public void onLoadData(Map<String, Object> params, String apiUrl,
			boolean isRefresh, long refreshTime) {
		if (StringUtil.isEmpty(apiUrl)) {
			return;
		}
		if (refreshTime > 0) {
			aqClient.cache(refreshTime);
		}
		aqClient.refresh(isRefresh).transformer(this).post(apiUrl, params, this);
	}

	@Override
	public void onHttpStarted() {
	}

	@Override
	public void onHttpSuccess(T entity) {
		dismissWaitingDialog();
		if (entity != null && entity.getState()) {
			mEntityBean = entity;
			LoadUI(entity);
		} else if (entity != null && !StringUtil.isEmpty(entity.getMessage())) {
			ToastUtil.showMessage(entity.getMessage());
		}
	}

	@Override
	public void onHttpFailure(Exception ex) {
		dismissWaitingDialog();
		ToastUtil.showMessage(ex.getMessage());
	}

	@Override
	public void transform(T t) {
	}

	/**
	 * 提交数据，结果交给 PostBack
	 */
	protected void PostData(Map<String, Object> params, String url,
			final int requestCode) {
		aqClient.post(url, params, new IAqCallBack<HttpStatus>() {
			@Override
			public void onHttpStarted() {
			}

			@Override
			public void onHttpSuccess(HttpStatus status) {
				if (!status.getState() && !StringUtil.isEmpty(status.getMessage())) {
					ToastUtil.showMessage(status.getMessage());
				}
				PostBack(status, requestCode);
			}

			@Override
			public void onHttpFailure(Exception ex) {
				ToastUtil.showMessage(ex.getMessage());
			}
		});
	}

	protected void PostBack(HttpStatus status, int requestCode) {
	}

	public void showFragment(Class<?> cls) {
		showFragment(cls, null);
	}

	public void showFragment(Class<?> cls, Bundle bundle) {
		if (getActivity() instanceof MainTabsAct) {
			((MainTabsAct) getActivity()).showFragment(cls, bundle);
		}
	}

	public void showWaitingFragment(Class<?> cls) {
		showWaitingFragment(cls, null);
	}

	/**
	 * 打开页面，并显示等待框直到该页面载入完成
	 */
	public void showWaitingFragment(Class<?> cls, Bundle bundle) {
		dismissWaitingDialog();
		mWaitingDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading));
		showFragment(cls, bundle);
	}

	public void dismissWaitingDialog() {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			mWaitingDialog = null;
		}
	}

	/**
	 * 打开聊天：对方为消息的另一方（群消息为班级）
	 */
	public void showChatPanlFrag(MsgBean msg, Bundle bundle) {
		PersonBean p = new PersonBean();
		if (msg.isMucMsg || msg.getStuID().equals(mUserID)) {
			p.setUserID(msg.getRecvID());
			p.setUserName(msg.getRecvName());
			p.setSmallPhotoPath(msg.getRecvPhoto());
			p.setUserType(msg.getRecvUType());
		} else {
			p.setUserID(msg.getStuID());
			p.setUserName(msg.getUserName());
			p.setSmallPhotoPath(msg.getUserPhoto());
			p.setUserType(msg.getUserType());
		}
		showChatPanlFrag(p, msg.isMucMsg, bundle);
	}

	public void showChatPanlFrag(PersonBean person, boolean isMuc, Bundle bundle) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putSerializable("_object", person);
		bundle.putBoolean("isMucMsg", isMuc);
		showFragment(ChartPanlFrag.class, bundle);
	}

	public UserBean_New getCurrentUser() {
		return LocalCookie.getUser();
	}

	public void setTitle() {
		if (mTitleBar != null && mTitle != null) {
			mTitleBar.setTitle(mTitle);
		}
	}

	public void setTitle(int resId) {
		mTitle = getString(resId);
		setTitle();
	}

	public void setTitleVisible(int visibility) {
		if (mTitleBar != null) {
			mTitleBar.setVisibility(visibility);
		}
	}

	/**
	 * 在本页所在的标签上显示未读数
	 */
	public void ShwoBageView(int count) {
		if (getActivity() instanceof MainTabsAct) {
			((MainTabsAct) getActivity()).setBadge(getClass(), count);
		}
	}

	public void HideBageView() {
		ShwoBageView(0);
	}

	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		if (fm != null && fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * 长按复制控件 tag 中的文字
	 */
	protected View.OnLongClickListener onCopyClickLisener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v.getTag() != null) {
				ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				c.setPrimaryClip(ClipData.newPlainText("text", v.getTag().toString()));
				ToastUtil.showMessage(R.string.copied);
			}
			return true;
		}
	};
}
