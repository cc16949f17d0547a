/*
 * Keeps one real-time messaging client open for the logged-in user in a background Android
 * service, turns incoming messages into stored records, app broadcasts and one grouped
 * notification, and sends outgoing messages on request. Other components reach it only through
 * intents: Publish, LogIn and LogOut start or signal it, onStartCommand re-broadcasts any intent
 * with a "msgtype" extra, and MainBroadcastReceiver dispatches publish, handleMsg, closeAll and
 * reopen. Opening the client also rebuilds the push channels and syncs class group conversations.
 * The client, channel list and arrival counters are static, so every service instance shares them.
 */
package cn.dorneza.daydayup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.MsgEntity;
import cn.dorneza.all.model.PushMsgBean;
import cn.dorneza.all.model.TeachClass;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.BBSMessage;
import cn.dorneza.daydayup.data.MUCMessage;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMClientEventHandler;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationMemberCountCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LeanMessageService extends Service {

    /**
     * Action of the command channel. Every request to the service, and each arrived message before
     * it is grouped, is broadcast with this action and read by MainBroadcastReceiver according to
     * its "msgtype" extra.
     */
    public final static String MESSAGE_RECEIVER_ACTION = AppUtil.getPackageName() + ".mqtt.MESSAGE";
    /**
     * Action of the reply broadcast that ConversationCallback sends after a publish that asked for
     * a result.
     */
    public final static String MESSAGE_RETURNBACK_ACTION = AppUtil.getPackageName() + ".mqtt.RETURNBACK";
    // 只有持有本应用签名权限的发送者（即本应用）能向服务的接收器发送指令
    private final static String MESSAGE_PERMISSION = AppUtil.getPackageName() + ".permission.MESSAGE";
    /**
     * Set once in onCreate and used by callbacks and inner classes to send broadcasts; it is null
     * before onCreate.
     */
    private Context mContext = null;
    /**
     * Static, so the open client is shared beyond a single service instance. Null means not
     * connected; connectToBroker reuses any non-null value instead of opening again.
     */
    private static AVIMClient currentClient = null;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    /**
     * Every notification is posted under this one id, so a new one replaces the previous one
     * rather than stacking.
     */
    private int notifyID = 120;
    /**
     * The user id with dashes removed. It is set in connectToBroker and used as this user's member
     * id in every conversation query and creation.
     */
    private String clientId = "";
    /**
     * Push channels the installation was given on the last successful open. The list is rebuilt
     * from scratch each time and emptied by unsubscribe and onDestroy.
     */
    private static ArrayList<String> subTopics = null;

    /**
     * The receiver raises this on the main thread and handleMessage reads it on the executor
     * thread; volatile makes those increments visible across threads. Both counters go back to
     * zero after a burst has been reported.
     */
    private static volatile int handMsgNum = 0; // 消息到达数量
    private static volatile int lastMsgNum = 0; // 上次的消息到达数量，判断是否为最后一个消息
    // 到达的消息在此线程上等待合并后再通知，不阻塞主线程
    private final ExecutorService handleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Registered in onCreate and unregistered in onDestroy; null while not registered.
     */
    private MainBroadcastReceiver serviceReceiver;

    // 判断消息是否属于当前打开的聊天
    private static boolean isChatOpen(Bundle bundle) {
        // The open chat is stored in the "TalkUserID" cookie. An empty value means no chat is
        // open, so every message takes the notification path. A message belongs to the open chat
        // when either its getStuID or its getRecvID matches, ignoring case.
        String uid = LocalCookie.getCookie("TalkUserID");
        if (!StringUtil.isEmpty(uid)) {
            if (bundle.containsKey("msgEntity")) {
                MsgBean msg = (MsgBean) bundle.getSerializable("msgEntity");
                if (msg.getStuID().equalsIgnoreCase(uid) || msg.getRecvID().equalsIgnoreCase(uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passing an empty string clears the marker, as LogIn and onDestroy do.
     */
    private static void setChatOpen(String uid) {
        LocalCookie.setCookie("TalkUserID", uid);
    }

    /**
     * Registered as the default handler in onCreate, so it receives messages from every
     * conversation the client is in.
     */
    private AVIMMessageHandler customMessageHandler = new AVIMMessageHandler() {
        @Override
        public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
            // 处理消息的逻辑写在这里
            if (conversation != null && message != null) {
                // Conversations named "SUC" are treated as one-to-one chats (type 2). Any other
                // name gives type 3, which messageArrived stores as a group message because the
                // type is above 2.
                int type = 3;//System.MQ
                if (!StringUtil.isEmpty(conversation.getName()) && conversation.getName().equals("SUC")) {
                    type = 2;//Client.MQ
                }
                messageArrived(type, message.getContent(), message);
            }
        }

        @Override
        public void onMessageReceipt(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        }
    };

    /**
     * Installed globally in onCreate; only going offline is acted on.
     */
    private AVIMClientEventHandler clientEventHandler = new AVIMClientEventHandler() {
        @Override
        public void onConnectionPaused(AVIMClient client) {
        }

        @Override
        public void onConnectionResume(AVIMClient client) {
        }

        @Override
        public void onClientOffline(AVIMClient avimClient, int code) {
            //当前被踢下线，多点登录的逻辑写在这里
            LogUtil.e(this.getClass().getSimpleName(), "onClientOffline:" + code);
            // The client is dropped on any offline code, so the next connectToBroker opens a new
            // one.
            if (currentClient != null) {
                currentClient.close(null);
                currentClient = null;
            }
            // Only code 4111 leads to a logout. closeAll stops the service through
            // MainBroadcastReceiver, and a Constants.ACTION_USER_LOGIN broadcast carries loginShow
            // and a text for the user.
            if (code == 4111) {
                Intent intent = new Intent(MESSAGE_RECEIVER_ACTION);
                intent.putExtra("msgtype", "closeAll");
                mContext.sendBroadcast(intent);
                Intent intent2 = new Intent(Constants.ACTION_USER_LOGIN);
                intent2.putExtra("loginShow", true);
                intent2.putExtra("msgShow", "您已经掉线，请重新登录！");
                mContext.sendBroadcast(intent2);
            }
        }
    };

    public LeanMessageService() {

    }

    @Override
    public void onCreate() {
        // Guards the one-time setup: the receiver, notification and client hooks are created only
        // while mContext is still null.
        if (mContext == null) {
            mContext = this;
            LogUtil.isDebug = getResources().getBoolean(R.bool.isDebug);
            if (serviceReceiver == null) {
                serviceReceiver = new MainBroadcastReceiver();
                // Every command, including the re-broadcasts from onStartCommand, reaches the
                // service through this receiver.
                registerReceiver(serviceReceiver, new IntentFilter(
                        MESSAGE_RECEIVER_ACTION), MESSAGE_PERMISSION, null);
            }

            // A single Notification object is reused; showNotification rewrites its defaults,
            // text, intent and count before each post. FLAG_AUTO_CANCEL removes it when it is
            // tapped.
            mNotification = new Notification(R.drawable.ic_app_icon, "您有新的消息！", System.currentTimeMillis());
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager = (NotificationManager) getSystemService
                    (NOTIFICATION_SERVICE);

            // The timeout and both handlers are static settings on the client library, applied
            // before any client is opened.
            AVIMClient.setTimeoutInSecs(30);
            AVIMMessageManager.registerDefaultMessageHandler(customMessageHandler);
            AVIMClient.setClientEventHandler(clientEventHandler);
        }

        LogUtil.e(this.getClass().getSimpleName(), "onCreate over");
    }

    /**
     * 消息到达
     *
     * @param bundle
     */
    void handleMessage(Bundle bundle) {
        // Runs on the single executor thread, one call per arrived message, in arrival order. arg1
        // is the message type, and messageArrived always sends 2.
        int msgType = bundle.getInt("arg1", 0);
        // A one-to-one message for the chat already on screen skips grouping and notification and
        // goes straight to that chat as ACTION_MSG_ARRIVED.
        if (msgType == 2 && isChatOpen(bundle)) {
            Intent intentBr = new Intent(Constants.ACTION_MSG_ARRIVED);
            intentBr.putExtra("msgEntity", bundle.getSerializable("msgEntity"));
            sendBroadcast(intentBr);
        } else {
            // Groups a burst: the loop keeps sleeping one second as long as handMsgNum grew during
            // the last sleep. E.g. count 1 on entry: last=1, sleep; two more arrive, count 3, so
            // last=3, sleep again; none arrive, the loop ends and one notification with number 3
            // is shown.
            while (lastMsgNum < handMsgNum) {
                try {
                    lastMsgNum = handMsgNum;
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Zero means an earlier task already reported this burst and reset the counters, so
            // the tasks queued for the other messages end here without notifying. The text shown
            // is therefore that of the message whose task did the waiting, the first of the burst.
            if (handMsgNum == 0) {
                return;
            }

            String msgBody = bundle.getString("msgBody");
            LogUtil.e(this.getClass().getSimpleName(), "==============>handMsgNum:" + handMsgNum + "  msgBody:" + msgBody);

            Intent intentBr = new Intent(Constants.ACTION_PUSH_ARRIVED);
            // arg1 1 forwards the message entity unchanged. Any other type is wrapped as a
            // PushMsgBean holding the preview text with mt 4.
            if (msgType == 1) {
                // 直接投递消息实体到UI
                intentBr.putExtra("msgEntity", bundle.getSerializable("msgEntity"));
            } else {
                PushMsgBean pushMsg = new PushMsgBean();
                pushMsg.setAllContent(msgBody);
                pushMsg.setMt(4);
                intentBr.putExtra("msgEntity", pushMsg);
            }
            sendBroadcast(intentBr);

            // 弹出Notification
            showNotification(handMsgNum, msgBody, bundle);
        }
        // Reached on both branches. The return above skips it only when the counters are already
        // zero.
        handMsgNum = 0;
        lastMsgNum = 0;
    }

    /**
     * showNotification
     *
     * @param number
     * @param msgBody
     * @param bundle
     */
    private void showNotification(int number, String msgBody, Bundle bundle) {
        // With the message center disabled the notification only flashes the light; otherwise it
        // plays the default sound.
        if (!LocalCookie.isMsgCenterEnabled()) {
            mNotification.defaults = Notification.DEFAULT_LIGHTS;
        } else {
            mNotification.defaults = Notification.DEFAULT_SOUND;
        }
        Intent nfyIntent = new Intent(mContext, MainTabsAct.class);
        nfyIntent.putExtras(bundle);
        nfyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The activity intent carries all of the message's extras. AppUtil.getNid supplies the
        // request code, and FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
        PendingIntent appIntent = PendingIntent.getActivity(mContext, AppUtil.getNid(), nfyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(mContext, "您有新的消息！", msgBody, appIntent);
        mNotification.number = number;
        // Uses the fixed notifyID, so the number set above is what the single notification shows
        // for the burst.
        mNotificationManager.notify(notifyID, mNotification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents and broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Turns a start request into a command broadcast. Any intent with a "msgtype" extra is
        // re-sent with all its extras under MESSAGE_RECEIVER_ACTION, so Publish and LogIn end up
        // in MainBroadcastReceiver like the broadcast-only commands. Intents without it only start
        // the service.
        if (intent != null && intent.hasExtra("msgtype")) {
            Bundle b = intent.getExtras();
            Intent i = new Intent(MESSAGE_RECEIVER_ACTION);
            i.putExtras(b);
            sendBroadcast(i);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Clears the open-chat marker so that a later run does not match messages against a chat
        // that was on screen.
        setChatOpen("");
        LogUtil.e(this.getClass().getSimpleName(), "onDestroy");
        disconnectFromBroker();
        if (subTopics != null) {
            subTopics.clear();
            subTopics = null;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
        // shutdownNow interrupts a handleMessage that is sleeping and drops any queued ones.
        handleExecutor.shutdownNow();

        super.onDestroy();
    }

    public void messageArrived(int mtype, String messageBody, AVIMMessage msg) {
        // Called by the message handler; empty bodies are ignored. The body must be JSON for
        // MsgBean; on a parse error the stack trace is printed and the message is skipped.
        if (!StringUtil.isEmpty(messageBody)) {
            LogUtil.e(this.getClass().getSimpleName(), "==============>messageArrived:" + messageBody + " Type:" + mtype);
            MsgBean entity = null;
            try {
                entity = JSON.parseObject(messageBody, MsgBean.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (entity == null) {
                return;
            }
            // Messages whose getStuID equals the logged-in user's id are skipped, so the user's
            // own messages are neither stored nor announced.
            if (!entity.getStuID().equals(LocalCookie.getUserID())) {
                // When the server timestamp is positive, it replaces the time carried in the JSON
                // body.
                if (msg != null && msg.getTimestamp() > 0) {
                    String sendTime = TimeUtil.TimestampToString(msg.getTimestamp(), "");
                    entity.setMsgTime(sendTime);
                }
                // The entity is wrapped in a one-element list for the RecvMessages store calls.
                // Type 3 goes to the group store and type 2 to the one-to-one store, before any
                // broadcast.
                ArrayList<MsgBean> list = new ArrayList<>();
                list.add(entity);
                // 保存消息记录
                if (mtype > 2) {// 群组消息
                    MUCMessage.RecvMessages(list, false);
                } else {
                    BBSMessage.RecvMessages(list, false);
                }
                String content = entity.getAllContent();
                // Builds the preview text. Text goes through StringUtil.getChatString, voice,
                // photo and location become bracketed labels, and other types keep getAllContent.
                // The sender name is then prefixed, e.g. a photo from user N gives "N:[图片]".
                switch (entity.getMsgType()) {
                    case MsgEntity.PRT_TEXT:
                        content = StringUtil.getChatString(content);
                        break;
                    case MsgEntity.PRT_VOICE:
                        content = "[语音]";
                        break;
                    case MsgEntity.PRT_PHOTO:
                        content = "[图片]";
                        break;
                    case MsgEntity.PRT_LOCATION:
                        content = "[地理位置]";
                        break;
                    default:
                        break;
                }
                content = entity.getUserName() + ":" + content;
                Intent intentBr = new Intent(MESSAGE_RECEIVER_ACTION);
                intentBr.putExtra("msgtype", "handleMsg");
                intentBr.putExtra("msgBody", content);
                intentBr.putExtra("msgEntity", entity);
                // The message is handed to MainBroadcastReceiver as "handleMsg" instead of being
                // processed here, so the arrival count is raised and the grouping runs on the
                // executor. arg1 2 marks a chat message; arg2 is always 1.
                intentBr.putExtra("arg1", 2);
                intentBr.putExtra("arg2", list.size());
                mContext.sendBroadcast(intentBr);
            }
        }
    }

    private boolean connectToBroker(final AVIMClientCallback callBackDo) {
        // 如果已经连接到borker，则直接返回
        try {
            // An open client is returned at once through the callback, with no further setup.
            if (currentClient != null) {
                callBackDo.done(currentClient, null);
                return true;
            }

            // Stripping dashes gives the id used for the client, the channels and conversation
            // membership, e.g. "ab-cd" becomes "abcd". With no login flag or an empty id, the
            // callback gets (null, null) and nothing is opened.
            clientId = LocalCookie.getUserID().replace("-", "");
            if (!LocalCookie.isLoginAuth() || StringUtil.isEmpty(clientId)) {
                if (callBackDo != null) {
                    callBackDo.done(null, null);
                }
                return false;
            }

            LogUtil.e(this.getClass().getSimpleName(), "AVIMClient.open:" + clientId);
            // The client is stored before open completes; the open callback clears it again on
            // failure.
            currentClient = AVIMClient.getInstance(clientId, "android");
            currentClient.open(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient avimClient, AVIMException e) {
                    LogUtil.e(this.getClass().getSimpleName(), "AVIMClient.open done");
                    // On failure the client is closed and dropped, so a later call starts over.
                    if (e != null) {
                        if (currentClient != null) {
                            currentClient.close(null);
                            currentClient = null;
                        }
                        LogUtil.e(this.getClass().getSimpleName(), "AVIMClient.open:" + e.getCode());
                    } else {
                        // On success the old installation record is deleted and the channel list
                        // is rebuilt in full: company id, own id, each stored subscription and
                        // each owned class id, all without dashes.
                        unsubscribe(); // TODO：需要改进为只删除需要删除的
                        if (subTopics != null) {
                            subTopics.clear();
                            subTopics = null;
                        }
                        subTopics = new ArrayList<>();
                        //订阅当前的用户的所有Topic，包括个人、教学班、公司
                        subTopics.add(LocalCookie.getCompanyID().replace("-", ""));
                        if (!StringUtil.isEmpty(clientId)) {
                            subTopics.add(clientId);
                        }
                        List<TeachClass> classLst = LocalCookie.getUser().getOwnerClass();
                        List<String> subLst = LocalCookie.getUser().getSubscribes();
                        if (subLst != null && subLst.size() > 0) {
                            for (String s : subLst) {
                                subTopics.add(s.replace("-", ""));
                            }
                        }
                        if (classLst != null && classLst.size() > 0) {
                            ArrayList<String> cidArr = new ArrayList<>();
                            for (TeachClass c : classLst) {
                                String cid = c.getClassID().replace("-", "");
                                subTopics.add(cid);
                                cidArr.add(cid);
                            }
                            // Class ids also become group conversations; joinToClassChat leaves,
                            // joins or creates them in the background.
                            joinToClassChat(cidArr);
                        }
                        PushService.setDefaultPushCallback(mContext, MainTabsAct.class);
                        // The channel list, with duplicates avoided by addAllUnique, and the login
                        // phone are saved to the current installation in the background.
                        AVInstallation.getCurrentInstallation().addAllUnique("channels", subTopics);
                        AVInstallation.getCurrentInstallation().put("UserPhone", LocalCookie.getLoginPhone());
                        AVInstallation.getCurrentInstallation().saveInBackground();
                    }
                    // The caller's callback runs on both outcomes, after the setup above.
                    if (callBackDo != null) {
                        callBackDo.done(avimClient, e);
                    }
                }
            });
            // true means only that opening has started; the result arrives through the callback.
            return true;
        } catch (Exception e) {
            // Any exception drops the client and reaches the callback wrapped in an AVIMException.
            if (currentClient != null) {
                currentClient.close(null);
                currentClient = null;
            }
            if (callBackDo != null) {
                callBackDo.done(null, new AVIMException(e));
            }
            LogUtil.d(this.getClass().getSimpleName(), "connectToBroker:" + e);
            return false;
        }
    }

    private void disconnectFromBroker() {
        // Every call also clears the stored login info through LocalCookie.ClearLoginInfo,
        // including the calls from onDestroy, closeAll and reopen.
        if (currentClient != null) {
            currentClient.close(null);
            currentClient = null;
        }
        LocalCookie.ClearLoginInfo();
    }

    /**
     * Lets any component send a message. The request rides in a start intent with "msgtype"
     * "publish", which onStartCommand re-broadcasts to MainBroadcastReceiver. getReturn asks for a
     * MESSAGE_RETURNBACK_ACTION reply.
     */
    public static void Publish(Context ctx, String topicName, int qos, String msgBody, boolean getReturn) {
        Bundle b = new Bundle();
        b.putString("msgtype", "publish");
        b.putString("topicName", topicName);
        b.putString("msgBody", msgBody);
        b.putInt("qos", qos);
        b.putBoolean("getReturn", getReturn);
        Intent intent = new Intent(ctx, LeanMessageService.class);
        intent.putExtras(b);
        ctx.startService(intent);
    }

    /**
     * @param topicName
     * @param qos
     * @param msgBody
     * @param listener
     */
    private void publish(final String topicName, final int qos, final String msgBody, final ConversationCallback listener) {
        // Connects first if needed, then finds the target conversation, creates it when none
        // exists, and sends through sendMessage. Every failure ends at listener.done with an
        // exception; listener is null when no reply was requested.
        try {
            connectToBroker(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient client, AVIMException e) {
                    //登录成功事件
                    if (client != null && e == null) {
                        // 是否为群组聊天（每次发布各自判断，异步回调不受其他发布影响）
                        final boolean isMChat = topicName.startsWith("/MUC/");
                        // Topics starting with "/MUC/" name a group. The first five characters are
                        // dropped either way and dashes are removed, e.g. "/MUC/12-34" gives group
                        // name "1234". For other topics the rest is used as the other member's id.
                        final String objectId = topicName.substring(5).replace("-", "");
                        AVIMConversationQuery conversationQuery = currentClient.getQuery();
                        // Only the first match is used. A group is found by its name; a one-to-one
                        // chat is the "SUC" conversation whose members include both ids.
                        conversationQuery.setLimit(1);
                        if (isMChat) {
                            conversationQuery.whereEqualTo("name", objectId);
                        } else {
                            conversationQuery.whereEqualTo("name", "SUC").withMembers(Arrays.asList(objectId, clientId));
                        }
                        conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
                            @Override
                            public void done(List<AVIMConversation> convs, AVIMException e) {

                                final AVIMMessage msg = new AVIMMessage();
                                msg.setContent(msgBody);
                                if (listener != null) {
                                    // Giving the callback the message lets it report the send time
                                    // once sending is done.
                                    listener.msg = msg;
                                }
                                if (convs != null && convs.size() > 0) {
                                    sendMessage(convs.get(0), msg, listener);
                                } else {
                                    // No conversation came back, so one is created. A group is
                                    // named after the topic id with this user as member; a
                                    // one-to-one chat is named "SUC" with the other user as
                                    // member. Both carry the company id and name as attributes.
                                    HashMap<String, Object> attr = new HashMap<>();
                                    attr.put("cId", LocalCookie.getLoginInfo().getCompanyID());
                                    attr.put("cName", LocalCookie.getLoginInfo().getCompanyName());
                                    if (isMChat) {
                                        currentClient.createConversation(Arrays.asList(clientId), objectId, attr, new AVIMConversationCreatedCallback() {
                                            @Override
                                            public void done(AVIMConversation con, AVIMException e) {
                                                if (e != null) {
                                                    if (listener != null) {
                                                        listener.done(e);
                                                    }
                                                } else {
                                                    sendMessage(con, msg, listener);
                                                }
                                            }
                                        });
                                    } else {
                                        currentClient.createConversation(Arrays.asList(objectId), "SUC", attr, new AVIMConversationCreatedCallback() {
                                            @Override
                                            public void done(AVIMConversation con, AVIMException e) {
                                                if (e != null) {
                                                    if (listener != null) {
                                                        listener.done(e);
                                                    }
                                                } else {
                                                    sendMessage(con, msg, listener);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            // Reached when connectToBroker reports no client or an error,
                            // including when the user is not logged in.
                            listener.done(new AVIMException(111, "网络连接已经断开!"));
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                // Exceptions thrown while starting the connect or query are reported with code
                // 110.
                listener.done(new AVIMException(110, e.toString()));
            }
        }
    }

    /**
     * @param classArr
     */
    private void joinToClassChat(final ArrayList<String> classArr) {
        // Leaving runs first with the same list, as its own background query; the lookup below
        // does not wait for it.
        quitChat(classArr);
        if (classArr != null && classArr.size() > 0) {
            AVIMConversationQuery conversationQuery = currentClient.getQuery();
            conversationQuery.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
            // Asks for at most one conversation per class id, from the network, falling back to
            // the cache when the network request fails.
            conversationQuery.setLimit(classArr.size());
            conversationQuery.whereContainsIn("name", classArr);
            conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
                @Override
                public void done(List<AVIMConversation> convs, AVIMException error) {
                    if (error != null) {
                        LogUtil.e("AVPushConnectionManager", "==============>error:" + error);
                    } else {
                        if (convs != null && convs.size() > 0) {
                            ArrayList<AVIMConversation> joinArr = new ArrayList<>();
                            for (AVIMConversation c : convs) {
                                String classId = c.getName();
                                // A found conversation is joined only if this user is not yet a
                                // member. Either way its name is removed from classArr, so what
                                // remains are class ids with no conversation. E.g. ids [A,B,C]
                                // where the server has A with the user and B without: B is joined
                                // and C is created.
                                if (!c.getMembers().contains(clientId)) {
                                    joinArr.add(c);
                                }
                                classArr.remove(classId);
                            }
                            //创建剩余的聊天组
                            if (classArr.size() > 0) {
                                // Creation and joining each run as their own one-at-a-time chain.
                                createBatchConv(classArr, 0);
                            }
                            //加入已有聊天组
                            if (joinArr.size() > 0) {
                                joinBatchConv(joinArr, 0);
                            }
                        } else {
                            //直接创建所有的聊天组
                            createBatchConv(classArr, 0);
                        }
                    }
                }
            });
        }
    }

    /*
     * 移除离开的聊天室
     */
    private void quitChat(final ArrayList<String> classArr) {
        // Finds up to 1000 conversations that contain this user and whose name is not one of the
        // given class ids.
        AVIMConversationQuery conversationQuery = currentClient.getQuery();
        conversationQuery.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        conversationQuery.setLimit(1000);
        conversationQuery.whereNotContainsIn("name", classArr);
        conversationQuery.containsMembers(Arrays.asList(clientId));
        conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> convs, AVIMException error) {
                if (error == null && convs != null && convs.size() > 0) {
                    for (final AVIMConversation c : convs) {
                        // A "SUC" conversation is left only when fewer than two members remain, so
                        // chats with another user are kept. Any other conversation is left
                        // outright, with a one-second pause after each on the callback thread.
                        if (c.getName().equals("SUC")) {
                            c.getMemberCount(new AVIMConversationMemberCountCallback() {
                                @Override
                                public void done(Integer count, AVIMException e) {
                                    if (e == null && count < 2) {
                                        c.quit(null);
                                    }
                                }
                            });
                        } else {
                            try {
                                c.quit(null);
                                Thread.sleep(1000);
                            } catch (InterruptedException exx) {
                                exx.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * @param classArr
     */
    private void joinBatchConv(final ArrayList<AVIMConversation> classArr, final int index) {
        // Joins conversations one at a time. Each join callback pauses one second, then recurses
        // with index+1 whether or not the join failed. The chain ends when index reaches the list
        // size; a null entry also ends it, since no callback follows.
        if (classArr != null && classArr.size() > index) {
            final AVIMConversation conv = classArr.get(index);
            if (conv != null) {
                conv.join(new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException error) {
                        if (error != null) {
                            LogUtil.e("joinBatchConv", conv.getName() + "==============>error:" + error);
                        } else {
                            LogUtil.e("joinBatchConv", "index:" + index + " cid:" + conv.getName() + "====>ok");
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException exx) {
                            exx.printStackTrace();
                        }
                        joinBatchConv(classArr, index + 1);
                    }
                });
            }
        }
    }

    /**
     * @param classArr
     */
    private void createBatchConv(final ArrayList<String> classArr, final int index) {
        // Creates one group conversation per remaining class id, named after the id with this user
        // as member, one at a time. Each callback pauses one second and recurses with index+1, and
        // errors are only logged. E.g. three ids run indexes 0, 1 and 2 and stop at 3.
        if (classArr != null && classArr.size() > index) {
            final String classId = classArr.get(index);
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("cId", LocalCookie.getLoginInfo().getCompanyID());
            attr.put("cName", LocalCookie.getLoginInfo().getCompanyName());
            currentClient.createConversation(Arrays.asList(clientId), classId, attr, new AVIMConversationCreatedCallback() {
                @Override
                public void done(AVIMConversation conv, AVIMException error) {
                    if (error != null) {
                        LogUtil.e("createBatchConv", classId + "==============>error:" + error);
                    } else {
                        LogUtil.e("createBatchConv", "index:" + index + " cid:" + classId + "====>ok");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exx) {
                        exx.printStackTrace();
                    }
                    createBatchConv(classArr, index + 1);
                }
            });
        }
    }

    /**
     * @param conversation
     * @param msg
     * @param callback
     */
    private void sendMessage(final AVIMConversation conversation, final AVIMMessage msg, final ConversationCallback callback) {
        // One-to-one conversations are sent to directly. A group the user is not in is joined
        // first, and a failed join is reported through the callback instead of sending.
        if (conversation.getName().equals("SUC")) {
            conversation.sendMessage(msg, callback);
        } else {
            if (conversation.getMembers().contains(clientId)) {
                conversation.sendMessage(msg, callback);
            } else {
                conversation.join(new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (e != null) {
                            if (callback != null) {
                                callback.done(e);
                            }
                        } else {
                            conversation.sendMessage(msg, callback);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports a publish result to the app as MESSAGE_RETURNBACK_ACTION. The receiver sets msgBody,
     * and publish sets msg before the send.
     */
    private class ConversationCallback extends AVIMConversationCallback {

        public AVIMMessage msg;
        public String msgBody;

        @Override
        public void done(AVIMException e) {
            // MqttBack tells whether the send succeeded; on failure ErrorMsg carries the
            // exception's message. msgBody lets the listener match the reply to its request.
            Intent intentBr = new Intent(MESSAGE_RETURNBACK_ACTION);
            intentBr.putExtra("msgBody", msgBody);
            if (e == null) {
                intentBr.putExtra("MqttBack", true);
            } else {
                LogUtil.e("ConversationCallback", e.toString());
                intentBr.putExtra("MqttBack", false);
                intentBr.putExtra("ErrorMsg", e.getLocalizedMessage());
            }
            // The send time is added only when the message has a positive timestamp.
            if (msg != null && msg.getTimestamp() > 0) {
                String sendTime = TimeUtil.TimestampToString(msg.getTimestamp(), "");
                intentBr.putExtra("MqttSendTime", sendTime);
            }
            mContext.sendBroadcast(intentBr);
        }
    }

    private class MainBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.hasExtra("msgtype")) {
                String action = intent.getStringExtra("msgtype");
                LogUtil.e("MainBroadcastReceiver", "==============>onReceive:" + action);
                if (action.equals("publish")) {
                    String topicName = intent.getStringExtra("topicName");
                    String msgBody = intent.getStringExtra("msgBody");
                    int qos = intent.getIntExtra("qos", 0);
                    boolean getReturn = intent.getBooleanExtra("getReturn", false);
                    ConversationCallback pubListener = null;
                    // A ConversationCallback is made only when getReturn is set; otherwise no
                    // reply is broadcast.
                    if (getReturn) {
                        pubListener = new ConversationCallback();
                        pubListener.msgBody = msgBody;
                    }
                    publish(topicName, qos, msgBody, pubListener);
                } else if (action.equals("handleMsg")) {
                    // The count is raised here on the main thread before the task is queued, so a
                    // waiting handleMessage sees every arrival of the burst.
                    handMsgNum++;
                    final Bundle extras = intent.getExtras();
                    handleExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleMessage(extras);
                        }
                    });
                } else if (action.equals("closeAll")) {
                    // closeAll removes the push installation, closes the client and stops the
                    // service, whose onDestroy then unregisters this receiver.
                    unsubscribe();
                    disconnectFromBroker();
                    stopSelf();
                } else if (action.equals("reopen")) {
                    LogUtil.i(this.getClass().getSimpleName(), "==============>reopen==============>");
                    // reopen closes the current client first, so that connectToBroker opens a new
                    // one and repeats the channel and class setup.
                    disconnectFromBroker();
                    connectToBroker(null);
                }
            }
        }
    }


    /**
     * Sends closeAll as a plain broadcast, so it acts only on a running service whose receiver is
     * registered.
     */
    public static void LogOut(Context ctx) {
        Intent intent = new Intent(MESSAGE_RECEIVER_ACTION);
        intent.putExtra("msgtype", "closeAll");
        LogUtil.e("LogOut", "==============>closeAll");
        ctx.sendBroadcast(intent);
    }

    /**
     * Clears the open-chat marker, then starts the service with a reopen command, which
     * onStartCommand forwards to the receiver.
     */
    public static void LogIn(Context ctx) {
        LogUtil.i(LeanMessageService.class.getSimpleName(), "==============>LogInService==============>");
        setChatOpen("");
        Bundle b = new Bundle();
        b.putString("msgtype", "reopen");
        Intent intent = new Intent(ctx, LeanMessageService.class);
        intent.putExtras(b);
        ctx.startService(intent);
        // Stored messages are given the logged-in user id through BBSMessage.updateMsgUid. The
        // "is_DBupdate" flag is set only after a non-empty id was used, so with an empty id the
        // update is tried again at the next login.
        if (!LocalCookie.getCookieB("is_DBupdate")) {
            String userId = LocalCookie.getUserID();
            if (!StringUtil.isEmpty(userId)) {
                BBSMessage.updateMsgUid(userId);
                LocalCookie.setCookieB("is_DBupdate", true);
            }
        }

    }

    /**
     * unsubscribe all topic
     */
    private void unsubscribe() {
        try {
            // 删除当前设备的推送安装记录
            String objectId = AVInstallation.getCurrentInstallation().getObjectId();
            LogUtil.e("currentClient installationId:" + objectId);
            // The installation record is deleted by its objectId in the background. The channel
            // list is only emptied in memory, not set to null, and any exception is logged and
            // ignored.
            AVObject obj = AVObject.createWithoutData("_Installation", objectId);
            obj.deleteInBackground();
            if (subTopics != null) {
                subTopics.clear();
            }
        } catch (Exception e) {
            LogUtil.e("unsubscribe all", "==============>" + e);
        }
    }

}
