/*
 * Shows a one-to-one chat with the user named in the launching intent. On start it loads the
 * latest 20 messages from the private chat endpoint, and it posts typed text to the same endpoint,
 * appending the message the server returns. Once registered with PNService, a realtime event
 * naming the current peer makes it fetch messages newer than the last one shown. Vertical flings
 * at the ends of the scroll view page in older messages at the top or newer ones at the bottom.
 * The listener is removed on destroy and when the toolbar back button is pressed.
 */
package com.pellevik.android.pchat.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseActivity;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.onair.ChatComposer;
import com.pellevik.android.pchat.model.ChatInfo;
import com.pellevik.android.pchat.model.ChatNewRequest;
import com.pellevik.android.pchat.pubnub.PubnubChatMessage;
import com.pellevik.android.pchat.view.PrivateChatView;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.webservice.User;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import timber.log.Timber;

public class PrivateChatActivity extends BaseActivity implements PNService.OnPubnubListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private Toolbar toolbar;
    private TextView titleText;
    private ChatComposer messageComposer;
    private NestedScrollView chatScrollView;
    private PrivateChatView chatView;
    private String toUserName;
    private String toUserId;
    private String toUserAvatar;
    private String myId;
    private String myName;
    private String myAvatar;
    private String myPubnubUUID;
    private GestureDetector mDetector;
    /**
     * When equal to "1", the toolbar back button starts MainActivity and finishes this screen
     * instead of calling onBackPressed.
     */
    private String fromMain;

    /**
     * A fling counts only if its vertical travel is between 100 and 1000 pixels; shorter and
     * longer flings are ignored.
     */
    private static int MIN_SWIPE_DISTANCE_Y = 100;
    private static int MAX_SWIPE_DISTANCE_Y = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);
        // The activity is both gesture and double-tap listener, but only onFling does anything.
        mDetector = new GestureDetector(this, this);
        mDetector.setOnDoubleTapListener(this);
        // initData must run before initView, because the title and the first load read toUserName
        // and toUserId.
        initData();
        initView();

        // Registered only after the views exist, since an event leads to loadMessagesByTime, which
        // reads chatView.
        PNService.getInstance().addPNServiceListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        toUserName = intent.getStringExtra("userName");
        toUserId = intent.getStringExtra("userId");
        toUserAvatar = intent.getStringExtra("userAvatar");
        myPubnubUUID = intent.getStringExtra("pubnubID");
        fromMain = intent.getStringExtra("fromMain");

        // Sender details come from the logged-in user in AppSettings, not from the intent.
        User userInfo = AppSettings.getInstance().currentUser.user;
        myName = userInfo.fullName;
        myId = userInfo.userId;
        myAvatar = userInfo.imageUrl;
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.title);
        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        toolbar.setNavigationOnClickListener(v -> {
            // Unregistered here as well so no realtime event starts a load while the screen is
            // being left.
            PNService.getInstance().removePNServiceListener(this);
            if (fromMain != null && fromMain.equals("1")) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                onBackPressed();
            }
        });

        AssetManager assetManager = getAssets();
        titleText.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Vitesse-Medium.otf"));
        titleText.setText(toUserName);

        messageComposer = findViewById(R.id.chat_composer);
        messageComposer.setVisibility(View.VISIBLE);
        messageComposer.hideButtonCoin();
        messageComposer.initialize();
        messageComposer.setActionListener(
                (text) -> sendMessage(text)
        );

        chatScrollView = this.findViewById(R.id.chat_nested_scroll_view);
        chatView = this.findViewById(R.id.messages_list);
        // Tapping a message marked as failed opens the resend prompt in messageErrorTapped.
        chatView.init(this::messageErrorTapped);
        chatView.setNestedScrollingEnabled(false);
        loadMessages();
    }

    /**
     * Yes passes the tapped position and message to reSendMessage; No only closes the dialog.
     */
    protected void messageErrorTapped(int position, ChatInfo chatInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.af_message_failed_send_title))
                .setMessage(getString(R.string.af_message_failed_send_prompt))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> reSendMessage(position, chatInfo))
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The 200 ms delay lets newly added rows be laid out before the content height is read.
     * Scrolling to the child's full height lands at the bottom.
     */
    private void scrollChatToEnd(boolean smooth) {
        new Handler().postDelayed(
                () -> {
                    if (smooth) {
                        chatScrollView.smoothScrollTo(0, chatScrollView.getChildAt(0).getHeight());
                    } else {
                        chatScrollView.scrollTo(0, chatScrollView.getChildAt(0).getHeight());
                    }
                },
                200
        );
    }

    private void sendMessage(String text) {
        ChatNewRequest newRequest = new ChatNewRequest();
        newRequest.setText(text);
        newRequest.setTo_user_id(toUserId);
        // The send time goes out in whole seconds; for example 12,345 ms becomes 12.
        newRequest.setSent_time(System.currentTimeMillis() / 1000);

        String urlString = genCommentsUrl("/api/v1/private_chat");
        // The message appears only after the server returns the created ChatInfo; nothing is added
        // locally before that.
        executeRequest(UserOperations.getInstance().api().createChatInfo(urlString, genUserToken(), newRequest),
                new BaseObserverBridge<ChatInfo>(true, this) {
                    @Override
                    protected void onSuccess(ChatInfo chatInfo) {
                        addMessage(chatInfo);
                    }
                });
    }

    private void addMessage(ChatInfo info){
        chatView.onAddMessage(info);
        scrollChatToEnd(true);
    }

    private void loadMessages() {
        String urlString = genCommentsUrl("/api/v1/private_chat");
        // The first load has no message-id bounds and asks for at most 20 messages.
        executeRequest(UserOperations.getInstance().api().getChatInfos(urlString, genUserToken(), toUserId, null, null, 20),
                new BaseObserverBridge<List<ChatInfo>>(true, this) {
                    @Override
                    protected void onSuccess(List<ChatInfo> chatInfos) {
                        chatView.onFullMessagesLoaded(chatInfos);
                        scrollChatToEnd(false);
                    }
                });
    }

    /**
     * Pages relative to the messages already shown. The first shown message's id bounds an older
     * page, and the last one's id bounds a newer page; the unused bound is sent as null. With no
     * messages shown, a history request does nothing.
     */
    private void loadMessagesByTime(boolean isHistory) {
        List<ChatInfo> existedInfo = chatView.existedChats();
        // No message to page from yet: newer messages come with a full load
        if (existedInfo.isEmpty()) {
            if (!isHistory) {
                loadMessages();
            }
            return;
        }
        long from_message_id = existedInfo.get(0).getMessage_id();
        long to_message_id = existedInfo.get(existedInfo.size() - 1).getMessage_id();
        String urlString = genCommentsUrl("/api/v1/private_chat");
        executeRequest(
                UserOperations.getInstance().api().getChatInfos(urlString,
                        genUserToken(),
                        toUserId,
                        isHistory ? from_message_id : null,
                        !isHistory ? to_message_id : null,
                        20),
                new BaseObserverBridge<List<ChatInfo>>(true, this) {
                    @Override
                    protected void onSuccess(List<ChatInfo> chatInfos) {
                        if (isHistory) {
                            // Older messages are inserted first, then the view is told how many
                            // arrived, for example 20 for a full page.
                            chatView.onAddOlderMessages(chatInfos);
                            chatView.onOlderMessagesLoaded(chatInfos.size());
                        } else {
                            // Newer messages are appended one at a time in the order returned,
                            // then the view scrolls smoothly to the end.
                            chatInfos.forEach(chatInfo ->
                                    chatView.onAddMessage(chatInfo)
                            );
                            scrollChatToEnd(true);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        PNService.getInstance().removePNServiceListener(this);
        super.onDestroy();
    }

    @Override
    public void onEventUpdate(JsonElement jsonElement) {
        try {
            Log.d("pubnub", "private chat activity on event update " + jsonElement.toString());
            // A fresh Gson instance parses each event. Any parse error, or a missing peer id,
            // throws and is logged by the catch below.
            PubnubChatMessage chatMessage = new Gson().fromJson(jsonElement, PubnubChatMessage.class);
            if (!chatMessage.getPeer_user_id().equals(toUserId)) {
                return;
            }
            // The load runs on the main thread because its callback changes chatView.
            runOnUiThread(() -> {
                loadMessagesByTime(false);
            });
        } catch (Exception e) {
            Timber.i("error occur when on Event update in private chat activity");
            Timber.e(e.toString());
        }
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The first event of a fling can be null, and the scroll view may not be bound yet.
        if(e1 == null || e2 == null || chatScrollView == null) {
            return false;
        }
        // Positive when the finger moved up. For example, a start at y 900 and an end at y 600
        // give 300, which is in range and counts as an upward swipe.
        float distanceY = e1.getY() - e2.getY();
        float absDistanceY = Math.abs(distanceY);
        if (absDistanceY < MIN_SWIPE_DISTANCE_Y || absDistanceY > MAX_SWIPE_DISTANCE_Y) {
            return false;
        }
        if (distanceY > 0) {
            // up scroll, move down
            int delta1 = Math.abs(chatScrollView.getMeasuredHeight() - chatScrollView.getChildAt(0).getMeasuredHeight());
            int delta2 = Math.abs(chatScrollView.getScrollY());
            if(delta1 == delta2) {
                loadMessagesByTime(false);
            }
        } else {
            // down scroll, move top
            if(chatScrollView.getScrollY() == 0) {
                loadMessagesByTime(true);
            }
        }
        // Returning false makes the detector, and so dispatchTouchEvent, report the fling as
        // unconsumed.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch on the screen reaches the detector once, not only those inside the scroll
        // view.
        super.dispatchTouchEvent(event);

        return mDetector.onTouchEvent(event);
    }

    private void reSendMessage(int position, ChatInfo chatInfo) {

    }
}
