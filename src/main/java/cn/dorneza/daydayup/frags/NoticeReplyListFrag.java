/*
 * Shows the reply list of a notice. Fragment_Load configures the base list fragment with a title,
 * row layout, API URL and the "_id" argument as the request parameter. The base class then calls
 * BindItemView for each row. bindReply fills one reply row and is shared with WeiboReplyFrag.
 */
package cn.dorneza.daydayup.frags;

import android.view.View;
import android.view.ViewGroup;

import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.WeiboBean;
import cn.dorneza.daydayup.ListViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.http.AqClient;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.http.ImageLoader;
import cn.dorneza.daydayup.util.TimeUtil;

/**
 * 通知的评论列表（_id）
 */
public class NoticeReplyListFrag extends ListViewBaseFragment<IListEntity<WeiboBean>, WeiboBean> {

	@Override
	protected void Fragment_Load() {
		mTitle = getString(R.string.reply_list);
		mLayout_View_item = R.layout.reply_list_item;
		mApiUrl = HttpUrl.new_getBroadCastReplyList;
		// Arguments must be present with an "_id" entry before loading; otherwise getArguments()
		// fails here.
		mKeyID = getArguments().getString("_id");
		mParams.put("id", mKeyID);
	}

	@Override
	protected View BindItemView(int position, View convertView, ViewGroup parent) {
		// Relies on aqClient and mEntityBean already pointing at this row when the base class
		// calls in; position and parent are not read, and the convertView passed in is returned
		// unchanged.
		bindReply(aqClient, mImageLoader, mEntityBean);
		return convertView;
	}

	/**
	 * 评论行：头像、姓名、内容、时间
	 */
	static void bindReply(AqClient aq, ImageLoader loader, WeiboBean bean) {
		aq.id(R.id.reply_name).text(bean.getCreatorName());
		aq.id(R.id.reply_content).text(bean.getContent());
		aq.id(R.id.reply_time).text(TimeUtil.converTime(bean.getCreateTime()));
		loader.loadImage(bean.getCreatorHeadPhoto(), aq.id(R.id.reply_logo).getImageView(),
				R.drawable.loading_img_people);
	}
}
