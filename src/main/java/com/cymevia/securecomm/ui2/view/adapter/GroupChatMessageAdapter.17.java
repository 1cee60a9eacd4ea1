package com.cymevia.securecomm.ui2.view.adapter;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds group chat messages to their holders. Views are picked by whether the current account owns
 * the message, and preview images are fetched and cached into the stored message JSON.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {


    private GroupChatRoomActivity mChatRoomActivity;
    private BaseActivity context;
    private SecureCommDBManager mDBManager;
    private String account;
    /**
     * File URLs of preview downloads; an entry is removed here once its download finishes, fails
     * for good or its result has been handled.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();
    /**
     * Downloads the preview for the holder's message. On success it stores the local path into the
     * message and refreshes the list.
     */
    private void getPreviewImage(GroupChatMessageHolder holder, String file_url){
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            int retry = 0;
            @Override
            public void onRequestSuccess(Object o) {
                try{
                    // Lenient mode lets a stored payload that is not strict JSON still parse. A
                    // payload that is not a JSON object throws and is caught below.
                    JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                    reader.setLenient(true);
                    JsonObject jobj = new JsonParser().parse(reader).getAsJsonObject();
                    // When the payload carries a zip_password, the download is an encrypted
                    // archive. It is extracted next to the downloaded file, and the path of the
                    // extracted file is stored instead of the archive path.
                    if(jobj.has("zip_password")){
                        ZipUtil.extractAll((String) o, o + "_folder", jobj.get("zip_password").getAsString());
                        File dir = new File(o + "_folder");
                        // Only one extracted entry is expected: the first name listed becomes the
                        // thumbnail. An empty or missing folder throws here, the catch below
                        // swallows it, and the stored message keeps no thumb_path.
                        File file = new File(dir,dir.list()[0]);
                        jobj.addProperty("thumb_path", file.getAbsolutePath());
                        new File(o.toString()).deleteOnExit();
                    }else {
                        jobj.addProperty("thumb_path", o.toString());
                    }
                    // The thumb_path is written back into the message JSON before the list is
                    // refreshed, so the next bind reads it from the message.
                    mDBManager.updateGroupMessageById(holder.message.getId(), jobj.toString());
                    // Only the account's own messages get a status change. Type 2 moves to status
                    // 3 and type 6 to status 4, both through the "if newer" update; other types
                    // keep their status.
                    if(holder.message.getOwner().equals(account)){
                        if(holder.message.getMsgType() == 2){
                            mDBManager.updateGroupMessageStatusIfNewer(holder.message.getId(), 3);
                        }else if(holder.message.getMsgType() == 6){
                            mDBManager.updateGroupMessageStatusIfNewer(holder.message.getId(), 4);
                        }
                    }
                    notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // The URL leaves downloadFile whether or not the message was parsed and
                    // updated, so a bad payload cannot pin it in the list.
                    downloadFile.remove(file_url);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // The counter rises after each retry is issued, so a failing download is retried
                // three times (four attempts in all) before giving up. A FileNotFoundException
                // gives up at once.
                if(retry >= 3 || e instanceof FileNotFoundException){
                    downloadFile.remove(file_url);
                }else{
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                }
                retry +=1;
            }
        },file_url, null, account);
    }



    private void setFeedbackRecord(GroupChatMessageHolder holder, GroupChatMessage message){
        LinearLayout recordFrame;
        TextView agreeCountText, disagreeCountText, heartCountText;
        ImageView agreeImg, disagreeImg, heartImg;
        // The account's own messages use the right-side views and everyone else's use the left
        // side; the same split applies across the holder.
        if(message.getOwner().equals(account)){
            recordFrame = holder.rightRecordFrame;
            agreeCountText = holder.rightAgreeCountText;
            disagreeCountText = holder.rightDisagreeCountText;
            heartCountText = holder.rightHeartCountText;
            agreeImg = holder.rightAgreeImg;
            disagreeImg = holder.rightDisagreeImg;
            heartImg = holder.rightHeartImg;
        }else{
            recordFrame = holder.leftRecordFrame;
            agreeCountText = holder.leftAgreeCountText;
            disagreeCountText = holder.leftDisagreeCountText;
            heartCountText = holder.leftHeartCountText;
            agreeImg = holder.leftAgreeImg;
            disagreeImg = holder.leftDisagreeImg;
            heartImg = holder.leftHeartImg;
        }
        // A message with no global id (zero or less) or an empty record never shows reactions, and
        // the record is not parsed.
        if(message.getGlobalId() <= 0 || message.getFeedbackRecord().isEmpty()){
            recordFrame.setVisibility(View.GONE);
        }else{
            FeedbackRecordBean record = new FeedbackRecordBean(message.getFeedbackRecord());
            if(record.getAgreeCount() == 0 && record.getDisagreeCount() == 0 && record.getHeartCount() == 0){
                recordFrame.setVisibility(View.GONE);
            }else {
                // Each branch below sets both visibility states explicitly, so nothing left from
                // an earlier bind of the same holder shows through.
                int total = record.getAgreeCount() + record.getDisagreeCount() + record.getHeartCount();
                if (record.getAgreeCount() == 0) {
                    agreeImg.setVisibility(View.GONE);
                    agreeCountText.setVisibility(View.GONE);
                } else {
                    agreeImg.setVisibility(View.VISIBLE);
                    // Counts appear only when more than one reaction exists in total. A single
                    // agree shows just its icon, while one agree plus one heart shows "1" beside
                    // each.
                    if (total > 1) {
                        agreeCountText.setText(String.valueOf(record.getAgreeCount()));
                        agreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        agreeCountText.setVisibility(View.GONE);
                    }
                }
                if (record.getDisagreeCount() == 0) {
                    disagreeCountText.setVisibility(View.GONE);
                    disagreeImg.setVisibility(View.GONE);
                } else {
                    disagreeImg.setVisibility(View.VISIBLE);
                    if (total > 1) {
                        disagreeCountText.setText(String.valueOf(record.getDisagreeCount()));
                        disagreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        disagreeCountText.setVisibility(View.GONE);
                    }
                }
                if (record.getHeartCount() == 0) {
                    heartImg.setVisibility(View.GONE);
                    heartCountText.setVisibility(View.GONE);
                } else {
                    heartImg.setVisibility(View.VISIBLE);
                    if (total > 1) {
                        heartCountText.setText(String.valueOf(record.getHeartCount()));
                        heartCountText.setVisibility(View.VISIBLE);
                    } else {
                        heartCountText.setVisibility(View.GONE);
                    }
                }
                recordFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click and menu handlers on these views can read the bound message from the plain tag. This
     * must be called on every bind so a reused holder does not report its previous message.
     */
    private void setMessageToTag(GroupChatMessageHolder holder, GroupChatMessage message){
        holder.textMessageFrameRight.setTag(message);
        holder.textMessageFrameLeft.setTag(message);
        holder.textMessageRight.setTag(message);
        holder.textMessageLeft.setTag(message);
        holder.textHtmlMessageRight.setTag(message);
        holder.textHtmlMessageLeft.setTag(message);
        holder.textQuoteTitleRight.setTag(message);
        holder.textQuoteTitleLeft.setTag(message);
        holder.textQuoteContentRight.setTag(message);
        holder.textQuoteContentLeft.setTag(message);
        holder.textDelMessageLeft.setTag(message);
        holder.imageFrameLeft.setTag(message);
        holder.imageFrameRight.setTag(message);
        holder.audioMessageLeft.setTag(message);
        holder.audioMessageRight.setTag(message);
        holder.imgLeftAudioStatus.setTag(message);
        holder.imgRightAudioStatus.setTag(message);
        holder.videoFrameLeft.setTag(message);
        holder.videoFrameRight.setTag(message);
        holder.gifFrameLeft.setTag(message);
        holder.gifFrameRight.setTag(message);
        holder.fileFrameRight.setTag(message);
        holder.fileFrameLeft.setTag(message);
        holder.fileDownloadingFrameRight.setTag(message);
        holder.fileDownloadingFrameLeft.setTag(message);
        holder.stickerFrameRight.setTag(message);
        holder.stickerFrameLeft.setTag(message);
        holder.textDurationRight.setTag(message);
        holder.textDurationLeft.setTag(message);
        holder.textGroupCallMsg.setTag(message);
        holder.groupCallStartLeft.setTag(message);
        holder.groupCallStartRight.setTag(message);
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);
        holder.centerMessage.setTag(message);
        holder.framePostCommentLeft.setTag(message);
        holder.framePostCommentRight.setTag(message);
        holder.sharePostFrameRight.setTag(message);
        holder.sharePostFrameLeft.setTag(message);
        holder.shareKanbanCardFrameRight.setTag(message);
        holder.shareKanbanCardFrameLeft.setTag(message);
        holder.mapViewLayoutLeft.setTag(message);
        holder.mapViewLayoutRight.setTag(message);
    }

    /**
     * The type is stored under the R.id.tag_dialog_type key, so it sits beside the message stored
     * as the plain tag by setMessageToTag without replacing it.
     */
    private void setDialogTypeToTag(GroupChatMessageHolder holder, int type){
        holder.textMessageFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.textMessageRight.setTag(R.id.tag_dialog_type, type);
        holder.textMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.textHtmlMessageRight.setTag(R.id.tag_dialog_type, type);
        holder.textHtmlMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteContentRight.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, type);
        holder.textDelMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.imageFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.imageFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.audioMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.audioMessageRight.setTag(R.id.tag_dialog_type, type);
        holder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, type);
        holder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, type);
        holder.videoFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.videoFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.gifFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.gifFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.fileFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.fileFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.stickerFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.stickerFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.textDurationRight.setTag(R.id.tag_dialog_type, type);
        holder.textDurationLeft.setTag(R.id.tag_dialog_type, type);
        holder.textGroupCallMsg.setTag(R.id.tag_dialog_type, type);
        holder.groupCallStartLeft.setTag(R.id.tag_dialog_type, type);
        holder.groupCallStartRight.setTag(R.id.tag_dialog_type, type);
        holder.sharePostFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.sharePostFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.shareKanbanCardFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.shareKanbanCardFrameLeft.setTag(R.id.tag_dialog_type, type);
    }

    private void setFileSize(TextView textView, double size_val){
        String size_name = "Byte";
        double size = size_val;
        // The limits are strict: 1024 bytes stays "1024.00Byte", while 1536 bytes gives "1.50KB".
        // MB is the largest unit, so 3 GiB prints as "3072.00MB".
        if(size > 1024){
            size = size/1024;
            size_name = "KB";
        }
        if(size > 1024){
            size = size/1024;
            size_name = "MB";
        }
        textView.setVisibility(View.VISIBLE);
        // Locale.ENGLISH keeps the decimal point a '.' whatever the device locale. No space is
        // placed between the number and the unit.
        textView.setText(context.getString(R.string.size)+": " +  String.format(Locale.ENGLISH,"%.2f",size)+ size_name);
    }
    private void showContentFrameByType(GroupChatMessageHolder holder, View view){
        View[] views = new View[]{
                holder.audioMessageLeft, holder.textMessageFrameLeft, holder.imageFrameLeft, holder.videoFrameLeft, holder.fileFrameLeft,
                holder.audioMessageRight, holder.textMessageFrameRight, holder.imageFrameRight, holder.videoFrameRight, holder.fileFrameRight,
                holder.textDelMessageLeft, holder.gifFrameLeft, holder.gifFrameRight, holder.stickerFrameRight, holder.stickerFrameLeft,
                holder.groupCallStartLeft, holder.groupCallStartRight, holder.sharePostFrameLeft, holder.sharePostFrameRight
                , holder.shareKanbanCardFrameRight, holder.shareKanbanCardFrameLeft, holder.mapViewLayoutRight, holder.mapViewLayoutLeft
        };
        // Exactly one listed view ends up visible. Passing a view that is not in the list hides
        // all of them.
        for(View v : views){
            if(v == view){
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the nickname editor with update type 1 and the contact, then closes the open function
     * dialog.
     */
    private void goEditNickName(Contact contact){
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_UPDATE_TYPE", 1);
        bundle.putParcelable("PARAM_CONTACT", contact);
        context.goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void unregisterContextMenu(GroupChatMessageHolder holder){
        context.unregisterForContextMenu(holder.imageFrameLeft);
        context.unregisterForContextMenu(holder.imageFrameRight);
        context.unregisterForContextMenu(holder.gifFrameLeft);
        context.unregisterForContextMenu(holder.gifFrameRight);
        context.unregisterForContextMenu(holder.textDelMessageLeft);
        context.unregisterForContextMenu(holder.audioMessageLeft);
        context.unregisterForContextMenu(holder.audioMessageRight);
        context.unregisterForContextMenu(holder.videoFrameLeft);
        context.unregisterForContextMenu(holder.videoFrameRight);
        context.unregisterForContextMenu(holder.fileFrameRight);
        context.unregisterForContextMenu(holder.fileFrameLeft);
        context.unregisterForContextMenu(holder.textMessageRight);
        context.unregisterForContextMenu(holder.textMessageLeft);
        context.unregisterForContextMenu(holder.textHtmlMessageRight);
        context.unregisterForContextMenu(holder.textHtmlMessageLeft);
        context.unregisterForContextMenu(holder.stickerFrameLeft);
        context.unregisterForContextMenu(holder.stickerFrameRight);
        context.unregisterForContextMenu(holder.groupCallMsgFrame);
        context.unregisterForContextMenu(holder.groupCallStartRight);
        context.unregisterForContextMenu(holder.groupCallStartLeft);
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
        context.unregisterForContextMenu(holder.centerMessage);
        context.unregisterForContextMenu(holder.framePostCommentLeft);
        context.unregisterForContextMenu(holder.framePostCommentRight);
        context.unregisterForContextMenu(holder.sharePostFrameLeft);
        context.unregisterForContextMenu(holder.sharePostFrameRight);
    }

    /**
     * This list mirrors unregisterContextMenu. A view added to one list must be added to the
     * other, or it keeps or misses a context menu across binds.
     */
    private void registerContextMenu(GroupChatMessageHolder holder){
        context.registerForContextMenu(holder.imageFrameLeft);
        context.registerForContextMenu(holder.imageFrameRight);
        context.registerForContextMenu(holder.gifFrameLeft);
        context.registerForContextMenu(holder.gifFrameRight);
        context.registerForContextMenu(holder.textDelMessageLeft);
        context.registerForContextMenu(holder.audioMessageLeft);
        context.registerForContextMenu(holder.audioMessageRight);
        context.registerForContextMenu(holder.videoFrameLeft);
        context.registerForContextMenu(holder.videoFrameRight);
        context.registerForContextMenu(holder.fileFrameRight);
        context.registerForContextMenu(holder.fileFrameLeft);
        context.registerForContextMenu(holder.textMessageRight);
        context.registerForContextMenu(holder.textMessageLeft);
        context.registerForContextMenu(holder.textHtmlMessageRight);
        context.registerForContextMenu(holder.textHtmlMessageLeft);
        context.registerForContextMenu(holder.stickerFrameLeft);
        context.registerForContextMenu(holder.stickerFrameRight);
        context.registerForContextMenu(holder.groupCallMsgFrame);
        context.registerForContextMenu(holder.groupCallStartRight);
        context.registerForContextMenu(holder.groupCallStartLeft);
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
        context.registerForContextMenu(holder.centerMessage);
        context.registerForContextMenu(holder.framePostCommentLeft);
        context.registerForContextMenu(holder.framePostCommentRight);
        context.registerForContextMenu(holder.sharePostFrameLeft);
        context.registerForContextMenu(holder.sharePostFrameRight);
    }

    private void goFreeCallActivity(Contact contact, boolean audioOnly){
        // Both camera and microphone must already be granted. Otherwise the flag is set, the
        // request is made with code 0 and no call starts, so the user has to start it again after
        // granting.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            mChatRoomActivity.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {

            ((GroupChatRoomActivity)context).freeCallAction(contact, false);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }


}
