package com.cymevia.securecomm.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.databinding.DialogNewStyleOneOptionBinding;
import com.cymevia.securecomm.databinding.DialogNewStyleTwoOptionBinding;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.SetAppLockActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance, so every screen shares the one dialog field below; showing a dialog
 * from any screen replaces the reference held for another.
 */
public class FunctionViewUtil {
    private static final String TAG = "FunctionViewUtil";
    private static FunctionViewUtil instance;
    /**
     * Passed as a string to ImageCache.getBitmap as its second argument whenever a contact or
     * group thumbnail is decoded for a card.
     */
    private static final int thumbSize = 122;
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently shown dialog, whether it came from showDialog or from an AlertDialog
     * builder; hideDialog acts only on this reference, and it is never reset to null after a
     * dismiss.
     */
    private Dialog dialog;

    private FunctionViewUtil() {
    }

    /**
     * Creates the instance lazily on the first call, and every later call returns that same
     * object.
     */
    public static FunctionViewUtil getInstance() {
        if (instance == null) {
            instance = new FunctionViewUtil();
        }
        return instance;
    }

    /**
     * Shows the given bitmap with a notice formatted with targetName. The dialog is not
     * cancelable, so only OK or Cancel close it; OK dismisses first and then calls the listener,
     * if there is one, with the OK view.
     */
    public void showTargetPhotoConfirm(final Context context, Bitmap targetPhoto, String targetName, final View.OnClickListener listener) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_target_photo_confirm, null);

        dialogView.findViewById(R.id.frameOk).setOnClickListener((v) -> {
            hideDialog();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        dialogView.findViewById(R.id.frameCancel).setOnClickListener((v) -> {
            hideDialog();
        });


        ((ImageView) dialogView.findViewById(R.id.imgTargetPhoto)).setImageBitmap(targetPhoto);
        // Clips the image to the view's outline, so the bitmap follows the shape of the view's
        // background instead of drawing square corners over it.
        dialogView.findViewById(R.id.imgTargetPhoto).setClipToOutline(true);
        ((TextView) dialogView.findViewById(R.id.textDesc)).setText(context.getString(R.string.item_change_chat_wallpaper_notice, targetName));
        showDialog(context, dialogView, false);


    }

    /**
     * Warns about a suspicious user or group. A null listener hides the "do not show again" row,
     * and OK then only dismisses; otherwise the listener receives the CheckBox instead of the
     * clicked view, so the caller can read isChecked().
     */
    public void showIllegalAlert(final Context context, boolean isGroup, final View.OnClickListener listener) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_illegal_alert, null);
        final CheckBox checkView = dialogView.findViewById(R.id.checkDoNotShowAgain);
        if (listener == null) {
            dialogView.findViewById(R.id.frameDoNotShowAgain).setVisibility(View.GONE);
        } else {
            // Tapping anywhere on the row toggles the checkbox, not only the box itself.
            dialogView.findViewById(R.id.frameDoNotShowAgain).setOnClickListener((v) -> {
                checkView.toggle();
            });
        }

        dialogView.findViewById(R.id.frameOk).setOnClickListener((v) -> {
            hideDialog();
            if (listener != null) {
                // The checkbox is passed instead of v so that the caller sees the user's final
                // choice.
                listener.onClick(checkView);
            }
        });

        TextView titleView = dialogView.findViewById(R.id.textTitle);
        // isGroup chooses only the title string; the rest of the layout is the same for users and
        // groups.
        if (isGroup) {
            titleView.setText(R.string.item_suspicious_group);
        } else {
            titleView.setText(R.string.item_suspicious_user);
        }
        showDialog(context, dialogView, true);
    }

    /**
     * OK gets the caller's listener directly, with no dismiss of its own, so that listener must
     * call hideDialog if the dialog should close; Close only dismisses.
     */
    public void showBackupNotice(final Context context, final View.OnClickListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_backup_notice, null);
        dialogView.findViewById(R.id.frameOk).setOnClickListener(listener);
        dialogView.findViewById(R.id.frameClose).setOnClickListener((v) -> hideDialog());
        showDialog(context, dialogView, true);
    }

    /**
     * The row and the checkbox share checkListener, so a tap on either reaches the same handler.
     * OK does not dismiss by itself, and the title is formatted with the device name from
     * Tools.getDeviceName.
     */
    public void showPushSettingsNotice(final Context context, View.OnClickListener okListener, final View.OnClickListener checkListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_push_settings_notice, null);
        dialogView.findViewById(R.id.frameOk).setOnClickListener(okListener);
        dialogView.findViewById(R.id.frameDoNotShowAgain).setOnClickListener(checkListener);
        dialogView.findViewById(R.id.checkDoNotShowAgain).setOnClickListener(checkListener);
        dialogView.findViewById(R.id.frameClose).setOnClickListener((v) -> hideDialog());

        String deviceName = Tools.getDeviceName();
        String textNotifySettingDetectedDialog = context.getResources().getString(R.string.notify_setting_detect_dialog, deviceName);
        ((TextView) dialogView.findViewById(R.id.textTitle)).setText(textNotifySettingDetectedDialog);
        showDialog(context, dialogView, true);
    }

    /**
     * Closes on OK or on a tap on the dimmed background frame; both paths only dismiss.
     */
    public void showScamNotice(final Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_scam_notice, null);
        dialogView.findViewById(R.id.frameOk).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        showDialog(context, dialogView, true);
    }

    /**
     * Try Now dismisses and then calls listener without a null check, so listener must not be
     * null; Close and the background only dismiss.
     */
    public void showDarkModeHint(final Context context, final View.OnClickListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_dark_mode_hint, null);
        dialogView.findViewById(R.id.frameClose).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());

        dialogView.findViewById(R.id.frameTryNow).setOnClickListener((v) -> {
            hideDialog();
            listener.onClick(v);
        });
        showDialog(context, dialogView, true);
    }
    /**
     * Dismissed by a tap on the hint frame itself or on the background.
     */
    public void showPostHint(final Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_post_hint, null);
        dialogView.findViewById(R.id.framePostHint).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());

        showDialog(context, dialogView, true);
    }
    /**
     * Same as showPostHint but with the second tags-hint layout; either frame dismisses.
     */
    public void showTagsHint2(final Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_tags_hint2, null);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.frameTagHint).setOnClickListener((v) -> hideDialog());

        showDialog(context, dialogView, true);
    }

    /**
     * The OK frame and the background both only dismiss.
     */
    public void showTagsHint(final Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_tags_hint, null);
        dialogView.findViewById(R.id.frameOK).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        showDialog(context, dialogView, true);
    }

    /**
     * Each menu entry at index i runs listeners[i], so listeners needs at least as many entries as
     * menus; a shorter array throws ArrayIndexOutOfBoundsException when a later entry is tapped.
     */
    public void showChatRoomMenu(final Context context, String[] menus, final View.OnClickListener... listeners) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_chat_room_function, null);
        ListView listMenu = dialogView.findViewById(R.id.listMenu);
        // A raw ArrayAdapter with the platform's single-text item layout renders each string as
        // one row.
        listMenu.setAdapter(new ArrayAdapter(context, android.R.layout.simple_expandable_list_item_1, menus));
        listMenu.setOnItemClickListener((parent, view, position, id) -> {
            // The menu is dismissed before the listener runs, so a dialog that the listener opens
            // through this helper stays showing.
            hideDialog();
            listeners[position].onClick(view);
        });

        showDialog(context, dialogView, true);
    }

    /**
     * Same card with no moments listener, so a tap on the nickname does nothing.
     */
    public void showContactFunctionDialog(final Context context, Contact contact,
                                          final ArrayList<TagBean> tags,
                                          final View.OnClickListener thumbListener,
                                          final View.OnClickListener tagListener,
                                          final View.OnClickListener shareListener,
                                          final View.OnClickListener favoriteListener,
                                          final View.OnClickListener settingListener,
                                          final View.OnClickListener chatListener,
                                          final View.OnClickListener freeCallListener,
                                          final View.OnClickListener videoCallListener,
                                          boolean specialDialog, String account) {
        // Passes null as momentsListener to the full overload.
        showContactFunctionDialog(context, contact, tags, thumbListener, tagListener, shareListener, favoriteListener,
                settingListener, chatListener, freeCallListener, videoCallListener, null, specialDialog, account);
    }

    /**
     * As above, with momentsListener opening the contact's moments from a tap on the name.
     */
    public void showContactFunctionDialog(final Context context, Contact contact,
                                          final ArrayList<TagBean> tags,
                                          final View.OnClickListener thumbListener,
                                          final View.OnClickListener tagListener,
                                          final View.OnClickListener shareListener,
                                          final View.OnClickListener favoriteListener,
                                          final View.OnClickListener settingListener,
                                          final View.OnClickListener chatListener,
                                          final View.OnClickListener freeCallListener,
                                          final View.OnClickListener videoCallListener,
                                          final View.OnClickListener momentsListener,
                                          boolean specialDialog, String account) {
        // A blocked contact gets the unblock prompt instead of the card, and none of the passed
        // listeners are used.
        if (contact.getBlock()) {
            showUnBlockDialog(context, contact, account);
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_contact, null);
        TextView nickname = dialogView.findViewById(R.id.textNickname);
        TextView accountName = dialogView.findViewById(R.id.textAccount);
        ImageView favorited = dialogView.findViewById(R.id.imgFavorite);
        LinearLayout remarkLayout = dialogView.findViewById(R.id.remarkLayout);
        TextView remarkTxt = dialogView.findViewById(R.id.remarkTxt);
        // The remark row appears only for a non-empty remark; getRemark must not return null, or
        // isEmpty throws.
        if (!contact.getRemark().isEmpty()) {
            remarkLayout.setVisibility(View.VISIBLE);
            remarkTxt.setText(contact.getRemark());
        } else {
            remarkLayout.setVisibility(View.GONE);
        }
        nickname.setText(contact.getNameForDisplay());
        accountName.setText(context.getString(R.string.letstalk_id_text, contact.getAccountName()));
        favorited.setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);

        // The two rows that setTagView fills, in order; tags beyond what fits are replaced by an
        // ellipsis chip.
        LinearLayout[] tagLayouts = new LinearLayout[]{
                dialogView.findViewById(R.id.tagFrame1),
                dialogView.findViewById(R.id.tagFrame2)
        };
        setTagView(context, tagLayouts, tags);
        // The card shows the signed-in user: the avatar comes from the user's own stored
        // thumbnail, and share, favorite, setting, chat and both call buttons are hidden. The
        // hiding steps further down only ever set GONE, so these buttons stay hidden whatever
        // listeners are passed.
        if (contact.getAccountName().equals(account)) {
            // The saved large ("l") thumbnail is used only when a thumb key is stored and the file
            // exists; otherwise ImageCache.getPhoto builds the avatar from the account and
            // nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
                String path = PictureUtil.getMyThumbPath("l", account);
                Bitmap bitmap = ImageCache.getInstance().getBitmap(path, String.valueOf(thumbSize));

                // getBitmap can return null even when the file exists, so the same getPhoto
                // fallback covers a failed decode.
                if (bitmap != null) {
                    ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(bitmap);

                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
                }


            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
            }
            dialogView.findViewById(R.id.imgShare).setVisibility(View.GONE);
            dialogView.findViewById(R.id.imgFavorite).setVisibility(View.GONE);
            dialogView.findViewById(R.id.imgSetting).setVisibility(View.GONE);
            dialogView.findViewById(R.id.textChat).setVisibility(View.GONE);
            dialogView.findViewById(R.id.textFreeCall).setVisibility(View.GONE);
            dialogView.findViewById(R.id.textVideoCall).setVisibility(View.GONE);
        } else if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "l", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "l", account), String.valueOf(thumbSize));

            if (bitmap != null) {
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(bitmap);

            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
        }
        // Tapping the account text copies the contact's account name through the Tools copy
        // helper.
        dialogView.findViewById(R.id.textAccount).setOnClickListener((v) -> {
            Tools.copyLetstalkId(context, contact.getAccountName());
        });
        // A null listener here leaves the view without a handler, and the checks below also hide
        // it.
        dialogView.findViewById(R.id.thumbFrame).setOnClickListener(thumbListener);
        dialogView.findViewById(R.id.tagFrame).setOnClickListener(tagListener);
        dialogView.findViewById(R.id.imgShare).setOnClickListener(shareListener);
        dialogView.findViewById(R.id.imgFavorite).setOnClickListener(favoriteListener);
        dialogView.findViewById(R.id.imgSetting).setOnClickListener(settingListener);
        // The nickname is made tappable only when a moments listener is given, which keeps the
        // two-listener-less overload inert.
        if (momentsListener != null) {
            nickname.setOnClickListener(momentsListener);
        }
        // setOnClickListener(null) still marks the card clickable, so taps on the card are
        // consumed and do not reach frameBackground, whose handler dismisses.
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);
        // With specialDialog, chat is hidden and the free-call button is re-laid out: zero width
        // with weight 1, so it takes the row's free space, centered, with a 48dp end margin.
        if (specialDialog) {
            dialogView.findViewById(R.id.textChat).setVisibility(View.GONE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 48dp to whole pixels by truncation; at density 2.625 that is (int) 126.0 =
            // 126 px, and at 3.0 it is 144 px.
            int h = (int) (48 * (dialogView.getContext().getResources().getDisplayMetrics().density));
            param.setMarginEnd(h);
            param.gravity = Gravity.CENTER;
            param.weight = 1;
            dialogView.findViewById(R.id.textFreeCall).setLayoutParams(param);
        }
        dialogView.findViewById(R.id.textChat).setOnClickListener(chatListener);

        dialogView.findViewById(R.id.textFreeCall).setOnClickListener(freeCallListener);
        dialogView.findViewById(R.id.textVideoCall).setOnClickListener(videoCallListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());

        // Runs after every listener is set, so any null listener ends with its view hidden,
        // whatever specialDialog did to it above.
        if (thumbListener == null) {
            dialogView.findViewById(R.id.thumbFrame).setVisibility(View.GONE);
        }
        if (tagListener == null) {
            dialogView.findViewById(R.id.tagFrame).setVisibility(View.GONE);
        }
        if (shareListener == null) {
            dialogView.findViewById(R.id.imgShare).setVisibility(View.GONE);
        }
        if (favoriteListener == null) {
            dialogView.findViewById(R.id.imgFavorite).setVisibility(View.GONE);
        }
        if (settingListener == null) {
            dialogView.findViewById(R.id.imgSetting).setVisibility(View.GONE);
        }
        if (chatListener == null) {
            dialogView.findViewById(R.id.textChat).setVisibility(View.GONE);
        }
        if (freeCallListener == null) {
            dialogView.findViewById(R.id.textFreeCall).setVisibility(View.GONE);
        }
        if (videoCallListener == null) {
            dialogView.findViewById(R.id.textVideoCall).setVisibility(View.GONE);
        }

        // Cancelable, so the back key also closes the card, besides a tap on the background.
        showDialog(context, dialogView, true);
    }

    /**
     * Lays tags into the given rows from left to right. The available width is the screen width
     * minus 72dp, and each tag costs its text width plus 38dp. When a tag does not fit, the next
     * row starts; past the last row, a single "..." chip is added and the loop stops. Example at
     * density 3 on a 1080 px screen: maxWidth = 864, and a tag with 150 px of text costs 264, so
     * three fit (rest 600, 336, 72) and the fourth opens row two with rest 600. context must be an
     * Activity.
     */
    private void setTagView(Context context, LinearLayout[] tagLayouts, ArrayList<TagBean> tags) {
        String moreTag = "...";
        // One ellipsis view is inflated and reused; each path that adds it breaks out of the loop
        // right after, so it is attached at most once.
        final View moreTagView = LayoutInflater.from(context).inflate(R.layout.item_tag_more, null);
        TextView textTag = moreTagView.findViewById(R.id.tagMoreTitle);
        textTag.setText(moreTag);
        Rect bounds = new Rect();
        Paint textPaint = textTag.getPaint();
        textPaint.getTextBounds(moreTag, 0, moreTag.length(), bounds);
        // The room kept free for the ellipsis chip: the measured width of "..." plus 20dp.
        int moreTagViewWidthOffset = bounds.width() + Tools.dip2px(20);

        DisplayMetrics dm = new DisplayMetrics();
        // The cast throws ClassCastException when the card is opened from a non-Activity context.
        Activity activity = ((Activity) context);
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int offset = Tools.dip2px(24 * 3);
        int maxWidth = dm.widthPixels - offset;
        int rest = maxWidth;
        int currentLineLayout = 0;
        LinearLayout layout = tagLayouts[currentLineLayout];
        for (int i = 0; i < tags.size(); i++) {
            String tagTitle = tags.get(i).getTagName();

            final View v = LayoutInflater.from(context).inflate(R.layout.item_tag, null);
            TextView title = v.findViewById(R.id.tagTitle);
            title.setText(tagTitle);
            Rect tagBounds = new Rect();
            Paint tagTextPaint = title.getPaint();
            tagTextPaint.getTextBounds(tagTitle, 0, tagTitle.length(), tagBounds);
            int tagWidth = tagBounds.width() + Tools.dip2px(38);
            // Uses >= so that a tag exactly filling the remaining width still goes on the current
            // row, leaving rest at 0.
            if (rest - tagWidth >= 0) {
                rest -= tagWidth;
            } else {
                currentLineLayout++;
                // No row is left: the ellipsis goes on the last row, and the tag that did not fit
                // is dropped together with all later tags.
                if (currentLineLayout > tagLayouts.length - 1) {
                    tagLayouts[currentLineLayout - 1].addView(moreTagView);
                    break;
                } else {
                    layout = tagLayouts[currentLineLayout];
                    rest = maxWidth;
                    // A new row starts from the full width, so a single tag wider than maxWidth is
                    // still placed, leaving rest negative.
                    rest -= tagWidth;
                }
            }
            // On the last row, if placing this tag leaves less room than the ellipsis needs and
            // more tags follow, the ellipsis takes this tag's place. The final tag is always
            // placed, since no ellipsis would follow it.
            if (currentLineLayout == tagLayouts.length - 1) {
                if (rest - moreTagViewWidthOffset < 0) {
                    if (tags.size() > 1 && i < (tags.size() - 1)) {
                        layout.addView(moreTagView);
                        break;
                    }
                }
            }


            // Adds the tag to the row that layout currently points at, which the branch above may
            // have just advanced.
            layout.addView(v);
        }


    }

    /**
     * The name comes from the local contact when the user is saved, preferring the edited display
     * name over the display name, and otherwise from the profile's nickname. The chat listener
     * gets no dismiss of its own; only the background closes the card.
     */
    public void showNearbyFunctionDialog(final Context context, UserProfileBean userProfile, final View.OnClickListener chatListener, final View.OnClickListener thumbListener, String account) {
        String name = userProfile.getNickname();
        // Looks the user up in the current account's database; the result is null when the user is
        // not a saved contact, and the profile nickname is then kept.
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userProfile.getUserName());
        if (contact != null) {
            if (!contact.getEditDisplayName().isEmpty()) {
                name = contact.getEditDisplayName();
            } else {
                name = contact.getDisplayName();
            }
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_contact_nearby, null);
        ((TextView) dialogView.findViewById(R.id.textNickname)).setText(name);
        ((TextView) dialogView.findViewById(R.id.textAccount)).setText(context.getString(R.string.letstalk_id_text, userProfile.getUserName()));

        // A non-empty profile photo is loaded from a remote URL; without one, ImageCache.getPhoto
        // builds the avatar from the user name and nickname.
        if (userProfile.getPhoto() != null && !userProfile.getPhoto().isEmpty()) {
            // The URL is the SERVER_S3 format filled with PHOTO_DOC, followed by the profile's
            // photo path.
            String photoFullPath = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + userProfile.getPhoto();
            Tools.displayImageFromUrl(context, (ImageView) dialogView.findViewById(R.id.imgThumb), photoFullPath);
            dialogView.findViewById(R.id.imgThumb).setClipToOutline(true);
        } else {
            Bitmap photo = ImageCache.getInstance().getPhoto(userProfile.getUserName(), userProfile.getNickname());
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
        }
        dialogView.findViewById(R.id.textAccount).setOnClickListener((v) -> {
            Tools.copyLetstalkId(context, userProfile.getUserName());
        });
        dialogView.findViewById(R.id.btnChat).setOnClickListener(chatListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        // Makes the card consume its own taps, so only the surrounding background dismisses.
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);
        dialogView.findViewById(R.id.thumbFrame).setOnClickListener(thumbListener);
        // Without a thumbnail listener the thumbnail frame is hidden instead of being left
        // tappable with nothing to do.
        if (thumbListener == null) {
            dialogView.findViewById(R.id.thumbFrame).setVisibility(View.GONE);
        }
        showDialog(context, dialogView, true);
    }

    /**
     * Card for an account that is not yet a friend, with an add-friend button. Blocked contacts go
     * to the unblock prompt instead; the add-friend listener does not dismiss the card.
     */
    public void showContactNotFriendFunctionDialog(final Context context, Contact contact, final View.OnClickListener addFriendListener, final View.OnClickListener thumbListener, String account) {
        if (contact.getBlock()) {
            showUnBlockDialog(context, contact, account);
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_contact_not_friend, null);
        ((TextView) dialogView.findViewById(R.id.textNickname)).setText(contact.getNameForDisplay());
        ((TextView) dialogView.findViewById(R.id.textAccount)).setText(context.getString(R.string.letstalk_id_text, contact.getAccountName()));
        // Bot accounts first show the placeholder avatar taken from the theme attribute, and then
        // load their remote photo when they have a photo key.
        if (contact.isBotAccount()) {
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                // Glide replaces the placeholder once the remote image arrives, rounds it with
                // GlideRoundTransform(4), and falls back to the placeholder drawable on error.
                GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey()).error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial)).transform(new GlideRoundTransform(4)).into(((ImageView) dialogView.findViewById(R.id.imgThumb)));
            }
        } else if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "l", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(bitmap);
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
        }
        dialogView.findViewById(R.id.textAccount).setOnClickListener((v) -> {
            Tools.copyLetstalkId(context, contact.getAccountName());
        });
        dialogView.findViewById(R.id.btnAddFriend).setOnClickListener(addFriendListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);
        dialogView.findViewById(R.id.thumbFrame).setOnClickListener(thumbListener);
        if (thumbListener == null) {
            dialogView.findViewById(R.id.thumbFrame).setVisibility(View.GONE);
        }
        showDialog(context, dialogView, true);
    }

    /**
     * Send stores the typed text as the button's tag, calls listener, and only then dismisses;
     * listener must not be null. Cancel only dismisses.
     */
    public void showCommnentInputDialog(final Context context, final View.OnClickListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_input_comment, null);
        EditText inputMessageEdt = dialogView.findViewById(R.id.inputMessageEdt);
        dialogView.findViewById(R.id.btnSend).setOnClickListener((v) -> {

            // The text travels in the view's tag, so the listener reads it with (String)
            // v.getTag(); an empty field gives "".
            v.setTag(inputMessageEdt.getText().toString());
            listener.onClick(v);
            hideDialog();
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener((v) -> hideDialog());

        // Forces the soft keyboard to stay open while the field has focus; it reads the shared
        // dialog field at the moment focus arrives.
        dialogView.findViewById(R.id.inputMessageEdt).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        showDialog(context, dialogView, true);
        // Focus is requested only after showDialog has stored the new dialog, so the focus
        // listener sets the keyboard mode on this dialog's window and not on an earlier one.
        inputMessageEdt.requestFocus();
    }
    /**
     * hintMessage is used both as the field's hint and as the dialog title. Both listeners run
     * before the dismiss, and neither is null-checked, so both must be given; Send passes the text
     * in the button's tag, as in the comment dialog.
     */
    public void showOpenTextInputDialog(final Context context, final String hintMessage, final View.OnClickListener listener, final View.OnClickListener cancelListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_open_text_input, null);
        EditText inputMessageEdt = dialogView.findViewById(R.id.inputMessageEdt);
        inputMessageEdt.setHint(hintMessage);
        ((TextView) dialogView.findViewById(R.id.dialogTitle)).setText(hintMessage);

        dialogView.findViewById(R.id.btnSend).setOnClickListener((v) -> {
            v.setTag(inputMessageEdt.getText().toString());
            listener.onClick(v);
            hideDialog();
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener((v) -> {
            cancelListener.onClick(v);
            hideDialog();
        });

        // Keeps the keyboard up on focus; as in the comment dialog, it relies on focus being
        // requested after showDialog.
        inputMessageEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        showDialog(context, dialogView, true);
        inputMessageEdt.requestFocus();
    }

    /**
     * Card for a bot contact: a blocked one goes to the unblock prompt. The avatar starts as the
     * theme's placeholder and is replaced by the remote bot photo when a photo key exists.
     */
    public void showBotContactFunctionDialog(final Context context, Contact contact, final View.OnClickListener favoriteListener, final View.OnClickListener settingListener, final View.OnClickListener chatListener, final View.OnClickListener shareListener, boolean specialDialog, String account) {
        if (contact.getBlock()) {
            showUnBlockDialog(context, contact, account);
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_bot_contact, null);
        ((TextView) dialogView.findViewById(R.id.textNickname)).setText(contact.getNameForDisplay());
        ((TextView) dialogView.findViewById(R.id.textAccount)).setText(context.getString(R.string.letstalk_id_text, contact.getAccountName()));
        ((ImageView) dialogView.findViewById(R.id.imgFavorite)).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);

        ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
        if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
            GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey()).error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial)).transform(new GlideRoundTransform(4)).into(((ImageView) dialogView.findViewById(R.id.imgThumb)));
        }
        dialogView.findViewById(R.id.textAccount).setOnClickListener((v) -> {
            Tools.copyLetstalkId(context, contact.getAccountName());
        });
        dialogView.findViewById(R.id.imgSetting).setOnClickListener(settingListener);
        dialogView.findViewById(R.id.imgFavorite).setOnClickListener(favoriteListener);
        dialogView.findViewById(R.id.imgShare).setOnClickListener(shareListener);
        // With specialDialog the chat button is hidden.
        if (specialDialog) {
            dialogView.findViewById(R.id.textChat).setVisibility(View.GONE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            int h = (int) (48 * (dialogView.getContext().getResources().getDisplayMetrics().density));
            param.setMarginEnd(h);
            param.gravity = Gravity.CENTER;
            param.weight = 1;

        }
        // Chat is wired even when hidden above; a hidden view never receives the tap.
        dialogView.findViewById(R.id.textChat).setOnClickListener(chatListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);
        showDialog(context, dialogView, true);
    }

    /**
     * Every custom-layout dialog goes through here: it dismisses the previous dialog, builds a new
     * Dialog with the given cancelable flag and no title bar, and stores it in the dialog field.
     * It sets the window attributes' width to the display width, clears the window background, and
     * shows the dialog.
     */
    private void showDialog(Context context, View dialogView, boolean cancelable) {
        // The previous dialog is dismissed first, because the field is about to be overwritten; a
        // dialog still showing would otherwise be left open with nothing able to close it.
        hideDialog();
        final WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        Point displaySize = new Point();
        // Display.getSize reports the width in pixels that is used as the dialog width below.
        display.getSize(displaySize);

        dialog = new Dialog(context);
        dialog.setCancelable(cancelable);
        // Must come before setContentView: the platform rejects window features requested after
        // content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = displaySize.x;

        // Transparent window background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

    }

    /**
     * The signed-in user's own card. It is not cancelable by back; a tap on the background
     * dismisses, while the camera and edit listeners do not.
     */
    public void showProfileFunctionDialog(final Context context, final View.OnClickListener editListener, final View.OnClickListener cameraListener, String account) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_profile, null);
        if (PreferenceUtil.getInstance().getThumbKey(account) != null && !PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
            // The medium ("m") thumbnail is decoded asynchronously on the shared executor with
            // size argument 70, so the image may appear after the dialog is already visible;
            // without a stored thumb key the layout's default image stays.
            ImageCache.getInstance().newOriginalTask((ImageView) dialogView.findViewById(R.id.imgThumb)).executeOnExecutor(Executors.getInstance(), PictureUtil.getMyThumbPath("m", account), String.valueOf(70));
        }

        ((TextView) dialogView.findViewById(R.id.textNickname)).setText(PreferenceUtil.getInstance().getNickName(account));

        ((TextView) dialogView.findViewById(R.id.textAccount)).setText(context.getString(R.string.letstalk_id_text, account));
        dialogView.findViewById(R.id.textAccount).setOnClickListener((v) -> {
            Tools.copyLetstalkId(context, account);
        });
        dialogView.findViewById(R.id.imgCamera).setOnClickListener(cameraListener);
        dialogView.findViewById(R.id.imgEdit).setOnClickListener(editListener);

        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());

        showDialog(context, dialogView, false);


    }

    /**
     * Not cancelable, so the user has to choose one of the two buttons wired by
     * initAppLockHintEvent.
     */
    public void showAppLockHint(Activity activity) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_applock_hint_layout, null);
        initAppLockHintEvent(activity, dialogView);

        showDialog(activity, dialogView, false);
    }

    /**
     * Not cancelable: only the button closes it.
     */
    public void showOneOptionDialog(Context context, String title, String msg, String btn, DialogInterface.OnClickListener listener) {
        showOneOptionDialog(context, title, msg, btn, listener, false);
    }

    /**
     * Not cancelable: only one of the two buttons closes it.
     */
    public void showTwoOptionDialog(Context context, String title, String msg, String b1, String b2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        showTwoOptionDialog(context, title, msg, b1, b2, listener1, listener2, false);
    }

    /**
     * Uses the platform alert layout styled by the customDialogStyleMoreWidth theme attribute
     * instead of showDialog. Any earlier dialog is not dismissed first; the field now refers to
     * this one. Button taps dismiss the dialog through AlertDialog itself before or alongside the
     * listener.
     */
    public void showTwoOptionDialog(Context context, String title, String msg, String b1, String b2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2, boolean cancelable) {
        dialog = new AlertDialog.Builder(context, Tools.getResourceId(context, R.attr.customDialogStyleMoreWidth))
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(b1, listener1)
                .setNegativeButton(b2, listener2).setCancelable(cancelable).show();
    }


    /**
     * Single-button AlertDialog with the same style; a null listener still lets the button dismiss
     * the dialog.
     */
    public void showOneOptionDialog(Context context, String title, String msg, String btn, DialogInterface.OnClickListener listener, boolean cancelable) {
        dialog = new AlertDialog.Builder(context, Tools.getResourceId(context, R.attr.customDialogStyleMoreWidth))
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn, listener).setCancelable(cancelable)
                .show();
    }

    /**
     * Passes -1 for every background, which keeps each button's layout default, and null as tip,
     * which hides the tip line.
     */
    public void showThreeOptionDialog(Context context, String title, String msg, String b1, String b2, String b3, View.OnClickListener ocl1, View.OnClickListener ocl2, View.OnClickListener ocl3, boolean cancelable) {
        showThreeOptionDialog(context, title, msg, b1, b2, b3, ocl1, ocl2, ocl3, -1, -1, -1, cancelable, null);
    }

    /**
     * Fills the three-button layout, wires the buttons and shows the dialog; any null label hides
     * its button.
     */
    public void showThreeOptionDialog(final Context context, final String title, final String msg, final String b1, final String b2, final String b3, final View.OnClickListener ocl1, final View.OnClickListener ocl2, final View.OnClickListener ocl3, int backgroundList1, int backgroundList2, int backgroundList3, boolean cancelable, String tip) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_layout, null);
        initCustomDialog(dialogView, title, msg, b1, b2, b3, backgroundList1, backgroundList2, backgroundList3, tip);
        initCustomDialogEvent(dialogView, ocl1, ocl2, ocl3);
        showDialog(context, dialogView, cancelable);
    }

    /**
     * Four-button form of the same flow, using its own layout and its own init helpers.
     */
    public void showFourOptionDialog(final Context context, final String title, final String msg, final String b1, final String b2, final String b3, final String b4, final View.OnClickListener ocl1, final View.OnClickListener ocl2, final View.OnClickListener ocl3, final View.OnClickListener ocl4, int backgroundList1, int backgroundList2, int backgroundList3, int backgroundList4, boolean cancelable) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_layout_4, null);
        initCustomDialog4(dialogView, title, msg, b1, b2, b3, b4, backgroundList1, backgroundList2, backgroundList3, backgroundList4, cancelable);
        initCustomDialogEvent4(dialogView, ocl1, ocl2, ocl3, ocl4);
        showDialog(context, dialogView, cancelable);
    }

    /**
     * Defaults cancelable to false.
     */
    public void showThreeOptionDialog(final Context context, final String title, final String msg, final String b1, final String b2, final String b3, final View.OnClickListener ocl1, final View.OnClickListener ocl2, final View.OnClickListener ocl3) {
        showThreeOptionDialog(context, title, msg, b1, b2, b3, ocl1, ocl2, ocl3, false);
    }

    /**
     * Each button dismisses the dialog first and then calls its listener, if given, with the
     * button itself; findViewById on a view matching the id returns that view. A null listener
     * makes the button a plain close button.
     */
    public void initCustomDialogEvent(final View dialogView, final View.OnClickListener ocl1, final View.OnClickListener ocl2, final View.OnClickListener ocl3) {
        dialogView.findViewById(R.id.btn1).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl1 != null) {
                ocl1.onClick(v.findViewById(R.id.btn1));
            }
        });
        dialogView.findViewById(R.id.btn2).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl2 != null) {
                ocl2.onClick(v.findViewById(R.id.btn2));
            }
        });
        dialogView.findViewById(R.id.btn3).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl3 != null) {
                ocl3.onClick(v.findViewById(R.id.btn3));
            }
        });
    }

    /**
     * Same pattern for four buttons: dismiss first, then the optional listener with the button
     * view.
     */
    public void initCustomDialogEvent4(final View dialogView, final View.OnClickListener ocl1, final View.OnClickListener ocl2, final View.OnClickListener ocl3, final View.OnClickListener ocl4) {
        dialogView.findViewById(R.id.btn1).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl1 != null) {
                ocl1.onClick(v.findViewById(R.id.btn1));
            }
        });
        dialogView.findViewById(R.id.btn2).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl2 != null) {
                ocl2.onClick(v.findViewById(R.id.btn2));
            }
        });
        dialogView.findViewById(R.id.btn3).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl3 != null) {
                ocl3.onClick(v.findViewById(R.id.btn3));
            }
        });
        dialogView.findViewById(R.id.btn4).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }

            if (ocl4 != null) {
                ocl4.onClick(v.findViewById(R.id.btn4));
            }
        });
    }


    /**
     * A null title hides the title, a null tip hides the tip line, and a null message leaves the
     * layout's own text. The content frame is hidden only when title, message and tip are all
     * null. A null label hides its button, and -1 for a background keeps the layout's default.
     */
    public void initCustomDialog(View dialogView, String title, String msg, String b1, String b2, String b3, int backgroundList1, int backgroundList2, int backgroundList3, String tip) {


        if (title == null) {
            dialogView.findViewById(R.id.textTitle).setVisibility(View.GONE);

        } else {
            ((TextView) dialogView.findViewById(R.id.textTitle)).setText(title);
        }

        if (msg != null) {

            ((TextView) dialogView.findViewById(R.id.textContent)).setText(msg);
        }
        if (tip != null) {
            ((TextView) dialogView.findViewById(R.id.textTip)).setText(tip);
        } else {
            dialogView.findViewById(R.id.textTip).setVisibility(View.GONE);

        }
        // For example, title "Delete?" with a null message still shows the frame with the title
        // only.
        if (tip == null && msg == null && title == null) {
            dialogView.findViewById(R.id.contentFrame).setVisibility(View.GONE);
        }

        if (b1 != null) {
            ((Button) dialogView.findViewById(R.id.btn1)).setText(b1);
            if (backgroundList1 != -1) {
                dialogView.findViewById(R.id.btn1).setBackgroundResource(backgroundList1);
            }
        } else {
            dialogView.findViewById(R.id.btn1).setVisibility(View.GONE);
        }
        if (b2 != null) {
            ((Button) dialogView.findViewById(R.id.btn2)).setText(b2);
            if (backgroundList2 != -1) {
                dialogView.findViewById(R.id.btn2).setBackgroundResource(backgroundList2);
            }
        } else {
            dialogView.findViewById(R.id.btn2).setVisibility(View.GONE);
        }
        if (b3 != null) {
            ((Button) dialogView.findViewById(R.id.btn3)).setText(b3);
            if (backgroundList3 != -1) {
                dialogView.findViewById(R.id.btn3).setBackgroundResource(backgroundList3);
            }
        } else {
            dialogView.findViewById(R.id.btn3).setVisibility(View.GONE);
        }

    }


    /**
     * Same rules as initCustomDialog without a tip line: the content frame is hidden once both
     * title and message are null.
     */
    public void initCustomDialog4(View dialogView, String title, String msg, String b1, String b2, String b3, String b4, int backgroundList1, int backgroundList2, int backgroundList3, int backgroundList4, boolean cancelable) {

        if (title == null) {
            dialogView.findViewById(R.id.textTitle).setVisibility(View.GONE);

        } else {
            ((TextView) dialogView.findViewById(R.id.textTitle)).setText(title);
        }

        if (msg != null) {

            ((TextView) dialogView.findViewById(R.id.textContent)).setText(msg);
        }
        if (msg == null && title == null) {
            dialogView.findViewById(R.id.contentFrame).setVisibility(View.GONE);
        }

        if (b1 != null) {
            ((Button) dialogView.findViewById(R.id.btn1)).setText(b1);
            if (backgroundList1 != -1) {
                dialogView.findViewById(R.id.btn1).setBackgroundResource(backgroundList1);
            }
        } else {
            dialogView.findViewById(R.id.btn1).setVisibility(View.GONE);
        }
        if (b2 != null) {
            ((Button) dialogView.findViewById(R.id.btn2)).setText(b2);
            if (backgroundList2 != -1) {
                dialogView.findViewById(R.id.btn2).setBackgroundResource(backgroundList2);
            }
        } else {
            dialogView.findViewById(R.id.btn2).setVisibility(View.GONE);
        }
        if (b3 != null) {
            ((Button) dialogView.findViewById(R.id.btn3)).setText(b3);
            if (backgroundList3 != -1) {
                dialogView.findViewById(R.id.btn3).setBackgroundResource(backgroundList3);
            }
        } else {
            dialogView.findViewById(R.id.btn3).setVisibility(View.GONE);
        }
        if (b4 != null) {
            ((Button) dialogView.findViewById(R.id.btn4)).setText(b4);
            if (backgroundList4 != -1) {
                dialogView.findViewById(R.id.btn4).setBackgroundResource(backgroundList4);
            }
        } else {
            dialogView.findViewById(R.id.btn4).setVisibility(View.GONE);
        }
    }

    /**
     * Enable dismisses and opens SetAppLockActivity, through BaseActivity.goActivity when the
     * activity is one and otherwise with startActivity and a slide-in animation. Not Enable only
     * dismisses.
     */
    public void initAppLockHintEvent(final Activity activity, View view) {
        view.findViewById(R.id.btnEnable).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }
            Intent intent = new Intent(activity, SetAppLockActivity.class);
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).goActivity(intent);
            } else {
                activity.startActivity(intent);
                // Must run right after startActivity to apply to that transition.
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        view.findViewById(R.id.btnNotEnable).setOnClickListener((v) -> {
            if (dialog != null) {
                hideDialog();
            }
            if (activity instanceof MainActivity) {

            }
        });


    }

    /**
     * Each listener runs before the dismiss and is called without a null check, so both must be
     * given.
     */
    public void showCameraFunctionDialog(Context context, View.OnClickListener takePictureListener, View.OnClickListener recordVideoListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_camera_functions, null);
        view.findViewById(R.id.btnTakePicture).setOnClickListener((v) -> {
            takePictureListener.onClick(v);
            hideDialog();
        });
        view.findViewById(R.id.btnRecordVideo).setOnClickListener((v) -> {
            recordVideoListener.onClick(v);
            hideDialog();
        });
        showDialog(context, view, true);
    }

    /**
     * Same as the camera menu: audio or video listener first, then dismiss; both must be non-null.
     */
    public void showCallFunctionDialog(Context context, View.OnClickListener audioCallListener, View.OnClickListener videoCallListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_functions, null);
        view.findViewById(R.id.btnAudioCall).setOnClickListener((v) -> {
            audioCallListener.onClick(v);
            hideDialog();
        });
        view.findViewById(R.id.btnVideoCall).setOnClickListener((v) -> {
            videoCallListener.onClick(v);
            hideDialog();
        });
        showDialog(context, view, true);
    }

    /**
     * The group name string and memCount are shown exactly as passed; there is no title extraction
     * and no zero-to-one adjustment, unlike the other group cards. The add button's listener does
     * not dismiss.
     */
    public void showGroupInviteDialog(Context context, long groupId, String photoKey, String groupNameJson, int memCount, final View.OnClickListener addGroupListener, String account) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_group_invite, null);
        ((TextView) dialogView.findViewById(R.id.textGroupName)).setText(groupNameJson);
        ((TextView) dialogView.findViewById(R.id.textMemberCount)).setText(context.getString(R.string.text_card_member, memCount));

        if (photoKey != null && !photoKey.isEmpty()) {
            // photoKey itself is handed to getBitmap as the path; a null result falls back to
            // getGroupPhoto with the group id and the name string.
            Bitmap bitmap = ImageCache.getInstance().getBitmap(photoKey, String.valueOf(thumbSize));
            if (bitmap != null) {
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(bitmap);
            } else {
                Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupId, groupNameJson);
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupId, groupNameJson);
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
        }
        dialogView.findViewById(R.id.btnAddFriend).setOnClickListener(addGroupListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);
        showDialog(context, dialogView, true);
    }

    /**
     * The name is taken from the group's stored JSON through getGroupName, and the member count
     * goes through getMemberCount. Join, reject and block get the caller's listeners without a
     * dismiss, so those listeners must close the card themselves if needed.
     */
    public void showInvitingGroupDialog(Context context, GroupInfo groupInfo, final View.OnClickListener thumbListener, final View.OnClickListener joinListener, final View.OnClickListener rejectListener, final View.OnClickListener blockListener, String account) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_inviting_group, null);
        ((TextView) dialogView.findViewById(R.id.textGroupName)).setText(getGroupName(groupInfo.getGroupName()));
        ((TextView) dialogView.findViewById(R.id.textMemberCount)).setText(getMemberCount(context, groupInfo));

        // The large ("l") group thumbnail is used only when a photo key exists and the file is on
        // disk; otherwise getGroupPhoto builds the avatar from the id and title.
        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "l", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(bitmap);
            } else {
                Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
        }
        dialogView.findViewById(R.id.thumbFrame).setOnClickListener(thumbListener);
        dialogView.findViewById(R.id.frameGroupJoin).setOnClickListener(joinListener);
        dialogView.findViewById(R.id.frameGroupBlock).setOnClickListener(blockListener);
        dialogView.findViewById(R.id.frameGroupReject).setOnClickListener(rejectListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);

        showDialog(context, dialogView, true);
    }

    /**
     * Card for a joined group, with tags laid out by setTagView as on the contact card. Unlike the
     * contact card, null listeners do not hide their views here.
     */
    public void showGroupContactDialog(Context context, GroupInfo groupInfo, ArrayList<TagBean> tags, View.OnClickListener thumbListener, View.OnClickListener tagListener, final View.OnClickListener settingListener, final View.OnClickListener favoriteListener, final View.OnClickListener chatListener, final View.OnClickListener memberListener, String account) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_group, null);

        ((TextView) dialogView.findViewById(R.id.textGroupName)).setText(getGroupName(groupInfo.getGroupName()));
        ((TextView) dialogView.findViewById(R.id.textMemberCount)).setText(getMemberCount(context, groupInfo));
        ((ImageView) dialogView.findViewById(R.id.imgFavorite)).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
        LinearLayout[] tagLayouts = new LinearLayout[]{
                dialogView.findViewById(R.id.tagFrame1),
                dialogView.findViewById(R.id.tagFrame2)
        };
        setTagView(context, tagLayouts, tags);

        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "l", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(bitmap);
            } else {
                Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            ((ImageView) dialogView.findViewById(R.id.imgThumb)).setImageBitmap(photo);
        }
        dialogView.findViewById(R.id.thumbFrame).setOnClickListener(thumbListener);
        dialogView.findViewById(R.id.tagFrame).setOnClickListener(tagListener);

        dialogView.findViewById(R.id.imgFavorite).setOnClickListener(favoriteListener);
        dialogView.findViewById(R.id.imgSetting).setOnClickListener(settingListener);
        dialogView.findViewById(R.id.textChat).setOnClickListener(chatListener);
        dialogView.findViewById(R.id.textMember).setOnClickListener(memberListener);
        dialogView.findViewById(R.id.frameBackground).setOnClickListener((v) -> hideDialog());
        dialogView.findViewById(R.id.cardViewBackground).setOnClickListener(null);

        showDialog(context, dialogView, true);
    }

    /**
     * Asks whether to unblock. OK starts unblockContact; Cancel has no listener, so AlertDialog
     * only closes the prompt. The prompt is stored in the shared field.
     */
    private void showUnBlockDialog(final Context context, final Contact contact, final String account) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.who_be_block, contact.getNameForDisplay()))
                .setMessage(context.getString(R.string.unblock_tip_alert, contact.getNameForDisplay(), contact.getNameForDisplay()))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unblockContact(context, contact, account);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * A member count of 0 is shown as 1, so a group with no recorded members still reads as having
     * one; 5 stays 5.
     */
    private String getMemberCount(Context context, GroupInfo groupInfo) {
        int memSize = groupInfo.getMemberCount();
        if (memSize == 0) {
            memSize = 1;
        }
        return context.getString(R.string.text_card_member, memSize);
    }

    /**
     * Reads the "title" member when groupName holds a JSON object. Any failure, such as plain
     * text, a missing title or a null input, returns the input unchanged: {"title":"Team"} gives
     * "Team", and "Team" gives "Team".
     */
    private String getGroupName(String groupName) {
        String groupName2 = groupName;
        try {
            groupName2 = new JsonParser().parse(groupName).getAsJsonObject().get("title").getAsString();
        } catch (Exception e) {

        }

        return groupName2;
    }

    /**
     * context must be a BaseActivity, for the progress dialog and the toasts. A one-element
     * request array is sent, and the local state changes only when the server lists this target
     * among its successes.
     */
    private void unblockContact(Context context, Contact contact, String account) {
        ((BaseActivity) context).showProgressDialog();
        JSONArray jArry = new JSONArray();
        try {
            JSONObject param = new JSONObject();
            // Bots are identified by their bot account id, people by their user id; the same
            // choice is repeated when reading the reply.
            param.put("contactType", contact.isBotAccount() ? "bot" : "person");
            param.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            // isBlock is 0 for this unblock request.
            param.put("isBlock", 0);
            jArry.put(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request runs on the IO scheduler, and its result is handled on the main thread,
        // where the toasts, progress dialog and database updates run.
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jArry)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (result) -> {
                            try {
                                // A status other than 1 shows the service-error toast; a missing
                                // status throws JSONException and falls into the catch below,
                                // which shows the same toast.
                                if (result.getInt("status") == 1) {
                                    JSONArray array = result.getJSONObject("message").getJSONArray("successes");
                                    // Only a confirmed id changes local state; if the id is
                                    // missing from successes, nothing is updated and no toast is
                                    // shown.
                                    if (Tools.isContains(array, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                                        // Keeps the contact's current status and clears only the
                                        // block flag in the database, before the in-memory object
                                        // is updated.
                                        SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), false);
                                        contact.setBlock(false);
                                        // Adds the now-unblocked contact to the shared in-memory
                                        // contact data for this account.
                                        GlobalData.getInstance(account).addContact(contact);

                                    }

                                } else {
                                    ((BaseActivity) context).showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                }
                            } catch (Exception e) {
                                ((BaseActivity) context).showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                // Reply-parsing failures are also recorded to Firebase
                                // Crashlytics, besides the toast.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            ((BaseActivity) context).hideProgressDialog();
                        }, (error) -> {
                            ((BaseActivity) context).hideProgressDialog();
                            ((BaseActivity) context).showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                );
    }

    /**
     * Dismisses the stored dialog only when it is showing and prints any exception thrown by
     * dismiss instead of passing it on; dismissing after the owning window has gone can throw. The
     * field keeps its value, so later calls find it no longer showing and do nothing.
     */
    public synchronized void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * New-style two-button dialog: optional icon beside the title (0 for none), a null message
     * hides the content text. Each button dismisses the dialog first and then calls its listener,
     * which may be null.
     */
    public void showNewTwoOptionDialog(Context context, String title, int iconRes, String msg,
                                       String b1, String b2,
                                       View.OnClickListener ocl1, View.OnClickListener ocl2, boolean cancelable) {
        DialogNewStyleTwoOptionBinding binding = DialogNewStyleTwoOptionBinding.inflate(LayoutInflater.from(context));
        if (title == null) {
            binding.frameTitle.setVisibility(View.GONE);
        } else {
            binding.textTitle.setText(title);
            // The icon is drawn at the start of the title only when a title is shown; with a null
            // title, iconRes is ignored.
            binding.textTitle.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        if (msg == null) {
            binding.textContent.setVisibility(View.GONE);
        } else {
            binding.textContent.setText(msg);
        }
        binding.btnAction1.setText(b1);
        binding.btnAction2.setText(b2);
        binding.btnAction1.setOnClickListener((v) -> {
            hideDialog();
            if (ocl1 != null) {
                ocl1.onClick(v);
            }
        });
        binding.btnAction2.setOnClickListener((v) -> {
            hideDialog();
            if (ocl2 != null) {
                ocl2.onClick(v);
            }
        });
        // Without cancelable, a tap on the background does nothing and only the two buttons close
        // the dialog, since showDialog also disables back.
        if (cancelable) {
            binding.frameBackground.setOnClickListener((v) -> hideDialog());
        }
        showDialog(context, binding.getRoot(), cancelable);
    }

    /**
     * Message-only form: no title, cancelable.
     */
    public void showNewTwoOptionDialog(Context context, String msg, String b1, String b2,
                                       View.OnClickListener ocl1, View.OnClickListener ocl2) {
        showNewTwoOptionDialog(context, null, 0, msg, b1, b2, ocl1, ocl2, true);
    }

    /**
     * Shown after a wallet transfer went through. The button opens the transaction details
     * through the caller's listener, which also hides the dialog.
     */
    public void showPayTransferSuccessDialog(Context context, View.OnClickListener detailListener) {
        DialogNewStyleOneOptionBinding binding = DialogNewStyleOneOptionBinding.inflate(LayoutInflater.from(context));
        binding.textTitle.setText(R.string.title_pay_transfer);
        binding.textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_sign_success, 0, 0, 0);
        // The title alone carries the message, so the content text is hidden.
        binding.textContent.setVisibility(View.GONE);
        binding.btnAction.setText(R.string.title_transaction_details);
        binding.btnAction.setOnClickListener(detailListener);
        // A tap outside the card only dismisses, without opening the details.
        binding.frameBackground.setOnClickListener((v) -> hideDialog());
        showDialog(context, binding.getRoot(), true);
    }
}
