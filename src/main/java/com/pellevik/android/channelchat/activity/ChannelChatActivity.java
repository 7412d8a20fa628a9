package com.pellevik.android.channelchat.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pellevik.android.BaseActivity;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.channelchat.model.ChannelDialog;
import com.pellevik.android.channelchat.view.ChannelDialogAdapter;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.webservice.core.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat dialogs list the feed's chat button opens (no extras). Each time the screen resumes it
 * loads the dialogs from the comments service, GET {@link #DIALOGS_PATH}, into a
 * ChannelDialogAdapter. A row's delete button hides that dialog on the server (POST
 * {@link #HIDE_DIALOG_PATH}, form field peer_user_id) and then drops the row; tapping a row opens
 * the private chat with the dialog's id as the peer user.
 */
public class ChannelChatActivity extends BaseActivity {

    private static final String DIALOGS_PATH = "/api/v1/private_chat/dialogs";
    private static final String HIDE_DIALOG_PATH = "/api/v1/private_chat/dialogs/hide";

    private final List<ChannelDialog> dialogs = new ArrayList<>();
    private ChannelDialogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        TextView titleText = findViewById(R.id.title);
        titleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Vitesse-Medium.otf"));

        ListView listView = findViewById(R.id.channel_dialog_list);
        adapter = new ChannelDialogAdapter(this, dialogs);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so the unread bubbles follow a chat just read.
        loadDialogs();
    }

    private void loadDialogs() {
        executeRequest(UserOperations.getInstance().api().getChannelChatDialogs(
                        genCommentsUrl(DIALOGS_PATH), genUserToken()),
                new BaseObserverBridge<List<ChannelDialog>>(false, this) {
                    @Override
                    protected void onSuccess(List<ChannelDialog> channelDialogs) {
                        dialogs.clear();
                        if (channelDialogs != null) {
                            dialogs.addAll(channelDialogs);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Hides the dialog with the peer dialogId on the server; on success the row at position is
     * removed (when it still holds that dialog).
     */
    public void deleteDialog(int position, String dialogId) {
        executeRequest(UserOperations.getInstance().api().hideDialog(
                        genCommentsUrl(HIDE_DIALOG_PATH), genUserToken(), dialogId),
                new BaseObserverBridge<ApiResponse>(true, this) {
                    @Override
                    protected void onSuccess(ApiResponse response) {
                        if (position < dialogs.size()
                                && dialogId != null && dialogId.equals(dialogs.get(position).getId())) {
                            dialogs.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Opens PrivateChatActivity with the dialog as the peer: userId, userName, userAvatar and
     * this user's own PubNub id.
     */
    public void jumpToChatActivity(String userId, String userName, String userAvatar) {
        Intent intent = new Intent(this, PrivateChatActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("userAvatar", userAvatar);
        intent.putExtra("pubnubID", PNService.getInstance().getMuUUID());
        startActivity(intent);
    }
}
