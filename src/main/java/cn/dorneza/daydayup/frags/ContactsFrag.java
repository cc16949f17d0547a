/*
 * Lists the class's teachers and parents with name search and an A–Z jump bar. Pages from the
 * teacher-and-parent endpoint feed LoadUI, which keeps a full copy in m_persons. Typing filters
 * that copy into the adapter, and clearing the box restores the copy. A header row links to the
 * class directory, teachers get a role badge, and tapping a row opens a chat, or the profile for
 * the user's own entry.
 */
package cn.dorneza.daydayup.frags;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.daydayup.ListViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.PinyinUtils;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.view.AlphabetScrollBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;

public class ContactsFrag extends ListViewBaseFragment<IListEntity<PersonBean>, PersonBean> {
	private AlphabetScrollBar m_asb;
	private TextView m_letterNotice;
	private EditText m_FilterEditText;
	ProgressDialog m_dialogLoading;
	ArrayList<PersonBean> m_persons;

	@Override
	protected void Fragment_Load() {
		mTitle = getString(R.string.contact_man);
		mLayout_View_item = R.layout.notice_receiptlist_item;
		mParams.put("classID", LocalCookie.getClassId());
		mApiUrl = HttpUrl.new_getClassTeacherAndParent;
	}

	@Override
	public void addHeadViewBeforSetAdapter(PullToRefreshListView listView, View mainView) {
		// 设置一个全班同学录链接
		View vhead = getLayoutInflater().inflate(R.layout.notice_receiptlist_item, null);
		// recycle() points aqClient at the header, so clicked() and the id lookups below apply to
		// it.
		aqClient.recycle(vhead);
		aqClient.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWaitingFragment(ClassFamilyFrag.class);
			}
		});

		aqClient.id(R.id.n_head_img).image(R.drawable.c_class_contact);
		aqClient.id(R.id.n_username).text("班级同学录");
		// This header counts toward getHeaderViewsCount, which the letter jump adds to list
		// positions.
		mListView.getRefreshableView().addHeaderView(vhead);
	}

	@Override
	public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
		// Replaces the passed layout with this screen's layout.
		View v = super.LoadView(inflater, container, R.layout.contactsfrag);

		m_asb = (AlphabetScrollBar) v.findViewById(R.id.alphabetscrollbar);
		m_asb.setOnTouchBarListener(new ScrollBarListener());
		m_letterNotice = (TextView) v.findViewById(R.id.pb_letter_notice);
		// The bar writes the touched letter into this notice view.
		m_asb.setTextView(m_letterNotice);

		m_FilterEditText = (EditText) v.findViewById(R.id.pb_search_edit);
		m_FilterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-blank text filters the list and hides the letter bar, because letter
				// positions no longer match the filtered rows. Blank text puts back the full copy,
				// if one is loaded, and shows the bar again.
				if (!"".equals(s.toString().trim())) {
					FilterSearch(s.toString().trim());
					m_asb.setVisibility(View.GONE);
				} else {
					if (m_persons != null) {
						mAdapter.putData(m_persons);
					}
					m_asb.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return v;
	}

	@Override
	public View BindItemView(int position, View convertView, ViewGroup parent) {
		if (mEntityBean != null) {
			final PersonBean bean = mEntityBean;
			aqClient.id(R.id.n_username).text(bean.getUserName());
			String url = bean.getSmallPhotoPath();

			// An empty photo URL shows the default picture directly.
			if (StringUtil.isEmpty(url)) {
				aqClient.id(R.id.n_head_img).image(R.drawable.loading_img_people);
			} else {
				mImageLoader.loadImage(url, aqClient.id(R.id.n_head_img).getImageView());
			}

			aqClient.id(R.id.n_head_img).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Bundle bundle = new Bundle();
					bundle.putString("_userid", bean.getUserID());
					showFragment(UserCenterFrag.class, bundle);
				}
			});

			// Only teachers show the role label. It is hidden otherwise, because rows are reused.
			if (bean.getUserType() == Constants.USER_TEACHER) {
				aqClient.id(R.id.user_role).visible();
			} else {
				aqClient.id(R.id.user_role).gone();
			}
			
			aqClient.id(convertView).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping one's own entry opens the profile instead of a chat with oneself.
					if (mUserID.equals(bean.getUserID())) {
						Bundle bundle = new Bundle();
						bundle.putString("_userid", bean.getUserID());
						showFragment(UserCenterFrag.class, bundle);
					} else {
						showChatPanlFrag(bean, false, null);
					}
				}
			});
		}
		return convertView;
	}

	private class ScrollBarListener implements AlphabetScrollBar.OnTouchBarListener {
		@Override
		public void onTouch(String word) {
			int pos = indexOfLetter(word);
			// The offset skips the header rows ahead of the first person, including the
			// class-directory header.
			if (pos != -1) {
				mListView.getRefreshableView().setSelection(mListView.getRefreshableView().getHeaderViewsCount() + pos);
			}
		}

	}

	/**
	 * Returns the index in the adapter's current list of the first person whose name matches the
	 * letter, or -1; people with empty names are skipped. "#" matches a name whose first character
	 * is neither an ASCII letter nor a character in U+4E00–U+9FA5, e.g. "3ban" or "_li". Other
	 * letters match when the first character of getFirstSpell equals the letter ignoring case, so
	 * a spell starting "z" matches "Z".
	 */
	private int indexOfLetter(String letter) {
		int idx = -1;
		if (mAdapter != null) {
			List<PersonBean> persons = mAdapter.getList();
			if (persons != null && persons.size() > 0) {

				for (int i = 0; i < persons.size(); i++) {
					String name = persons.get(i).getUserName();
					if (!StringUtil.isEmpty(name)) {
						if (letter.equals("#")) {
							if (!name.substring(0, 1).matches("^[a-zA-Z\\u4E00-\\u9FA5]+")) {
								return i;
							}
						} else {
							String firstSpell = PinyinUtils.getFirstSpell(name);
							if (!StringUtil.isEmpty(firstSpell) && firstSpell.length() > 0
									&& firstSpell.substring(0, 1).equalsIgnoreCase(letter)) {
								return i;
							}
						}
					}
				}
			}
		}
		return idx;
	}

	@Override
	protected void LoadUI(IListEntity<PersonBean> lst) {
		// Keeps a separate copy of the full list, because filtering replaces the adapter's data
		// but must be able to restore it. The first page starts it anew; later pages add to it.
		if (mPageIndex == 1 && m_persons != null) {
			m_persons.clear();
			m_persons = null;
		}
		if (m_persons == null) {
			m_persons = new ArrayList<PersonBean>();
		}
		// On page 1 the previous copy was dropped above, so this starts a fresh list; on page 2
		// and later, items are appended.
		m_persons.addAll(lst.getList());
	}

	public void FilterSearch(String keyword) {
		// search the full list so that shortening the keyword widens the result again
		List<PersonBean> persons = m_persons != null ? m_persons : mAdapter.getList();
		ArrayList<PersonBean> sFilter = new ArrayList<PersonBean>();
		if (persons != null && persons.size() > 0) {
			for (int i = 0; i < persons.size(); i++) {
				PersonBean p = persons.get(i);
				String name = p.getUserName();
				if (!StringUtil.isEmpty(name)) {
					// Case-sensitive substring match anywhere in the name, so keyword "ming"
					// matches "xiaoming" and "mingming". People with empty names never match.
					if (name.indexOf(keyword) > -1) {
						sFilter.add(p);
					}
				}
			}
		}
		// When nothing matches, the adapter gets an empty list; the full list returns only when
		// the box is cleared.
		mAdapter.putData(sFilter);
	}

	/**
	 * Upper-cases both strings before searching, so "Li" is found in "ALICE".
	 */
	public boolean isStrInString(String bigStr, String smallStr) {
		return bigStr.toUpperCase().indexOf(smallStr.toUpperCase()) > -1;
	}
}
