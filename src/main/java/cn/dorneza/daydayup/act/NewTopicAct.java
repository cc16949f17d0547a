package cn.dorneza.daydayup.act;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import cn.dorneza.daydayup.HoloBaseActivity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.adapter.NewTopicGridAdapter;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.PhotoUpload;
import cn.dorneza.daydayup.comm.PhotoUploadController;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.service.UploadBBsService;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 发微博：文字和图片，发送交给 UploadBBsService
 */
public class NewTopicAct extends HoloBaseActivity {
	private static final int REQUEST_ADD_IMAGE = 1002;

	private EditText mContent;
	private NewTopicGridAdapter mAdapter;
	private PhotoUploadController mController;
	private int mFormType;

	/**
	 * 图片浏览页删除了第 index 张图片
	 */
	public static void delImage(int index) {
		ShareApp.getInstance().getPhotoUploadController().removeSelection(index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_topic);
		setAppTitle(R.string.new_topic);
		mFormType = getIntent().getIntExtra("formType", -1);
		mController = ShareApp.getInstance().getPhotoUploadController();
		mController.reset();
		mContent = (EditText) findViewById(R.id.id_topic_content);
		mAdapter = new NewTopicGridAdapter(this);
		GridView grid = (GridView) findViewById(R.id.id_topic_imgs);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter.getItem(position) == null) {
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ADD_IMAGE);
				} else {
					Intent i = new Intent(NewTopicAct.this, ImageViewsAct.class);
					i.putStringArrayListExtra("image_browse_extras", getPaths());
					i.putExtra("image_browser_index", position);
					startActivityForResult(i, Constants.ACTIVITY_RET_FROM_IMAGE_VIEW);
				}
			}
		});
		mTitleBar.setOKBtnClickListener(getString(R.string.send), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		refreshGrid();
	}

	private ArrayList<String> getPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (PhotoUpload p : mController.getSelected()) {
			paths.add(p.getPath());
		}
		return paths;
	}

	/**
	 * 已选图片加最后一格“添加”
	 */
	private void refreshGrid() {
		ArrayList<PhotoUpload> list = new ArrayList<PhotoUpload>(mController.getSelected());
		list.add(null);
		mAdapter.putData(list);
	}

	private void send() {
		String content = mContent.getText().toString().trim();
		ArrayList<String> paths = getPaths();
		if (StringUtil.isEmpty(content) && paths.isEmpty()) {
			ToastUtil.showMessage(R.string.topic_empty);
			return;
		}
		Intent i = new Intent(this, UploadBBsService.class);
		i.putExtra("formType", mFormType);
		i.putExtra("postUrl", HttpUrl.new_createTopic);
		i.putStringArrayListExtra("imgUrls", paths);
		i.putExtra("content", content);
		startService(i);
		mController.reset();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADD_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			String path = getPath(data.getData());
			if (!StringUtil.isEmpty(path)) {
				mController.addSelection(new PhotoUpload(Uri.fromFile(new File(path))));
			}
		}
		refreshGrid();
	}

	/**
	 * 图库返回的 Uri 对应的文件路径
	 */
	private String getPath(Uri uri) {
		Cursor c = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) {
			return uri.getPath();
		}
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}
}
