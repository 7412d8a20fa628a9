/*
 * Shows the live chat for one event, given by the "eventId" and "title" intent extras, plus paid
 * "super chat" comments. onCreate builds the chat and super chat views, subscribes PNService to
 * the event's comment channel and registers this activity as its listener; onDestroy undoes both
 * and stops the timer. Comment pages, single comments and active super chats are fetched through
 * executeRequest with BaseObserverBridge callbacks. Channel events carry only a message id, so
 * onEventUpdate fetches the full comment unless it is already shown. Buying a super chat goes
 * through product selection, a balance check, an optional top-up screen, an order, and then a
 * comment that carries the order number.
 */
package com.pellevik.android.onair;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.NestedScrollView;

import com.appyvet.materialrangebar.RangeBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseActivity;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.onair.model.OnAirEvent;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.superchat.comment.Comment;
import com.pellevik.android.superchat.comment.MetaData4Comment;
import com.pellevik.android.superchat.comment.RequestCreateComment;
import com.pellevik.android.superchat.comment.Sender;
import com.pellevik.android.superchat.comment.SimpleMetaData;
import com.pellevik.android.superchat.product.BalanceResponse;
import com.pellevik.android.superchat.product.BusinessProduct;
import com.pellevik.android.superchat.product.BusinessProductsResponse;
import com.pellevik.android.superchat.product.MetaData4Product;
import com.pellevik.android.superchat.product.OrderResponse;
import com.pellevik.android.superchat.product.RequestCreateBusinessOrder;
import com.pellevik.android.utils.DensityUtil;
import com.pellevik.android.view.ButtonFrameLayout;
import com.pellevik.android.view.InnerProgressBar;
import com.pellevik.android.webservice.User;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.subjects.PublishSubject;

import timber.log.Timber;

