/*
 * Handles the server's reply to a request that reloads one post into the create/edit post screen.
 * A reply is used only while the activity still holds a post with the same noteId that was
 * captured when the listener was built. A reply with status 1 has its "note" object parsed into a
 * PostBean with its files, receivers and group receivers. That bean becomes the activity's
 * postBean, goes into GlobalData, and supplies the selected and original contact lists before the
 * adapter view is rebuilt on the UI thread. Any other status, a request failure or a parsing
 * exception hides the progress dialog and reports an error, and a mismatched or missing post
 * closes the screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class CreatePost2Activity$10 implements AccountManager.OnResponseListener {
   final CreatePost2Activity activity;
   /**
    * Id of the note that was requested; it is compared with the activity's current post so that a
    * late reply for another note is ignored.
    */
   final long noteId;

   CreatePost2Activity$10(CreatePost2Activity activity, long noteId) {
      this.activity = activity;
      this.noteId = noteId;
   }

   @Override
   public void onRequestFail(Exception e) {
      this.activity.hideProgressDialog();
      // A request failure reports -1, while a parsing exception below reports -2, so the two cases
      // reach showErrorToast with different codes.
      this.activity.showErrorToast(-1);
   }

   @Override
   public void onRequestSuccess(Object response) {
      // A null postBean also takes the else branch, so the activity is finished instead of being
      // filled from this reply.
      if (this.activity.postBean != null && this.activity.postBean.getNoteId() == this.noteId) {
         JSONObject result = (JSONObject)response;

         try {
            int status = result.getInt("status");
            // Only status 1 is treated as success; every other value ends the method early after
            // cleaning up the UI.
            if (status != 1) {
               // Status 800 needs the user to confirm before the screen closes, so it gets a
               // dialog instead of a toast.
               if (status == 800) {
                  // The post no longer exists: tell the user and close the screen
                  AndroidUtilities.runOnUIThread(() -> {
                     this.activity.hideProgressDialog();
                     (new AlertDialog.Builder(this.activity)).setTitle("").setMessage(this.activity.getString(R.string.msg_unable_to_find_this_post)).setPositiveButton(this.activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // Pressing OK is the only way this dialog closes the screen; it does so
                           // through the activity's animated finish.
                           CreatePost2Activity$10.this.activity.finishWithAnimate();
                        }
                     }).show();
                  });
               } else {
                  this.activity.hideProgressDialog();
                  this.activity.showErrorToast(status);
               }
               return;
            }

            // Each field read with a getX call is required: if it is missing, a JSONException is
            // thrown and the catch block below reports -2.
            JSONObject note = result.getJSONObject("note");
            long postNoteId = note.getLong("noteId");
            String roomId = note.getString("roomId");
            long creatorId = note.getLong("creatorId");
            String creatorName = note.getString("creatorName");
            String payload = note.getString("payload");
            int postClass = note.getInt("class");
            long createTime = note.getLong("createTime");
            long modifyTime = note.getLong("modifyTime");
            long expireTime = note.getLong("expireTime");
            int likeCount;
            // likeCount, replyCount and isLiked are optional and fall back to 0, 0 and false.
            if (note.has("likeCount")) {
               likeCount = note.getInt("likeCount");
            } else {
               likeCount = 0;
            }

            int replyCount;
            if (note.has("replyCount")) {
               replyCount = note.getInt("replyCount");
            } else {
               replyCount = 0;
            }

            boolean isLiked;
            if (note.has("isLiked")) {
               isLiked = note.getBoolean("isLiked");
            } else {
               isLiked = false;
            }

            ArrayList<PostFileBean> files = new ArrayList<>();
            // getJSONArray throws when "files" is absent, so the key must be present even when it
            // holds an empty array.
            JSONArray fileArray = note.getJSONArray("files");
            if (fileArray != null && fileArray.length() > 0) {
               for(int i = 0; i < fileArray.length(); ++i) {
                  JSONObject file = fileArray.getJSONObject(i);
                  long fileNoteId = file.getLong("noteId");
                  String objectId = file.getString("objectId");
                  // thumbObjId becomes an empty string when absent, and the image width and height
                  // default to 0.
                  String thumbObjId = file.optString("thumbObjId");
                  long fileCreatorId = file.getLong("creatorId");
                  String filename = file.getString("filename");
                  long size = file.getLong("size");
                  long fileCreateTime = file.getLong("createTime");
                  int imgWidth = file.optInt("imgWidth", 0);
                  int imgHeight = file.optInt("imgHeight", 0);
                  files.add(new PostFileBean(fileNoteId, objectId, thumbObjId, fileCreatorId, filename, size, imgWidth, imgHeight, fileCreateTime));
               }
            }

            boolean isMine;
            // The post counts as the user's own when its creatorId equals the stored account id
            // for this account.
            if (PreferenceUtil.getInstance().getAccountId(this.activity.account) == creatorId) {
               isMine = true;
            } else {
               isMine = false;
            }

            Contact contact;
            if (!isMine) {
               // A Contact is looked up or created only for other people's posts, so the bean's
               // contact is null for the user's own posts.
               contact = Tools.getOrCreateContact(creatorName, creatorId, this.activity.account);
            } else {
               contact = null;
            }

            long postReadTime = SecureCommDBManager.getInstance(this.activity.account).getPostReadTime(postNoteId);
            ArrayList<Long> receivers = new ArrayList<>();
            ArrayList<Long> groupReceivers = new ArrayList<>();
            JSONArray receiverArray;
            // receivers and groupReceivers are optional and stay empty lists when the keys are
            // missing.
            if (note.has("receivers")) {
               receiverArray = note.getJSONArray("receivers");

               for(int i = 0; i < receiverArray.length(); ++i) {
                  receivers.add(receiverArray.getLong(i));
               }
            }

            if (note.has("groupReceivers")) {
               receiverArray = note.getJSONArray("groupReceivers");

               for(int i = 0; i < receiverArray.length(); ++i) {
                  groupReceivers.add(receiverArray.getLong(i));
               }
            }

            PostBean bean = new PostBean(postNoteId, roomId, creatorId, payload, null, postClass, createTime, modifyTime, files, contact, postReadTime, isMine, likeCount, replyCount, isLiked, expireTime, receivers, groupReceivers);
            this.activity.postBean = bean;
            if (this.activity.isMoment) {
               // The current and original moment types get the same value here, so both start out
               // equal when the post is loaded.
               this.activity.momentType = this.activity.originalMomentType = this.activity.getMomentType(roomId);
            }

            GlobalData.getInstance(this.activity.account).putPostBean(bean);
            this.activity.selectedContactList = this.activity.parseReceiver(this.activity.postBean);
            // This is a separate copy, so later edits to selectedContactList leave the original
            // snapshot unchanged.
            this.activity.originalContactList = new ArrayList<>(this.activity.selectedContactList);
            // The adapter is rebuilt and the dialog hidden on the UI thread, after postBean and
            // both contact lists have been set above.
            AndroidUtilities.runOnUIThread(() -> {
               this.activity.loadAdapterView(false);
               this.activity.hideProgressDialog();
            });
            return;
         } catch (Exception e) {
            e.printStackTrace();
            this.activity.hideProgressDialog();
            this.activity.showErrorToast(-2);
         }

         return;
      } else {
         this.activity.finish();
      }
   }
}
