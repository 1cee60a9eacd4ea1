/*
 * Lets the user pick contacts and groups, then forwards chat messages to them or shares a contact,
 * post, group invite link or kanban card with them. onCreate reads the MessageType and its payload
 * from the Intent extras, initView wires the controls and asks ForwardPresenter to load data, and
 * the presenter answers through setData, which builds the ForwardAdapter holding the candidates
 * and the current selection. The adapter listener and the horizontal target strip both redraw the
 * button and the strip from that selection, and the strip removes items from it directly. The
 * forward button passes the payload and selection to a presenter method chosen by type, and
 * forwardSuccess closes the screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.ForwardPresenter;
import com.cymevia.securecomm.ui2.presenter.IForwardPresenter;
import com.cymevia.securecomm.ui2.view.adapter.ForwardAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ForwardTargetAdapter;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class ForwardActivity extends BaseActivity implements IForwardView {

    /**
     * Extra key for the payload: a Parcelable list for ChatMessage, GroupMessage, BroadcastMessage
     * and SafeBoxMessage, and a String for the four share types.
     */
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    public static final String PARAM_MESSAGE_TYPE =  "PARAM_MESSAGE_TYPE";
    public static final String PARAM_CONTACT =  "PARAM_CONTACT";
    public static final String PARAM_SHOW_SECRET_BASE =  "PARAM_SHOW_SECRET_BASE";
    private static final String TAG = ForwardActivity.class.getSimpleName();
    private IForwardPresenter forwardPresenter;
    /**
     * Holds the messages for the four list-based types and stays empty for the share types, which
     * use the String fields below.
     */
    private ArrayList<Object> forwardMessage = new ArrayList<>();
    /**
     * Null when the Intent has no extras; then no payload is read and a click falls through to
     * doForward with an empty list.
     */
    private MessageType messageType;
    private String forwardContact;
    private String sharePostMsg;
    private String shareKanbanCardMsg;
    private String groupInviteLink;
    private ForwardAdapter forwardAdapter;

    public enum MessageType {ChatMessage, GroupMessage, BroadcastMessage,SafeBoxMessage, ShareContact,SharePost,ShareGroupInviteLink,ShareKanbanCard}

    AppBarLayout appBar;
    Toolbar toolbar;
    RecyclerView listContact;

    Switch switchForwardFrom;
    LinearLayout frameForwardFrom;

    Button btnForward;
    /**
     * Set only for SafeBoxMessage. It routes the click to doKeepForward ahead of the type checks.
     */
    boolean isForwardFromKeep = false;

    boolean isNeedShowSecretBase = false;

    RecyclerView forwardTargetRecyclerView;
    ViewGroup forwardTargetLayout;

    ForwardTargetAdapter forwardTargetAdapter;


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_forward);
        // Created before initView, because initView ends with doLoadData and its click handlers
        // call this presenter.
        this.forwardPresenter = new ForwardPresenter((SecureCommApplication)this.getApplication(),this, new Handler(), account);

        if(getIntent().getExtras() != null){
            this.messageType = (MessageType) getIntent().getExtras().getSerializable(PARAM_MESSAGE_TYPE);

            if(messageType == MessageType.ChatMessage){
                // addAll needs a non-null list, so these types expect PARAM_MESSAGE to hold a
                // Parcelable list.
                ArrayList<Parcelable> chatMessage = getIntent().getExtras().getParcelableArrayList(PARAM_MESSAGE);
                forwardMessage.addAll(chatMessage);
            }
            else if (messageType == MessageType.GroupMessage){
                ArrayList<Parcelable> groupMessage = getIntent().getExtras().getParcelableArrayList(PARAM_MESSAGE);
                forwardMessage.addAll(groupMessage);
            }
            else if (messageType == MessageType.BroadcastMessage){
                ArrayList<Parcelable> broadcastMessage = getIntent().getExtras().getParcelableArrayList(PARAM_MESSAGE);
                forwardMessage.addAll(broadcastMessage);
            }
            else if (messageType == MessageType.SafeBoxMessage){
                ArrayList<Parcelable> safeBoxMessage = getIntent().getExtras().getParcelableArrayList(PARAM_MESSAGE);
                this.isForwardFromKeep = true;
                forwardMessage.addAll(safeBoxMessage);
            }
            else if (messageType == MessageType.ShareContact){
                forwardContact = getIntent().getExtras().getString(PARAM_MESSAGE);
            }
            else if (messageType == MessageType.SharePost){
                sharePostMsg = getIntent().getExtras().getString(PARAM_MESSAGE);
            }
            else if (messageType == MessageType.ShareKanbanCard){
                shareKanbanCardMsg = getIntent().getExtras().getString(PARAM_MESSAGE);
            }
            else if (messageType == MessageType.ShareGroupInviteLink){
                groupInviteLink = getIntent().getExtras().getString(PARAM_MESSAGE);
            }

            // Read whenever extras exist, whatever the type, and later passed to ForwardAdapter.
            isNeedShowSecretBase = getIntent().getBooleanExtra(PARAM_SHOW_SECRET_BASE,false);
        }
        this.initView();
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        listContact = findViewById(R.id.listContact);
        btnForward = findViewById(R.id.btnForward);

        switchForwardFrom = findViewById(R.id.switchForwardFrom);
        frameForwardFrom = findViewById(R.id.frameForwardFrom);

        forwardTargetRecyclerView = findViewById(R.id.forwardTargetRecyclerView);
        forwardTargetLayout = findViewById(R.id.forwardTargetLayout);
        // Lays the chosen targets out side by side in a horizontal strip; for example, three
        // selected contacts appear in one row.
        forwardTargetRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mgr = new LinearLayoutManager(this);
        mgr.setOrientation(RecyclerView.HORIZONTAL);
        forwardTargetRecyclerView.setLayoutManager(mgr);

        // The forward-from switch row applies only to forwarded messages, so it is hidden for all
        // four share types.
        frameForwardFrom.setVisibility((messageType == MessageType.ShareContact ||
                messageType == MessageType.SharePost ||
                messageType == MessageType.ShareGroupInviteLink
                || messageType == MessageType.ShareKanbanCard) ? View.GONE:View.VISIBLE);

        btnForward.setOnClickListener((View view) -> {
            // Safe box messages are checked first and never reach the type branches below.
            if(this.isForwardFromKeep) {
                // The third argument is the switch state at the moment of the click.
                forwardPresenter.doKeepForward(forwardMessage,forwardAdapter.getSelectContact(), switchForwardFrom.isChecked());
            }
            else{
                if(messageType == MessageType.ShareContact) {
                    forwardPresenter.doShareContact(forwardContact, forwardAdapter.getSelectContact());
                }
                else if (messageType == MessageType.SharePost){
                    forwardPresenter.doSharePost(sharePostMsg, forwardAdapter.getSelectContact());
                }
                else if (messageType == MessageType.ShareKanbanCard){
                    forwardPresenter.doShareKanbanCard(shareKanbanCardMsg, forwardAdapter.getSelectContact());
                }
                else if (messageType == MessageType.ShareGroupInviteLink){
                    forwardPresenter.doShareGroupInviteLink(groupInviteLink, forwardAdapter.getSelectContact());
                }
                else {
                    forwardPresenter.doForward(forwardMessage, forwardAdapter.getSelectContact(), switchForwardFrom.isChecked());
                }
            }
        });

        setSupportActionBar(toolbar);


        forwardTargetAdapter = new ForwardTargetAdapter(this, account);
        forwardTargetRecyclerView.setAdapter(forwardTargetAdapter);

        // Post and kanban card use the Send label and the other types use Forward. The target
        // count is appended once targets are picked.
        if(messageType == MessageType.ShareKanbanCard || messageType == MessageType.SharePost)
        {
            btnForward.setText(getString(R.string.btn_send));
        }
        else {
            btnForward.setText(getString(R.string.forward));
        }

        forwardTargetAdapter.setOnItemClickListener((view,item,position) -> {
            // Removes the tapped target from the adapter's own selection list, so the main list
            // drops its mark after notifyDataSetChanged.
            this.forwardAdapter.getSelectContact().remove(item);
            this.forwardAdapter.notifyDataSetChanged();

            ArrayList<Object> showForward = this.forwardAdapter.getSelectContact();
            forwardTargetAdapter.setItems(showForward);

            // Repeats the button and strip update from the setData listener, for removals made
            // from the strip.
            if(showForward.size() == 0){
                btnForward.setBackgroundResource(R.drawable.disable_square_button_selector);
                if(messageType == MessageType.ShareKanbanCard || messageType == MessageType.SharePost)
                {
                    btnForward.setText(getString(R.string.btn_send));
                }
                else {
                    btnForward.setText(getString(R.string.forward));
                }

                forwardTargetLayout.setVisibility(View.GONE);
            }
            else{
                btnForward.setBackgroundResource(R.drawable.square_button_selector);
                if(messageType == MessageType.ShareKanbanCard || messageType == MessageType.SharePost)
                {
                    // With two targets left, the label reads the send text followed by " (2)".
                    btnForward.setText(getString(R.string.btn_send)+" ("+showForward.size()+")");
                }
                else {
                    btnForward.setText(getString(R.string.forward)+" ("+showForward.size()+")");
                }

                forwardTargetLayout.setVisibility(View.VISIBLE);
            }

            // Disabled whenever the selection is empty, so nothing can be sent without a target.
            btnForward.setEnabled(showForward. size() > 0);
        });
        // Loading starts last, after both views are wired. The result comes back through setData.
        forwardPresenter.doLoadData();
    }

    /**
     * Called by the presenter with the lists for the adapter's sections. forwardAdapter exists
     * only after this call, and the button, strip and search handlers all read it.
     */
    @Override
    public void setData(ArrayList<Object> frequencyData,ArrayList<Object> recentAddData, ArrayList<GroupInfo> groupData, ArrayList<Contact> contactData) {

        forwardAdapter = new ForwardAdapter(ForwardActivity.this, frequencyData, recentAddData, groupData, contactData, account, isNeedShowSecretBase);
        LinearLayoutManager layoutManagerAdd = new LinearLayoutManager(ForwardActivity.this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.listContact.getContext(), layoutManagerAdd.getOrientation());
        // Receives the whole current selection after each pick or unpick. For example, picking a
        // third contact for a chat message gives size 3, the label "Forward (3)", an enabled
        // button and a visible strip.
        forwardAdapter.setListener((selectContact)->{
            if(selectContact.size() == 0){
                btnForward.setBackgroundResource(R.drawable.disable_square_button_selector);
                if(messageType == MessageType.ShareKanbanCard || messageType == MessageType.SharePost)
                {
                    btnForward.setText(getString(R.string.btn_send));
                }
                else {
                    btnForward.setText(getString(R.string.forward));
                }
            }
            else{
                btnForward.setBackgroundResource(R.drawable.square_button_selector);
                if(messageType == MessageType.ShareKanbanCard || messageType == MessageType.SharePost)
                {
                    btnForward.setText(getString(R.string.btn_send)+" ("+selectContact.size()+")");
                }
                else {
                    btnForward.setText(getString(R.string.forward)+" ("+selectContact.size()+")");
                }
            }

            btnForward.setEnabled(selectContact. size() > 0);

            forwardTargetAdapter.setItems(selectContact);
            if(selectContact.size() == 0){
                forwardTargetLayout.setVisibility(View.GONE);
            }
            else{
                forwardTargetLayout.setVisibility(View.VISIBLE);
            }
        });

        this.listContact.addItemDecoration(dividerItemDecoration);
        this.listContact.setLayoutManager(layoutManagerAdd);
        this.listContact.setAdapter(forwardAdapter);
    }

    @Override
    public void forwardSuccess(ArrayList<Object> target) {
        // Shared contacts and posts close without setting a result. Kanban cards and invite links
        // take the result branch, like forwarded messages.
        if(messageType == MessageType.ShareContact || messageType == MessageType.SharePost) {
            finishWithAnimate();
        }
        else {
            // One group target returns its GroupInfo under PARAM_CONTACT, while two or more
            // targets return RESULT_OK with no data.
            if (target.size() == 1) {
                Intent returnIntent = new Intent();
                // A single target of any other class puts nothing in the Intent but still returns
                // RESULT_OK.
                if(target.get(0) instanceof Contact) {
                    returnIntent.putExtra(PARAM_CONTACT, (Contact) target.get(0));
                }
                else if(target.get(0) instanceof GroupInfo) {
                    returnIntent.putExtra(PARAM_CONTACT, (GroupInfo) target.get(0));
                }

                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                setResult(Activity.RESULT_OK);
            }

            finishWithAnimate();
        }
    }

//---------------------------------------Toolbar-----------------------------------------------
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.search, menu);
    // Recolors the search icon, query text and hint to the theme's menu text color, then applies
    // the stored font size to the menu.
    SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_real).getActionView();
    EditText searchEdit = searchView.findViewById(R.id.search_src_text);
    ImageView searchIcon =  searchView.findViewById(R.id.search_button);
    searchIcon.setImageResource(R.drawable.ic_icon_navigation_search);
    searchEdit.setTextColor(Tools.getAttrColor(this, R.attr.color_text_menu));
    searchEdit.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_menu));
    FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Typing and submitting filter the same way. A null or empty query is passed on as "",
            // so the filter always gets a non-null value.
            if(TextUtils.isEmpty(s)){
                forwardAdapter.getFilter().filter("");
            }else{
                forwardAdapter.getFilter().filter(s);
            }
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if(TextUtils.isEmpty(s)){
                forwardAdapter.getFilter().filter("");
            }else{
                forwardAdapter.getFilter().filter(s);
            }
            return false;
        }
    });
    return super.onCreateOptionsMenu(menu);
}
}
