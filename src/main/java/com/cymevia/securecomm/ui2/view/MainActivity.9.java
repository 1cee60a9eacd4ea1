package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.data.GetKeepListResponseData;
import com.cymevia.securecomm.api.account.data.KeepServerData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.presenter.IMainPresenter;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;
import com.cymevia.securecomm.worker.SyncKeepWorker;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements IMainView,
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

    private TextView newMessageCountTxt;
    private int showNewCount;
    private ImageView meAccountTitleArrowImg;
    private ConstraintLayout meAccountTitleDot;

    private String qrCodeToken = "";
    PureTextDialogFragment pureTextDialogFragment;

    private IMainPresenter mainPresenter;

    private void showSwitchAccount(){
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.account_sheet_list, null);
        ImageView accountMyThumb = view.findViewById(R.id.accountMyThumb);
        ImageView a1Thumb = view.findViewById(R.id.account1Thumb);
        ImageView a2Thumb = view.findViewById(R.id.account2Thumb);
        ImageView a3Thumb = view.findViewById(R.id.account3Thumb);
        ImageView a4Thumb = view.findViewById(R.id.account4Thumb);
        ConstraintLayout account1UnreadCountLayout = view.findViewById(R.id.account1UnreadCountLayout);
        account1UnreadCountLayout.setVisibility(View.INVISIBLE);
        ConstraintLayout account2UnreadCountLayout = view.findViewById(R.id.account2UnreadCountLayout);
        account2UnreadCountLayout.setVisibility(View.INVISIBLE);
        ConstraintLayout account3UnreadCountLayout = view.findViewById(R.id.account3UnreadCountLayout);
        account3UnreadCountLayout.setVisibility(View.INVISIBLE);
        ConstraintLayout account4UnreadCountLayout = view.findViewById(R.id.account4UnreadCountLayout);
        account4UnreadCountLayout.setVisibility(View.INVISIBLE);

        TextView account1NewMessageCountTxt = view.findViewById(R.id.account1NewMessageCountTxt);
        TextView account2NewMessageCountTxt = view.findViewById(R.id.account2NewMessageCountTxt);
        TextView account3NewMessageCountTxt = view.findViewById(R.id.account3NewMessageCountTxt);
        TextView account4NewMessageCountTxt = view.findViewById(R.id.account4NewMessageCountTxt);

        List<String> accountList = new ArrayList<>(PreferenceUtil.getInstance().getAccountList());
        accountList.remove(account);

        // 設置我的帳號相關
        ((TextView)view.findViewById(R.id.textMyAccount)).setText(PreferenceUtil.getInstance().getNickName(account));
        handleImgThumb(accountMyThumb, account);
        // 設置子帳號
        if(accountList.size() > 0) {
            ((TextView)view.findViewById(R.id.textAccount1)).setText(PreferenceUtil.getInstance().getNickName(accountList.get(0)));
            handleImgThumb(a1Thumb, accountList.get(0));
            int accountNewMessageCount = haveNewMessageCount(accountList.get(0));
            if (accountNewMessageCount > 0) {
                account1UnreadCountLayout.setVisibility(View.VISIBLE);
                account1NewMessageCountTxt.setText(haveNewMessageStr(accountNewMessageCount));
            }
            view.findViewById(R.id.itemAccount1).setOnClickListener(v -> {
                if(mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                SwitchAccountManager.switchAccount(account, accountList.get(0));
                SyncKeepWorker.stopSyncKeepWork(account);
            });
        } else {
            ((LinearLayout)view.findViewById(R.id.frameAccount1)).setVisibility(View.GONE);
        }
        if(accountList.size() > 1) {
            ((TextView)view.findViewById(R.id.textAccount2)).setText(PreferenceUtil.getInstance().getNickName(accountList.get(1)));
            handleImgThumb(a2Thumb, accountList.get(1));
            int accountNewMessageCount = haveNewMessageCount(accountList.get(1));
            if (accountNewMessageCount > 0) {
                account2UnreadCountLayout.setVisibility(View.VISIBLE);
                account2NewMessageCountTxt.setText(haveNewMessageStr(accountNewMessageCount));
            }
            view.findViewById(R.id.itemAccount2).setOnClickListener(v -> {
                if(mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                SwitchAccountManager.switchAccount(account, accountList.get(1));
                SyncKeepWorker.stopSyncKeepWork(account);
            });
        } else {
            ((LinearLayout)view.findViewById(R.id.frameAccount2)).setVisibility(View.GONE);
        }
        if(accountList.size() > 2) {
            ((TextView)view.findViewById(R.id.textAccount3)).setText(PreferenceUtil.getInstance().getNickName(accountList.get(2)));
            handleImgThumb(a3Thumb, accountList.get(2));
            int accountNewMessageCount = haveNewMessageCount(accountList.get(2));
            if (accountNewMessageCount > 0) {
                account3UnreadCountLayout.setVisibility(View.VISIBLE);
                account3NewMessageCountTxt.setText(haveNewMessageStr(accountNewMessageCount));
            }
            view.findViewById(R.id.itemAccount3).setOnClickListener(v -> {
                if(mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                SwitchAccountManager.switchAccount(account, accountList.get(2));
                SyncKeepWorker.stopSyncKeepWork(account);
            });
        } else {
            ((LinearLayout)view.findViewById(R.id.frameAccount3)).setVisibility(View.GONE);
        }
        if(accountList.size() > 3) {
            ((TextView)view.findViewById(R.id.textAccount4)).setText(PreferenceUtil.getInstance().getNickName(accountList.get(3)));
            handleImgThumb(a4Thumb, accountList.get(3));
            int accountNewMessageCount = haveNewMessageCount(accountList.get(3));
            if (accountNewMessageCount > 0) {
                account4UnreadCountLayout.setVisibility(View.VISIBLE);
                account4NewMessageCountTxt.setText(haveNewMessageStr(accountNewMessageCount));
            }
            view.findViewById(R.id.itemAccount4).setOnClickListener(v -> {
                if(mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                SwitchAccountManager.switchAccount(account, accountList.get(3));
                SyncKeepWorker.stopSyncKeepWork(account);
            });
            ((LinearLayout)view.findViewById(R.id.frameAddAccount)).setVisibility(View.GONE);
        } else {
            ((LinearLayout)view.findViewById(R.id.frameAccount4)).setVisibility(View.GONE);
            view.findViewById(R.id.itemAddAccount).setOnClickListener(v -> {
                if(mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                gotoLoginModeActivity();
            });
        }

        // 取消建立子帳號or切換帳號
        (view.findViewById(R.id.lyt_cancel)).setOnClickListener(view1 -> {
            if(mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);

        // keep the status bar transparent while the BottomSheetDialog is showing
        if (Build.VERSION.SDK_INT >= 21) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    private void handleImgThumb(ImageView thumbImg, String thumbAccount) {
        if(thumbImg != null) {
            if(!PreferenceUtil.getInstance().getThumbKey(thumbAccount).isEmpty() && new File(PictureUtil.getMyThumbPath("l", thumbAccount)).exists()) {
                Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", thumbAccount), String.valueOf(46));
                if(bm != null) {
                    thumbImg.setImageBitmap(bm);
                } else {
                    thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(thumbAccount,PreferenceUtil.getInstance().getNickName(thumbAccount)));
                }
            } else {
                thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(thumbAccount,PreferenceUtil.getInstance().getNickName(thumbAccount)));
            }
        }
    }

    private int haveNewMessageCount(String myAccount) {
        return PreferenceUtil.getInstance().getShowNew(myAccount);
    }

    private String haveNewMessageStr(int count) {
        String str;
        if(count > 99) {
            str = String.valueOf(99);
        } else {
            str = String.valueOf(count);
        }
        return str;
    }

    private int haveNewMessageTotalCount() {
        int count = 0;
        List<String> accts = PreferenceUtil.getInstance().getAccountList();
        for(String acc: accts) {
            if(acc.equals(PreferenceUtil.getInstance().getMainAccount())) continue; // bypass main account
            count+=PreferenceUtil.getInstance().getShowNew(acc);
        }
        showNewCount = count;
        return count;
    }

    private void setAccountTitleLayoutDot() {
        int newMessageCount = haveNewMessageTotalCount();
        if(newMessageCount > 0) {
            meAccountTitleArrowImg.setVisibility(View.GONE);
            meAccountTitleDot.setVisibility(View.VISIBLE);
            if(newMessageCount > 99) {
                newMessageCountTxt.setText("99");
            } else {
                newMessageCountTxt.setText(String.valueOf(newMessageCount));
            }

        } else {
            meAccountTitleArrowImg.setVisibility(View.VISIBLE);
            meAccountTitleDot.setVisibility(View.GONE);
        }
    }

    private void addContactToFavorite(Contact contact) {
        contact.setFavorite(!contact.getFavorite());
        SecureCommDBManager.getInstance(account).updateFavorite(contact);
        GlobalData.getInstance(account).addContact(contact);
    }

    private void addGroupToFavorite(GroupInfo groupInfo) {
        groupInfo.setFavorite(!groupInfo.getFavorite());
        SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && hasContactPermission(permissions)) {
            mainPresenter.checkUploadContact();
        }
    }

    private boolean hasContactPermission(String[] permissions) {
        boolean hasPermission = false;
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.READ_CONTACTS) || permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                hasPermission = true;
                break;
            }
        }
        return hasPermission;
    }

    /**
     * 顯示Pure Text dialog
     * @param title title
     * @param content content
     */
    public void showPureTextDialog(String title, String content) {
        FragmentManager fm = this.getSupportFragmentManager();
        if (pureTextDialogFragment == null) {
            pureTextDialogFragment = new PureTextDialogFragment();
            pureTextDialogFragment.setTextTitle(title);
            pureTextDialogFragment.setTextContent(content);
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, pureTextDialogFragment).addToBackStack(null).commit();
            pureTextDialogFragment.setOnCallbackResult(() -> {
                if (pureTextDialogFragment != null){
                    if (pureTextDialogFragment.isAdded()) {
                        pureTextDialogFragment.dismiss();
                        pureTextDialogFragment = null;
                    }
                }
            });
        }
    }

    private void showKeepSize(){
        SyncKeepModel.getInstance(account).getKeepSize(responseData ->
                showPureTextDialog("Get Keep Server Size", "capacity: " + responseData.getCapacity() + "G" +"\n" + "used: " + responseData.getUsed() + "\n"));
    }

    private void showSafeBoxAllDbData(){
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<SafeBoxMessageBean> safeBoxMessageBeanList = SecureCommDBManager.getInstance(account).getSafeBoxMessages(-1);
        for (SafeBoxMessageBean safeBoxMessageBean: safeBoxMessageBeanList) {
            stringBuilder.append("keepId: ").append(safeBoxMessageBean.getKeepId()).append(", ")
                    .append("sender: ").append(safeBoxMessageBean.getSender()).append(", ")
                    .append("objectId: ").append(safeBoxMessageBean.getObjectId()).append(", ")
                    .append("downloadstatus: ").append(safeBoxMessageBean.getDownLoadStatus()).append(", ")
                    .append("msg: ").append(safeBoxMessageBean.getMsg()).append(", ")
                    .append("createTime: ").append(safeBoxMessageBean.getCreateTime())
                    .append("\n");
        }

        StringBuilder stringBuilder2 = new StringBuilder();
        for (SafeBoxMessageBean safeBoxMessageBean: safeBoxMessageBeanList) {
            stringBuilder2.append("keepId: ").append(safeBoxMessageBean.getKeepId()).append(", ")
                    .append("objectId: ").append(safeBoxMessageBean.getObjectId()).append(", ")
                    .append("createTime: ").append(safeBoxMessageBean.getCreateTime())
                    .append("\n");
        }

        showPureTextDialog("SafeBox All DB", new String(stringBuilder));
    }

    private void showSafeBoxUnUploadToKeepServer(){
        StringBuilder stringBuilder = new StringBuilder();
        for (SafeBoxMessageBean safeBoxMessageBean: SecureCommDBManager.getInstance(account).getUnSyncSafeBoxMessagesByObjectId()) {
            stringBuilder.append(safeBoxMessageBean.toString()).append("\n");
        }

        showPureTextDialog("UnUpload To Keep Server", new String(stringBuilder));
    }

    private void showKeepServerData(){
        StringBuilder stringBuilder = new StringBuilder();
        FileManager.OnResponseListener onGetKeepListResponse = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseData) {
                for (KeepServerData keepServerData : ((GetKeepListResponseData) responseData).getKeepList()){
                    stringBuilder.append(keepServerData.toString()).append("\n");
                }
                showPureTextDialog("Keep Server Data", new String(stringBuilder));
            }

            @Override
            public void onRequestFail(String error) {

            }
        };

        FileManager.getInstance().getKeepList(onGetKeepListResponse, account, PreferenceUtil.getInstance().getToken(account), account);
    }

    @Override
    public void goHandlePasswordActivity(String encryptKey, String password, long passwordHashID, ConstantUtil.HandlePasswordMode handlePasswordMode) {
        Intent intent = new Intent(this, HandlePasswordActivity.class);
        intent.putExtra("PARAM_ENCRYPT_KEY", encryptKey);
        intent.putExtra("PARAM_PASSWORD_HASH", password);
        intent.putExtra("PARAM_ENCRYPT_KEY_HASH_ID", passwordHashID);
        intent.putExtra("PARAM_MODE", handlePasswordMode);
        startActivityForResult(intent, 48);
    }

    @Override
    public void goSetAppLockActivity() {
        goActivity(SetAppLockActivity.class, null);
    }

    private void doNotShowAgain(View view) {
        FunctionViewUtil.getInstance().hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), Tools.getResourceId(view.getContext(), R.attr.customDialogStyleMoreWidth));
        builder
                .setTitle("")
                .setMessage(R.string.notify_setting_warring_desc)
                .setPositiveButton(
                        R.string.go_to_settings,
                        (dialog, which) -> {
                            dialog.dismiss();
                            goToPushSetting(view);
                        })
                .setCancelable(false)
                .setNegativeButton(
                        R.string.btn_remind_ok,
                        (dialog, id) -> {
                            PreferenceUtil.getInstance().setShowPushSettingsNoticeTime(-1L);
                            dialog.dismiss();
                        })
                .show();
    }

    private void goToPushSetting(View view) {
        String manufactor = android.os.Build.BRAND;
        String webUrl = "";
        String title = "";
        FunctionViewUtil.getInstance().hideDialog();
        if (manufactor.equalsIgnoreCase("asus")) {
            webUrl = getString(R.string.html_asus);
            title = getString(R.string.text_asus);
        } else if (manufactor.equalsIgnoreCase("HUAWEI")) {
            webUrl = getString(R.string.html_huawei);
            title = getString(R.string.text_huawei);
        } else if (manufactor.equalsIgnoreCase("OPPO")) {
            webUrl = getString(R.string.html_oppo);
            title = getString(R.string.text_oppo);
        } else if (manufactor.equalsIgnoreCase("samsung")) {
            webUrl = getString(R.string.html_samsung);
            title = getString(R.string.text_samsung);
        } else if (manufactor.equalsIgnoreCase("vivo")) {
            webUrl = getString(R.string.html_vivo);
            title = getString(R.string.text_vivo);
        } else if (manufactor.equalsIgnoreCase("Xiaomi")) {
            webUrl = getString(R.string.html_xiaomi);
            title = getString(R.string.text_xiaomi);
        } else if (manufactor.equalsIgnoreCase("htc")) {
            webUrl = getString(R.string.html_htc);
            title = getString(R.string.text_htc);
        } else {
            goActivity(HelpActivity.class);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("web_url", webUrl);
        bundle.putString("title", title);
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtras(bundle);
        goActivity(intent);
    }

    public void handleQrCodeResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            if (result.getContents() != null) {
                String myBotToken = SecureKeyUtil.getInstance().getMD5("YOUR_BOT_TOKEN_SEED");
                String myBotSecret = SecureKeyUtil.getInstance().byteToSHA256("YOUR_BOT_SECRET_SEED".getBytes());
                String result_content = result.getContents();
                try {
                    subAccountLogin(myBotToken, myBotSecret, result_content);
                } catch (Exception qrcodeException) {
                    // not a sub account login code: treat it as a contact code
                    checkQRCodeContact(result.getContents());
                }
            }
        }
    }

    private void checkQRCodeContact(String result) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            showNotFound();
            return;
        }

        if (!QRCodeUtil.checkValidQRCodeContent(result)) {
            showInvalidContactDialog();
        } else {
            this.qrCodeToken = "";
            String qrCodeToken = QRCodeUtil.getQRCodeToken(result);
            if (!qrCodeToken.isEmpty()){
                getQrcodeInfo(qrCodeToken);
            } else {
                String addAccount = QRCodeUtil.getAddContactAccountID(result).trim();
                if (addAccount.isEmpty()) {
                    showInvalidContactDialog();
                    return;
                }
                if (addAccount.startsWith("@")) {
                    if (getCSDSearchInfo().containsKey(addAccount)) {
                        searchNormalUser(addAccount.substring(1));
                    } else {
                        searchBotAccount(addAccount);
                    }
                } else {
                    searchNormalUser(addAccount);
                }
            }
        }
    }

}
