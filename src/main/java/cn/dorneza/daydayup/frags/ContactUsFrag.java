/*
 * Shows the school's contact card (logo, name, phone, email and address). Tapping the phone, email
 * or address row dials, composes an email or opens a map. onLoadData first shows the copy saved in
 * local storage, then calls the base load. Every bean passed to LoadUI is displayed and saved
 * back, so the next visit starts from the latest data.
 */
package cn.dorneza.daydayup.frags;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorneza.all.model.ContactUsBean;
import cn.dorneza.daydayup.HoloBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.act.LocationAct;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import org.holoeverywhere.LayoutInflater;

public class ContactUsFrag extends
		HoloBaseFragment<ContactUsBean> {

	private ImageView mImgLogo;

	private TextView mSchoolName;

	private TextView mSchoolTel;

	private TextView mSchoolAddr;

	private TextView mSchoolEmail;

	@Override
	protected void Fragment_Load() {
		mTitle = getString(R.string.contact_us);
		mApiUrl = HttpUrl.new_getCompany;
	}

	@Override
	public View LoadView(LayoutInflater inflater, ViewGroup container,
			int layout) {
		// Uses this screen's layout in place of the passed one. The three row containers share one
		// click listener that branches on view id.
		View v = super.LoadView(inflater, container, R.layout.contact_us);
		mImgLogo = (ImageView) v.findViewById(R.id.id_kindergarten_logo);
		mSchoolName = (TextView) v.findViewById(R.id.id_kindergarten_name);
		mSchoolTel = (TextView) v.findViewById(R.id.id_kindergarten_tel);
		mSchoolEmail = (TextView) v.findViewById(R.id.id_kindergarten_email);
		mSchoolAddr = (TextView) v.findViewById(R.id.id_kindergarten_addr);
		v.findViewById(R.id.id_lay_tel).setOnClickListener(click);
		v.findViewById(R.id.id_lay_email).setOnClickListener(click);
		v.findViewById(R.id.id_lay_addr).setOnClickListener(click);
		return v;
	}

	@Override
	public void onLoadData() {
		// The cached bean is read before the base load, so the card can be filled at once. With
		// nothing cached, LoadUI gets null and leaves the views unchanged.
		mEntityBean = (ContactUsBean) LocalCookie.getObject(
				"SchoolInfo.ini", null);
		LoadUI(mEntityBean);
		super.onLoadData();
	}

	@Override
	protected void LoadUI(ContactUsBean bean) {
		if (bean != null) {
			mImageLoader.loadImageNoDefault(bean.getLogoPic(), mImgLogo);
			mSchoolName.setText(bean.getCompanyName());
			mSchoolTel.setText(bean.getPhone());
			mSchoolEmail.setText(bean.getEmail());
			mSchoolAddr.setText(bean.getAddress());
			// Saves each displayed bean, which also rewrites the cached copy just read in
			// onLoadData.
			LocalCookie.saveObject(bean, "SchoolInfo.ini");
		}
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.id_lay_tel:
				// Dials whatever the phone TextView currently shows, trimmed.
				String tel = mSchoolTel.getText().toString().trim();
				AppUtil.callPhone(getActivity(), tel);
				break;
			case R.id.id_lay_email:
				String email = mSchoolEmail.getText().toString().trim();
				// When sendEmail returns false, a toast tells the user instead.
				if (!AppUtil.sendEmail(getActivity(), email)) {
					ToastUtil.showMessage(R.string.sorry_to_not_found);
				}
				break;
			case R.id.id_lay_addr:
				// The map opens only when both coordinates are non-empty. They are parsed to
				// double for the activity extras.
				if (mEntityBean != null
						&& !StringUtil.isEmpty(mEntityBean.getXPoint())
						&& !StringUtil.isEmpty(mEntityBean.getYPoint())) {
					Intent intent = new Intent(getActivity(),
							LocationAct.class);
					intent.putExtra("_map_name", mEntityBean.getAddress());
					intent.putExtra("_x_point", Double.parseDouble(mEntityBean.getXPoint()));
					intent.putExtra("_y_point", Double.parseDouble(mEntityBean.getYPoint()));
					startActivity(intent);
				}
				break;
			}
		}
	};
}
