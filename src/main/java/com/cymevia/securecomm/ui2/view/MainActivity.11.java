package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        IMainView,
        ContactFragment.OnContactFragmentInteractionListener,
        ChatListFragment.OnFragmentInteractionListener,
        MeFragment.OnMeFragmentInteractionListener,
        SettingFragment.OnSettingFragmentInteractionListener,
        MarketingFragment.OnMarketingFragmentInteractionListener,
        KanbanFragment.OnKanbanFragmentInteractionListener,
        SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener,
        SafeBoxFragment.OnSafeBoxFragmentInteractionListener,
        DeviceFragment.OnDeviceFragmentInteractionListener,
        ProfileFragment.OnProfileFragmentInteractionListener {

    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;
    /**
     * Returns the entry whose "group_id" matches groupId, compared as strings, so both numeric and
     * string ids in the JSON match. Every element must be an object with a "group_id" member. If
     * none matches, a new object holding only group_id is returned and is not added to
     * groupKeyArray; the caller must add it if it should persist.
     */
    private JsonObject getGroupKeyObject(JsonArray groupKeyArray, long groupId) {
        JsonObject groupKeyObject = null;
        for (JsonElement keyObj : groupKeyArray) {
            JsonObject tempObj = keyObj.getAsJsonObject();
            if (tempObj.get("group_id").getAsString().equals(String.valueOf(groupId))) {
                groupKeyObject = tempObj;
                break;
            }
        }
        if (groupKeyObject == null) {
            groupKeyObject = new JsonObject();
            groupKeyObject.addProperty("group_id", groupId);
        }
        return groupKeyObject;
    }

    /**
     * Token of the last scanned QR code. The join button in showGroupInviteView reads it, so a
     * later scan replaces the token that join will send.
     */
    private String qrCodeToken = "";

    /**
     * Resolves a scanned QR token and routes on data.type. Type 0 is a user (creator is the user
     * id), 1 a group (creator is the group id), 3 a sticker product, 4 a marketing event. Any
     * other type shows "not found". The progress dialog opened here must be hidden on every path.
     */
    private void getQrcodeInfo(String token) {
        showProgressDialog();
        AccountManager.getInstance().getQrcodeInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An exception thrown in this handler, such as a missing JSON key, goes to the
                    // error handler below, so it also hides the progress dialog and shows "not
                    // found".
                    int status = response.getInt("status");
                    if (status == 1) {
                        JSONObject data = response.getJSONObject("data");
                        long creator = data.getLong("creator");
                        int type = data.getInt("type");
                        switch (type) {
                            case 0:
                                // The progress dialog stays open here; getProfileById hides it.
                                // Setting qrCodeToken after the request starts is fine because the
                                // result is delivered on the main thread only after this handler
                                // returns.
                                getProfileById(creator);
                                qrCodeToken = token;
                                break;
                            case 1:
                                qrCodeToken = token;
                                hideProgressDialog();
                                String groupName = data.getString("title");
                                int memberCount = data.getInt("memberCount");
                                String photoKey = data.getString("photoKey");
                                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(creator);
                                // Members of the group get the group card instead of the invite,
                                // since joining again would be pointless.
                                if(groupInfo != null && Tools.getGroupMemberList(groupInfo.getMemberList()).contains(account)){
                                    showGroupContactDialog(groupInfo);
                                } else if(photoKey.isEmpty() || Tools.isNullOrEmpty(photoKey)){
                                    showGroupInviteView(creator, null, groupName, memberCount);
                                } else {
                                    Observable photoObservable = FileManager.getInstance().downloadGroupPhotoByPhotoKey(creator, photoKey, account)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread());
                                    photoObservable.subscribe((Consumer<String>) photoByte -> {
                                                showGroupInviteView(creator, photoByte, groupName, memberCount);
                                            }, (Consumer<Throwable>) error -> {
                                                showGroupInviteView(creator, null, groupName, memberCount);
                                            });
                                }
                                break;
                            case 3:
                                hideProgressDialog();
                                JSONObject productObj = data.getJSONObject("product");
                                StickerProductBean demoProduct = new StickerProductBean(productObj);
                                // The product is cached before navigating, so the detail screen
                                // can look it up by id.
                                GlobalData.getInstance(account).putStickerProductBean(demoProduct.getProductId(), demoProduct);
                                goStickerDetail(demoProduct.getProductId());
                                break;
                            case 4:
                                hideProgressDialog();
                                // For this type the "creator" field carries the marketing event
                                // id.
                                long marketingEventId = data.getLong("creator");
                                String marketingJWT = PreferenceUtil.getInstance().getMarketingJWT(account);
                                // Event tasks need a marketing JWT; without one the code is
                                // treated as not found.
                                if (!marketingJWT.isEmpty()) {
                                    goMarketingFragment();
                                    goEventTaskActivity(marketingEventId);
                                } else {
                                    hideProgressDialog();
                                    showNotFound();
                                }
                                break;
                            default:
                                hideProgressDialog();
                                showNotFound();
                                break;
                        }
                    } else {
                        hideProgressDialog();
                        showErrorToast();
                        showNotFound();
                    }
                }, (Throwable error) -> {
                    hideProgressDialog();
                    showNotFound();
                });
    }

    private String tempHeader = "";

    /**
     * Shows the first profile in the response's "data" array. A missing or empty array shows an
     * error toast. Every path hides the progress dialog left open by getQrcodeInfo.
     */
    private void getProfileById(long id) {
        AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        // The response is re-parsed from its string form so the Gson-based
                        // ConstantUtil.handleUserProfile can read it.
                        JsonObject objectJson = new JsonParser().parse(response.toString()).getAsJsonObject();
                        if (objectJson.has("data")) {
                            JsonArray dataJsonArray = objectJson.getAsJsonArray("data");
                            if (dataJsonArray.size() > 0) {
                                UserProfileBean userProfileBean = ConstantUtil.handleUserProfile(dataJsonArray.get(0).getAsJsonObject());
                                this.updateResultView(userProfileBean.getUserName(), userProfileBean.getNickname(), userProfileBean.getPhoto());
                                hideProgressDialog();
                            } else {
                                showErrorToast();
                                hideProgressDialog();
                            }
                        } else {
                            showErrorToast();
                            hideProgressDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorToast();
                        hideProgressDialog();
                    }

                }, error -> {
                    showErrorToast();
                    hideProgressDialog();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    /**
     * Creates a local group row with empty text fields so the group chat opened right after
     * joining has a record to load.
     */
    private void createGroup(long groupId) {
        SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1, 1);
    }

    public void showGroupContactDialog(GroupInfo groupInfo) {
        // Does nothing unless the activity is resumed, which avoids showing a dialog over a screen
        // that is not in front.
        if (Tools.isActivityResumed(this)) {
            ArrayList tagInfos = SecureCommDBManager.getInstance(account).getTagList(groupInfo);
            FunctionViewUtil.getInstance().showGroupContactDialog(this, groupInfo, tagInfos, v -> goGroupThumbDetailView(groupInfo), v -> gotoTagActivity(groupInfo), v -> goSettingActivity(groupInfo), v -> {
                // The favorite flag is flipped in memory and persisted before the icon is updated.
                // The icon changes only when the clicked view is an ImageView.
                groupInfo.setFavorite(!groupInfo.getFavorite());
                SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                }
            }, v -> goGroupChatRoom(groupInfo), v -> goGroupMemberList(groupInfo), account);
        }
    }

    public void goBackupActivity() {
        goActivity(new Intent(this, ChatBackupActivity.class));
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void goGroupChatRoom(GroupInfo groupInfo) {
        // The current group is set before launch so the chat room finds it. Request code 16
        // identifies this launch when its result comes back.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        goActivityForResult(new Intent(this, GroupChatRoomActivity.class).putExtra("KEY_GROUP_INFO", groupInfo.getId()), 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void showGroupInviteView(long groupId, String groupImage, String groupName, int memberCount) {
        if (Tools.isActivityResumed(this)) {
            FunctionViewUtil.getInstance().showGroupInviteDialog(this, groupId, groupImage, groupName, memberCount, v -> {
                FunctionViewUtil.getInstance().hideDialog();
                // The header counts the joining user as well. For example, "Team" with 4 members
                // gives "Team(5)".
                tempHeader = groupName + "(" + (memberCount + 1) + ")";
                groupInviteByQRCodeToken(qrCodeToken, groupId);
            }, account);
        }
    }

    /**
     * Status 1 creates the local group before opening its chat. Status 57 means the user is
     * blocked from the chat room. Any other status only hides the progress dialog.
     */
    public void groupInviteByQRCodeToken(String token, long groupId) {
        showProgressDialog();
        AccountManager.getInstance().postQrcodeAction(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    hideProgressDialog();
                    int status = response.getInt("status");
                    if (status == 1) {
                        createGroup(groupId);
                        goGroupChatActivity(groupId);
                    } else if (status == 57) {
                        showBlockByChatroomDialog();
                    }
                }, error -> {
                    hideProgressDialog();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    private void modifyContact(Contact contact) {
        // The last argument depends on whether the account name starts with "@".
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), response.toString(), ContactData.class))
                .subscribe(contactData -> {
                    hideProgressDialog();
                    // On success, the in-memory contact, the database and GlobalData are all
                    // updated, so every view sees the new friend. Bots then get their card, and
                    // other contacts go to tagging.
                    if (contactData.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                        FunctionViewUtil.getInstance().hideDialog();
                        if (contact.isBotAccount()) {
                            showContactCard(contact);
                        } else {
                            goTagActivity(contact);
                        }
                    } else if (contactData.getStatus() == 802) {
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                    } else {
                        showErrorToast();
                    }
                }, error -> {
                    hideProgressDialog();
                    showErrorToast();
                    error.printStackTrace();
                });
    }

    private void showCustomTimeSelector(Object chatObj) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.delete_time_picker, null);

        NumberPicker daysPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker1);
        NumberPicker hoursPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
        NumberPicker minutePicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker3);

        // The ranges are 0–30 days, 0–23 hours and 0–59 minutes. Each displayed-values array has
        // max + 1 entries because NumberPicker needs one label per value.
        daysPicker.setMinValue(0);
        daysPicker.setMaxValue(30);
        daysPicker.setDisplayedValues(Tools.getNumberDisplayStr(31));

        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setDisplayedValues(Tools.getNumberDisplayStr(24));

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.btn_cutomize));
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
                    long days = daysPicker.getValue();
                    long hours = hoursPicker.getValue();
                    long minutes = minutePicker.getValue();

                    // All zeros closes the dialog without changing the mute, so 0 never comes from
                    // this picker.
                    if(days == 0 && hours == 0 && minutes == 0) {
                        dialog.cancel();
                    } else {
                        // The days are long, so the sum is computed in long. Example: 1 d 2 h 30
                        // min = 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms. The maximum,
                        // 30 d 23 h 59 min, is 2,678,340,000 ms.
                        long keepMillisecond = days * 24 * 60 * 60 * 1000 + hours * 60 * 60 * 1000 + minutes * 60 * 1000;
                        updateKeepMuteMillisecond(chatObj, keepMillisecond);
                    }
                }).setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The buttons are recolored after show() because AlertDialog creates its buttons only when
        // shown; before that getButton returns null.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    private void showAddContactBottomSheet(){
        // The persistent bottom sheet is collapsed if expanded, so it doesn't sit open behind the
        // modal sheet.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.add_contact_sheet_list, null);
        view.findViewById(R.id.lytAddContact).setOnClickListener(view1 -> {
            // The field is cleared on dismiss, hence the null check before dismissing.
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            goAddContactActivity();
        });
        view.findViewById(R.id.lytCreateGroup).setOnClickListener(view16 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            goCreateGroupActivity();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss keeps mBottomSheetDialog pointing only at a sheet that is
        // currently open.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void showMuteBottomSheet(Object chatObj) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);
        view.findViewById(R.id.lyt30Minutes).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // The values are 1,800,000 ms = 30 min, 7,200,000 ms = 2 h and 28,800,000 ms = 8 h.
            updateKeepMuteMillisecond(chatObj, 1800000L);
        });

        view.findViewById(R.id.lyt2Hours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(chatObj, 7200000L);
        });

        view.findViewById(R.id.lyt8Hours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(chatObj, 28800000L);
        });

        view.findViewById(R.id.lytCustomize).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector(chatObj);
        });

        // -1 mutes until the user turns notifications back on
        view.findViewById(R.id.lytUntilTurnBackOn).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(chatObj, -1L);
        });

        view.findViewById(R.id.lytCancel).setOnClickListener(view16 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void showNewSafeboxMessageBottomSheet(){
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.new_safebox_message_sheet_list, null);
        view.findViewById(R.id.itemPureText).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // useOutsideApp is set before each option that opens another screen or app.
            useOutsideApp = true;
            pureTextClicked();
        });

        view.findViewById(R.id.itemTakePhoto).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            useOutsideApp = true;
            takePhotoSafeboxClicked();
        });

        view.findViewById(R.id.itemChooseGallery).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            String permission1 = Manifest.permission.READ_EXTERNAL_STORAGE;
            String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // useOutsideApp is set in both branches, so it holds whether the permission request or
            // the gallery opens. Permission request code 0 and gallery request code 1 must match
            // their result handlers.
            if (!PermissionUtil.checkPermission(this, new String[]{permission1, permission2})) {
                useOutsideApp = true;
                PermissionUtil.askPermission(this, new String[]{permission1, permission2}, 0);
            } else {
                useOutsideApp = true;
                PictureUtil.launchImageAppFromSafebox(this, 1);
            }
        });

        view.findViewById(R.id.itemChooseFile).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            useOutsideApp = true;
            showFileChooserSafebox();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Stores a mute on a GroupInfo or Contact; other types are ignored. -1 mutes with no end (mute
     * = true, deadline 0). 0 unmutes. A positive value becomes an absolute deadline with mute =
     * false, so a timed mute is expressed only by the deadline. Example: 7,200,000 at synced time
     * T stores T + 7,200,000.
     */
    private void updateKeepMuteMillisecond(Object chatObj, long durationMillisecond) {
        if (chatObj instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) chatObj;
            if (durationMillisecond == -1L) {
                groupInfo.setKeepMuteMillisecond(0);
                groupInfo.setMute(true);
            } else if (durationMillisecond == 0) {
                groupInfo.setKeepMuteMillisecond(0);
                groupInfo.setMute(false);
            } else {
                // The synced time is used rather than the device clock, so the deadline uses the
                // same time base as SyncTimeUtil.
                groupInfo.setKeepMuteMillisecond(SyncTimeUtil.getTime() + durationMillisecond);
                groupInfo.setMute(false);
            }

            showProgressDialog();
            // The database write runs synchronously on the calling thread, between showing and
            // hiding the progress dialog.
            SecureCommDBManager.getInstance(account).updateGroupKeepMuteMillisecond(groupInfo);
            refresh();
            hideProgressDialog();
        } else if (chatObj instanceof Contact) {
            Contact contact = (Contact) chatObj;
            if (durationMillisecond == -1L) {
                contact.setKeepMuteMillisecond(0);
                contact.setMute(true);
            } else if (durationMillisecond == 0) {
                contact.setKeepMuteMillisecond(0);
                contact.setMute(false);
            } else {
                contact.setKeepMuteMillisecond(SyncTimeUtil.getTime() + durationMillisecond);
                contact.setMute(false);
            }

            showProgressDialog();
            SecureCommDBManager.getInstance(account).updateKeepMuteMillisecond(contact);
            // The contact is re-added so GlobalData's copy matches the database before refresh().
            GlobalData.getInstance(account).addContact(contact);
            refresh();
            hideProgressDialog();
        }
    }

    @Override
    public void shareTo() {

        // Plain-text share through the system chooser, carrying the invitation subject and body.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String subject = getString(R.string.info_invitation_1);
        String body = getString(R.string.invotation_content);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

}