public class OnAirChatViewActivity extends BaseActivity implements
        PNService.OnPubnubListener {
    /**
     * Used as the Timber tag for every log line written by this activity.
     */
    private static final String TAG_ONAIR_EVENT = "fan activity with rx1";
    private String eventId;
    private Toolbar toolbar;
    private TextView titleText;
    private String title;
    private EventChatView chatView;
    private LinearLayout onAirChatContainer;
    private ChatComposer messageComposer;
    private NestedScrollView chatScrollView;
    //create superchat ui
    private FrameLayout createSuperChatLayout;
    private RangeBar seekBar;
    private TextView chatTickerTime;
    private TextView chatTextLimit;
    private TextView chatUserName;
    private TextView chatChooseHeaderCoins;
    private TextView chatChooseCoinsTitle;
    private ImageView chatSenderAvatar;
    private EditText chatCreateSuperInput;
    private TextView chatBuyAndSend;
    private LinearLayout chatCreateSuperHeader;
    private ImageView chatQuit;
    private boolean supportSuperChat;
    //superchat data
    private List<BusinessProduct> businessProductList = new ArrayList<>();
    /**
     * Rebuilt on every selection, with one color per product so the range bar ticks line up with
     * businessProductList.
     */
    private ArrayList<Integer> tickColors = new ArrayList<>();
    private int eventPrice;
    /**
     * Coin price of the currently selected product, compared against the user's balance both in
     * the buy click handler and in onActivityResult.
     */
    int coins;

    /**
     * Character limit of the selected product, shown in the counter as "len/maxMsgLen" and handed
     * to each new MaxLengthWatcher.
     */
    private int maxMsgLen;
    private MaxLengthWatcher maxLengthWatcher;
    private String contentBGColor;
    private String headerBGColor;
    private String textColor;
    private String nameTextColor;
    private String headerTextColor;
    /**
     * Id of the selected product, sent as the order's only product and again in the super chat
     * comment's meta data.
     */
    private String businessProductId;
    private int tickerSeconds;
    /**
     * Holds one ButtonFrameLayout per active super chat; superChatBar is shown only while this has
     * children, and superChatShow is the overlay filled when one of them is tapped.
     */
    LinearLayout processCoinContainer;
    LinearLayout superChatBar;
    FrameLayout superChatShow;
    ImageView showChatAvatar;
    LinearLayout showChatHeader;
    TextView showChatUserName;
    TextView showChatCoins;
    TextView showChatComment;
    private LinearLayout showLayout;

    /**
     * setContentView must run before initView and initCreateSuperChatUI, because both look up
     * their views by id. initView starts the first comment load, whose success callback uses
     * superChatBar, a field that is assigned only in initCreateSuperChatUI.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_channel_event_chat);
        eventId = getIntent().getStringExtra("eventId");
        title = getIntent().getStringExtra("title");
        initView();
        initCreateSuperChatUI();
        // The channel name is "comments_channel_" followed by the event id, e.g.
        // "comments_channel_42" for id "42"; onDestroy builds the same string to unsubscribe, so
        // both must stay in step.
        PNService.getInstance().subscribe("comments_channel_" + eventId);
        // Registers this activity so PNService delivers channel messages to onEventUpdate.
        PNService.getInstance().addPNServiceListener(this);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Reverses the subscription and listener registration from onCreate. It also removes the
     * self-reposting runnable; without that, the runnable would keep rescheduling itself every 2
     * seconds after the activity is gone.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        PNService.getInstance().unSubscribe("comments_channel_" + eventId);
        PNService.getInstance().removePNServiceListener(this);
        handler.removeCallbacks(runnable);
    }


    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.title);
        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        // Typeface.createFromAsset throws at runtime if the font asset is missing.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Vitesse-Medium.otf");
        titleText.setTypeface(face);
        titleText.setText(title);
        onAirChatContainer = findViewById(R.id.on_air_chat_container);
        messageComposer = findViewById(R.id.chat_composer);
        chatView = findViewById(R.id.messages_list);
        chatScrollView = findViewById(R.id.chat_nested_scroll_view);
        initChat();

    }

    /**
     * Wires the composer, the scroll view and the chat list, then requests the first page of
     * comments.
     */
    private void initChat() {
        final String eventId = this.eventId;
        messageComposer.initialize();
        // Plain text from the composer is posted as an ordinary comment.
        messageComposer.setActionListener(s -> sendMessage(s));
        // The coin button opens the super chat panel, prefilled with whatever the composer
        // currently holds.
        messageComposer.getSendButtonCoin().setOnClickListener(v -> {
            initCreateSuperChat(messageComposer.getText());
        });
        messageComposer.hideButtonCoin();
        // Loads an older page each time the scroll listener reports scrollY at or below 0, i.e.
        // when the user reaches the top of the chat.
        chatScrollView.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    View view = (View)v.getChildAt(v.getChildCount() - 1);
                    if (view != null) {
                        int diff = (
                                view.getMeasuredHeight() - v.getMeasuredHeight());
                        if ( scrollY<=0) {
                            loadHistoryMessages();
                        }
                    }
                });
        // Nested scrolling is turned off so the list scrolls as part of the outer
        // NestedScrollView, whose scrollY the listener above watches.
        chatView.setNestedScrollingEnabled(false);
        // Passes the event id and the handler the chat list calls when a failed message is tapped.
        chatView.init(eventId, this::messageErrorTapped);
        loadMessages(eventId);
    }

    /**
     * Posts a plain comment: the text is trimmed, the sender comes from the signed-in user, and an
     * empty SimpleMetaData is attached (super chats instead carry a product id and an order
     * number). The server's returned Comment is appended and the chat scrolls to it.
     */
    private void sendMessage(String s) {
        RequestCreateComment requestCreateComment=new RequestCreateComment();
        requestCreateComment.setText(s.trim());
        requestCreateComment.setChannel_id(eventId);
        // Requires AppSettings to hold a signed-in user; a null user would throw here.
        User currentUser = AppSettings.getInstance().currentUser.user;

        Sender sender = new Sender(currentUser.userId, currentUser.fullName,currentUser.imageUrl);
        requestCreateComment.setSender(sender);

        // Sent time is whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        requestCreateComment.setSent_time(System.currentTimeMillis()/1000);
        requestCreateComment.setMeta_data(new SimpleMetaData());
        String path = "/api/v1/comments";
        String url = genCommentsUrl(path);

        executeRequest(UserOperations.getInstance().api().createComment(url, genUserToken(), requestCreateComment),
                new BaseObserverBridge<Comment>(true, this) {
                    @Override
                    protected void onSuccess(final Comment comment) {
                        OnAirChatViewActivity.this.addMessage(comment);
                    }
                });
    }

    /**
     * Pages backwards from the first comment in the list, using its message id as the cursor and
     * asking for 20 comments. With no comments there is no cursor, so the method returns without a
     * request.
     */
    private void loadHistoryMessages() {
        List<Comment> existedComments = this.chatView.existedComments();
        // Logs the index and text of every loaded comment before paging.
        for (int i = 0; i < existedComments.size(); i++) {
            Timber.tag(TAG_ONAIR_EVENT).i("%s%s", i, existedComments.get(i).getText());
        }
        if (existedComments.isEmpty()) {
            return;
        }
        // The comment at index 0 of existedComments is treated as the oldest one shown.
        long lastMessageId = existedComments.get(0).getMessage_id();
        String path = "/api/v1/comments";
        String url = genCommentsUrl(path);
        executeRequest(UserOperations.getInstance().api().getComments(url, genUserToken(), eventId, lastMessageId, null, 20),
                new BaseObserverBridge<List<Comment>>(true, this) {
                    @Override
                    protected void onSuccess(final List<Comment> comments) {
                        // Older comments are inserted first, then the list is told how many
                        // arrived, so it can adjust to the new rows.
                        OnAirChatViewActivity.this.chatView.onAddOlderMessages(comments);
                        OnAirChatViewActivity.this.chatView.onOlderMessagesLoaded(comments.size());
                        // The bar is hidden, then refreshSuperChat shows it again if any super
                        // chat is still active.
                        superChatBar.setVisibility(View.GONE);
                        // Scrolls down one pixel so scrollY leaves 0; a following scroll event at
                        // 1 does not meet the scrollY <= 0 test and so does not load yet another
                        // page.
                        chatScrollView.scrollBy(chatScrollView.getScrollX(), 1);
                        refreshSuperChat();
                        stopRefreshingAnimation();
                    }
                });
        stopRefreshingAnimation();
    }

    private void stopRefreshingAnimation() {

    }

    /**
     * Scrolls to the bottom of the content, whose height is read from the scroll view's first
     * child. The height is read only after the 200 ms delay, so rows added just before the call
     * can be counted.
     */
    private void scrollChatToEnd(boolean animate) {
        new Handler().postDelayed(() -> {
            if (animate) {
                chatScrollView.smoothScrollTo(0, chatScrollView.getChildAt(0).getHeight());
            }else{
                chatScrollView.scrollTo(0, chatScrollView.getChildAt(0).getHeight());
            }
        }, 200);
    }

    /**
     * Used for comments this user created, both plain ones and super chats; appends the comment
     * and scrolls smoothly to the end.
     */
    private synchronized void addMessage(final Comment comment) {
        this.chatView.onAddMessage(comment);
        scrollChatToEnd(true);
    }

    /**
     * Handles a channel announcement. A linear scan over the shown comments skips ids already
     * present, for example a comment this user posted that sendMessage already appended. Otherwise
     * it fetches the single comment by id and appends it.
     */
    private void addMessage(long messageId, boolean superchat) {
        boolean contains=false;
        List<Comment> comments = chatView.existedComments();
        for (Comment comment : comments) {
            if (messageId == comment.getMessage_id()) {
                Timber.tag(TAG_ONAIR_EVENT).i("message have existed!!!");
                contains=true;
                break;
            }
        }
        if (!contains) {
            String path = "/api/v1/comments/" + messageId;
            String url = genCommentsUrl(path);
            // The message id is part of the path ("/api/v1/comments/" + id), and the event id is
            // passed alongside.
            executeRequest(UserOperations.getInstance().api().getComment(url, genUserToken(), eventId),
                    new BaseObserverBridge<Comment>(false, this) {
                        @Override
                        protected void onSuccess(final Comment comment) {
                            OnAirChatViewActivity.this.chatView.onAddMessage(comment);
                            scrollChatToEnd(true);
                            // Only super chat announcements rebuild the super chat bar.
                            if (superchat) {
                                refreshSuperChat();
                            }
                        }
                    });
        }
    }

    /**
     * Rebuilds the super chat bar from the server's list of super chats. Entries already expired
     * are skipped, and each remaining one becomes a ButtonFrameLayout with the comment's colors,
     * coins and avatar, plus a progress length equal to the fraction of its ticker time left.
     */
    private void refreshSuperChat() {
        String path = "/api/v1/comments/superchats";
        String url = genCommentsUrl(path);
        executeRequest(UserOperations.getInstance().api().getSuperChats(url, genUserToken(), eventId),
                new BaseObserverBridge<List<Comment>>(false, this) {
                    @Override
                    protected void onSuccess(final List<Comment> comments) {
                        // Clearing first makes each refresh replace the buttons instead of adding
                        // duplicates.
                        processCoinContainer.removeAllViews();
                        if (comments != null && comments.size() > 0) {
                            for (int i = 0; i < comments.size(); i++) {
                                Comment comment = comments.get(i);
                                MetaData4Comment metaData = comment.getMeta_data();
                                // Current time in fractional seconds, e.g. 1700000000123 ms gives
                                // 1700000000.123; the round trip through String gives back the
                                // same double.
                                double nowSecond = Double.valueOf(
                                        String.valueOf(System.currentTimeMillis() / 1000.0));
                                double remains = metaData.getExpired_time() - nowSecond;
                                // expired super chats are not shown
                                if (remains > 0.0) {
                                    ButtonFrameLayout layout = new ButtonFrameLayout(
                                            OnAirChatViewActivity.this, null);
                                    layout.setComment(comment);
                                    layout.setBackgroundColor(metaData.getContent_bg_color());
                                    layout.setProcessColor(metaData.getHeader_bg_color());
                                    layout.setProcessCoinText(metaData.getCoins(),
                                            Color.parseColor(metaData.getHeader_text_color()));
                                    layout.setProcessAvatar(comment.getSender().getAvatar());
                                    // Remaining fraction of the display time, e.g. 30 seconds left
                                    // of a 60-second ticker gives 0.5. The value exceeds 1 if
                                    // expired_time lies further ahead than ticker_seconds.
                                    double rate =
                                            remains / metaData.getTicker_seconds();
                                    Timber.tag(TAG_ONAIR_EVENT).i("rate result is %s", rate);
                                    layout.setProcessLength(rate);
                                    // Tapping a button copies that comment's header and body
                                    // colors, coin count, text, circular avatar and name into the
                                    // overlay, then shows it.
                                    layout.setOnClickListener(v -> {
                                        Comment buttonComment = layout.getComment();
                                        setDrawableColor(showChatHeader.getBackground(),
                                                buttonComment.getMeta_data().getHeader_bg_color());
                                        showChatCoins.setTextColor(Color.parseColor(
                                                buttonComment.getMeta_data().getHeader_text_color()));
                                        showChatCoins.setText(
                                                buttonComment.getMeta_data().getCoins() + " COINS");
                                        setDrawableColor(showChatComment.getBackground(),
                                                buttonComment.getMeta_data().getContent_bg_color());
                                        showChatComment.setTextColor(Color.parseColor(
                                                buttonComment.getMeta_data().getText_color()));
                                        showChatComment.setText(buttonComment.getText());
                                        // Loads the sender's avatar as a center-cropped bitmap and
                                        // draws it as a circle, with a placeholder while loading.
                                        Glide.with(OnAirChatViewActivity.this)
                                                .load(buttonComment.getSender().getAvatar())
                                                .asBitmap()
                                                .centerCrop()
                                                .placeholder(R.drawable.af_ic_group_avatar)
                                                .into(new BitmapImageViewTarget(showChatAvatar) {
                                                    @Override protected void setResource(Bitmap resource) {
                                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                                RoundedBitmapDrawableFactory.create(
                                                                        getResources(), resource);
                                                        circularBitmapDrawable.setCircular(true);
                                                        showChatAvatar.setImageDrawable(circularBitmapDrawable);
                                                    }
                                                });
                                        showChatUserName.setTextColor(Color.parseColor(
                                                buttonComment.getMeta_data().getName_text_color()));
                                        showChatUserName.setText(buttonComment.getSender().getName());
                                        superChatShow.setVisibility(View.VISIBLE);
                                    });
                                    processCoinContainer.addView(layout);
                                    processCoinContainer.invalidate();
                                }
                            }
                        }
                        // After the rebuild, the bar is shown and the progress runnable is
                        // scheduled only if at least one active super chat was added.
                        if (processCoinContainer.getChildCount() > 0) {
                            superChatBar.setVisibility(View.VISIBLE);
                            handler.postDelayed(runnable, 2000);
                        } else {
                            superChatBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Loads the newest page: no cursor and a count of 20. onFullMessagesLoaded receives the whole
     * result, the chat jumps to the end without animation, and the super chat bar is rebuilt.
     */
    private void loadMessages(final String eventId) {
        String commentsUrl = this.genCommentsUrl("/api/v1/comments");
        this.executeRequest(UserOperations.getInstance().api().getComments(commentsUrl, this.genUserToken(), eventId, null, null, 20), new BaseObserverBridge<List<Comment>>(true, this) {
            protected void onSuccess(final List<Comment> comments) {
                OnAirChatViewActivity.this.chatView.onFullMessagesLoaded(comments);
                superChatBar.setVisibility(View.GONE);
                OnAirChatViewActivity.this.scrollChatToEnd(false);
                refreshSuperChat();
                OnAirChatViewActivity.this.stopRefreshingAnimation();
            }
        });
    }

    /**
     * Recolors a view background in place for ShapeDrawable, GradientDrawable and ColorDrawable;
     * any other drawable type is left unchanged. Color.parseColor throws IllegalArgumentException
     * for a string it cannot parse, such as a null or malformed color.
     */
    final void setDrawableColor(Drawable backGroundDrawAble, String backgroundColor) {
        if (backGroundDrawAble instanceof ShapeDrawable) {
            ((ShapeDrawable)backGroundDrawAble).getPaint()
                    .setColor(Color.parseColor(backgroundColor));
        } else if (backGroundDrawAble instanceof GradientDrawable) {
            ((GradientDrawable)backGroundDrawAble).setColor(
                    Color.parseColor(backgroundColor));
        } else if (backGroundDrawAble instanceof ColorDrawable) {
            ((ColorDrawable)backGroundDrawAble).setColor(
                    Color.parseColor(backgroundColor));
        }
    }

    /**
     * Applies product number index as the current choice. An index beyond the list returns before
     * any state changes. Ticks up to and including index get the first color, the rest the second;
     * e.g. 3 products at index 1 give [first, first, second]. Price, id, duration, length limit
     * and colors are then copied from the product and shown.
     */
    private void setCreateSuperChatProperties(int index) {
        if (businessProductList.size() <= index) {
            return;
        }
        tickColors.clear();
        for (int i = 0; i < businessProductList.size(); i++) {
            if (i <= index) {
                tickColors.add(0xFFC75C57);
            } else {
                tickColors.add(0x51000000);
            }
        }
        seekBar.setTickColors(tickColors);

        BusinessProduct currentProduct = businessProductList.get(index);

        MetaData4Product data4Product = currentProduct.getMeta_data();

        businessProductId = currentProduct.getId();

        coins = currentProduct.getCoins();

        tickerSeconds = data4Product.getTicker_seconds();

        maxMsgLen = data4Product.getMax_msg_length();

        contentBGColor = data4Product.getContent_bg_color();

        headerBGColor = data4Product.getHeader_bg_color();

        textColor = data4Product.getText_color();

        nameTextColor = data4Product.getName_text_color();

        headerTextColor = data4Product.getHeader_text_color();

        // The previous watcher is removed first, so only one length limit is ever attached to the
        // input.
        if (maxLengthWatcher != null) {
            chatCreateSuperInput.removeTextChangedListener(maxLengthWatcher);
        }
        maxLengthWatcher = new MaxLengthWatcher(maxMsgLen, chatCreateSuperInput);
        chatCreateSuperInput.addTextChangedListener(maxLengthWatcher);

        // Formats the duration: 45 gives "45 second(s)", 90 gives "1 min(s) 30 second(s)", and 120
        // gives "2 min(s)" with no seconds part.
        if (tickerSeconds < 60) {
            chatTickerTime.setText(tickerSeconds + " second(s)");
        } else {
            int minutes = tickerSeconds / 60;
            int seconds = tickerSeconds % 60;
            chatTickerTime.setText(minutes + " min(s)" + (seconds > 0 ? " " + seconds + " second(s)" : ""));
        }

        chatTextLimit.setText("0/" + maxMsgLen);

        chatChooseHeaderCoins.setText(coins + " COINS");

        chatChooseCoinsTitle.setText(coins + " COINS");

        // Product colors are applied to the input text, the input background, the header
        // background, the user name and the header coin label.
        chatCreateSuperInput.setTextColor(Color.parseColor(textColor));
        Drawable closeButtonDrawable = chatCreateSuperInput.getBackground();
        setDrawableColor(closeButtonDrawable, contentBGColor);

        Drawable createchatheaderDrawable = chatCreateSuperHeader.getBackground();
        setDrawableColor(createchatheaderDrawable, headerBGColor);
        chatUserName.setTextColor(Color.parseColor(nameTextColor));
        chatChooseHeaderCoins.setTextColor(Color.parseColor(headerTextColor));
    }

    /**
     * Created while the activity is constructed on the main thread, so the runnable below runs on
     * the main looper and can touch views.
     */
    Handler handler = new Handler();
    //periodically updates super chat progress and removes expired ones
    Runnable runnable = new Runnable() {
        @Override public void run() {
            if (processCoinContainer != null) {
                int childCount = processCoinContainer.getChildCount();
                if (childCount > 0) {
                    for (int i = childCount - 1; i >= 0; i--) {
                        View childAt = processCoinContainer.getChildAt(i);
                        if (childAt instanceof ButtonFrameLayout) {
                            ButtonFrameLayout buttonFrameLayout = (ButtonFrameLayout)childAt;
                            MetaData4Comment meta_data = buttonFrameLayout.getComment().getMeta_data();
                            // Whole seconds here, unlike the fractional seconds used in
                            // refreshSuperChat.
                            long nowSecond = System.currentTimeMillis() / 1000;
                            long remainingSeconds = meta_data.getExpired_time() - nowSecond;
                            if (remainingSeconds <= 0) {
                                processCoinContainer.removeViewAt(i);
                                if (processCoinContainer.getChildCount() == 0) {
                                    superChatBar.setVisibility(View.GONE);
                                    superChatShow.setVisibility(View.GONE);
                                }
                            } else {
                                // Cast to double before dividing so the fraction is not truncated,
                                // e.g. 15 left of 60 gives 0.25, not 0.
                                double rate = (double)remainingSeconds / meta_data.getTicker_seconds();
                                buttonFrameLayout.setProcessLength(rate);
                            }
                        }
                    }
                }
            }
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Binds the super chat panel and overlay views and wires their listeners; the panel starts
     * hidden.
     */
    private void initCreateSuperChatUI() {
        createSuperChatLayout = findViewById(R.id.create_superchat_layout);
        createSuperChatLayout.setVisibility(View.GONE);
        seekBar = findViewById(R.id.choose_coin_seekbar);
        chatTickerTime = findViewById(R.id.chat_ticker_time);
        chatTextLimit = findViewById(R.id.chat_text_limit);
        chatUserName = findViewById(R.id.create_user_name);
        chatChooseHeaderCoins = findViewById(R.id.choose_coins);
        chatChooseCoinsTitle = findViewById(R.id.choose_coins_title);
        chatSenderAvatar = findViewById(R.id.sender_avatar);
        chatCreateSuperHeader = findViewById(R.id.create_chat_header);
        chatCreateSuperInput = findViewById(R.id.create_superchat_input);
        chatBuyAndSend = findViewById(R.id.create_buy_and_send);
        chatQuit = findViewById(R.id.quit_create_superchat);
        superChatBar = findViewById(R.id.super_chat_bar);
        processCoinContainer = findViewById(R.id.process_coin_container);
        //show superchat
        superChatShow = findViewById(R.id.super_chat_show);
        showLayout = findViewById(R.id.show_layout);
        showChatHeader = findViewById(R.id.show_chat_header);
        showChatAvatar = findViewById(R.id.show_sender_avatar);
        showChatUserName = findViewById(R.id.show_user_name);
        showChatCoins = findViewById(R.id.show_choose_coins);
        showChatComment = findViewById(R.id.show_comment);

        seekBar.setHapticFeedbackEnabled(false);
        // The right pin index i1 selects the product.
        seekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override public void onRangeChangeListener(RangeBar rangeBar, int i, int i1, String s,
                                                        String s1) {
                setCreateSuperChatProperties(i1);
            }

            @Override public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override public void onTouchEnded(RangeBar rangeBar) {

            }
        });
        // Closing the panel restores the bar only when active super chats remain.
        chatQuit.setOnClickListener(v -> {
            createSuperChatLayout.setVisibility(View.GONE);
            if (processCoinContainer.getChildCount() > 0) {
                superChatBar.setVisibility(View.VISIBLE);
            } else {
                superChatBar.setVisibility(View.GONE);
            }
        });
        superChatShow.setOnClickListener(v -> {
            superChatShow.setVisibility(View.GONE);
        });
        // Whitespace-only input is rejected with a toast. Otherwise the balance is fetched first:
        // if the price exceeds it, the top-up screen opens with the shortfall (price 50, balance
        // 20 gives 30) under request code 9, which onActivityResult matches; otherwise the order
        // is created directly.
        chatBuyAndSend.setOnClickListener(v -> {
            String path = "/api/v1/users/me";
            String url = genPaymentUrl(path);
            if (chatCreateSuperInput.getText() == null || TextUtils.isEmpty(
                    chatCreateSuperInput.getText().toString().trim())) {
                Toast.makeText(this, "Please say something...", Toast.LENGTH_SHORT).show();
            } else {
                executeRequest(UserOperations.getInstance().api().getMyBalance(url, genUserToken()),
                        new BaseObserverBridge<BalanceResponse>(false, this) {
                            @Override
                            protected void onSuccess(final BalanceResponse balanceResponse) {
                                int balance = balanceResponse.getBalance();
                                Timber.tag(TAG_ONAIR_EVENT).i("coins and my balance is %s,%s", coins, balance);
                                if (coins > balance) {
                                    int lackCoins = coins - balance;
                                    Intent intent = LackBalanceChargeActivity.loadMe(OnAirChatViewActivity.this,
                                            lackCoins);
                                    toActivityForResult(intent, 9);
                                } else {
                                    createSuperChatOrder();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Two chained requests: first an order of type "super_chat" for the single selected product,
     * then, on success, a comment whose SimpleMetaData carries the product id and the new order
     * number. The text is read from the input when the order succeeds, not when the button was
     * pressed. On success the panel closes, the composer is cleared, the comment is appended and
     * the bar is rebuilt.
     */
    final void createSuperChatOrder() {
        RequestCreateBusinessOrder rcbo = new RequestCreateBusinessOrder();
        rcbo.setUse_external_id(false);
        rcbo.setBusiness_type("super_chat");
        rcbo.setProduct_ids(Collections.singletonList(businessProductId));
        String path = "/api/v1/orders";
        String url = genPaymentUrl(path);
        executeRequest(UserOperations.getInstance().api().createOrder(url, genUserToken(), rcbo),
                new BaseObserverBridge<OrderResponse>(false, this) {
                    @Override
                    protected void onSuccess(final OrderResponse orderResponse) {
                        RequestCreateComment requestCreateSuperChat = new RequestCreateComment();
                        requestCreateSuperChat.setText(chatCreateSuperInput.getText().toString()
                                .trim());
                        requestCreateSuperChat.setChannel_id(eventId);
                        User currentUser = AppSettings.getInstance().currentUser.user;
                        Sender sender = new Sender(currentUser.userId, currentUser.fullName,currentUser.imageUrl);
                        requestCreateSuperChat.setSender(sender);
                        requestCreateSuperChat.setSent_time(System.currentTimeMillis() / 1000);
                        SimpleMetaData metaData4Comment =
                                new SimpleMetaData(businessProductId, orderResponse.getOrder().getOrder_no());
                        requestCreateSuperChat.setMeta_data(metaData4Comment);
                        String path = "/api/v1/comments";
                        String commentUrl = genCommentsUrl(path);
                        executeRequest(UserOperations.getInstance().api().createComment(commentUrl, genUserToken(), requestCreateSuperChat),
                                new BaseObserverBridge<Comment>(true, OnAirChatViewActivity.this) {
                                    @Override
                                    protected void onSuccess(final Comment comment) {
                                        Timber.tag(TAG_ONAIR_EVENT).i("create super chat comment  successfully");
                                        createSuperChatLayout.setVisibility(View.GONE);
                                        if (messageComposer != null) {
                                            messageComposer.clearText();
                                        }
                                        addMessage(comment);
                                        refreshSuperChat();
                                    }
                                });
                    }
                });
    }

    /**
     * Handles the return from the top-up screen (request code 9) only when it reports RESULT_OK
     * with data. A missing "extra_new_balance" reads as -1 and leads to the top-up branch. With
     * price 50, a new balance of 80 creates the order, while 30 reopens the top-up for the
     * remaining 20.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == RESULT_OK && data != null) {
            int newBalance = data.getIntExtra("extra_new_balance", -1);
            Timber.tag(TAG_ONAIR_EVENT).i("newBalance is %s", newBalance);
            Timber.tag(TAG_ONAIR_EVENT).i("businessProductId is %s", businessProductId);
            Timber.tag(TAG_ONAIR_EVENT).i("eventId is %s", eventId);
            Timber.tag(TAG_ONAIR_EVENT).i("coins is %s", coins);
            if (coins < newBalance) {
                createSuperChatOrder();
            } else {
                Intent intent = LackBalanceChargeActivity.loadMe(OnAirChatViewActivity.this,
                        coins - newBalance);
                toActivityForResult(intent, 9);
            }
        }
    }

    /**
     * Caps the super chat input at maxLen characters and keeps the counter label current. Text
     * longer than the cap is cut to maxLen, and the cursor is clamped into the shorter text; e.g.
     * with a cap of 10, pasting up to 14 characters with the cursor at 14 leaves 10 characters
     * with the cursor at 10. setText re-enters this watcher, but the text is then at the cap, so
     * no further cut happens.
     */
    public class MaxLengthWatcher implements TextWatcher {
        private int maxLen = 0;

        private EditText editText = null;

        public MaxLengthWatcher(int maxLen, EditText editText) {
            this.maxLen = maxLen;
            this.editText = editText;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = editText.getText();
            int len = editable.length();
            // The counter shows the outer maxMsgLen field; the cut below uses this watcher's own
            // maxLen, which holds the same value when the watcher is built.
            chatTextLimit.setText(len + "/" + maxMsgLen);
            if (len > maxLen) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //new string will be truncated
                String newStr = str.substring(0, maxLen);
                editText.setText(newStr);
                editable = editText.getText();
                //new string length
                int newLen = editable.length();
                //After a change in the old cursor position beyond the total length
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                //set new cursor position
                Selection.setSelection(editable, selEndIndex);
            }
        }

        @Override public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Asks whether to resend a failed message: the positive button calls reSendMessage with the
     * same position and comment, and the negative one just dismisses the dialog.
     */
    protected void messageErrorTapped(final int position, final Comment message) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.af_message_failed_send_title))
                .setMessage(getString(R.string.af_message_failed_send_prompt)).setPositiveButton(
                android.R.string.yes,
                (DialogInterface.OnClickListener)(dialog, which) -> reSendMessage(position, message))
                .setNegativeButton(android.R.string.no,
                        (dialog, which) -> dialog.cancel()).setIcon(
                android.R.drawable.ic_dialog_alert).show();
    }

    private void reSendMessage(int position, Comment message) {
    }

    /**
     * Payload of a channel announcement, filled by Gson in onEventUpdate, which maps JSON keys
     * such as "message_id" and "superchat" onto these same-named fields; the no-argument
     * constructor lets Gson create it.
     */
    public static class NewCommentPub {
        private String event_name;
        private long message_id;
        private String channel_id;
        private boolean superchat;

        public NewCommentPub(String event_name, long message_id, String channel_id,
                             boolean superchat) {
            this.event_name = event_name;
            this.message_id = message_id;
            this.channel_id = channel_id;
            this.superchat = superchat;
        }

        public NewCommentPub() {

        }

        public String getEvent_name() {
            return event_name;
        }

        public void setEvent_name(String event_name) {
            this.event_name = event_name;
        }

        public long getMessage_id() {
            return message_id;
        }

        public void setMessage_id(long message_id) {
            this.message_id = message_id;
        }

        public String getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(String channel_id) {
            this.channel_id = channel_id;
        }

        public boolean isSuperchat() {
            return superchat;
        }

        public void setSuperchat(boolean superchat) {
            this.superchat = superchat;
        }
    }

    /**
     * Parses the announcement and hands its message id and superchat flag to addMessage;
     * event_name and channel_id are read into the object but not checked here.
     */
    @Override public void onEventUpdate(JsonElement pubnubEvent) {
        Gson gson = new Gson();
        NewCommentPub newCommentPub = gson
                .fromJson(pubnubEvent, NewCommentPub.class);
        addMessage(newCommentPub.getMessage_id(), newCommentPub.isSuperchat());
    }

    private final PublishSubject<OnAirEvent> eventSubject = PublishSubject.create();

    /**
     * Fetches the "super_chat" products and, on success, shows the panel in place of the bar. The
     * range bar is sized to the product count, the user's circular avatar and name are shown, the
     * pin and input are reset, and the first product is applied. The product list is replaced
     * before setCreateSuperChatProperties(0), since that call returns without change for an index
     * beyond the list; with zero products it therefore keeps the previous choice.
     */
    private void initCreateSuperChat(String text) {
        Timber.tag(TAG_ONAIR_EVENT).i("comment load super chat business products!");
        String path = "/api/v1/business_products";
        String url = genPaymentUrl(path);
        executeRequest(UserOperations.getInstance().api().getBusinessProducts(url, genUserToken(),"super_chat"),
                new BaseObserverBridge<BusinessProductsResponse>(true, this) {
                    @Override
                    protected void onSuccess(final BusinessProductsResponse businessProductsResponse) {
                        Timber.tag(TAG_ONAIR_EVENT).i("comment load super chat business products successfully!");
                        createSuperChatLayout.setVisibility(View.VISIBLE);
                        superChatBar.setVisibility(View.GONE);
                        List<BusinessProduct> products = businessProductsResponse.getProducts();
                        int businessProductSize = products.size();
                        seekBar.setTickEnd(businessProductSize);
                        Glide.with(OnAirChatViewActivity.this)
                                .load(AppSettings.getInstance().currentUser.user.imageUrl)
                                .asBitmap()
                                .placeholder(R.drawable.af_ic_group_avatar)
                                .centerCrop()
                                .into(new BitmapImageViewTarget(chatSenderAvatar) {
                                    @Override protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(
                                                        getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        chatSenderAvatar.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                        seekBar.setSeekPinByIndex(0);
                        chatCreateSuperInput.getText().clear();
                        businessProductList.clear();
                        businessProductList.addAll(products);
                        setCreateSuperChatProperties(0);
                        User currentUser = AppSettings.getInstance().currentUser.user;
                        chatUserName.setText(
                                String.format("%s %s", currentUser.firstName, currentUser.lastName));
                        // Composer text is copied in last, so the watcher just installed for the
                        // first product cuts it to that product's limit.
                        if (!TextUtils.isEmpty(text)) {
                            chatCreateSuperInput.setText(text);
                        }
                    }
                });
    }

    /**
     * Set the progress bar  color
     *
     * @param bar           Bar
     * @param progressColor Bar filling color
     * @param bgColor       bar color
     */
    private void setProcessBarColor(InnerProgressBar bar, int progressColor, int bgColor) {
        // 设置圆角
        float radius = DensityUtil.dip2px(this, 10);
        // Radius is 10 dp converted to pixels; the eight values are the x and y radius for each of
        // the four corners.
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape proBgShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable proBgdDrawable = new ShapeDrawable();
        proBgdDrawable.setShape(proBgShape);
        proBgdDrawable.getPaint().setStyle(Paint.Style.FILL);
        proBgdDrawable.getPaint().setColor(progressColor);
        // ClipDrawable shows a horizontal slice of the filled shape from the left, sized by the
        // drawable's level, which the progress bar sets.
        ClipDrawable progress = new ClipDrawable(proBgdDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        RoundRectShape proShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable proDrawable = new ShapeDrawable();
        proDrawable.setShape(proShape);
        proDrawable.getPaint().setStyle(Paint.Style.FILL);
        proDrawable.getPaint().setColor(bgColor);
        // The background shape is drawn first and the clipped fill on top; the two ids let the
        // progress bar find its background and progress layers.
        Drawable[] layers = new Drawable[]{proDrawable, progress};
        LayerDrawable ld = new LayerDrawable(layers);
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.progress);
        bar.setProgressDrawable(ld);
    }

}
