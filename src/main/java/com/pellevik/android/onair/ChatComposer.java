/*
 * A chat input bar. It inflates the event_chat_composer layout into itself and exposes an editor,
 * a send button and a coin image whose visibility callers toggle. Each constructor runs createUI
 * to bind the three views. initialize must then be called once to cap the message length and wire
 * the send button. On send, the text goes to the registered OnChatComposerActionListener and the
 * editor is cleared. getText and clearText let callers read or empty the editor directly.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellevik.android.R;

public class ChatComposer extends LinearLayout {

    public ChatComposer(Context context) {
        super(context);
        this.context = context;
        createUI();
    }

    public ChatComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createUI();
    }

    public ChatComposer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        createUI();
    }

    private EditText composer;

    private ImageView sendButton;

    private ImageView sendButtonCoin;

    public ImageView getSendButtonCoin() {
        return sendButtonCoin;
    }

    public void hideButtonCoin() {
        // The guard covers a layout without a view of that id, where findViewById returns null.
        if(sendButtonCoin != null) sendButtonCoin.setVisibility(GONE);
    }

    public void showButtonCoin() {
        if(sendButtonCoin != null) sendButtonCoin.setVisibility(VISIBLE);
    }

    private OnChatComposerActionListener actionListener;

    private Context context;

    private void createUI() {
        inflate(getContext(), R.layout.event_chat_composer, this);
        composer = findViewById(R.id.chat_composer_editor);
        sendButton = findViewById(R.id.chat_composer_send_button);
        sendButtonCoin = (ImageView) findViewById(R.id.chat_composer_super_chat);
    }

    /**
     * Until this runs, the send button has no click handler and the editor has no length cap. A
     * second call adds another watcher and replaces the click handler.
     */
    public void initialize() {
        // limit message length
        InputFilter[] FilterArray = new InputFilter[1];
        // The editor is capped at 200 characters. Setting a new filter array replaces any filters
        // declared in the layout.
        FilterArray[0] = new InputFilter.LengthFilter(200);
        composer.setFilters(FilterArray);

        composer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener(v -> {
            // This check does not trim, so whitespace-only text is sent; getText below treats that
            // case as empty.
            if (composer.getText() == null || TextUtils.isEmpty(composer.getText().toString())) {
                Toast.makeText(context, "Please say something...", Toast.LENGTH_SHORT).show();
                return;
            }

            // send chat message if handler exist
            String comment = composer.getText().toString();
            // Without a listener the message is dropped, but the editor is still cleared below.
            if (actionListener != null) actionListener.onSendClicked(comment);
            // reset composer
            composer.setText(null);

        });

    }

    /**
     * Returns null for empty or whitespace-only input; otherwise it returns the untrimmed text.
     */
    public String getText() {
        if (composer.getText() == null || TextUtils.isEmpty(composer.getText().toString().trim())) {
            return null;
        } else {
            return composer.getText().toString();
        }
    }

    public void clearText() {
        if(composer != null) composer.setText("");
    }

    public void setActionListener(OnChatComposerActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface OnChatComposerActionListener {
        void onSendClicked(String message);
    }

}
