/*
 * Shows the chat panel for one conversation, either with a single person or with a group chosen by
 * mIsMuc, and keeps it in sync with the local message store and with broadcasts. Fragment_Load
 * registers the send-result receiver, and onResume/onPause register the new-message receiver and
 * record the open chat through OpenChat. onLoadData reads the talk user and group flag from the
 * arguments, then GetDataTask marks messages read, loads one page and stamps display times in the
 * background. BindItemView draws each row on the sender's side. The shared lastTime field drives
 * changeTime, so every writer of it synchronizes on this fragment.
 */
package cn.dorneza.daydayup.frags;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.MsgEntity;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.daydayup.ListViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.act.ImageViewsAct;
import cn.dorneza.daydayup.act.LocationAct;
import cn.dorneza.daydayup.chartBiz.MsgBusiness;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.BBSMessage;
import cn.dorneza.daydayup.data.MUCMessage;
import cn.dorneza.daydayup.events.DataChangeEvent;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.DensityUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.PlayVoice;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;
import cn.dorneza.daydayup.util.ToastUtil;
import cn.dorneza.daydayup.view.ChatToolBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

/**
 * 聊天面板
 */
@SuppressLint("ViewTag")
public class ChartPanlFrag extends
        ListViewBaseFragment<IListEntity<MsgBean>, MsgBean> {

    /**
     * Static, so it outlives this instance and is shared with other code. It is set from the
     * "_object" argument in onLoadData, and onResume, GetDataTask and NewMsgReceiver dereference
     * it, so it must be set before the fragment resumes.
     */
    public static PersonBean mTalkUser;

    /**
     * Chooses the group store (MUCMessage) or the one-to-one store (BBSMessage) for every query,
     * status update and delete. It is reset to false in onDestroyView, and incoming broadcasts
     * whose isMucMsg differs are ignored.
     */
    public static boolean mIsMuc = false;

    /**
     * Registered once in Fragment_Load and unregistered in onDestroyView, so send results are
     * still received while the fragment is paused; the null check prevents a second registration.
     */
    private MsgPostBackReceiver postReceiver = null;

    /**
     * Registered in onResume and unregistered in onPause, so new messages are only appended while
     * the panel is in the foreground.
     */
    private NewMsgReceiver msgReceiver;

    /**
     * Total number of stored messages for this conversation. It is written on the background
     * thread and handed to the adapter in onPostExecute, where it decides whether older pages can
     * still be pulled.
     */
    int mTotal = 0;

    // 保存阅读时间
    private String lastTime;

    /**
     * Screen width in pixels, read in Fragment_Load and used to scale voice bubbles; while it is 0
     * the bubble keeps wrap_content width.
     */
    private int SCREEN_WIDTH;

    private ChatToolBar mChatBar;

    /**
     * Shared click handler for voice, photo and location bubbles. The row's MsgBean travels in the
     * view tag set by BindItemView.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MsgBean bean = (MsgBean) v.getTag();
            if (bean != null) {
                String path = "";
                // Only messages sent by the current user can have a local upload file, so replies
                // always fall through to the cache or download path.
                if (mUserID.equalsIgnoreCase(bean.getStuID())) {
                    path = bean.g_UpFilePath();
                }
                File file = null;
                if (!StringUtil.isEmpty(path)) {
                    file = new File(path);
                }
                switch (bean.getMsgType()) {
                    case MsgEntity.PRT_VOICE:// 语音点击事件
                        ImageView voiceImage;
                        int resid;
                        // Voice bubbles of the other side and of the current user use different
                        // image views, animations and idle backgrounds; resid is the image
                        // restored when playback ends.
                        if (!mUserID.equalsIgnoreCase(bean.getStuID())) {
                            voiceImage = (ImageView) v.findViewById(R.id.replyImage);
                            voiceImage.setImageResource(R.anim.voice_playing_from);
                            resid = R.drawable.bg_msg_reply1;
                        } else {
                            voiceImage = (ImageView) v.findViewById(R.id.myselfImage);
                            voiceImage.setImageResource(R.anim.voice_playing_to);
                            resid = R.drawable.bg_msg_mysel;
                        }
                        // Fallback to the local cache: the file name is everything after the last
                        // "/" of the content. For content "5,/up/a.amr" the name is "a.amr",
                        // resolved through LocalCookie.getLocalPath.
                        if (file == null || !file.exists()) {
                            String name = bean.getAllContent();
                            if (!StringUtil.isEmpty(name)) {
                                name = name.substring(name.lastIndexOf("/") + 1);
                            }
                            path = LocalCookie.getLocalPath(name);
                            file = new File(path);
                        }
                        // A cached or uploaded file plays at once. Otherwise the audio is
                        // downloaded into that same cache file, so the next click finds it
                        // locally.
                        if (file != null && file.exists()) {
                            PlayVoice.getInstance().Playing(path, voiceImage, resid);
                        } else {
                            String url = bean.getAllContent();
                            // Voice content is "seconds,url"; everything after the first comma is
                            // the URL. Without a comma, indexOf gives -1 and the whole string is
                            // kept.
                            url = url.substring(url.indexOf(",") + 1);
                            if (!StringUtil.isEmpty(url)) {
                                try {
                                    aqClient.download(HttpUrl.getUrl(url), file, new AjaxCallback<File>() {
                                        @Override
                                        public void callback(String url, File f, AjaxStatus status) {
                                            // A null file means the download produced nothing. A
                                            // 2xx status then gets the generic error, and any
                                            // other status is shown with its code.
                                            if (f != null) {
                                                PlayVoice.getInstance().Playing(f.getAbsolutePath(), voiceImage, resid);
                                            } else {
                                                if (status.getCode() >= 200 && status.getCode() < 300) {
                                                    ToastUtil.showMessage(R.string.downnetwork_error);
                                                } else {
                                                    ToastUtil.showMessage(R.string.downnetwork_error_reson, status.getCode());
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    ToastUtil.showMessage(R.string.downnetwork_error);
                                }
                            } else {
                                ToastUtil.showMessage(R.string.file_not_exits);
                            }
                        }
                        break;
                    case MsgEntity.PRT_PHOTO:// 图片点击事件
                        // When the upload file is missing, the viewer gets the content path with
                        // "/s_" replaced by "/b_". An existing own upload is opened from its local
                        // path unchanged.
                        if (file == null || !file.exists()) {
                            path = bean.getAllContent().replace("/s_", "/b_");
                        }
                        if (!StringUtil.isEmpty(path)) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(path);
                            Intent i = new Intent();
                            i.setClass(getActivity(), ImageViewsAct.class);
                            i.putExtra("image_browse_from_bbs", true);
                            i.putStringArrayListExtra("image_browse_extras", list);
                            startActivity(i);
                        } else {
                            ToastUtil.showMessage(R.string.file_not_exits);
                        }
                        break;
                    case MsgEntity.PRT_LOCATION:// 地图点击事件
                        // Location content must have exactly three comma-separated parts: the
                        // first two are parsed as doubles for the map point and the third is the
                        // place name.
                        String[] loc = getLocationArray(bean);
                        if (loc != null) {
                            Intent intent = new Intent(getSupportActivity(), LocationAct.class);
                            intent.putExtra("_x_point", Double.parseDouble(loc[0]));
                            intent.putExtra("_y_point", Double.parseDouble(loc[1]));
                            intent.putExtra("_map_name", loc[2]);
                            startActivity(intent);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Dialog labels rebuilt on every long press. They are kept in a field so the dialog's click
     * handler can read the label at the clicked position.
     */
    List<CharSequence> fitems = new ArrayList<>();
    /**
     * Long press on either bubble or row container opens the delete/resend/copy dialog for the
     * tagged message.
     */
    private View.OnLongClickListener onLongClickLisener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            final MsgBean bean = (MsgBean) v.getTag();
            showListDialog(bean);
            return true;
        }
    };

    @Override
    protected void Fragment_Load() {
        // Publishes this instance through the static MsgBusiness.ChatPanl field.
        MsgBusiness.ChatPanl = this;
        setTitle(R.string.message);
        // Rows are inflated from chat_talk_item, which holds both the reply side and the own side;
        // BindItemView hides one of them.
        isDataLoad = false;
        mLayout_View_item = R.layout.chat_talk_item;
        DisplayMetrics dm = new DisplayMetrics();
        getSupportActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        SCREEN_WIDTH = dm.widthPixels;
        if (postReceiver == null) {
            postReceiver = new MsgPostBackReceiver();
            getSupportActivity().registerReceiver(postReceiver, new IntentFilter(Constants.ACTION_MSG_POSTBACK));
        }
        LogUtil.d("onCreate===============================>" + this);
        // The hash of ChatListFrag's class is the target code for DataChangeEvent posts, telling
        // the chat list to refresh after reads and sends.
        mainFrmCode = ChatListFrag.class.hashCode();
        // lastTime starts one millisecond after the epoch, so the first message compared in
        // changeTime is always more than ten minutes later and shows its time.
        lastTime = TimeUtil.formatDate(new Date(1));
    }

    @Override
    public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
        // The layout argument is ignored; the panel always inflates chat_listview, which contains
        // both the list and the chat toolbar.
        View v = super.LoadView(inflater, container, R.layout.chat_listview);
        mChatBar = (ChatToolBar) v.findViewById(R.id.id_chattoolbar);
        mChatBar.loadFrom(getSupportActivity());
        return v;
    }

    @Override
    public PullToRefreshListView onCreatePullToRefreshListView(
            LayoutInflater inflater, View convertView) {
        mListView = (PullToRefreshListView) convertView.findViewById(R.id.id_pull_listview);
        // Pulling down asks for the next, older page by incrementing mPageIndex. Pulling up resets
        // to page 1. Both reload through onLoadData.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                setLastUpdatedLabel(refreshView);
                mPageIndex++;
                onLoadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                setLastUpdatedLabel(refreshView);
                mPageIndex = 1;
                onLoadData();
            }
        });
        ShareApp.PullListView_AddSound(mListView);
        // The initial mode is replaced in onPostExecute, which sets it from how many messages
        // remain unloaded.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setAdapter(getAdapter());
        return mListView;
    }

    @Override
    public void onDestroyView() {
        // Leaving the view clears the group flag and the open chat id, so later notifications are
        // not treated as belonging to this panel.
        mIsMuc = false;
        OpenChat("");
        if (postReceiver != null) {
            getSupportActivity().unregisterReceiver(postReceiver);
            postReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Stores the id of the chat currently on screen under "TalkUserID"; an empty string means no
     * chat is open.
     */
    public static void OpenChat(String uid) {
        LocalCookie.setCookie("TalkUserID", uid);
    }

    @Override
    public void onResume() {
        super.onResume();
        OpenChat(mTalkUser.getUserID());
        if (msgReceiver == null) {
            msgReceiver = new NewMsgReceiver();
            IntentFilter filter = new IntentFilter(
                    Constants.ACTION_MSG_ARRIVED);
            getActivity().registerReceiver(msgReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        OpenChat("");
        if (msgReceiver != null) {
            getActivity().unregisterReceiver(msgReceiver);
            msgReceiver = null;
        }
    }

    /**
     * Applies a send result. An updateId above -1 replaces the listed message with that local id,
     * such as a resend whose status changed. -1 appends a newly sent message, stamps its time,
     * scrolls to it and notifies the chat list.
     */
    void SendFinish(boolean isOK, MsgBean msg, String ErrorMsg, long updateId) {
        LogUtil.d("SendFinish  updateCode:" + updateId + " isOK:" + isOK + " msgStatus:" + msg.getStatus() + " msgid:" + msg.g_LocalId());
        List<MsgBean> mListData = mAdapter.getList();
        if (updateId > -1) {
            LogUtil.d("SendFinish  getCount:" + mAdapter.getCount());
            // The search runs from the end because recent messages sit at the bottom. Only the
            // first match is replaced, keeping its position.
            for (int i = mListData.size() - 1; i >= 0; i--) {
                MsgBean m = mListData.get(i);
                if (m.g_LocalId() == updateId) {
                    mListData.remove(m);
                    mListData.add(i, msg);
                    break;
                }
            }
        } else {
            AppUtil.hideSoftInput(getActivity());
            // lastTime is set to the previous message's time, so the new message's stamp depends
            // only on its neighbour. With a previous message at 10:00, a send at 10:05 gets no
            // stamp, while a send at 10:15 shows "10:15".
            synchronized (this) {
                if (mListData.size() > 0) {
                    this.lastTime = mListData.get(mListData.size() - 1).getMsgTime();
                } else {
                    this.lastTime = TimeUtil.getDateTimeNow();
                }
                msg.MsgShowTime = changeTime(msg.getMsgTime());
            }
            mListData.add(msg);
            if (mainFrmCode > 0) {
                EventBus.getDefault().post(
                        new DataChangeEvent(mainFrmCode, null));
            }
        }
        mAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
        // Only appended messages scroll the list; in-place updates keep the user's scroll
        // position.
        if (updateId == -1) {
            mListView.getRefreshableView().setSelection(mListData.size() - 1);
        }
        if (!isOK) {
            ToastUtil.showMessage(ErrorMsg);
        }
    }

    @Override
    public void onLoadData() {
        // Arguments are read again on every load, including pull-to-refresh pages, so they
        // overwrite the static talk user and group flag.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("_object")) {
                mTalkUser = (PersonBean) bundle.getSerializable("_object");
            }
            mIsMuc = bundle.getBoolean("isMucMsg");
        }
        if (mTalkUser != null) {
            // A conversation with the logged-in user's own id is refused and the fragment is
            // closed.
            if (mTalkUser.getUserID().equals(LocalCookie.getUserID())) {
                ToastUtil.showMessage(R.string.data_null);
                onBackPressed();
            } else {
                mTitleBar.setTitle(mTalkUser.getUserName());
                new GetDataTask().execute();
            }
        } else {
            ToastUtil.showMessage(R.string.data_null);
            onBackPressed();
        }
    }

    // lastTime is shared by the page loader's background thread and the main thread
    private synchronized String changeTime(String time) {
        // Returns time unchanged when it is more than ten minutes after lastTime and moves
        // lastTime forward to it. Otherwise it returns "", which hides the stamp. Exactly ten
        // minutes counts as too close. An empty or unparseable time is returned as given and
        // lastTime is left untouched.
        if (!StringUtil.isEmpty(time)) {
            Date lastdt = TimeUtil.parseDate(lastTime);
            Date thisdt = TimeUtil.parseDate(time);
            if (lastdt != null && thisdt != null) {
                long diff = thisdt.getTime() - lastdt.getTime();
                long minute = 10 * 60 * 1000;
                if (diff > minute) {
                    lastTime = time;
                } else {
                    time = "";
                }
            }
        }
        return time;
    }

    @SuppressLint("ViewTag")
    @Override
    public View BindItemView(int position, View layout, ViewGroup parent) {
        // When mEntityBean is null the recycled layout is returned as it is.
        if (mEntityBean != null) {
            MsgBean bean = mEntityBean;
            final String sendID = bean.getStuID();
            ViewHolder holder;
            // Each side caches its own holder under a different tag key, so a recycled row that
            // switches sides builds or reuses the right holder; the other side's container is
            // hidden.
            if (!mUserID.equalsIgnoreCase(sendID)) {// 回复
                if (layout.getTag(R.id.replyer) == null) {
                    holder = new ViewHolder();
                    holder.time = (TextView) layout.findViewById(R.id.id_msg_time);
                    holder.myselfContainer = layout.findViewById(R.id.replyer);
                    holder.chatContainer = layout.findViewById(R.id.replyFrame);
                    holder.myselfLogo = (ImageView) layout.findViewById(R.id.replyerLogo);
                    holder.replyName = (TextView) layout.findViewById(R.id.replyName);
                    holder.myselfContent = (TextView) layout.findViewById(R.id.replyContent);
                    holder.myselfLocation = (TextView) layout.findViewById(R.id.replyLocation);
                    holder.myselfImage = (ImageView) layout.findViewById(R.id.replyImage);
                    holder.myselfDuration = (TextView) layout.findViewById(R.id.replyTime);
                    holder.voiceView = layout.findViewById(R.id.replyImg_panle);
                    layout.setTag(R.id.replyer, holder);
                } else {
                    holder = (ViewHolder) layout.getTag(R.id.replyer);
                }
                layout.findViewById(R.id.myself).setVisibility(View.GONE);
            } else { // 当前用户
                if (layout.getTag(R.id.myself) == null) {
                    holder = new ViewHolder();
                    holder.time = (TextView) layout.findViewById(R.id.id_msg_time);
                    holder.myselfContainer = layout.findViewById(R.id.myself);
                    holder.chatContainer = layout.findViewById(R.id.myselfFrame);
                    holder.myselfLogo = (ImageView) layout.findViewById(R.id.myselfLogo);
                    holder.myselfContent = (TextView) layout.findViewById(R.id.myselfContent);
                    holder.myselfLocation = (TextView) layout.findViewById(R.id.myselfLocation);
                    holder.myselfImage = (ImageView) layout.findViewById(R.id.myselfImage);
                    holder.myselfDuration = (TextView) layout.findViewById(R.id.myselfTime);
                    holder.voiceView = layout.findViewById(R.id.myselfImg_panle);
                    layout.setTag(R.id.myself, holder);
                } else {
                    holder = (ViewHolder) layout.getTag(R.id.myself);
                }
                layout.findViewById(R.id.replyer).setVisibility(View.GONE);
            }

            if (StringUtil.isEmpty(bean.MsgShowTime)) {
                holder.time.setVisibility(View.GONE);
            } else {
                holder.time.setText(bean.MsgShowTime);
                holder.time.setVisibility(View.VISIBLE);
            }

            // Recycled rows may carry state from another message, so every optional part is hidden
            // and both images are cleared before the message type turns the needed ones back on.
            holder.myselfSendType = (TextView) layout.findViewById(R.id.myselfSendType);
            holder.myselfContainer.setVisibility(View.VISIBLE);
            holder.myselfContent.setVisibility(View.GONE);
            holder.myselfImage.setVisibility(View.GONE);
            holder.myselfLocation.setVisibility(View.GONE);
            holder.myselfDuration.setVisibility(View.GONE);
            holder.myselfSendType.setVisibility(View.GONE);
            holder.myselfLogo.setImageBitmap(null);
            holder.myselfImage.setImageBitmap(null);

            // The send state only appears on the current user's messages with status above 1.
            // Status 3 shows the failed/resend background with no text; any other such status
            // shows the in-progress text.
            if (mUserID.equalsIgnoreCase(sendID) && bean.getStatus() > 1) {
                if (bean.getStatus() == 3) {
                    holder.myselfSendType.setText("");
                    holder.myselfSendType.setBackgroundResource(R.drawable.msg_state_fail_resend);
                } else {
                    holder.myselfSendType.setText("发送中");
                    holder.myselfSendType.setBackgroundResource(android.R.color.transparent);
                }
                holder.myselfSendType.setVisibility(View.VISIBLE);
            }
            // replyName is only looked up for reply holders, so it stays null on the current
            // user's side.
            if (holder.replyName != null) {
                holder.replyName.setText(bean.getUserName());
            }
            mImageLoader.loadImage(bean.getUserPhoto(), holder.myselfLogo, R.drawable.loading_img_people);
            // Tapping the avatar opens UserCenterFrag for the message's sender.
            holder.myselfLogo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("_userid", sendID);
                    showFragment(UserCenterFrag.class, bundle);
                }
            });

            // The width is reset to wrap_content on every bind, so a recycled long voice bubble
            // does not keep its old width.
            ViewGroup.LayoutParams lp = holder.voiceView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            final int type = bean.getMsgType();
            switch (type) {
                case MsgEntity.PRT_VOICE:
                    String content = bean.getAllContent();// 语音
                    if (content != null && content.contains(",")) {
                        // The part before the comma is the duration in seconds. The width is
                        // (screen width − 110dp) × seconds / 60 and is applied only above 50dp. At
                        // 1080px and density 3 that is 750 × 30 / 60 = 375px for 30 seconds, but
                        // only 75px for 6 seconds, below the 150px minimum, so wrap_content stays.
                        String time = content
                                .substring(0, content.indexOf(","));
                        if (!StringUtil.isEmpty(time)) {
                            int sec = Integer.valueOf(time);
                            holder.myselfDuration.setVisibility(View.VISIBLE);
                            holder.myselfDuration.setText(time + "''");
                            if (SCREEN_WIDTH > 0 && sec > 0) {
                                int pix = SCREEN_WIDTH - DensityUtil.dip2px(getActivity(), 110f);
                                pix = pix * sec / 60;
                                if (pix > DensityUtil.dip2px(getActivity(), 50f)) {
                                    lp.width = pix;
                                }
                            }
                        }
                    }
                    holder.myselfImage.setVisibility(View.VISIBLE);
                    String path = "";
                    if (mUserID.equalsIgnoreCase(bean.getStuID())) {
                        path = bean.g_UpFilePath();
                    }
                    File file = null;
                    if (!StringUtil.isEmpty(path)) {
                        file = new File(path);
                    }
                    // The path is resolved the same way as in the click handler, so isPlaying
                    // compares against the same path that Playing was given.
                    if (file == null || !file.exists()) {
                        String name = bean.getAllContent();
                        if (!StringUtil.isEmpty(name)) {
                            name = name.substring(name.lastIndexOf("/") + 1);
                        }
                        path = LocalCookie.getLocalPath(name);
                    }
                    int resid;
                    int animid;
                    if (mUserID.equalsIgnoreCase(sendID)) {
                        resid = R.drawable.bg_msg_mysel;
                        animid = R.anim.voice_playing_to;
                    } else {
                        resid = R.drawable.bg_msg_reply1;
                        animid = R.anim.voice_playing_from;
                    }
                    // A row whose voice is currently playing keeps its animation; every other
                    // voice row shows the idle bubble.
                    if (!PlayVoice.getInstance().isPlaying(holder.myselfImage, path, animid)) {
                        holder.myselfImage.setImageResource(resid);
                    }
                    break;
                case MsgEntity.PRT_PHOTO:// 图片
                    holder.myselfImage.setVisibility(View.VISIBLE);
                    // Own uploads are shown from the local file while it exists; otherwise the
                    // image loads from the message content.
                    String imgurl = bean.g_UpFilePath();
                    if (StringUtil.isEmpty(imgurl)) {
                        mImageLoader.loadImage(bean.getAllContent(), holder.myselfImage);
                    } else {
                        File f = new File(imgurl);
                        if (!f.exists()) {
                            mImageLoader.loadImage(bean.getAllContent(), holder.myselfImage);
                        } else {
                            mImageLoader.loadImage(new File(imgurl), holder.myselfImage);
                        }
                    }
                    break;
                case MsgEntity.PRT_LOCATION:// 地图
                    holder.myselfImage.setVisibility(View.VISIBLE);
                    mImageLoader.loadImage(R.drawable.location_msg, holder.myselfImage);
                    // A non-null result always has three parts, so loc[2] is the place name.
                    String[] loc = getLocationArray(bean);
                    if (loc != null && loc.length > 1) {
                        holder.myselfLocation.setVisibility(View.VISIBLE);
                        holder.myselfLocation.setText(loc[2]);
                    }
                    break;
                default:
                    // Text and any other unhandled type are rendered through
                    // StringUtil.getSpannable into the content view.
                    StringUtil.getSpannable(holder.myselfContent, bean.getAllContent());
                    holder.myselfContent.setVisibility(View.VISIBLE);
                    break;
            }
            // The bubble carries the message for the listeners. Text bubbles have their click
            // listener removed, because a recycled row may still hold one from a media message.
            holder.chatContainer.setTag(bean);
            holder.chatContainer.setOnLongClickListener(onLongClickLisener);
            if (type != MsgEntity.PRT_TEXT) {
                holder.chatContainer.setOnClickListener(itemClickListener);
            } else {
                holder.chatContainer.setOnClickListener(null);
            }
            holder.myselfContainer.setTag(bean);
            holder.myselfContainer.setOnLongClickListener(onLongClickLisener);
        }
        return layout;
    }

    /**
     * Returns the content split on commas only when there are exactly three parts, for example
     * "x,y,name"; any other count, or empty content, gives null.
     */
    private String[] getLocationArray(MsgBean bean) {
        String text = bean.getAllContent();
        if (!StringUtil.isEmpty(text)) {
            String[] ss = text.split(",");
            if (ss != null && ss.length == 3) {
                return ss;
            }
        }
        return null;
    }

    private void showListDialog(final MsgBean bean) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        fitems.clear();
        // Delete is always item 0. Messages with status 2 or more also offer resend, and text
        // messages add copy, so copy can be at index 1 or 2.
        if (bean.getStatus() < 2) {
            fitems.add(getString(R.string.text_delete));
        } else {
            fitems.add(getString(R.string.text_delete));
            fitems.add(getString(R.string.text_reSend));
        }
        if (bean.getMsgType() == MsgEntity.PRT_TEXT) {
            fitems.add(getString(R.string.text_copy));
        }
        CharSequence[] items = new CharSequence[fitems.size()];
        builder.setItems(fitems.toArray(items), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    if (mIsMuc) {
                        // The message is removed from the adapter only after the store reports
                        // that the row with its local id was deleted.
                        if (MUCMessage.deleteById(bean.g_LocalId())) {
                            mAdapter.Remove(bean);
                        }
                    } else {
                        if (BBSMessage.deleteById(bean.g_LocalId())) {
                            mAdapter.Remove(bean);
                        }
                    }
                } else {
                    // Copy is recognised by its label rather than its index, because its position
                    // depends on whether resend is present.
                    if (fitems.get(which).toString().equalsIgnoreCase(getString(R.string.text_copy))) {
                        // Above API 11 the content ClipboardManager is used; older devices get the
                        // android.text variant from the same service.
                        if (Build.VERSION.SDK_INT > 11) {
                            ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("simple text", bean.getAllContent());
                            c.setPrimaryClip(clip);
                        } else {
                            android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            c.setText(bean.getAllContent());
                        }
                        ToastUtil.showMessage("文字复制成功！");
                    } else {
                        // Any other non-zero choice is resend, which hands the message back to
                        // MsgBusiness.doSendMessage; the result returns later through
                        // MsgPostBackReceiver.
                        MsgBusiness mMsgBiz = new MsgBusiness();
                        mMsgBiz.doSendMessage(bean);
                    }
                }
            }
        }).create();
        builder.show();
    }

    /**
     * Loads one page of the conversation off the main thread and publishes it to the adapter on
     * the main thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<MsgBean>> {
        @Override
        protected ArrayList<MsgBean> doInBackground(Void... params) {
            ArrayList<MsgBean> listData = null;
            if (!StringUtil.isEmpty(mTalkUser.getUserID())) {
                try {
                    if (mIsMuc) {
                        // Messages are marked read before counting: group messages by the group's
                        // id, one-to-one messages by the current user's id.
                        MUCMessage.updateMsgStatus(mTalkUser.getUserID(), 1);
                    } else {
                        BBSMessage.updateMsgStatus(mUserID, 1);
                    }
                    // The chat list is told to refresh right after the read marks change.
                    if (mainFrmCode > 0) {
                        EventBus.getDefault().post(new DataChangeEvent(mainFrmCode, null));
                    }
                    if (mIsMuc) {
                        // The page is queried only when the count is positive, so an empty
                        // conversation returns null and the adapter is left untouched.
                        mTotal = MUCMessage.getMsgCountByGroupID(mTalkUser.getUserID());
                        if (mTotal > 0) {
                            listData = MUCMessage.queryAll(mTalkUser.getUserID(), mPageIndex, mPageSize);
                        }
                    } else {
                        mTotal = BBSMessage.getMsgCountByUserID(mTalkUser.getUserID(), mUserID);
                        if (mTotal > 0) {
                            listData = BBSMessage.queryAll(mTalkUser.getUserID(), mUserID, mPageIndex, mPageSize);
                        }
                    }
                    if (listData != null && listData.size() > 0) {
                        // Holding the fragment's monitor, the same one changeTime and SendFinish
                        // use, keeps a receiver callback from moving lastTime while the page is
                        // stamped. The reset makes every loaded page start its stamps afresh.
                        synchronized (ChartPanlFrag.this) {
                            // 重置开始阅读时间
                            lastTime = TimeUtil.formatDate(new Date(1));
                            for (MsgBean b : listData) {
                                if (b != null) {
                                    b.MsgShowTime = changeTime(b.getMsgTime());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is only printed; the task still returns whatever list it had,
                    // null if the failure came before the query.
                    e.printStackTrace();
                }
            }
            return listData;
        }

        @Override
        protected void onPostExecute(ArrayList<MsgBean> listData) {
            if (listData != null) {
                // putReverseData receives the page and the total, which the adapter uses for
                // getTotal below.
                mAdapter.putReverseData(listData, mPageIndex, mTotal);
            }

            if (mListView != null) {
                mListView.onRefreshComplete();
                // The list is disabled first and re-enabled for pulling older pages only while
                // messages remain. With 45 stored and 20 shown it is enabled; with 45 shown it
                // stays disabled.
                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                if (mAdapter.getCount() < mAdapter.getTotal()) {
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

                // Only the first page scrolls to the newest message; older pages keep the reading
                // position.
                if (mPageIndex == 1 && mAdapter.getCount() > 0) {
                    mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                }
            }
            super.onPostExecute(listData);
        }
    }

    /**
     * One holder type serves both sides; fields named "myself" hold the reply-side views when
     * built for a reply row.
     */
    private class ViewHolder {
        public TextView myselfSendType, time;
        public View chatContainer, myselfContainer;
        public View voiceView;
        public ImageView myselfLogo, myselfImage;
        public TextView myselfContent, replyName, myselfDuration, myselfLocation;
    }

    /**
     * Appends messages broadcast while the panel is visible. Only the isMucMsg flag is matched
     * against the panel; the message gets local id -1, a display stamp through changeTime, and the
     * conversation is marked read again.
     */
    class NewMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("msgEntity")) {
                MsgBean msg = (MsgBean) intent.getSerializableExtra("msgEntity");
                if (msg != null && msg.isMucMsg == mIsMuc) {
                    LogUtil.d("onReceive mTalkUserID: " + mTalkUser.getUserID()
                            + " getStuID:" + msg.getStuID() + " getRecvID:"
                            + msg.getRecvID());
                    msg.s_LocalId(-1);
                    msg.MsgShowTime = changeTime(msg.getMsgTime());
                    mAdapter.AddData(msg);
                    if (mIsMuc) {
                        MUCMessage.updateMsgStatus(mTalkUser.getUserID(), 1);
                    } else {
                        BBSMessage.updateMsgStatus(mUserID, 1);
                    }
                    mListView.onRefreshComplete();
                    mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                }
            }
        }
    }

    /**
     * Relays a send result to SendFinish. A missing "updateID" extra defaults to -1, which takes
     * the append path.
     */
    class MsgPostBackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isok = intent.getBooleanExtra("isOK", false);
            MsgBean msg = (MsgBean) intent.getSerializableExtra("MsgBean");
            String error = intent.getStringExtra("error");
            long updateID = intent.getLongExtra("updateID", -1);
            SendFinish(isok, msg, error, updateID);
        }
    }
}
