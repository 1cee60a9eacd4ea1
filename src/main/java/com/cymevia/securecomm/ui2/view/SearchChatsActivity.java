/*
 * Shows the messages that match a search query inside one chat room or one group, and opens that
 * conversation at the message the user taps. onCreate reads the query and the two ids from the
 * intent, then initView does the rest. It fills the header with the conversation name followed by
 * the highlighted query, and loads the matching messages from the database into an expandable list
 * with every group expanded. It also wires child clicks to goChatRoom or goGroupChatRoom. An id of
 * -1 means "not given", and the chat room id is tested before the group id, so the chat room wins
 * when both are set.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.CombinedSearchMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui2.view.adapter.SearchChatsListAdapter;
import com.cymevia.securecomm.ui2.view.holder.ChatListHolder;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class SearchChatsActivity extends BaseActivity {

    private static final String TAG = GroupContactActivity.class.getSimpleName();
    public static final String KEY_QUERY_STR = "KEY_QUERY_STR";
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";
    public static final String KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID";

    private String queryStr = "";
    /**
     * -1 is the "no chat room" sentinel, tested both when loading results and when handling a
     * click.
     */
    private long chatRoomId = -1;
    private long groupId = -1;

    private Toolbar toolbar;
    private ImageButton iBtnBack;
    private ExpandableListView listSearchChats;
    private TextView txtDisplayName;

    private SecureCommDBManager dbManager;

    private SearchChatsListAdapter listAdapter;
    private ArrayList<SearchMessage> searchMessageList;
    private String displayName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_chats);

        dbManager = SecureCommDBManager.getInstance(account);

        // All three extras must be present; if any one is missing, every field keeps its default
        // (empty query, both ids -1), and initView falls through to an empty result list.
        if (getIntent().hasExtra(KEY_QUERY_STR) &&
                getIntent().hasExtra(KEY_CHAT_ROOM_ID) &&
                getIntent().hasExtra(KEY_GROUP_ID)) {
            queryStr = getIntent().getStringExtra(KEY_QUERY_STR);
            chatRoomId = getIntent().getLongExtra(KEY_CHAT_ROOM_ID, -1);
            groupId = getIntent().getLongExtra(KEY_GROUP_ID, -1);
        }

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        iBtnBack = findViewById(R.id.back_btn);
        txtDisplayName = findViewById(R.id.displayNameText);
        listSearchChats = findViewById(R.id.listSearchChats);

        iBtnBack.setOnClickListener(onClickListener);

        // Chat room branch: the header takes the contact's display name, but if either the room or
        // the contact lookup returns null the header text is left as the layout set it.
        if (chatRoomId != -1) {
            ChatRoom chatRoom = dbManager.getChatRoomByID(chatRoomId);
            Contact contact = chatRoom == null ? null : dbManager.getContactById(chatRoom.getContactId());
            if (contact != null)
                txtDisplayName.setText(contact.getNameForDisplay());
            searchMessageList = dbManager.getSearchMessageByChatRoomId(queryStr, chatRoomId);
        } else if (groupId != -1) {
            GroupInfo groupInfo = dbManager.getGroupInfoById(groupId);
            // The group name may be a JSON object carrying a "title" field; if parsing fails or
            // "title" is absent (get returns null), the raw group name is shown instead, e.g.
            // title "Team" with 5 members gives "Team (5)".
            try {
                JsonObject obj = new JsonParser().parse(groupInfo.getGroupName()).getAsJsonObject();
                txtDisplayName.setText(obj.get("title").getAsString() + " (" + groupInfo.getMemberCount() + ")");
            } catch (Exception e) {
                txtDisplayName.setText(groupInfo.getGroupName() + " (" + groupInfo.getMemberCount() + ")");
            }
            searchMessageList = dbManager.getSearchMessageByGroupId(queryStr, groupId);
        } else {
            searchMessageList = new ArrayList<>();
        }


        // The plain name is captured before the query is appended, so the adapter receives "Team
        // (5)" while the header reads "Team (5) query" with the query coloured.
        displayName = txtDisplayName.getText().toString();
        txtDisplayName.setText(txtDisplayName.getText() + " ");
        // Passing the query as both arguments makes the coloured span cover the whole appended
        // query.
        txtDisplayName.append(getHighlightStr(queryStr, queryStr));

        listAdapter = new SearchChatsListAdapter(this, queryStr, displayName, searchMessageList, account);
        listSearchChats.setAdapter(listAdapter);

        // Expand all groups of ExpandableListView
        for (int i = 0; i < listAdapter.getGroupCount(); i++)
            listSearchChats.expandGroup(i);

        // The clicked row's tag must be the ChatListHolder set by the adapter. The room or group
        // is fetched again by id, and its message id is passed on so the target screen can jump to
        // it. Returning false leaves default click handling in place.
        listSearchChats.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            ChatListHolder chatListHolder = (ChatListHolder) view.getTag();
            CombinedSearchMessage combinedSearchMessage = chatListHolder.combinedSearchMessage;
            if (chatRoomId != -1) {
                ChatRoom chatRoom = dbManager.getChatRoomByID(chatRoomId);
                goChatRoom(dbManager.getContactById(chatRoom.getContactId()), chatRoom, combinedSearchMessage.getMsgId());
            } else if (groupId != -1) {
                GroupInfo groupInfo = dbManager.getGroupInfoById(groupId);
                goGroupChatRoom(groupInfo, combinedSearchMessage.getMsgId());
            }
            return false;
        });
    }

    /**
     * A message id of -1 means no target message, so no scroll extras are added.
     */
    private void goChatRoom(Contact contact, ChatRoom chatRoom) {
        this.goChatRoom(contact, chatRoom, -1);
    }

    private void goChatRoom(Contact contact, ChatRoom chatRoom, long msgId) {
        // Announce rooms (type 2) open AnnounceRoomActivity with only the contact, even if it is
        // null, and the message id is ignored. For any other room, a null contact returns early,
        // before the dialog is hidden.
        if (chatRoom != null && chatRoom.getType() == 2) {              //chatRoom type : Announce
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        } else {

            if (contact == null)
                return;

            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);

            // The message id travels together with scroll type 2; without a message id the chat
            // opens with neither extra.
            if (msgId != -1) {
                intent.putExtra("KEY_MSG_ID", msgId);
                intent.putExtra("KEY_SCROLL_TYPE", 2);
            }

            goActivityForResult(intent, 16);
        }
        // The shared dialog is hidden only after a screen has been launched.
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goGroupChatRoom(GroupInfo groupInfo) {
        goGroupChatRoom(groupInfo, -1);
    }

    private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
        // The group is stored as the current group in DataManager before launch, while the intent
        // itself carries only the group's id.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());

        if (msgId != -1) {
            intent.putExtra("KEY_MSG_ID", msgId);
            intent.putExtra("KEY_SCROLL_TYPE", 2);
        }

        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }


    /**
     * Matching ignores case and colours only the first occurrence, using the theme's title colour.
     * For example, "Hello World" with "world" matches at index 6, so the span covers 6 to 11. With
     * no match, the text is returned unstyled.
     */
    private Spannable getHighlightStr(String allTxt, String highlightStr) {
        if (allTxt != null) {
            String yourStringInLowerCase = allTxt.toLowerCase();
            String stringToBoldInLowerCase = highlightStr.toLowerCase();
            if (yourStringInLowerCase.contains(stringToBoldInLowerCase)) {
                Spannable spannableString = new SpannableString(allTxt);

                int color = Tools.getAttrColor(this, R.attr.color_text_title);

                spannableString.setSpan(new ForegroundColorSpan(color),
                        yourStringInLowerCase.indexOf(stringToBoldInLowerCase),
                        yourStringInLowerCase.indexOf(stringToBoldInLowerCase) + stringToBoldInLowerCase.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannableString;
            }
        }
        return new SpannableString(allTxt);
    }


    /**
     * Only the back button is registered here, and it defers to the normal back handling.
     */
    private final View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
        }
    };

}
