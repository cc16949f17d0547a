/*
 * Shows the reply list of a microblog post with a reply bar under it. Fragment_Load configures the
 * base list with the post's "_id". LoadView inflates the weibo_reply layout and wires the send
 * button to post a reply. PostBack reloads the list after a successful post so the new reply
 * appears. LoadUI only updates the reply count in the bar; rows are drawn by
 * NoticeReplyListFrag.bindReply.
 */
package cn.dorneza.daydayup.frags;

import android.view.View;
import android.view.ViewGroup;

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.WeiboBean;
import cn.dorneza.daydayup.ListViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.view.CommitToolbar;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;

/**
 * 微博的回复列表（_id）和回复框
 */
public class WeiboReplyFrag extends ListViewBaseFragment<IListEntity<WeiboBean>, WeiboBean> {

	private CommitToolbar mCommitBar;

	@Override
	protected void Fragment_Load() {
		mTitle = getString(R.string.reply_list);
		mLayout_View_item = R.layout.reply_list_item;
		mApiUrl = HttpUrl.new_getMicroBlogReplyList;
		mKeyID = getArguments().getString("_id");
		mParams.put("id", mKeyID);
	}

	@Override
	public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
		View v = super.LoadView(inflater, container, R.layout.weibo_reply);
		mCommitBar = (CommitToolbar) v.findViewById(R.id.CommitToolbar);
		mCommitBar.setListener(new CommitToolbar.btnOnClickListener() {
			@Override
			public void onClick(View v, String msg) {
				// The listener is called for other toolbar buttons too; only the send button
				// posts.
				if (v.getId() == R.id.commit_btn_send) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("id", mKeyID);
					params.put("content", msg);
					// Request code 102 comes back to PostBack with the result, though PostBack
					// doesn't look at it.
					PostData(params, HttpUrl.new_replyTopic, 102);
				}
			}
		});
		return v;
	}

	@Override
	protected void LoadUI(IListEntity<WeiboBean> entity) {
		mCommitBar.setReplyCount(entity.getCount());
	}

	@Override
	protected void PostBack(HttpStatus status, int requestCode) {
		if (status.getState()) {
			// A failed post leaves the list as it is.
			onLoadData();
		}
	}

	@Override
	protected View BindItemView(int position, View convertView, ViewGroup parent) {
		NoticeReplyListFrag.bindReply(aqClient, mImageLoader, mEntityBean);
		return convertView;
	}
}
