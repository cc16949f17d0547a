/*
 * Displays a user's profile fetched from the user-info API. Fragment_Load sets up the request with
 * the "_userid" argument. LoadView inflates the user_center layout and keeps its views, and LoadUI
 * fills them from the returned bean. LoadView must run before LoadUI, because LoadUI writes to the
 * views it caches. When the profile belongs to someone other than the current user, a chat button
 * is shown that opens the chat panel for that user.
 */
package cn.dorneza.daydayup.frags;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.HoloBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.http.HttpUrl;

import org.holoeverywhere.LayoutInflater;

/**
 * 个人资料（_userid），他人资料可发起聊天
 */
public class UserCenterFrag extends HoloBaseFragment<UserBean_New> {

	private ImageView mPhoto;
	private TextView mName;
	private TextView mSex;
	private TextView mClass;
	private TextView mSignature;
	private View mChatBtn;

	@Override
	protected void Fragment_Load() {
		mTitle = getString(R.string.user_center);
		mApiUrl = HttpUrl.new_user_getinfo;
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without arguments, no userID parameter is sent.
			mParams.put("userID", bundle.getString("_userid"));
		}
	}

	@Override
	public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
		View v = super.LoadView(inflater, container, R.layout.user_center);
		mPhoto = (ImageView) v.findViewById(R.id.id_uc_photo);
		mName = (TextView) v.findViewById(R.id.id_uc_name);
		mSex = (TextView) v.findViewById(R.id.id_uc_sex);
		mClass = (TextView) v.findViewById(R.id.id_uc_class);
		mSignature = (TextView) v.findViewById(R.id.id_uc_signature);
		mChatBtn = v.findViewById(R.id.id_uc_chat);
		return v;
	}

	@Override
	protected void LoadUI(final UserBean_New bean) {
		mImageLoader.loadImage(bean.getSmallPhotoPath(), mPhoto, R.drawable.loading_img_people);
		mName.setText(bean.getUserName());
		mSex.setText(bean.getSexString());
		mClass.setText(bean.getClassName());
		mSignature.setText(bean.getSignature());
		// mUserID is the receiver of equals, so it must be set. On the user's own profile, the
		// button keeps the visibility set in the layout.
		if (!mUserID.equals(bean.getUserID())) {
			mChatBtn.setVisibility(View.VISIBLE);
			mChatBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChatPanlFrag(bean, false, null);
				}
			});
		}
	}
}
