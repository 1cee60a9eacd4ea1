/*
 * Screen for picking contacts, groups and members of other tags, then either adding them to a tag
 * or creating a new tag from them. onCreate reads the tag id, the already added members and a
 * preselection; the preselection comes through GlobalData rather than the intent. initComponent
 * filters the database lists and hands them to ExpandableMemberListAdapter, which owns the checked
 * state from then on. The menu's add action either creates a tag on the server and stores it
 * locally, sends the additions to the server for an existing tag, or hands the selection back
 * through GlobalData. A server status of 800 triggers a full tag resync and closes the screen with
 * result 800; a child screen's 800 result is forwarded the same way.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableMemberListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's change listener so the add menu label follows the checked count, and
 * the click listener for the add-from-tag frame.
 */
public class TagsMemberInviteActivity
		extends BaseActivity
		implements ExpandableMemberListAdapter.OnMemberListChangeListener, View.OnClickListener {
	private static final String										TAG						= "TagsMemberInviteActivity";

	/**
	 * Request code used to start TagsAddFromActivity and matched again in onActivityResult.
	 */
	public static final int											REQ_SELECT_CONTACT		= 0;

	/**
	 * Contacts already in the tag. They are removed from the picker, and their count is the base
	 * for the display order of new members.
	 */
	private ArrayList<Contact>										mHasAddTagList;

	/**
	 * Starts as the caller's selection from GlobalData and grows in onActivityResult, so returning
	 * to this screen keeps earlier picks checked.
	 */
	private ArrayList<Contact>										mSelectedContactList;
	private ArrayList<GroupInfo>									mSelectedGroupList;

	/**
	 * Groups already in the tag, removed from groupData by id in initComponent.
	 */
	private ArrayList<GroupInfo>									mHasAddTagGroupList;
	private ExpandableMemberListAdapter								mAdapter;
	private SecureCommDBManager										dbManager;

	/**
	 * The filtered picker contacts. onActivityResult also uses this list to accept only account
	 * names that appear in it.
	 */
	private ArrayList<Contact>										contactData;
	/**
	 * Empty when ConstantUtil.ENABLE_TAG_GROUP is off, so no groups can be offered or accepted
	 * from the child screen.
	 */
	ArrayList<GroupInfo>											groupData;
	private ArrayList<TagBean>										tagData;
	private ProgressBar												progressBar;

	private MenuItem												menuAddItem;

	private EditText												searchEditText;
	private ImageButton												btnClear;

	/**
	 * When true, addMember sends the additions to the server at once instead of returning them to
	 * the caller.
	 */
	private boolean													isModify				= false;
	/**
	 * Stays -1 only when the intent has no extras; with extras but no PARAM_TAG_ID key,
	 * Bundle.getLong gives 0.
	 */
	private long													mTagId					= -1;
	private String													mTagName;

	/**
	 * Chooses addMemberAndCreate over addMember for the add action.
	 */
	private boolean													isCreateBroadcast		= false;

	private ViewGroup												frameAddFromTag;

	/**
	 * Optional contact from the intent, added to the preselection in initComponent.
	 */
	private com.cymevia.securecomm.db.data.Contact					mContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_invite_list);

		dbManager = SecureCommDBManager.getInstance(account);

		if (getIntent()
				.getExtras() != null) {
			mTagName = getIntent().getExtras()
					.getString("PARAM_TAG_NAME");
			mTagId = getIntent().getExtras()
					.getLong("PARAM_TAG_ID");
			// The same keys are written in addMember, so the selection round-trips between this
			// screen and its caller through GlobalData.
			mSelectedContactList = GlobalData.getInstance(account)
					.getParamContact("PARAM_TAG_CONTACT_LIST");
			mSelectedGroupList = GlobalData.getInstance(account)
					.getParamGroup("PARAM_TAG_GROUP_LIST");
			mHasAddTagList = getIntent().getExtras()
					.getParcelableArrayList("PARAM_HAS_ADD_TAG_LIST");
			mHasAddTagGroupList = getIntent().getExtras()
					.getParcelableArrayList("PARAM_HAS_ADD_TAG_GROUP_LIST");
			isModify = getIntent().getExtras()
					.getBoolean("PARAM_TAG_MEMBER_MODIFY", false);
			mContact = (com.cymevia.securecomm.db.data.Contact) getIntent().getExtras()
					.get("PARAM_TAG_CONTACT");
			isCreateBroadcast = getIntent().getExtras()
					.getBoolean("PARAM_IS_FROM_BROADCAST_ROOM", false);
		}

		// Defaults every list to empty so later loops and the adapter never see null.
		if (mHasAddTagList == null) {
			mHasAddTagList = new ArrayList<Contact>();
		}

		if (mHasAddTagGroupList == null) {
			mHasAddTagGroupList = new ArrayList<GroupInfo>();
		}

		if (mSelectedContactList == null) {
			mSelectedContactList = new ArrayList<Contact>();
		}

		if (mSelectedGroupList == null) {
			mSelectedGroupList = new ArrayList<GroupInfo>();
		}

		changeFontSize = false;

		initToolbar();
		initComponent();
	}

	private void initToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.btn_add_member);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	private void initComponent() {
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		frameAddFromTag = findViewById(R.id.frameAddFromTag);
		frameAddFromTag.setOnClickListener(this);

		// The contact list is loaded here, then shrunk below before any of it reaches the adapter.
		contactData = dbManager.getAllContactsExcludeDeleted(true, true);
		if (ConstantUtil.ENABLE_TAG_GROUP) {
			groupData = dbManager.getGroupList(1, true);
		} else {
			groupData = new ArrayList<>();
		}

		btnClear = findViewById(R.id.bt_clear);

		ExpandableListView listContact = findViewById(R.id.listContact);

		// For each already added contact, a fresh scan drops the first contact with the same
		// account name and stops. Any entry for the current account passed on the way is dropped
		// too.
		if (mHasAddTagList.size() > 0) {
			for (int i = 0; i < mHasAddTagList.size(); i++) {
				for (Iterator<Contact> iterator = contactData.iterator(); iterator.hasNext(); ) {
					Contact contact = iterator.next();
					if (contact.getAccountName()
							.equals(mHasAddTagList.get(i)
									.getAccountName())) {
						iterator.remove();
						break;
					} else if (contact.getAccountName()
							.equals(account)) {
						iterator.remove();
						continue;
					}
				}
			}
		} else {
			// With nothing added yet, only the first entry for the current account is removed.
			for (int i = 0; i < contactData.size(); i++) {
				Contact contact = contactData.get(i);
				if (contact.getAccountName()
						.equals(account)) {
					contactData.remove(i);
					break;
				}
			}
		}

		// keep only the first contact for each account name
		ArrayList<String> tempAccountList = new ArrayList<>();
		// Removal works on a copy so the index loop over contactData never shifts. Example:
		// account names a, b, a leave a and b in tempContactData.
		ArrayList<Contact> tempContactData = new ArrayList<>(contactData);
		for (int i = 0; i < contactData.size(); i++) {
			Contact contact = contactData.get(i);
			if (tempAccountList.contains(contact.getAccountName())) {
				tempContactData.remove(contact);
			} else {
				tempAccountList.add(contact.getAccountName());
			}
		}


		// Drops each group already in the tag, matching by id and stopping at the first hit per
		// group.
		if (mHasAddTagGroupList.size() > 0) {
			for (int i = 0; i < mHasAddTagGroupList.size(); i++) {
				for (Iterator<GroupInfo> iterator = groupData.iterator(); iterator.hasNext(); ) {
					GroupInfo info = iterator.next();
					if (info.getId()
							.equals(mHasAddTagGroupList.get(i)
									.getId())) {
						iterator.remove();
						break;
					}
				}
			}
		}

		// The current tag is excluded, so it cannot be picked as a source for its own members.
		tagData = dbManager.getTagInfoAndMembersExceptThisTag(mTagId);

		mAdapter = new ExpandableMemberListAdapter(tagData, groupData, tempContactData, this, account);
		mAdapter.setOnMemberChangListener(this);
		// The intent's contact is appended before the lists reach the adapter, so it shows as
		// checked.
		if (mContact != null) {
			mSelectedContactList.add(mContact);
		}
		mAdapter.setCheckedMemberList(mSelectedContactList);
		mAdapter.setCheckedGroupList(mSelectedGroupList);
		listContact.setAdapter(mAdapter);
		// Expands the three sections by enum ordinal, which relies on the adapter ordering its
		// sections in the same order as ExpandableMemberListAdapter.Type.
		listContact.expandGroup(ExpandableMemberListAdapter.Type.TAG.ordinal());
		listContact.expandGroup(ExpandableMemberListAdapter.Type.GROUP.ordinal());
		listContact.expandGroup(ExpandableMemberListAdapter.Type.FRIEND.ordinal());

		searchEditText = findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button shows only when the text is non-blank; spaces alone keep it
				// hidden.
				if (s.toString()
						.trim()
						.length() == 0) {
					btnClear.setVisibility(View.GONE);
				} else {
					btnClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The filter runs on every edit, including an empty string, which restores the
				// full lists.
				String text = searchEditText.getText()
						.toString()
						.toLowerCase(Locale.getDefault());
				mAdapter.getFilter()
						.filter(text);
			}
		});

		btnClear.setVisibility(View.GONE);
		// Clearing the text fires the watcher, which hides the button and resets the filter.
		btnClear.setOnClickListener(v -> searchEditText.setText(""));

	}

	/**
	 * Needs at least one pick and at most 500 including the user. Example: 499 picks give 500 and
	 * pass, 500 picks give 501 and show the group limit message.
	 */
	private void addMemberAndCreate() {
		if (mAdapter.getCheckedMemeberList()
				.size() == 0 && mAdapter.getCheckedGroupList()
				.size() == 0) {
			Toast.makeText(TagsMemberInviteActivity.this, R.string.info_select_member, Toast.LENGTH_SHORT)
					.show();
		} else if (mAdapter.getCheckedMemeberList()
				.size() + mAdapter.getCheckedGroupList()
				.size() + 1 > 500) {
			showToast(R.string.group_max_member);
		} else {
			createTag();
		}
	}

	/**
	 * Builds parallel id and type lists: bot contacts get type 0, other contacts type 1 with their
	 * user id, and groups type 2 with their group id. Contacts come first in these lists, while
	 * the name list puts groups first.
	 */
	private void createTag() {
		showProgressDialog();

		ArrayList<Object> memberList = new ArrayList<>();

		ArrayList<Long> userIds = new ArrayList<>();
		ArrayList<Integer> types = new ArrayList<>();
		for (Contact contact : mAdapter.getCheckedMemeberList()) {
			userIds.add(contact.getUserId());
			types.add(contact.isBotAccount() ? 0 : 1);
		}

		for (GroupInfo info : mAdapter.getCheckedGroupList()) {
			userIds.add(info.getId());
			types.add(2);
		}

		memberList.addAll(mAdapter.getCheckedGroupList());
		memberList.addAll(mAdapter.getCheckedMemeberList());
		String tagName = getDefaultTagName(memberList);

		AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object response) {
				JSONObject result = (JSONObject) response;

				try {
					int status = result.getInt("status");
					if (status == 1) {
						long tagId = result.getLong("data");
						Tools.setMarketingMissionLog(28L, account);
						dbManager.createTagMember(tagId, tagName, memberList, 1);
						hideProgressDialog();

						setTagMemberChanged();
						Intent intent = new Intent();
						intent.putExtra("PARAM_TAG_ID", tagId);
						setResult(RESULT_OK, intent);
						finishWithAnimate();
					} else {
						Log.d(TAG, "setTag fail status = " + status);
						hideProgressDialog();
						showErrorToast(status);
					}
				} catch (Exception e) {
					Log.d(TAG, "setTag fail json error :" + result.toString());
					hideProgressDialog();

					showErrorToast(-2);
				}
			}

			@Override
			public void onRequestFail(Exception ex) {
				Log.d(TAG, "setTag timeout error :" + ex.getMessage());
				hideProgressDialog();

				showErrorToast(-1);
			}
		};

		AccountManager.getInstance()
				.setTag(listener, PreferenceUtil.getInstance()
						.getAccountId(account), PreferenceUtil.getInstance()
						.getToken(account), tagName, userIds, types);
	}

	/**
	 * Joins display and group names with ", " and cuts the result at 30 characters once it reaches
	 * that length. Example: a 20-character name, then ", " and a 13-character name, gives 35
	 * characters, cut to the first 30. An empty list gives an empty string.
	 */
	private String getDefaultTagName(ArrayList<Object> memberList) {
		String memberString = "";
		for (int i = 0; i < memberList.size(); i++) {
			if (i > 0) {
				memberString += ", ";
			}

			Object member = memberList.get(i);
			if (member instanceof Contact) {
				memberString += ((Contact) member).getNameForDisplay();
			} else if (member instanceof GroupInfo) {
				memberString += ((GroupInfo) member).getGroupName();
			}

			if (memberString.length() >= 30) {
				memberString = memberString.substring(0, 30);
				break;
			}
		}
		return memberString;
	}

	/**
	 * Same checks as addMemberAndCreate, but with a limit of 15000 including the user.
	 */
	private void addMember() {
		if (mAdapter.getCheckedMemeberList()
				.size() == 0 && mAdapter.getCheckedGroupList()
				.size() == 0) {
			Toast.makeText(TagsMemberInviteActivity.this, R.string.info_select_member, Toast.LENGTH_SHORT)
					.show();
		} else if (mAdapter.getCheckedMemeberList()
				.size() + mAdapter.getCheckedGroupList()
				.size() + 1 > 15000) {
			Toast.makeText(TagsMemberInviteActivity.this, "Too many members", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (isModify) {
				showProgressDialog();

				ArrayList<Long> userIds = new ArrayList<>();
				ArrayList<Integer> types = new ArrayList<>();
				for (Contact contact : mAdapter.getCheckedMemeberList()) {
					userIds.add(contact.getUserId());
					types.add(contact.isBotAccount() ? 0 : 1);
				}

				for (GroupInfo info : mAdapter.getCheckedGroupList()) {
					userIds.add(info.getId());
					types.add(2);
				}

				// The progress dialog stays open until the response listener in addTagContact or
				// the resync path closes it.
				addTagContact(mTagId, userIds, types);
			} else {
				// The returned intent carries nothing; the caller reads the selection back from
				// GlobalData under the keys onCreate used.
				Intent intent = new Intent();

				GlobalData.getInstance(account)
						.setParamContact("PARAM_TAG_CONTACT_LIST", mAdapter.getCheckedMemeberList());
				GlobalData.getInstance(account)
						.setParamGroup("PARAM_TAG_GROUP_LIST", mAdapter.getCheckedGroupList());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Sends the additions for an existing tag. Success stores them under mTagId, the value
	 * addMember passes in.
	 */
	private void addTagContact(long tagId, ArrayList<Long> userIds, ArrayList<Integer> types) {
		AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {

			@Override
			public void onRequestSuccess(Object response) {
				JSONObject result = (JSONObject) response;

				try {
					int status = result.getInt("status");

					if (status == 1) {
						// Counts existing members plus newly checked contacts; groups are not
						// counted. Example: 3 existing and 2 checked contacts give 5.
						int displayOrder = mHasAddTagList.size() + mAdapter.getCheckedMemeberList()
								.size();
						dbManager.addTagMember(mTagId, mAdapter.getCheckedMemeberList(), mAdapter.getCheckedGroupList(), 1, displayOrder);
						setTagMemberChanged();
						hideProgressDialog();
						finishWithAnimate();
					} else if (status == 800) {
						getAllTags();
					} else {
						Log.d(TAG, "addTagContact fail status = " + status);
						hideProgressDialog();

						showErrorToast(status);
					}
				} catch (Exception e) {
					Log.d(TAG, "addTagContact fail json error :" + result.toString());
					hideProgressDialog();

					showErrorToast(-2);
				}
			}

			@Override
			public void onRequestFail(Exception ex) {
				Log.d(TAG, "addTagContact timeout error :" + ex.getMessage());
				hideProgressDialog();

				showErrorToast(-1);
			}
		};

		AccountManager.getInstance()
				.addTagContact(listener, PreferenceUtil.getInstance()
						.getAccountId(account), PreferenceUtil.getInstance()
						.getToken(account), tagId, userIds, types);
	}

	/**
	 * The request runs on a new thread. A failed request closes the progress dialog and shows an
	 * error.
	 */
	private void getAllTags() {
		AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object response) {
				final JSONObject result = (JSONObject) response;

				try {
					int status = result.getInt("status");

					// Any status other than 1, and any parse failure, shows error -3; a failed
					// request shows -1.
					if (status == 1) {
						JSONArray tags = result.getJSONArray("data");

						syncTag(tags);
						setTagMemberChanged();
					} else {
						hideProgressDialog();
						showErrorToast(-3);
					}
				} catch (Exception e) {
					Log.d(TAG, "getTag fail json error :" + result.toString());
					hideProgressDialog();

					showErrorToast(-3);
				}
			}

			@Override
			public void onRequestFail(Exception ex) {
				Log.d(TAG, "getTag timeout error :" + ex.getMessage());
				hideProgressDialog();

				showErrorToast(-1);
			}
		};

		Thread thread = new Thread(() -> AccountManager.getInstance()
				.getTag(listener, PreferenceUtil.getInstance()
						.getAccountId(account), PreferenceUtil.getInstance()
						.getToken(account)));

		thread.start();
	}

	/**
	 * The two init calls run before any tag is synced and deleteTagMemberByStatus runs after all
	 * of them, so the delete sees the state every syncTagMember call left. A malformed tag entry
	 * is logged and skipped without stopping the loop.
	 */
	private void syncTag(JSONArray tags) {
		SecureCommDBManager.getInstance(account)
				.initTagStatus();
		SecureCommDBManager.getInstance(account)
				.initTagContactStatus();

		for (int i = 0; i < tags.length(); i++) {
			try {
				JSONObject tag = tags.getJSONObject(i);
				JSONArray jsonArray = tag.optJSONArray("targets");
				String tagName = tag.getString("tagName");
				long tagId = tag.getLong("tagId");
				SecureCommDBManager.getInstance(account)
						.syncTagMember(tagId, tagName, jsonArray, 1);
			} catch (Exception e) {
				Log.d(TAG, "sync tag fail," + e.getMessage());
			}
		}

		SecureCommDBManager.getInstance(account)
				.deleteTagMemberByStatus();

		// The dialog and progress work are posted with runOnUiThread because this can be reached
		// from the request thread started in getAllTags.
		TagsMemberInviteActivity.this.runOnUiThread(() -> {
			hideProgressDialog();

			showTagIdErrorDialog();

		});
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which sets result 800 and
	 * finishes. The caller can then react to the missing tag.
	 */
	private void showTagIdErrorDialog() {
		new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(R.string.text_tag_not_found)
				.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
					dialog.dismiss();
					setResult(800);
					finish();
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Returns the stored contact for the account name. If there is none, it inserts one using the
	 * account name as the display name and asks the MQTT manager to fetch the profile.
	 */
	private Contact getOrCreateContact(String accountName, long userId) {
		Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
		if (contact == null) {
			contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", userId, false, false);
			MqttClientManager.getInstance(account)
					.getUserProfileFromAPI(accountName);
		}

		return contact;
	}

	// OnMemberListChangeListener
	@Override
	public void onMemberAdd(Contact contact) {
	}

	@Override
	public void onMemberRemove(Contact contact) {
	}

	/**
	 * Requires menuAddItem, which onCreateOptionsMenu sets. With nothing checked, the item is
	 * disabled and muted. Otherwise the label adds the total of checked contacts and groups: 2
	 * contacts and 1 group show the add text followed by "(3)".
	 */
	@Override
	public void onMemberListChange() {
		if (mAdapter.getCheckedMemeberList()
				.size() == 0 && mAdapter.getCheckedGroupList()
				.size() == 0) {
			menuAddItem.setEnabled(false);
			SpannableString spannableString = new SpannableString(getString(R.string.btn_add));
			spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spannableString.length(), 0);
			menuAddItem.setTitle(spannableString);
		} else {
			menuAddItem.setEnabled(true);
			String menuText =
					getString(R.string.btn_add) + "(" + (mAdapter.getCheckedMemeberList()
							.size()
							+ mAdapter.getCheckedGroupList()
							.size()) + ")";

			SpannableString spannableString = new SpannableString(menuText);
			spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spannableString.length(), 0);

			menuAddItem.setTitle(spannableString);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Broadcast-room flows create a new tag from the picks; all others add them to the current
		// or pending tag.
		if (item.getItemId() == R.id.add_action) {
			if (isCreateBroadcast) {
				addMemberAndCreate();
			} else {
				addMember();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_action, menu);
		// Kept so onMemberListChange can update the same item later. The initial label counts
		// checked contacts only.
		menuAddItem = menu.findItem(R.id.add_action);

		if (mAdapter.getCheckedMemeberList()
				.size() == 0) {
			menuAddItem.setEnabled(false);
			SpannableString spannableString = new SpannableString(getString(R.string.btn_add));
			spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spannableString.length(), 0);
			menuAddItem.setTitle(spannableString);
		} else {
			menuAddItem.setEnabled(true);
			String menuText = getString(R.string.btn_add) + "(" + mAdapter.getCheckedMemeberList()
					.size() + ")";

			SpannableString spannableString = new SpannableString(menuText);
			spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spannableString.length(), 0);

			menuAddItem.setTitle(spannableString);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frameAddFromTag: {
			Bundle bundle = new Bundle();

			bundle.putString("PARAM_TAG_NAME", mTagName);
			bundle.putLong("PARAM_TAG_ID", mTagId);

			// Opens the add-from-tag screen with this tag's name and id; its result arrives in
			// onActivityResult with REQ_SELECT_CONTACT.
			goActivityForResult(TagsAddFromActivity.class, bundle, REQ_SELECT_CONTACT);
		} break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result of 800 is forwarded whatever the request code, so a tag missing on the server
		// closes every screen in the chain.
		if(resultCode == 800){
			setResult(resultCode);
			finish();
		}else if (requestCode == REQ_SELECT_CONTACT && resultCode == RESULT_OK) {
			// Both extras hold strings: account names for contacts and decimal ids for groups.
			ArrayList<String> tagAddContacts = data.getStringArrayListExtra("PARAM_TAG_ADD_CONTACTS");
			ArrayList<String> tagAddGroups = data.getStringArrayListExtra("PARAM_TAG_ADD_GROUPS");


			if ((tagAddContacts != null && tagAddContacts.size() > 0) || (tagAddGroups != null && tagAddGroups.size() > 0)) {
				// Only names present in the filtered contactData and ids present in groupData are
				// taken, and only when not already selected. Selected entries are fetched fresh
				// from the database.
				if (contactData.size() > 0 || groupData.size() > 0) {
					for (int i = 0; i < tagAddContacts.size(); i++) {
						String accountName = tagAddContacts.get(i);

						// 기존 멤버가 포함되어있을경우 추가하지 않는다.
						boolean isFriend = false;
						for (int j = 0; j < contactData.size(); j++) {
							if (accountName.equals(contactData.get(j)
									.getAccountName())) {
								isFriend = true;
								break;
							}
						}

						if (isFriend) {
							boolean isAlreadySelected = false;
							for (int j = 0; j < mSelectedContactList.size(); j++) {
								if (mSelectedContactList.get(j)
										.getAccountName()
										.equals(accountName)) {
									isAlreadySelected = true;
									break;
								}
							}

							if (!isAlreadySelected) {
								com.cymevia.securecomm.db.data.Contact contact = dbManager.getContactByAccountName(accountName);
								mSelectedContactList.add(contact);
							}
						}
					}

					for (int i = 0; i < tagAddGroups.size(); i++) {
						// Long.parseLong throws NumberFormatException unless the entry is a plain
						// decimal number.
						long groupId = Long.parseLong(tagAddGroups.get(i));

						// 기존 멤버가 포함되어있을경우 추가하지 않는다.
						boolean isFriend = false;
						for (int j = 0; j < groupData.size(); j++) {
							long id = groupData.get(j)
									.getId();
							if (groupId == id) {
								isFriend = true;
								break;
							}
						}

						if (isFriend) {
							boolean isAlreadySelected = false;
							for (int j = 0; j < mSelectedGroupList.size(); j++) {
								if (groupId == mSelectedGroupList.get(j)
										.getId()) {
									isAlreadySelected = true;
									break;
								}
							}

							if (!isAlreadySelected) {
								GroupInfo groupInfo = dbManager.getGroupInfoById(groupId);
								mSelectedGroupList.add(groupInfo);
							}
						}
					}

					// The merged selections replace the adapter's checked lists.
					// onMemberListChange is then called directly so the menu count matches.
					mAdapter.setCheckedMemberList(mSelectedContactList);
					mAdapter.setCheckedGroupList(mSelectedGroupList);
					onMemberListChange();
				}
			}
		}
	}
}
