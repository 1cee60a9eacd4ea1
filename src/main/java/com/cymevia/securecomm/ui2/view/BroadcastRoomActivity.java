/*
 * Runs the broadcast room of one tag. onCreate reads the tag, connects the message adapter and the
 * presenter shared for this account, and observes the view model. The room is reloaded from the
 * database on resume, when a message has been saved, and on each view-model update. Sending and
 * the database reads run on Tools.globalQueue, and view changes are posted back with
 * runOnUiThread. The presenter's callbacks hand toasts to BaseActivity and pass upload and video
 * progress, keyed by local id, to the adapter. Selection, quoting and most media clicks do nothing
 * in this room.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.giphy.sdk.core.network.api.GPHApiClient;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.message.SendBroadcastMessagePresenter;
import com.cymevia.securecomm.message.SendBroadcastMessagePresenterImpl;
import com.cymevia.securecomm.ui2.model.BroadcastRoomViewModel;
import com.cymevia.securecomm.ui2.view.adapter.BroadcastMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

/**
 * Broadcast room of a tag (PARAM_TAG_BEAN, PARAM_TAG_ID, PARAM_TAG_NAME): a text typed here is
 * sent to every member of the tag one by one, and the room lists what was broadcast.
 */
public class BroadcastRoomActivity extends BaseActivity implements SendBroadcastMessagePresenter.BroadcastMessageCallBack,
        BroadcastMessageAdapter.EventListener, OnMediaClickListener {
    private static final String TAG = BroadcastRoomActivity.class.getSimpleName();

    private TagBean tagBean;
    private long tagId;
    private String tagName = "";

    private SendBroadcastMessagePresenter sendBroadcastMessagePresenter;
    private BroadcastMessageAdapter adapter;

    Toolbar toolbar;
    ListView listMessage;
    EditText editMessage;
    ImageButton btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_room);

        // Without extras, tagId stays 0, its field default, and tagName stays "".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tagBean = extras.getParcelable("PARAM_TAG_BEAN");
            tagId = extras.getLong("PARAM_TAG_ID", -1L);
            tagName = extras.getString("PARAM_TAG_NAME", "");
        }
        // Only tagBean is required. A missing PARAM_TAG_ID leaves tagId at -1, and that value is
        // still used below as the key for this room's messages.
        if (tagBean == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        listMessage = findViewById(R.id.listMessage);
        editMessage = findViewById(R.id.editMessage);
        btnSend = findViewById(R.id.btnSend);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(tagName);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new BroadcastMessageAdapter(this, tagId, new GPHApiClient("YOUR_GIPHY_API_KEY"), account);
        adapter.setListener(this);
        adapter.setOnMediaClick(this);
        listMessage.setAdapter(adapter);

        // The presenter is obtained per account, and this activity registers as its callback so
        // that saved-message and progress events come back here.
        sendBroadcastMessagePresenter = SendBroadcastMessagePresenterImpl.getInstance(account);
        sendBroadcastMessagePresenter.registerCallBack(this);

        // Updates of a broadcast message (sent, failed) arrive through the shared view model.
        BroadcastRoomViewModel viewModel = new ViewModelProvider(this).get(BroadcastRoomViewModel.class);
        // The emitted message itself is ignored. Each update triggers a full reload of the list
        // from the database.
        viewModel.getBroadcastMessageData().observe(this, message -> refreshRoomUI());

        // Text made only of whitespace is ignored, but other text is sent untrimmed.
        btnSend.setOnClickListener(v -> {
            String text = editMessage.getText().toString();
            if (text.trim().isEmpty()) {
                return;
            }
            // The text is captured in a local variable before the field is cleared, so the
            // runnable posted below still sends what the user typed.
            editMessage.setText("");
            Tools.globalQueue.postRunnable(() ->
                    sendBroadcastMessagePresenter.sendBroadcastTextMessage(tagBean, text, null, -1.0F));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up messages that were saved while this room was not in front.
        refreshRoomUI();
    }

    /**
     * Reloads the room's messages from the database.
     */
    @Override
    public void refreshRoomUI() {
        // The database read runs off the main thread. Only the adapter update and the scroll are
        // posted back to the UI thread.
        Tools.globalQueue.postRunnable(() -> {
            ArrayList<BroadcastMessage> messages = SecureCommDBManager.getInstance(account).getBroadcastMessageList(tagId);
            runOnUiThread(() -> {
                adapter.setChatMessage(messages, false, -1, true);
                // Moves the list to its last row so that the newest message is visible.
                listMessage.setSelection(adapter.getCount() - 1);
            });
        });
    }

    @Override
    public void saveMessageDone() {
        // The presenter calls this after storing a message, and the list is rebuilt from the
        // database.
        refreshRoomUI();
    }

    /**
     * This and the next three callbacks pass straight to BaseActivity, whose methods serve as the
     * presenter callback's toast implementations.
     */
    @Override
    public void showToast(String message) {
        super.showToast(message);
    }

    @Override
    public void showToast(int messageResourceId, int key) {
        super.showToast(messageResourceId, key);
    }

    @Override
    public void showBroadcastErrorToast(int status) {
        super.showBroadcastErrorToast(status);
    }

    @Override
    public void showErrorToast() {
        super.showErrorToast();
    }

    /**
     * Progress callbacks may arrive off the main thread, so adapter changes are posted with
     * runOnUiThread. Removal is sent as progress -1.
     */
    @Override
    public void removeVideoProgress(long localId) {
        runOnUiThread(() -> adapter.setVideoProgress(localId, -1));
    }

    @Override
    public void updateUploadFileTask(long localId, int progress) {
        runOnUiThread(() -> adapter.setUploadFileProgress(localId, progress));
    }

    @Override
    public void updateVideoProgress(long localId, int progress) {
        runOnUiThread(() -> adapter.setVideoProgress(localId, progress));
    }

    // BroadcastMessageAdapter.EventListener

    @Override
    public void onGoFreeCallActivity(Contact contact, boolean isVedio) {
        // Calls are made from the member's own chat.
        onContactCardThumbDetail(contact);
    }

    @Override
    public void onContactCardThumbDetail(Contact contact) {
        // Same filter as a contact tap: null entries, contacts who are not friends and the current
        // account are ignored.
        if (contact == null || !contact.isFriend() || contact.getAccountName().equals(account)) {
            return;
        }
        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivity(intent);
    }

    @Override
    public void onAddScreenOnFlag() {
        // The flag is set on the window, so it lasts until onRemoveScreenOnFlag clears it or the
        // window goes away.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRemoveScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onGetGroupVoiceMessageToPlay(BroadcastMessage message) {
        // Voice messages play one at a time; the next one is not started automatically.
        onRemoveScreenOnFlag();
    }

    // OnMediaClickListener: this room has no selection mode and no quoting.

    @Override
    public void onMediaClick(Object object, boolean isReceiver) {
    }

    @Override
    public void onMediaDoubleClick(Object object) {
    }

    @Override
    public void onMapClick(Object object) {
    }

    @Override
    public void onReplyClick(String replyMessageId, String replyMessageText, String replyMessageSender) {
    }

    @Override
    public void onUnsendClick(Object object) {
    }

    @Override
    public void onDeleteCheckBox() {
    }

    @Override
    public void onGoToCheckClick() {
    }

    @Override
    public void onForwardCheckBox() {
    }

    @Override
    public void onCheckChange(int id) {
    }

    @Override
    public void onUrlPreviewClick(String previewUrl) {
        // The preview URL is parsed as is and opened by whichever app handles ACTION_VIEW for it.
        // useOutsideApp is set before the launch.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(previewUrl));
        useOutsideApp = true;
        startActivity(intent);
    }

    /**
     * Tapping a phone number in a message does nothing in this room.
     */
    @Override
    public void onContactNameClick(String phoneNumber) {
    }
}
