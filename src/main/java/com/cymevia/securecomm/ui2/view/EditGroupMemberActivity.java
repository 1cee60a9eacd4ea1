/*
 * Lets the user choose members of a group, other than the signed-in account, and remove them from
 * the chatroom. A background thread parses the group's member JSON and looks up each name in the
 * database. The resulting contacts are handed to the adapter on the UI thread. The adapter reports
 * the current selection through onContactChange, which also toggles the delete button. Tapping
 * delete sends one kick request for the first selected member. Each reply lands in the handler,
 * which advances currentKickIndex and sends the next request, so kicks run one at a time in
 * selection order.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.EditGroupMemberAdapter;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class EditGroupMemberActivity extends BaseActivity implements EditGroupMemberAdapter.NewMessageEventListener{
  public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
  Toolbar toolbar;
  RecyclerView recyclerView;
  Button btnDelete;
  private GroupInfo groupInfo;
  private EditGroupMemberAdapter adapter;
  private ArrayList<Contact> selectList;
  /**
   * Index into selectList of the member whose kick is in flight. The delete click resets it to 0,
   * and every handled message increments it before the switch. With three selected and all replies
   * successful, it reads 1, 2 and then 3, which equals the list size and ends the chain.
   */
  private int currentKickIndex = 0;
  /**
   * Created without a Looper argument, so it runs on the thread that builds the activity, and
   * handleMessage may touch views and dialogs.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message message) {
      currentKickIndex++;
      switch (message.what) {
        // kick result
        case 29:{
          InviteeData inviteeData = (InviteeData) message.obj;
          // Status 1 is the only value that advances the chain. Statuses 31 and 51 share the
          // local-delete branch, and anything else stops with an error toast.
          if (inviteeData.getStatus() == 1) {
            // kick the next selected member, or finish when all are done
            if(currentKickIndex < selectList.size()){
              AccountManager.getInstance().kickFromChatroom(this, account,
                      PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), selectList.get(currentKickIndex).getAccountName());
            } else {
              hideProgressDialog();
              finishWithAnimate();
            }

            // The group is refetched after every successful kick, including the last, so local
            // member data follows the server even as the screen closes.
            RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
          } else if (inviteeData.getStatus() != 31 && inviteeData.getStatus() != 51) {
            hideProgressDialog();
            Toast.makeText(EditGroupMemberActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
          } else {
            // statuses 31 and 51 remove the group locally
            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
            hideProgressDialog();
            finishWithAnimate();
            RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
          }
          break;
        }
        // kick request failed
        case 30:
          hideProgressDialog();
          Toast.makeText(EditGroupMemberActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
          break;
        // no permission
        case 31:
          AlertDialog.Builder dialog = new AlertDialog.Builder(EditGroupMemberActivity.this);
          dialog.setTitle(getString(R.string.tittle_no_permission))
                  .setMessage(getString(R.string.text_no_permission))
                  .setPositiveButton(R.string.btn_ok,null)
                  .show();
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_group_member);
    if(getIntent().getExtras()!=null){
      groupInfo = getIntent().getParcelableExtra(PARAM_GROUP_INFO);
    }
    selectList = new ArrayList<>();
    initView();
  }

  private void initView() {
    toolbar = findViewById(R.id.toolbar);
    recyclerView = findViewById(R.id.recyclerView);
    btnDelete = findViewById(R.id.btnDelete);
    btnDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // onContactChange enables this button only when the selection is non-empty, so get(0)
        // below has an element to read.
        currentKickIndex = 0;
        showProgressDialog();
        // Only the first kick is sent here. The handler chains the remaining ones as each reply
        // arrives.
        AccountManager.getInstance().kickFromChatroom(EditGroupMemberActivity.this.handler, account,
                PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), selectList.get(currentKickIndex).getAccountName());
      }
    });
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // JSON parsing and database lookups run off the main thread. View changes are posted back
    // through runOnUiThread.
    new Thread(() -> {
      ArrayList<Contact> contactList = new ArrayList<>();
      ArrayList<String> nameList = new ArrayList<>();
      try {
        // A memberList that fails to parse is swallowed by the empty catch. That leaves nameList
        // empty, so the adapter shows no contacts.
        JsonArray groupMembers = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
        for (int i = 0; i < groupMembers.size(); i++) {
          String userName = Tools.getUerNameFromMemberList(groupMembers.get(i).getAsJsonObject());
          // The user's own account is skipped, and names are de-duplicated. For members
          // ["a","b","a"] with account "b", the result is ["a"].
          if(userName.equals(EditGroupMemberActivity.this.account)) continue;
          if(!nameList.contains(userName))
          nameList.add(userName);
        }
      } catch (Exception ignore) {
      }

      for (int i = 0; i < nameList.size(); i++) {
        // Each looked-up contact is added exactly as the database returns it.
        contactList.add(SecureCommDBManager.getInstance(account).getContactByAccountName(nameList.get(i)));
      }
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),mLayoutManager.getOrientation());
      runOnUiThread(() -> {
        adapter = new EditGroupMemberAdapter(this, contactList, account);
        adapter.setEventListener(this);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
      });
    }).start();


  }

  @Override
  public void onContactChange(ArrayList<Contact> list) {
    // The list is stored by reference. The kick chain indexes into whatever list was reported
    // last.
    this.selectList= list;
    if(list.size()>0){
      btnDelete.setEnabled(true);
      btnDelete.setBackgroundResource(R.drawable.square_button_selector);
    } else {
      btnDelete.setEnabled(false);
      btnDelete.setBackgroundResource(R.drawable.disable_square_button_selector);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.edit_contact, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    SearchView searchView =  (SearchView)searchItem.getActionView();

    EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
    searchEditText.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
    searchEditText.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
    FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());
    // Submit and text change apply the same filter, and an empty query filters with "". Returning
    // false keeps the SearchView's default handling.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String newText) {
        if (TextUtils.isEmpty(newText)) {
          adapter.getFilter().filter("");
        } else {
          adapter.getFilter().filter(newText.toString());
        }
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
          adapter.getFilter().filter("");
        } else {
          adapter.getFilter().filter(newText.toString());
        }
        return false;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }
}
