/*
 * Builds the message list screen. A background task gathers one latest-message entry for each
 * class group the user owns, then the friend conversations, and hands the combined list to the
 * adapter. Each entry is drawn as a row with a title, an avatar, preview text, a time and an
 * unread marker, and tapping a row opens the chat panel for that entry. The title bar's right
 * button opens the contacts screen.
 */
package cn.dorneza.daydayup.frags;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.MsgEntity;
import cn.dorneza.all.model.TeachClass;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.ListViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.BBSMessage;
import cn.dorneza.daydayup.data.MUCMessage;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.StringUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatListFrag extends ListViewBaseFragment<IListEntity<MsgBean>, MsgBean> {

	@Override
	protected void Fragment_Load() {
		mIsFirstShow = true;
		mTitle = getString(R.string.message);
		mLayout_View_item = R.layout.chat_list_item;
		ihashCode = 1010;
	}

	@Override
	public void onLoadData() {
		HideBageView();
		// execute() returns at once, so the two flags below are set while the task may still be
		// running.
		new GetDataTask().execute();
		isDataLoad = true;
		isDataRefresh = false;
	}

	@Override
	public void onLoadData(Map<String, Object> param, String apiUrl) {
		// The map and URL are ignored, because this list is built from local queries rather than a
		// request.
		this.onLoadData();
	}

	@Override
	public void setTitle() {
		super.setTitle();
		if (mTitleBar != null) {
			mTitleBar.setRightButton(R.drawable.c_select_btn, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showFragment(ContactsFrag.class);
				}
			});
		}
	}

	@Override
	public View BindItemView(int position, View convertView, ViewGroup parent) {
		if (mEntityBean != null) {
			// Clears the recycled row's logo first, so the previous row's picture does not show
			// while a group drawable is set or a user photo loads.
			aqClient.id(R.id.logo).getImageView().setImageBitmap(null);
			final MsgBean bean = mEntityBean;
			String uname = bean.getUserName();
			String uText = "";
			if (bean.isMucMsg) {
				aqClient.id(R.id.logo).image(R.drawable.c_class_muc);
				aqClient.id(R.id.title).text(bean.getRecvName());
			} else {
				String title;
				String usericon;
				// A one-to-one row shows the other party. If the current user sent the message
				// (sender id equals mUserID), the recipient's name and photo are used; otherwise
				// the sender's are.
				if (bean.getStuID().equals(mUserID)) {
					title = bean.getRecvName();
					usericon = HttpUrl.getUrl(bean.getRecvPhoto());
				} else {
					title = bean.getUserName();
					usericon = HttpUrl.getUrl(bean.getUserPhoto());
				}
				aqClient.id(R.id.title).text(title);
				mImageLoader.loadImage(usericon,aqClient.id(R.id.logo).getImageView(), R.drawable.loading_img_people);
			}
			aqClient.id(R.id.content).text("");
			// Voice, photo and location messages get a fixed bracketed label, and text messages
			// show their content. Any type not listed leaves uText empty.
			switch (bean.getMsgType()) {
			case MsgEntity.PRT_VOICE:
				uText = "[语音]";
				break;
			case MsgEntity.PRT_PHOTO:
				uText = "[图片]";
				break;
			case MsgEntity.PRT_LOCATION:
				uText = "[地理位置]";
				break;
			case MsgEntity.PRT_TEXT:
				uText = bean.getAllContent();
				break;
			}

			// Prefixes the sender name, so name "Li" and text "hi" give "Li:hi". An empty preview
			// stays empty, so no lone "Li:" appears.
			if (!StringUtil.isEmpty(uname)) {
				uname = uname + ":";
				if (!StringUtil.isEmpty(uText)) {
					uText = uname + uText;
				}
			}

			if (!StringUtil.isEmpty(uText)) {
				// Only text messages go through getSpannable, which writes into the TextView
				// itself; the labels are set as plain text.
				if (bean.getMsgType() == MsgEntity.PRT_TEXT) {
					StringUtil.getSpannable(aqClient.id(R.id.content).getTextView(), uText);
				} else {
					aqClient.id(R.id.content).text(uText);
				}
			} else {
				// A group with no preview gets a fixed greeting, while an empty one-to-one preview
				// keeps the "" set above.
				if (bean.isMucMsg) {
					aqClient.id(R.id.content).text("小伙伴们都在这里！");
				}
			}
			aqClient.id(R.id.id_msg_time).text(bean.getMsgTime());
			// The marker is hidden first because row views are reused; a status below 1 shows it
			// again.
			aqClient.id(R.id.id_logo_tag).getView().setVisibility(View.GONE);
			if (bean.getStatus() < 1) {
				aqClient.id(R.id.id_logo_tag).getView().setVisibility(View.VISIBLE);
			}
			// The listener captures this row's bean, so rebinding a recycled view replaces it with
			// the new entry.
			aqClient.id(convertView).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChatPanlFrag(bean, null);
				}
			});
		}
		return convertView;
	}

	/**
	 * doInBackground runs on a worker thread, and onPostExecute receives its list on the UI
	 * thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<MsgBean>> {
		@Override
		protected ArrayList<MsgBean> doInBackground(Void... params) {
			// Group entries come first, then friend conversations, in the order the queries return
			// them. With no logged-in user the list stays empty.
			ArrayList<MsgBean> dstList = new ArrayList<MsgBean>();
			UserBean_New user = LocalCookie.getUser();
			if (user != null) {
				ArrayList<MsgBean> list = new ArrayList<MsgBean>();
				List<TeachClass> classLst = user.getOwnerClass();
				if (classLst != null) {
					for (TeachClass c : classLst) {
						if (c != null) {
							// Each non-null class yields one entry. The class name and id are
							// written onto it as the recipient, and isMucMsg makes BindItemView
							// draw the group icon and title.
							MsgBean msg = MUCMessage.queryOneGroup(
									mUserID, c.getClassID());
							msg.setRecvName(c.getClassName());
							msg.setRecvID(c.getClassID());
							msg.isMucMsg = true;
							msg.setMsg(mUserID);
							list.add(msg);
						}
					}
				}
				dstList.addAll(list);
				list.clear();
				list = BBSMessage.queryAllFriends(mUserID, 0);
				dstList.addAll(list);
				list.clear();
				updateMsgAsync(null);
			}
			return dstList;
		}

		@Override
		protected void onPostExecute(ArrayList<MsgBean> listData) {
			if (listData != null) {
				// doInBackground always returns a list, possibly empty, so this branch always
				// runs.
				mAdapter.putData(listData);
			}
			if (mListView != null) {
				// Ends the pull-to-refresh animation and allows pulling only from the top.
				mListView.onRefreshComplete();
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			super.onPostExecute(listData);
		}
	}
}
