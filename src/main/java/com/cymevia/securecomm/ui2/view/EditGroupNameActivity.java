/*
 * Edits a group's title and photo. The title is loaded either from a JSON object's "title" field
 * or from the raw group name, and is limited to 60 characters. Saving sends a title-change request
 * whose reply reaches UiHandler. On success the handler stores the new title, queues an MQTT
 * event, returns the title to the caller and closes. The camera icon checks permissions and then
 * offers take, choose or (when a photo key exists) delete. A taken or picked image goes to
 * CropImageActivity, and when that returns OK the group is re-read from the database and the
 * thumbnail is redrawn.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class EditGroupNameActivity extends BaseActivity {
  public static final String PARAM_TITLE = "PARAM_TITLE";
  public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
  private final static String TAG = ChangeNicknameActivity.class.getSimpleName();
  /**
   * Passed as a string together with the thumb path when asking ImageCache for the cached bitmap.
   */
  private static final int thumbSize = 72;
  Toolbar toolbar;
  EditText editNickname;
  TextView textCount;
  ImageView imgThumb;
  ImageView imgCamera;
  UiHandler uiHandler;
  GroupInfo groupInfo;
  /**
   * Path returned when the camera app is launched, read back when the camera result (request 2)
   * arrives. If it is still empty at that point, the crop step is skipped and an error toast is
   * shown.
   */
  String thumbPath = "";
  /**
   * Last accepted title of at most 60 characters. The text watcher restores it whenever an edit
   * would exceed the limit.
   */
  private String lastNickName = "";
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btnSave:
          // Whitespace-only titles are rejected, yet the untrimmed text is what gets sent and
          // later stored.
          if (!editNickname.getText().toString().trim().isEmpty()) {
            // The untrimmed length is used here, the same measure as the watcher and the counter.
            if (editNickname.getText().toString().length() > 60) {
              showToast(R.string.info_nickname_max_length, Toast.LENGTH_LONG);
              return;
            }
            showProgressDialog();
            // The reply comes back to UiHandler as what 33 or 34, and the progress dialog is
            // hidden there.
            AccountManager.getInstance().changeChatroomTitile(uiHandler, account,
                    PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), editNickname.getText().toString());
          } else {
            showToast(R.string.info_enter_new_name, Toast.LENGTH_LONG);
          }

          break;
        case R.id.imgCamera:
          // All three permissions must already be granted. Otherwise they are requested with code
          // 0 and this click ends, so the user has to tap again.
          if (!PermissionUtil.checkPermission(EditGroupNameActivity.this,
                  new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                          "android.permission.READ_EXTERNAL_STORAGE"})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(EditGroupNameActivity.this,
                    new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"}, 0);
            return;
          }
          // The delete option appears only when the group has a non-empty photo key.
          if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty()) {
            FunctionViewUtil.getInstance().showFourOptionDialog(EditGroupNameActivity.this, null, null,
                    getString(R.string.btn_take_photo), getString(R.string.btn_choose_photo), getString(R.string.btn_delete_photo), getString(R.string.btn_cancel),
                    v1 -> {
                      useOutsideApp = true;
                      // The returned path is kept so the camera result can forward it to the crop
                      // screen.
                      thumbPath = PictureUtil.launchCameraApp(EditGroupNameActivity.this);
                    },
                    v12 -> {
                      useOutsideApp = true;
                      PictureUtil.launchInternalImageApp(EditGroupNameActivity.this);
                    },
                    v13 -> {
                      showProgressDialog();
                      // The delete request runs on its own thread. Both callbacks hop back with
                      // runOnUiThread because they touch the dialog, toasts and the image view.
                      new Thread () {
                        @Override
                        public void run() {
                          FileManager.getInstance().deleteGroupPhoto(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                              runOnUiThread(() -> {
                                hideProgressDialog();
                                if(((DefaultData)data).getStatus()==1){
                                  // On status 1 the photo key is cleared to "", the group is
                                  // reloaded and the local thumb file is removed. setThumb then
                                  // falls back to the generated group photo.
                                  SecureCommDBManager.getInstance(account).updateGroupPhotoKey(groupInfo.getId(),"");
                                  groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupInfo.getId());
                                  PictureUtil.deleteGroupThumbFile(EditGroupNameActivity.this, groupInfo.getId(), account);
                                  setThumb();
                                } else {
                                  showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                }
                              });
                            }

                            @Override
                            public void onRequestFail(Exception exception) {
                              runOnUiThread(()->{
                                hideProgressDialog();
                                showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                              });
                            }
                          }, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId());
                        }
                      }.start();

                    }, null, R.drawable.button_selector, R.drawable.button_selector, R.drawable.button_selector, R.drawable.disable_button_selector, true);
          } else {
            FunctionViewUtil.getInstance().showThreeOptionDialog(EditGroupNameActivity.this, null, null,
                    getString(R.string.btn_take_photo), getString(R.string.btn_choose_photo), getString(R.string.btn_cancel),
                    v1 -> {
                      useOutsideApp = true;
                      thumbPath = PictureUtil.launchCameraApp(EditGroupNameActivity.this);
                    },
                    v12 -> {
                      useOutsideApp = true;
                      PictureUtil.launchInternalImageApp(EditGroupNameActivity.this);
                    },
                    null, R.drawable.button_selector, R.drawable.button_selector,
                    R.drawable.disable_button_selector, true, null);
          }
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_group_name);
    uiHandler = new UiHandler();
    // groupInfo is dereferenced by initView and every handler, so this extra must be present.
    groupInfo = getIntent().getParcelableExtra(PARAM_GROUP_INFO);
    initView();
    initEvent();
  }

  private void initEvent() {
    editNickname.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Pasting text that pushes the length to 65 restores the previous text. That setText fires
        // this method again with at most 60 characters, which updates lastNickName and the
        // counter.
        if (s.length() > 60) {
          editNickname.setText(lastNickName);
        } else {
          lastNickName = s.toString();
          setNicknameLength();
        }
      }
    });
    // The initial text was set in initView before this watcher existed, so the counter is filled
    // in explicitly here.
    setNicknameLength();
  }

  private void initView() {
    toolbar = findViewById(R.id.toolbar);
    imgThumb = findViewById(R.id.imgThumb);
    imgCamera = findViewById(R.id.imgCamera);
    editNickname = findViewById(R.id.editNickname);
    textCount = findViewById(R.id.textCount);

    findViewById(R.id.btnSave).setOnClickListener(onClickListener);
    imgCamera.setOnClickListener(onClickListener);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(R.string.title_edit_group_profile);
    }

    try {
      // A group name such as {"title":"Team"} shows "Team". A plain name is not a JSON object, so
      // getAsJsonObject throws and the catch uses the raw string.
      JsonObject jsonObject = new JsonParser().parse(groupInfo.getGroupName()).getAsJsonObject();
      editNickname.setHint(jsonObject.get("title").getAsString());
      editNickname.setText(jsonObject.get("title").getAsString());
      editNickname.setSelection(jsonObject.get("title").getAsString().length());
      lastNickName = jsonObject.get("title").getAsString();
    } catch (Exception ignore) {
      editNickname.setText(groupInfo.getGroupName());
      editNickname.setSelection(groupInfo.getGroupName().length());
      lastNickName = groupInfo.getGroupName();
    }
    imgCamera.setVisibility(View.VISIBLE);
    setThumb();
  }

  /**
   * Prefers the cached bitmap of the local "l" thumb file. It uses that only when the photo key is
   * non-empty and the file exists. Otherwise, or if the cache returns null, it uses the group
   * photo generated from the id and title.
   */
  final void setThumb() {
    Bitmap face;
    if(groupInfo.getPhotoKey()!=null
            && !groupInfo.getPhotoKey().isEmpty()
            && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()),
            "l", account))){
      Bitmap bitmap =ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()),
              "l", account), String.valueOf(thumbSize));
      if(bitmap!=null){
        face = bitmap;
        imgThumb.setImageBitmap(face);
      } else {
        face = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
        imgThumb.setImageBitmap(face);
      }
    } else {
      face = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
      imgThumb.setImageBitmap(face);
    }
  }

  private void setNicknameLength() {
    // Counts UTF-16 chars, the same measure the 60-character limit uses.
    textCount.setText(editNickname.getText().length() + " / 60");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // photo taken with the camera
      case 2:
        if (resultCode == RESULT_OK) {
          if (thumbPath.isEmpty()) {
            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            return;
          }
          // Camera crops return on request 6 and gallery crops on 7, so a cancelled crop can tell
          // where the image came from.
          Intent cropIntent = new Intent(EditGroupNameActivity.this, CropImageActivity.class);
          cropIntent.putExtra("PARAM_PATH", thumbPath);
          cropIntent.putExtra("PARAM_GROUP", groupInfo.getId());
          goActivityForResult(cropIntent, 6);
        }
        break;
      // photo picked from the gallery
      case 3:
        if (resultCode == RESULT_OK) {
          // The picked content URI is resolved to a file path before it is handed to the crop
          // screen.
          String path = PictureUtil.getPathFromInputStreamUri(this, data.getData());
          Intent cropIntent = new Intent(EditGroupNameActivity.this, CropImageActivity.class);
          cropIntent.putExtra("PARAM_PATH", path);
          cropIntent.putExtra("PARAM_GROUP", groupInfo.getId());
          goActivityForResult(cropIntent, 7);
        }
        break;
      // crop of a camera photo
      case 6:
        if (resultCode == RESULT_OK) {
          // The group is re-read so setThumb sees whatever photo key is now stored for it.
          groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupInfo.getId());
          setThumb();
        }
        break;
      // crop of a gallery photo; cancelling reopens the picker
      case 7:
        if (resultCode == RESULT_OK) {
          groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupInfo.getId());
          setThumb();
        } else if (resultCode == RESULT_CANCELED) {
          useOutsideApp = true;
          PictureUtil.launchInternalImageApp(this);
        }
        break;
    }
  }

  class UiHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // The progress dialog is closed for every reply before the switch, and msg.obj is cast to
      // DefaultData whatever the what value.
      hideProgressDialog();
      DefaultData response = (DefaultData) msg.obj;
      switch (msg.what) {
        // title change result
        case 33:
          if (response.getStatus() == 1) {
            String newTitle = editNickname.getText().toString();
            Intent intent = new Intent();
            intent.putExtra(PARAM_TITLE, newTitle);
            // The title is saved locally first, then an event is queued on topic
            // chatroom/<id>/Title with an empty payload. The caller receives the new title under
            // PARAM_TITLE.
            SecureCommDBManager.getInstance(account).updateGroupTitle(groupInfo.getId(), newTitle);
            MqttClientManager.getInstance(account).addEventQueue(account, String.format("chatroom/%s/Title", groupInfo.getId()), "");
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
          } else if (response.getStatus() == 31) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(EditGroupNameActivity.this);
            dialog.setTitle(getString(R.string.tittle_no_permission))
                    .setMessage(getString(R.string.text_no_permission))
                    .setPositiveButton(R.string.btn_ok,null)
                    .show();
          } else {
            showToast(R.string.info_service_error, Toast.LENGTH_LONG);
          }
          break;
        // title change request failed
        case 34:
          // A failed request keeps the screen and the typed title, so the user can try saving
          // again.
          showToast(R.string.info_service_error, Toast.LENGTH_LONG);

          break;
      }
    }
  }

}
