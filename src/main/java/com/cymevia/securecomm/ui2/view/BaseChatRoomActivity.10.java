package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.giphy.sdk.core.models.Media;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseChatRoomActivity extends BaseActivity implements
        IBaseChatRoomView,
        View.OnTouchListener,
        TextWatcher,
        SensorEventListener,
        View.OnLayoutChangeListener {

    protected Activity mActivity;
    protected ImageView btnSend;
    protected ImageView btnSendBurn;
    protected ImageButton chatMoreFeatureImgBtn;

    protected boolean needShowAccessLocationPermission = false;
    protected boolean needShowAccessLocationService = false;
    protected boolean userDenyAllowPermission = false;

    protected int burnFeatureIndex = -1;

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the result API requires. A denial sets a sticky flag, and nothing in this class resets it.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    userDenyAllowPermission = true;
                }
            });


    /**
     * Returns true only when fine-location permission is granted and at least one provider is on.
     * Every other path shows the explanation dialog or launches the system request, then returns
     * false.
     */
    protected boolean checkPermissionAndServiceOfLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isOpenGpsLocationService()){
                // The two flags are kept mutually exclusive so that showRequestInfoUI picks one
                // message and goToSettingsAction picks one action.
                needShowAccessLocationPermission = false;
                needShowAccessLocationService = true;
                showRequestInfoUI();
            }else {
                return true;
            }
        } else {
            // The system reports a rationale only after an earlier denial. It reports none on the
            // first request and none after the user chooses not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                needShowAccessLocationPermission = true;
                needShowAccessLocationService = false;
                showRequestInfoUI();
            } else {
                // Without a rationale, a denial already seen in this activity means the system
                // prompt may not appear again, so the dialog is shown instead of relaunching the
                // request.
                if (userDenyAllowPermission){
                    needShowAccessLocationPermission = true;
                    needShowAccessLocationService = false;
                    showRequestInfoUI();
                }else {
                    requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                }

            }
        }
        return false;
    }

    /**
     * Either provider counts, so a device with only network location enabled passes the check.
     */
    protected boolean isOpenGpsLocationService() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }
    /**
     * The "package:" URI opens this app's own details page, where the user can grant the
     * permission by hand.
     */
    public static void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void goToSettingsAction() {
        // This is checked first because after a denial needShowAccessLocationPermission is also
        // true. Checking it first sends the user to the settings prompt rather than re-launching a
        // request the system may ignore.
        if (userDenyAllowPermission){
            promptUserGoSettingPermission(getString(R.string.item_enable_location_text));
        }else if (needShowAccessLocationPermission){
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }else if(needShowAccessLocationService){
            openGPSLocationSetting();
        }
    }

    private void openGPSLocationSetting() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * If neither flag is set the message stays empty. The settings button routes through
     * goToSettingsAction. The OK button opens the share-location screen whichever flag is set.
     */
    protected void showRequestInfoUI() {
        String message = "";
        if (needShowAccessLocationPermission){
            message = getString(R.string.item_enable_location_text);
        } else if (needShowAccessLocationService){
            message = getString(R.string.item_enable_location_service_text);
        }
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(message)
                .setNegativeButton(getString(R.string.title_setting), (dialog, which) -> goToSettingsAction())
                .setPositiveButton(getString(R.string.btn_remind_ok), (dialog, which) -> goShareLocation())
                .show();
    }

    protected abstract void updateChatWallpaper(boolean isUpdate);

    public enum QuickChatType{
        TYPE_ONE_ROW,
        TYPE_GRID,
        TYPE_GONE
    }
    protected void goShareLocation() {
        Intent intent = new Intent(mActivity, ShareMyLocationActivity.class);
        // The menu is reset to Normal before leaving, and the result comes back under request code
        // 77.
        showMenu(MenuState.Normal);
        goActivityForResult(intent, 77);
    }

    /**
     * Fills bar slots 0 to 5 in list order, and missing entries become None, which hides that
     * slot's image. View ids are looked up by the names "feature{i}Layout", "feature{i}Img" and
     * "feature{i}Prompt". An id the layout lacks resolves to no view, and setFeatureRes then
     * returns early. Bar slots get no title view.
     */
    public void handleFeatureBarLayout(ArrayList<ConstantUtil.ChatroomFeature> availableFeatures) {
        for (int i = 0; i < 6; i++) {
            ConstantUtil.ChatroomFeature feature = availableFeatures.size() > i ? availableFeatures.get(i) : ConstantUtil.ChatroomFeature.None;
            String layoutId = "feature" + i + "Layout";
            String imgId = "feature" + i + "Img";
            String promptId = "feature" + i + "Prompt";
            // Set feature item
            setFeatureRes(feature, findViewById(getResources().getIdentifier(layoutId, "id", getPackageName())),
                    findViewById(getResources().getIdentifier(imgId, "id", getPackageName())),
                    findViewById(getResources().getIdentifier(promptId, "id", getPackageName())),
                    null);
            // With more than six features the overflow button appears and slots 6 to 9 are filled.
            // For example, 8 features fill slots 6 and 7 and leave 8 and 9 as None.
            if (availableFeatures.size() > 6) {
                chatMoreFeatureImgBtn.setVisibility(View.VISIBLE);
                handleMoreFeatureLayout(availableFeatures);
            } else {
                chatMoreFeatureImgBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For each known feature this sets the icon, hides the prompt, and sets the title when a title
     * view is given. It also tags the layout with the feature so the shared click listener can
     * tell which slot was tapped.
     */
    private void setFeatureRes(ConstantUtil.ChatroomFeature feature, RelativeLayout layout, ImageButton btn, View promptLayout, TextView titleTv) {
        if (btn == null) return;

        // The image is made non-clickable so taps fall through to the parent layout, which carries
        // the listener.
        btn.setClickable(false);
        switch (feature) {
            case Camera:
                btn.setImageResource(R.drawable.ic_icon_chat_camera);
                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Camera);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case Photo:
                btn.setImageResource(R.drawable.ic_icon_chat_photo);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Photo);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case QuickChat:
                btn.setImageResource(R.drawable.ic_icon_chat_switchchat_outlined);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.QuickChat);
                layout.setOnClickListener(featureOnClickListener);
                break;


            case Call:
                btn.setImageResource(R.drawable.ic_icon_chat_call);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Call);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case Schedule:
                btn.setImageResource(R.drawable.ic_icon_chat_schedule_outlined);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Schedule);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case Burn:
                btn.setImageResource(R.drawable.ic_icon_chat_burn_outlined);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Burn);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case Kanban:
                btn.setImageResource(R.drawable.ic_icon_chat_kanban);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Kanban);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case Location:
                btn.setImageResource(R.drawable.ic_icon_contact_location);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText(R.string.item_share_location);

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Location);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case Contact:
                btn.setImageResource(R.drawable.ic_icon_chat_sharecontact);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText(R.string.btn_string_contact);

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Contact);
                layout.setOnClickListener(featureOnClickListener);
                break;

            case File:
                btn.setImageResource(R.drawable.ic_icon_chat_file);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText(R.string.title_select_file);

                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.File);
                layout.setOnClickListener(featureOnClickListener);
                break;
            case Safebox:
                btn.setImageResource(R.drawable.ic_icon_chat_safebox);

                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText(R.string.safebox_title);
                layout.setTag(R.id.tag_chat_feature, ConstantUtil.ChatroomFeature.Safebox);
                layout.setOnClickListener(featureOnClickListener);
                break;
            // None and any unlisted feature hide the image and attach no tag or listener.
            default:
                btn.setVisibility(View.INVISIBLE);
                if (promptLayout != null) promptLayout.setVisibility(View.INVISIBLE);
                if (titleTv != null) titleTv.setText("");
                break;
        }
    }

    /**
     * Overflow slots 6 to 9 use "feature{i}Title" views in place of prompts. Features past index 9
     * are never shown.
     */
    private void handleMoreFeatureLayout(ArrayList<ConstantUtil.ChatroomFeature> availableFeatures) {
        for (int i = 6; i < 10; i++) {
            ConstantUtil.ChatroomFeature item = availableFeatures.size() > i ? availableFeatures.get(i) : ConstantUtil.ChatroomFeature.None;
            String layoutId = "feature" + i + "Layout";
            String imgId = "feature" + i + "Img";
            String titleId = "feature" + i + "Title";
            // Set feature item
            setFeatureRes(item,
                    findViewById(getResources().getIdentifier(layoutId, "id", getPackageName())),
                    findViewById(getResources().getIdentifier(imgId, "id", getPackageName())),
                    null,
                    findViewById(getResources().getIdentifier(titleId, "id", getPackageName())));

        }
    }

    protected void handleBurnRelatedUI() {
        // burnFeatureIndex starts at -1, which builds "feature-1Img". That name matches no view,
        // so the plain send button is shown until the index is set.
        String burnImgId = "feature" + burnFeatureIndex + "Img";
        ImageButton burnImgView = findViewById(getResources().getIdentifier(burnImgId, "id", getPackageName()));
        if (burnImgView != null) {
            // A selected burn image means burn mode is on, so the burn send button replaces the
            // normal one. btnSendBurn may be null, but btnSend must not be.
            if (!burnImgView.isSelected()) {
                btnSend.setVisibility(View.VISIBLE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.GONE);
                }
            } else {
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.VISIBLE);
                }
            }
        } else {
            btnSend.setVisibility(View.VISIBLE);
            if (btnSendBurn != null) {
                btnSendBurn.setVisibility(View.GONE);
            }
        }
    }

    protected enum MenuState {
        Normal,
        TopMenu,
        BottomMenu,
        RecordMenu,
        ForwardMenu,
        DeleteMenu,
        QuoteMenu,
        EditMenu,
        GifMenu,
        StickerMenu,
        AtMenu,
        StickerSuggestionMenu,
        CallMenu,
        PostMenu,
        SearchMenu
    }

    protected enum FunctionType {
        Camera,
        ShareContact,
        VideoCall,
        KanBan,
        Safebox,
        ShareLocation
    }

    public enum RecordStatus {
        STATUS_DEFAULT,
        STATUS_LOCK,
        STATUS_DELETE
    }


    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    protected void sendIsTypingMessage() {

    }

    /**
     * 檢查排程時間是否有效
     */
    private boolean checkScheduleTimeValid(long targetTime) {
        return true;
    }

    /**
     * 轉換毫秒到對應的選項索引
     */
    private int transferMillisecondToValue(int millisecond) {
        int index = 0;
        // Maps the supported timers to indices 1 to 7: 5 s, 10 s, 30 s, 1 min, 5 min, 10 min and
        // 30 min. Any other value, including 0, gives 0. For example, 60000 gives 4, and 1800000
        // gives 7, which still fits in an int.
        switch (millisecond) {
            case 5 * 1000:
                index = 1;
                break;
            case 10 * 1000:
                index = 2;
                break;
            case 30 * 1000:
                index = 3;
                break;
            case 60 * 1000:
                index = 4;
                break;
            case 5 * 60 * 1000:
                index = 5;
                break;
            case 10 * 60 * 1000:
                index = 6;
                break;
            case 30 * 60 * 1000:
                index = 7;
                break;
        }
        return index;
    }

    /**
     * This is the inverse of transferMillisecondToValue. Indices 1 to 7 round-trip, so 5 gives
     * 300000 and 300000 gives 5 again. Any other index, including 0, gives 0.
     */
    private long transferValueToMillisecond(int value) {
        long newBurnLong = 0;
        switch (value) {
            case 1:
                newBurnLong = 5 * 1000;
                break;
            case 2:
                newBurnLong = 10 * 1000;
                break;
            case 3:
                newBurnLong = 30 * 1000;
                break;
            case 4:
                newBurnLong = 60 * 1000;
                break;
            case 5:
                newBurnLong = 5 * 60 * 1000;
                break;
            case 6:
                newBurnLong = 10 * 60 * 1000;
                break;
            case 7:
                newBurnLong = 30 * 60 * 1000;
                break;
        }
        return newBurnLong;
    }

    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    abstract void switchBurn(boolean isShow);

    abstract void functionClick(FunctionType type);

    abstract void sendScheduleMessage(long scheduleTime);

    abstract void handleScrollBar();

    abstract void selectLastItem();

    abstract void updateInputText();

    abstract void sendSticker(StickerBean stickerBean);

    abstract void sendGifMessage(Media media);

    abstract void doUploadAudioFile(File file, String feature);

    abstract void doAutoPlayVoice();

    abstract void sendQuoteMessage(float destruction_time);

    abstract void sendEditMessage(float destruction_time);

    abstract void sendMessage(float destruction_time);

    abstract void goFreeCall(boolean isAudioCall);

    protected abstract void goToScheduleDetailPage();

    protected abstract void setQuickChatUI(boolean quickChatRoom);

    protected abstract boolean isCurrentChatroom (Object currentChatroom);

    protected abstract void goChatroomSettingActivity();

    protected abstract void handleQuickChatSearchAction();

    protected abstract void setQuickChatMode(QuickChatType type);

}
