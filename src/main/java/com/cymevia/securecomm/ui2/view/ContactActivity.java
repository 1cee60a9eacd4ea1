/*
 * Android screen for a user's contact settings. It shows how many recommended non-friends exist,
 * keeps an "allow others to add me" switch in step with the server's prevent_search flag, and lets
 * the user turn on auto-adding friends, which uploads the phone's contacts. onResume calls
 * refresh, which asks the presenter to load data (delivered back through setContact), fetches the
 * prevent-search flag and restores the auto-add controls from preferences. A running upload is
 * marked by the sync time stored in GlobalData: it is set when the upload subscribes and reset to
 * -1 when it ends, and a 3-second poller waits for an upload that is still running when the screen
 * reappears.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ContactUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.ContactPresenter;
import com.cymevia.securecomm.ui2.presenter.IContactPresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the presenter's view: the presenter pushes loaded contacts in through setContact, and
 * refresh reloads everything.
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener, IContactView {

	RelativeLayout frameBlockedContacts;
	RelativeLayout frameRecommendFriend;
	RelativeLayout frameTags;
	private RelativeLayout frameFindPeopleNearby;
	/**
	 * Rebuilt from scratch on every handleFriendList call; its size is what the recommend-friends
	 * badge shows.
	 */
	private ArrayList<Contact> nonFriendWithRecommendList;
	private ArrayList<Contact> friendList;

	private CheckBox checkAllowToAddMe;
	private CheckBox checkAutoAddFriend;
	private ViewGroup frameAllowToAddMe;
	private ViewGroup allowToAddMe;
	private ViewGroup frameAddFriends;
	private ViewGroup frameUploadContact;
	private ViewGroup frameUploadDate;
	private ViewGroup frameAutoAddFriends;

	private ProgressBar uploadProgressbar;
	private ImageView imageUploadContact;
	private TextView uploadContactTime;

	/**
	 * Holds only the sync-progress poller from handleAddFriendUI; the upload and prevent-search
	 * subscriptions are not added to it.
	 */
	private CompositeDisposable mDisposable;

	Toolbar toolbar;

	private TextView mRecommendFriendsCount;

	private IContactPresenter contactPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		changeFontSize = false;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// account is inherited from BaseActivity; the Handler binds to the main looper because
		// onCreate runs on the main thread.
		contactPresenter = new ContactPresenter(this, this, new Handler(), account);

		mDisposable = new CompositeDisposable();

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads everything each time the screen returns to the foreground, so changes made in
		// other screens show up.
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disposes the poller so it cannot touch views after the activity is gone.
		mDisposable.clear();
	}

	private void initView() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		frameBlockedContacts = findViewById(R.id.frameBlockedContacts);
		frameRecommendFriend = findViewById(R.id.frameRecommendFriend);
		frameTags = findViewById(R.id.frameTags);
		mRecommendFriendsCount = findViewById(R.id.textRecommendFriendCounts);
		frameBlockedContacts.setOnClickListener(this);
		frameRecommendFriend.setOnClickListener(this);
		frameTags.setOnClickListener(this);

		frameFindPeopleNearby = findViewById(R.id.frameFindPeopleNearby);
		// A compile-time flag decides whether the nearby row is shown at all.
		frameFindPeopleNearby.setVisibility(ConstantUtil.ENABLE_FIND_PEOPLE_NEARBY ? View.VISIBLE : View.GONE);
		frameFindPeopleNearby.setOnClickListener(view -> showConfirmFindPeopleDialog());

		allowToAddMe = findViewById(R.id.allowToAddMe);
		checkAllowToAddMe = findViewById(R.id.checkAllowToAddMe);
		checkAutoAddFriend = findViewById(R.id.checkAutoAddFriend);
		frameAllowToAddMe = findViewById(R.id.frameAllowToAddMe);
		frameAddFriends = findViewById(R.id.frameAddFriends);
		frameAllowToAddMe.setOnClickListener(this);
		frameAddFriends.setOnClickListener(this);

		uploadContactTime = findViewById(R.id.uploadContactTime);
		uploadProgressbar = findViewById(R.id.uploadProgressbar);
		imageUploadContact = findViewById(R.id.imageUploadContact);
		frameUploadDate = findViewById(R.id.frameUploadDate);
		frameAutoAddFriends = findViewById(R.id.frameAutoAddFriends);

		frameUploadContact = findViewById(R.id.frameUploadContact);
		frameUploadContact.setOnClickListener(this);
	}

	/**
	 * Splits the data into friends and recommendable non-friends. Friends are non-self,
	 * friend-flagged, unblocked entries of accountContacts. A recommended user name is kept only
	 * if it is in neither friendList nor allContacts. If GlobalData does not know it, it is stored
	 * as a new non-friend contact and its profile is requested. Example: recommendations a, b, c
	 * where a is a friend, b is in allContacts and c is unknown gives a list with just c, if it is
	 * not blocked.
	 */
	private void handleFriendList(ArrayList<Contact> accountContacts, ArrayList<Contact> allContacts,
								  RecommendContactData recommendContactData) {
		// Both lists are reset before the null check, so null recommendation data leaves an empty
		// list and a blank badge.
		nonFriendWithRecommendList = new ArrayList<>();
		friendList = new ArrayList<>();
		if (recommendContactData == null) {
			return;
		} else {
			for (Contact contact : accountContacts) {
				if (!contact.getAccountName().equals(account) && contact.isFriend() &&
						!contact.getBlock()) {
					friendList.add(contact);
				}
			}
			for (RecommendContactData.RecommendContactBean recommendContactBean :
					recommendContactData.getRecommendContact()) {
				boolean isExist = false;
				for (Contact contact : friendList) {
					if (contact.getAccountName().equals(recommendContactBean.getUserName())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					for (Contact contact : allContacts) {
						if (contact.getAccountName().equals(recommendContactBean.getUserName())) {
							isExist = true;
							break;
						}
					}
				}
				if (!isExist) {
					Contact c = GlobalData.getInstance(account).getContact(
							recommendContactBean.getUserName());
					if (c == null) {
						if (recommendContactBean.getUserName() != null &&
								!recommendContactBean.getUserName().equals("") &&
								!recommendContactBean.getUserName().equals(account)) {
							String userName = recommendContactBean.getUserName();
							String nickName = recommendContactBean.getNickname();
							// An empty or null nickname falls back to the user name, so the stored
							// contact always has a display name.
							if (recommendContactBean.getNickname() == null ||
									recommendContactBean.getNickname().equals("")) {
								nickName = userName;
							}
							if (userName != null && !userName.equals("")) {
								SecureCommDBManager.getInstance(account).addContact(userName, nickName,
										"", 0L, false,
										false);
								// Re-read after the insert so that c is the contact object
								// GlobalData now holds.
								c = GlobalData.getInstance(account).getContact(userName);
								MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
							}

						}
					}
					// Blocked or self entries found through GlobalData are dropped here, even if
					// they were never inserted.
					if (c != null && !c.getAccountName().equals(account) &&
							!c.getBlock()) {
						nonFriendWithRecommendList.add(c);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finishWithAnimate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.frameAddFriends: {
				if (Tools.checkContactPermission(this)) {
					checkAddFriendAction();
				}
				break;
			}
			case R.id.frameAllowToAddMe: {
				// The new value is the inverse of the current checkbox. The checkbox itself only
				// changes after the server accepts it in doUpdatePreventSearch.
				boolean enable = !checkAllowToAddMe.isChecked();
				doUpdatePreventSearch(enable);
				break;
			}
			case R.id.frameBlockedContacts: {
				goActivity(BlockListActivity.class, null);
				break;
			}
			case R.id.frameRecommendFriend: {
				goActivity(new Intent(this, RecommendContactActivity.class));
				break;
			}
			case R.id.frameTags: {
				goActivity(TagsListActivity.class, null);
				break;
			}
			case R.id.frameUploadContact: {
				if (Tools.checkContactPermission(this)) {
					// Starts an upload only when none is running, so repeated taps do not start
					// parallel uploads.
					if (!Tools.isSyncUserContact(account)) {
						doSyncContactAction();
					}
				}
				break;
			}
		}
	}

	/**
	 * Flips the auto-add preference and checkbox together; turning it on also starts an upload
	 * immediately. It does nothing while an upload is running.
	 */
	private void checkAddFriendAction() {

		if ((Tools.isSyncUserContact(account)))
			return;

		boolean isEnable = !checkAutoAddFriend.isChecked();
		PreferenceUtil.getInstance().setAutoAddFriends(isEnable, account);
		checkAutoAddFriend.setChecked(isEnable);

		if (isEnable) {
			frameUploadDate.setVisibility(View.VISIBLE);
			doSyncContactAction();
		} else {
			frameUploadDate.setVisibility(View.GONE);
		}
	}

	private void doSyncContactAction() {
		imageUploadContact.setVisibility(View.GONE);
		uploadProgressbar.setVisibility(View.VISIBLE);
		uploadProgressbar.setIndeterminate(true);

		// Upload the phone contacts in chunks of at most 4999 entries
		ContactUtil.getObservableContactData(SecureCommApplication.getContext())
				.subscribeOn(Schedulers.single())
				.doOnSubscribe(disposable -> GlobalData.getInstance(account).setSyncUserContactTime(SyncTimeUtil.getTime()))
				.takeWhile(phoneContactBeans -> !phoneContactBeans.isEmpty())
				.flatMap(phoneContactBeans ->
						Observable.fromIterable(Tools.choppedList(phoneContactBeans, 4999)))
				.subscribeOn(Schedulers.io())
				.flatMap(phoneContactBeans -> AccountManager.getInstance().
								syncUserContact(account, PreferenceUtil.getInstance().getToken(account),
										phoneContactBeans))
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally(() -> {
					// doFinally runs on completion, error or disposal. The running marker is
					// cleared before the resumed check, so it is reset even when the screen has
					// gone away.
					GlobalData.getInstance(account).setSyncUserContactTime(-1);
					if (!Tools.isActivityResumed(this) ) {
						return;
					}
					uploadProgressbar.setVisibility(View.GONE);
					imageUploadContact.setVisibility(View.VISIBLE);
					long syncContactTime = PreferenceUtil.getInstance().getSyncContactTime(account);
					if (syncContactTime > 0) {
						uploadContactTime.setText(Tools.getDateTimeYMDKMStr(syncContactTime));
					}
				})
				.subscribe(jsonObject -> {
					// Status 1 counts as success. The stored sync time is refreshed on each
					// successful chunk, so it reflects the last successful one.
					int status = jsonObject.getInt("status");
					if (status == 1) {
						PreferenceUtil.getInstance().setSyncContactTime(account, SyncTimeUtil.getTime());
					}
					// Failures are reported only while the activity is resumed, to avoid showing
					// UI for a screen that is not in front.
					if (Tools.isActivityResumed(this) && status != 1) {
						handleErrorLog(status);
					}
				}, throwable -> {
					if (Tools.isActivityResumed(this) ) {
						showErrorToast();
					}
					throwable.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(throwable);
				});
	}

	/**
	 * Of the presenter's lists, only contactList and nearbyList are used here. They become
	 * handleFriendList's accountContacts and allContacts.
	 */
	@Override
	public void setContact(Contact contact, ArrayList<Contact> nearbyList, ArrayList<Object> contactDetailList,
								ArrayList<GroupInfo> tagGroupList,  ArrayList<Contact> contactList,
						   ArrayList<Contact> accountContactList) {
		RecommendContactData recommendContactData =
				GlobalData.getInstance(account).getRecommendContactData();
		handleFriendList(contactList, nearbyList, recommendContactData);
		if (nonFriendWithRecommendList.size() > 0) {
			mRecommendFriendsCount.setText(String.valueOf(nonFriendWithRecommendList.size()));
		} else {
			// An empty string hides the count instead of showing 0.
			mRecommendFriendsCount.setText("");
		}
	}

	@Override
	public void refresh() {
		if (contactPresenter != null) {
			contactPresenter.loadData();
		}
		// The progress dialog is dismissed by handleGetPreventSearch's success and error
		// callbacks.
		showProgressDialog();
		handleGetPreventSearch();

		frameAutoAddFriends.setVisibility(View.VISIBLE);
		handleAddFriendUI();
	}

	/**
	 * The server reports prevent_search == 1 when searching is blocked, so the allow checkbox is
	 * unchecked in that case. Any other value checks it. A status other than 1 shows an error
	 * toast with that status.
	 */
	private void handleGetPreventSearch() {
		AccountManager.getInstance().getPreventSearch(
						PreferenceUtil.getInstance().getAccountId(account),
						PreferenceUtil.getInstance().getToken(account))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(response -> {
					hideProgressDialog();
					if (response.getInt("status") == 1) {
						int preventSearch = response.getInt("prevent_search");
						if (preventSearch == 1) {
							setPreventSearch(false);
						} else {
							setPreventSearch(true);
						}
					} else {
						showErrorToast(response.getInt("status"));
					}
				}, throwable -> {
					hideProgressDialog();
					throwable.printStackTrace();
					showErrorToast();
					FirebaseCrashlytics.getInstance().recordException(throwable);
				});
	}

	/**
	 * Restores the auto-add controls from preferences. If an upload started earlier is still
	 * running, it shows the spinner and waits for the upload to end.
	 */
	private void handleAddFriendUI() {
		boolean isEnable = PreferenceUtil.getInstance().isAutoAddFriends(account);
		checkAutoAddFriend.setChecked(isEnable);

		if (isEnable) {
			frameUploadDate.setVisibility(View.VISIBLE);
			long syncContactTime = PreferenceUtil.getInstance().getSyncContactTime(account);
			if (syncContactTime > 0) {
				uploadContactTime.setText(Tools.getDateTimeYMDKMStr(syncContactTime));
			}

			if (Tools.isSyncUserContact(account)) {
				imageUploadContact.setVisibility(View.GONE);
				uploadProgressbar.setVisibility(View.VISIBLE);
				uploadProgressbar.setIndeterminate(true);
				// Clears any earlier poller first, so repeated resumes never stack several
				// intervals.
				mDisposable.clear();
				// Poll every 3 seconds until the running contact sync has finished
				mDisposable.add(Observable.interval(3000L, TimeUnit.MILLISECONDS, Schedulers.single())
						.filter(aLong -> !Tools.isSyncUserContact(account))
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(aLong -> {
							imageUploadContact.setVisibility(View.VISIBLE);
							uploadProgressbar.setVisibility(View.GONE);
							mDisposable.clear();
						}, throwable -> {
							throwable.printStackTrace();
						}));
			} else {
				imageUploadContact.setVisibility(View.VISIBLE);
				uploadProgressbar.setVisibility(View.GONE);
			}

		} else {
			frameUploadDate.setVisibility(View.GONE);
		}
	}

	/**
	 * b means "others may find me". The row is made visible once a server value is known.
	 */
	public void setPreventSearch(boolean b) {
		allowToAddMe.setVisibility(View.VISIBLE);
		checkAllowToAddMe.setChecked(b);
	}

	private void showConfirmFindPeopleDialog() {
		final String title = getString(R.string.filter_messages_disable);
		final String message = getString(R.string.filter_messages_disable_des);

		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth));
		builder.setTitle(title);
		builder.setMessage(message);

		// An empty Bundle is passed because the nearby screen needs no arguments from here.
		builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
			Bundle data = new Bundle();
			goActivity(FindPeopleNearbyActivity.class, data);
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.show();
	}

	/**
	 * Sends the inverse encoding: b true sends 0 and b false sends 1. Example: with the box
	 * unchecked, a tap gives b true, which sends 0, and on status 1 the box becomes checked. On
	 * any failure the checkbox keeps its previous state.
	 */
	public void doUpdatePreventSearch(boolean b) {
		showProgressDialog();
		AccountManager.getInstance().setPreventSearch(PreferenceUtil.getInstance().getAccountId(account),
						PreferenceUtil.getInstance().getToken(account), b ? 0 : 1)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(response -> {
					if (response.getInt("status") == 1) {
						setPreventSearch(b);
						hideProgressDialog();
					} else {
						hideProgressDialog();
						showErrorToast(response.getInt("status"));
					}
				}, throwable -> {
					hideProgressDialog();
					throwable.printStackTrace();
					showErrorToast();
					FirebaseCrashlytics.getInstance().recordException(throwable);
				});
	}
}
