/*
 * Shows one group member's profile (name, account id, status message, avatar) and the actions the
 * signed-in account may take on that member, depending on whether the member is the signed-in
 * account, a bot or a friend, and on the viewer's own group privilege. Input arrives as intent
 * extras read in onCreate. Each onResume asks the server for a group-wide admin level and redraws
 * the buttons. Chat, call, add-friend and remove actions are returned to the caller through
 * setResult as the contact plus a FunctionType code. Promoting or demoting an admin calls the
 * account API, then on success updates the contact, the admin count and the group's stored JSON
 * list before redrawing.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberInfoActivity extends BaseActivity {
	private static final String TAG = "MemberInfoActivity";
	/**
	 * Keys for the extras read in onCreate; the two PARAM_RESULT_* keys are written into the
	 * result intents this screen returns.
	 */
	public static final String PARAM_GROUP_ID = "PARAM_GROUP_ID";
	public static final String PARAM_CONTACT = "PARAM_CONTACT";
	public static final String PARAM_PRIVILEGES = "PARAM_PRIVILEGES";
	public static final String PARAM_ADMIN_COUNT = "PARAM_ADMIN_COUNT";
	public static final String PARAM_CONTACT_PRIVILEGES = "PARAM_CONTACT_PRIVILEGES";
	public static final String PARAM_RESULT_ACCOUNT = "PARAM_RESULT_ACCOUNT";
	public static final String PARAM_RESULT_FUNCTION = "PARAM_RESULT_FUNCTION";

	/**
	 * Codes put under PARAM_RESULT_FUNCTION so the calling screen knows which action to carry out
	 * for the returned contact.
	 */
	public interface FunctionType{
		int CHAT = 1;
		int FREE_CALL = 2;
		int VIDEO_CALL = 3;
		int ADD_FRIEND = 4;
		int ADMIN_CHANGE = 5;
		int REMOVE_GROUP = 7;
	}

	/**
	 * Privilege levels compared against both the viewer's privileges and
	 * contact.getGroupPrivileges(); the set-admin and remove-admin clicks send 9 and 0, which
	 * match GROUP_ADMIN and GROUP_MEMBER.
	 */
	public static final int GROUP_MEMBER = 0;
	public static final int GROUP_ADMIN = 9;
	public static final int GROUP_CREATOR = 10;

	private long groupId;
	private Contact contact;
	/**
	 * The viewer's own privilege in the group, which gates the admin panel; it is overwritten only
	 * when the viewer changes their own position.
	 */
	private int privileges;
	private int adminCount;
	/**
	 * The shown contact's privilege at launch, kept unchanged so onBackPressed can tell whether a
	 * promotion or demotion happened.
	 */
	private int contactPrivileges;
	/**
	 * Stays 0 until the server reply in onResume, so the first setBtnView call from initView
	 * checks the leave-group rule against level 0.
	 */
	private long globalAdminLevel;
	private String account;

	Toolbar toolbar;
	ImageView imgThumb;
	TextView textNickname;
	TextView textAccountID;
	TextView textStatus;
	LinearLayout adminPanel;
	LinearLayout btn1;
	LinearLayout btn2;
	LinearLayout btn3;
	LinearLayout btn4;
	LinearLayout btnSetAdmin;
	LinearLayout btnRemoveAdmin;
	LinearLayout btnLeaveGroup;

	/**
	 * Passed as a string to ImageCache.getBitmap together with the thumbnail path.
	 */
	private static final int thumbSize = 59;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = PreferenceUtil.getInstance().getMainAccount();
		setContentView(R.layout.activity_member_info);

		// Without extras, groupId stays 0, which makes getAdminLevelFromServer return before any
		// request.
		if (getIntent().getExtras() != null) {
			groupId = getIntent().getExtras().getLong(PARAM_GROUP_ID);
			contact = getIntent().getExtras().getParcelable(PARAM_CONTACT);
			privileges = getIntent().getExtras().getInt(PARAM_PRIVILEGES);
			contactPrivileges = getIntent().getExtras().getInt(PARAM_CONTACT_PRIVILEGES);
			adminCount = getIntent().getExtras().getInt(PARAM_ADMIN_COUNT);
		}

		// Called after the extras are read, because setBtnView and setThumbView read contact,
		// privileges and adminCount.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the admin level is fetched again after returning from another
		// screen.
		getAdminLevelFromServer();
	}

	private void getAdminLevelFromServer(){
		// A zero or negative id means there is no group to query, so neither the progress dialog
		// nor the request is started.
		if (groupId <= 0) { return; }

		GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
		showProgressDialog();

		MessagesController.OnResponseListener listener = new MessagesController.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object data) {
				hideProgressDialog();
				// The cast requires the reply to be a boxed Long. The buttons are redrawn because
				// leave-group visibility depends on this level.
				globalAdminLevel = (long)data;
				setBtnView();
			}

			@Override
			public void onRequestFail(String errMessage) {
				hideProgressDialog();
				showErrorToast(errMessage);
			}
		};

		MessagesController.getInstance(account).getAdminLevelFromServer(group, listener);
	}

	private void initView() {
		toolbar = findViewById(R.id.toolbar);
		imgThumb = findViewById(R.id.imgThumb);
		textNickname = findViewById(R.id.textNickname);
		textAccountID = findViewById(R.id.textAccountID);
		textStatus = findViewById(R.id.textStatus);
		adminPanel = findViewById(R.id.adminPanel);
		btn1 = findViewById(R.id.btn1);
		btn2 = findViewById(R.id.btn2);
		btn3 = findViewById(R.id.btn3);
		btn4 = findViewById(R.id.btn4);
		btnSetAdmin = findViewById(R.id.btnSetAdmin);
		btnRemoveAdmin = findViewById(R.id.btnRemoveAdmin);
		btnLeaveGroup = findViewById(R.id.btnLeaveGroup);

		// All seven buttons share one listener, which branches on the clicked view's id.
		btn1.setOnClickListener(onClickListener);
		btn2.setOnClickListener(onClickListener);
		btn3.setOnClickListener(onClickListener);
		btn4.setOnClickListener(onClickListener);
		btnSetAdmin.setOnClickListener(onClickListener);
		btnRemoveAdmin.setOnClickListener(onClickListener);
		btnLeaveGroup.setOnClickListener(onClickListener);

		// Fills the texts, buttons and avatar before the toolbar becomes the action bar. The Up
		// arrow it enables is handled in onOptionsItemSelected.
		setBtnView();
		setThumbView();

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Fills the texts and decides which buttons show. Example: viewer privileges 10, contact a
	 * non-bot friend with privilege 0 and userId 42 gives chat and both calls visible, add-friend
	 * gone, admin panel visible, set-admin visible, remove-admin gone.
	 */
	private void setBtnView() {
		String nickname;
		String statusMessage;
		// For the viewer's own entry, the name and status come from preferences rather than from
		// the contact record.
		if (contact.getAccountName().equals(account)) {
			nickname = PreferenceUtil.getInstance().getNickName(account);
			statusMessage = PreferenceUtil.getInstance().getStatusMessage(account);
		} else {
			nickname = contact.getNameForDisplay();
			statusMessage = contact.getStatusMessage();
		}
		// Adds a role label, so a contact with privilege 9 shows as "name (group admin text)".
		if (contact.getGroupPrivileges() == GROUP_ADMIN) {
			nickname += " (" + getString(R.string.text_group_admin) + ")";
		} else if (contact.getGroupPrivileges() == GROUP_CREATOR) {
			nickname += " (" + getString(R.string.text_group_creator) + ")";
		}

		textNickname.setText(nickname);
		textAccountID.setText(contact.getAccountName());
		textStatus.setText(statusMessage);

		// Own profile: no chat, call or add buttons, and the admin panel always shows.
		// btnLeaveGroup is not touched here, so it keeps whatever state it already had.
		if (contact.getAccountName().equals(account)) {
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
			btn3.setVisibility(View.GONE);
			btn4.setVisibility(View.GONE);

			adminPanel.setVisibility(View.VISIBLE);
			if (privileges == GROUP_MEMBER) {
				// A plain member may make themselves admin only while the group has no admins; for
				// example, an adminCount of 2 hides the button.
				btnSetAdmin.setVisibility((adminCount != 0) ? View.GONE : View.VISIBLE);
				btnRemoveAdmin.setVisibility(View.GONE);
			} else {
				// A non-member viewer whose own entry is admin may step down; as creator, both
				// buttons stay hidden.
				if (contact.getGroupPrivileges() == GROUP_ADMIN) {
					btnSetAdmin.setVisibility(View.GONE);
					btnRemoveAdmin.setVisibility(View.VISIBLE);
				} else {
					btnSetAdmin.setVisibility(View.GONE);
					btnRemoveAdmin.setVisibility(View.GONE);
				}
			}

		} else {
			// Bots get no chat, call or add-friend buttons; their admin handling mirrors the
			// non-bot branch below.
			if (contact.isBotAccount()) {
				btn1.setVisibility(View.GONE);
				btn2.setVisibility(View.GONE);
				btn3.setVisibility(View.GONE);
				btn4.setVisibility(View.GONE);

				// For a plain-member viewer the admin panel is hidden, and the leave-group button
				// depends only on what AdminLevelUtil reads from the server level.
				if (privileges == GROUP_MEMBER) {
					adminPanel.setVisibility(View.GONE);
					if (AdminLevelUtil.isMemberRemoveMembers(globalAdminLevel)) {
						btnLeaveGroup.setVisibility(View.VISIBLE);
					} else {
						btnLeaveGroup.setVisibility(View.GONE);
					}
				} else {
					adminPanel.setVisibility(View.VISIBLE);
					// A privilege outside 0, 9 and 10 matches no case and leaves both admin
					// buttons in their previous state. userId <= 0 hides them because the request
					// methods reject it with -998.
					switch (contact.getGroupPrivileges()) {
						case GROUP_ADMIN:
							btnSetAdmin.setVisibility(View.GONE);
							btnRemoveAdmin.setVisibility((contact.getUserId() <= 0) ? View.GONE : View.VISIBLE);
							break;

						case GROUP_CREATOR:
							btnSetAdmin.setVisibility(View.GONE);
							btnRemoveAdmin.setVisibility(View.GONE);
							break;

						case GROUP_MEMBER:
							btnSetAdmin.setVisibility((contact.getUserId() <= 0) ? View.GONE : View.VISIBLE);
							btnRemoveAdmin.setVisibility(View.GONE);
							break;
					}
				}
			} else {
				// Chat is always offered. Free and video calls are offered only to friends, and
				// add-friend only to non-friends, so exactly one of btn3 and btn4 shows.
				btn1.setVisibility(View.VISIBLE);
				btn2.setVisibility(contact.isFriend() ? View.VISIBLE : View.GONE);
				btn3.setVisibility(contact.isFriend() ? View.VISIBLE : View.GONE);
				btn4.setVisibility(contact.isFriend() ? View.GONE : View.VISIBLE);

				if (privileges == GROUP_MEMBER) {
					adminPanel.setVisibility(View.GONE);
					if (AdminLevelUtil.isMemberRemoveMembers(globalAdminLevel)) {
						btnLeaveGroup.setVisibility(View.VISIBLE);
					} else {
						btnLeaveGroup.setVisibility(View.GONE);
					}
				} else {
					adminPanel.setVisibility(View.VISIBLE);
					switch (contact.getGroupPrivileges()) {
						case GROUP_ADMIN:
							btnSetAdmin.setVisibility(View.GONE);
							btnRemoveAdmin.setVisibility((contact.getUserId() <= 0) ? View.GONE : View.VISIBLE);
							break;

						case GROUP_CREATOR:
							btnSetAdmin.setVisibility(View.GONE);
							btnRemoveAdmin.setVisibility(View.GONE);
							break;

						case GROUP_MEMBER:
							btnSetAdmin.setVisibility((contact.getUserId() <= 0) ? View.GONE : View.VISIBLE);
							btnRemoveAdmin.setVisibility(View.GONE);
							break;
					}
				}
			}
		}
	}

	/**
	 * Bot avatars load from the persistence domain under "BotPhoto/" plus the photo key, with
	 * corners rounded by 4. If the key is empty or the load fails, the official avatar attribute
	 * is used.
	 */
	private void setThumbView() {
		if (contact.isBotAccount()) {
			if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
				GlideApp.with(this)
						.load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
						.error(Tools.getResourceId(this, R.attr.drawable_avatar_offcial))
						.transform(new GlideRoundTransform(4))
						.into(imgThumb);

			} else {
				imgThumb.setImageResource(Tools.getResourceId(this, R.attr.drawable_avatar_offcial));
			}

		} else {
			// Own avatar: the large ("l") local thumbnail is used only if a thumb key is stored,
			// the file exists and the cache returns a bitmap; every other path falls back to
			// ImageCache.getPhoto with the nickname.
			if (contact.getAccountName().equals(account)) {
				if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
					File photo = new File(PictureUtil.getMyThumbPath("l", account));
					if (photo.exists()) {
						Bitmap xBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
						if (xBitmap != null) {
							imgThumb.setImageBitmap(xBitmap);
						} else {
							xBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
							imgThumb.setImageBitmap(xBitmap);
						}
					} else {
						Bitmap xBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
						imgThumb.setImageBitmap(xBitmap);
					}
				} else {
					Bitmap xBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
					imgThumb.setImageBitmap(xBitmap);
				}
			} else {
				// Other members follow the same three checks (photo key, file on disk, cached
				// bitmap), falling back to getPhoto with the display name.
				if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "l", account))) {
					Bitmap xBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "l", account), String.valueOf(thumbSize));
					if (xBitmap != null) {
						imgThumb.setImageBitmap(xBitmap);
					} else {
						xBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
						imgThumb.setImageBitmap(xBitmap);
					}
				} else {
					Bitmap xBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
					imgThumb.setImageBitmap(xBitmap);
				}
			}
		}
	}

	/**
	 * True only if a file exists at the given path.
	 */
	private boolean checkPhotoExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				// Bots and people go to different endpoints. The progress dialog is shown before
				// the call, and the response callbacks hide it.
				case R.id.btnSetAdmin:
					showProgressDialog();
					if (contact.isBotAccount()) {
						setBotGroupPosition(contact, 9);
					} else {
						setGroupPosition(contact, 9);
					}
					break;

				case R.id.btnRemoveAdmin:
					showProgressDialog();
					if (contact.isBotAccount()) {
						setBotGroupPosition(contact, 0);
					} else {
						setGroupPosition(contact, 0);
					}
					break;

				// Asks for confirmation using the member's name. Only OK returns REMOVE_GROUP and
				// closes the screen; Cancel leaves everything unchanged.
				case R.id.btnLeaveGroup:
					String nickname;
					if (contact.getAccountName().equals(account)) {
						nickname = PreferenceUtil.getInstance().getNickName(account);
					} else {
						nickname = contact.getNameForDisplay();
					}

					new AlertDialog.Builder(MemberInfoActivity.this)
							.setTitle("")
							.setMessage(getString(R.string.confirm_delete_contact, nickname))
							.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
								Intent intent = new Intent();
								intent.putExtra(PARAM_RESULT_ACCOUNT, contact);
								intent.putExtra(PARAM_RESULT_FUNCTION, FunctionType.REMOVE_GROUP);
								setResult(RESULT_OK, intent);
								finish();
							})
							.setNegativeButton(R.string.btn_cancel, null)
							.show();
					break;

				// btn1 to btn4 do no work here: each returns the contact with its function code
				// and finishes, and the caller carries out the action.
				case R.id.btn1: {
					Intent intent = new Intent();
					intent.putExtra(PARAM_RESULT_ACCOUNT, contact);
					intent.putExtra(PARAM_RESULT_FUNCTION, FunctionType.CHAT);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}

				case R.id.btn2: {
					Intent intent = new Intent();
					intent.putExtra(PARAM_RESULT_ACCOUNT, contact);
					intent.putExtra(PARAM_RESULT_FUNCTION, FunctionType.FREE_CALL);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}

				case R.id.btn3: {
					Intent intent = new Intent();
					intent.putExtra(PARAM_RESULT_ACCOUNT, contact);
					intent.putExtra(PARAM_RESULT_FUNCTION, FunctionType.VIDEO_CALL);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}

				case R.id.btn4: {
					Intent intent = new Intent();
					intent.putExtra(PARAM_RESULT_ACCOUNT, contact);
					intent.putExtra(PARAM_RESULT_FUNCTION, FunctionType.ADD_FRIEND);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
			}
		}
	};

	/**
	 * Changes a bot's position. Result handling: status 1 applies the change locally, 31 shows a
	 * no-permission dialog, any other status is shown in a toast, and a parse failure is shown as
	 * -1.
	 */
	private void setBotGroupPosition(Contact contact, int groupPrivileges) {
		if (contact.getUserId() <= 0){
			showToast(getString(R.string.info_service_error) + " (-998)");
			return;
		}

		String botName = contact.getAccountName();
		AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object data) {
				// The contact, adminCount and privileges are changed in this callback, and only
				// the dialog and redraw are posted to the UI thread.
				JSONObject resultObj = (JSONObject) data;
				try{
					int status = resultObj.getInt("status");
					if (status == 1) {
						contact.setGroupPrivileges(groupPrivileges);
						// Any value other than GROUP_ADMIN counts as a demotion; for example,
						// removing the only admin takes adminCount from 1 to 0, which lets a
						// member viewer see set-admin on their own entry again.
						if (groupPrivileges == GROUP_ADMIN) { adminCount++; } else { adminCount--; }
						updateBot(contact);

						// If the viewer changed their own position, their privilege follows, so
						// the redraw applies the new role.
						if (contact.getAccountName().equals(account)) { privileges = groupPrivileges; }

						runOnUiThread(() -> {
							hideProgressDialog();
							setBtnView();
						});

					} else if (status == 31) {
						runOnUiThread(() -> {
							hideProgressDialog();
							new AlertDialog.Builder(MemberInfoActivity.this)
									.setTitle(getString(R.string.tittle_no_permission))
									.setMessage(getString(R.string.text_no_permission))
									.setPositiveButton(R.string.btn_ok, null)
									.show();
						});

					} else {
						runOnUiThread(() -> {
							hideProgressDialog();
							String errMessage = getString(R.string.info_service_error) + " (" + status + ")";
							showToast(errMessage);
						});
					}

				} catch(Exception e){
					runOnUiThread(() -> {
						hideProgressDialog();
						String errMessage = getString(R.string.info_service_error) + " (-1)";
						showToast(errMessage);
					});
				}
			}

			@Override
			public void onRequestFail(Exception error) {
				runOnUiThread(() -> {
					hideProgressDialog();
					showErrorToast();
				});
			}
		};

		// The bot is identified by its account name minus its first character, the same form
		// updateBot matches in the stored list.
		AccountManager.getInstance().setBotGroupPosition(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), groupId, botName.substring(1), groupPrivileges);
	}

	/**
	 * Changes a person's position by user id. It handles the same statuses as the bot version,
	 * plus status 57, which shows the admin-limit message and closes the screen when OK is
	 * pressed.
	 */
	private void setGroupPosition(Contact contact, int groupPrivileges) {
		if (contact.getUserId() <= 0){
			showToast(getString(R.string.info_service_error) + " (-998)");
			return;
		}

		AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object data) {
				JSONObject resultObj = (JSONObject) data;
				try{
					int status = resultObj.getInt("status");
					if (status == 1) {
						contact.setGroupPrivileges(groupPrivileges);
						if (groupPrivileges == GROUP_ADMIN) { adminCount++; } else { adminCount--; }
						updateMemberList(contact);

						if (contact.getAccountName().equals(account)) { privileges = groupPrivileges; }

						runOnUiThread(() -> {
							hideProgressDialog();
							setBtnView();
						});

					} else if (status == 31) {
						runOnUiThread(() -> {
							hideProgressDialog();
							new AlertDialog.Builder(MemberInfoActivity.this)
									.setTitle(getString(R.string.tittle_no_permission))
									.setMessage(getString(R.string.text_no_permission))
									.setPositiveButton(R.string.btn_ok, null)
									.show();
						});

					} else if (status == 57) {
						runOnUiThread(() -> {
							hideProgressDialog();
							new AlertDialog.Builder(MemberInfoActivity.this)
									.setMessage(getString(R.string.group_admin_limit_desc))
									.setPositiveButton(R.string.btn_ok, (dialog, which) -> finishWithAnimate())
									.show();
						});

					} else {
						runOnUiThread(() -> {
							hideProgressDialog();
							String errMessage = getString(R.string.info_service_error) + " (" + status + ")";
							showToast(errMessage);
						});
					}

				} catch(Exception e){
					runOnUiThread(() -> {
						hideProgressDialog();
						String errMessage = getString(R.string.info_service_error) + " (-1)";
						showToast(errMessage);
					});
				}
			}

			@Override
			public void onRequestFail(Exception error) {
				runOnUiThread(() -> {
					hideProgressDialog();
					showErrorToast();
				});
			}
		};

		// Authenticates with the stored account id and token for the signed-in account.
		AccountManager.getInstance().setGroupPosition(onResponseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), groupId, contact.getUserId(), groupPrivileges);
	}

	/**
	 * Reads the group's bot list as a JSON array, sets "position" on the first entry whose "name"
	 * equals the account name minus its first character, and writes the array back. With no match
	 * the array is saved unchanged. Any exception, such as a missing group row or malformed JSON,
	 * is swallowed and nothing is saved.
	 */
	private void updateBot(Contact contact) {
		GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
		try{
			JSONArray xArray = new JSONArray(groupInfo.getBotIds());
			for (int i=0; i<xArray.length(); i++) {
				JSONObject xObject = xArray.getJSONObject(i);
				String xName = xObject.getString("name");
				if (xName.equals(contact.getAccountName().substring(1))) {
					int groupPosition = contact.getGroupPrivileges();
					xObject.put("position", groupPosition);
					break;
				}
			}
			SecureCommDBManager.getInstance(account).updateGroupBots(groupId, xArray.toString());

		} catch (Exception outEx) { }
	}

	/**
	 * Same as updateBot but for the member list: it matches "userName" against the full account
	 * name and saves through updateGroupMember.
	 */
	private void updateMemberList(Contact contact) {
		GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
		try{
			JSONArray xArray = new JSONArray(groupInfo.getMemberList());
			for (int i=0; i<xArray.length(); i++) {
				JSONObject xObject = xArray.getJSONObject(i);
				String xName = xObject.getString("userName");
				if (xName.equals(contact.getAccountName())) {
					int groupPosition = contact.getGroupPrivileges();
					xObject.put("position", groupPosition);
					break;
				}
			}
			SecureCommDBManager.getInstance(account).updateGroupMember(groupId, xArray.toString());

		} catch (Exception outEx) { }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			data.getExtras();
		}
	}

	@Override
	public void onBackPressed() {
		// Reports ADMIN_CHANGE only if the privilege differs from launch. For example, launched at
		// 0 and promoted to 9 returns RESULT_OK, while promoting and then demoting back to 0
		// returns RESULT_CANCELED.
		if (contactPrivileges != contact.getGroupPrivileges()) {
			Intent intent = new Intent();
			intent.putExtra(PARAM_RESULT_ACCOUNT, contact);
			intent.putExtra(PARAM_RESULT_FUNCTION, FunctionType.ADMIN_CHANGE);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finishWithAnimate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow goes through onBackPressed, so it returns the same result. true is returned
		// for every item, handled or not.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
