package com.cymevia.securecomm.ui2.view.adapter;
import android.os.Handler;
import android.view.View;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Message adapter for the share-old-messages list. It draws GIF, file and sticker rows for both
 * sides. Own messages (right) also show a delivery status, and the share icon appears only for
 * messages after the expiredTime cutoff. Because expiredTime is static, it is computed once when
 * the class loads and does not move forward while the process lives.
 */
public class ShareOldMessageAdapter extends BaseMessageAdapter {

    private final String TAG = ShareOldMessageAdapter.class.getSimpleName();
    /**
     * At most one delayed refresh is pending at a time across all rows. Without this flag, every
     * pending row would post its own 10-second redraw on each bind.
     */
    private boolean fNeedRefresh = false;

    // Messages sent before this point (30 days ago) can no longer be shared
    private static long expiredTime = SyncTimeUtil.getTime() - (30L * 24 * 3600 * 1000);

    private BaseActivity context;
    private ArrayList<ChatMessage> chatList;
    private Handler mHandler;
    private String account;

    private void handleMsgTypeGifOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameRight);

        // The second argument is true for the own (right) side and false for the incoming side.
        getMediaByGiphyId(message, true);

        holder.gifFrameRight.setPadding(0, 0, 0, 0);
        // fromDevice 3 and 4 take precedence over the status switch and always show their own
        // icon. The read text is cleared because holders are reused.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A pending message (status 0) sent more than 900000 ms (15 minutes) before
                    // now shows the failure icon. A younger one shows the sending icon and
                    // schedules a re-check.
                    if ((SyncTimeUtil.getTime() - message.getTrTime()) > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // After 10000 ms the list is re-sorted and fully redrawn, so each
                            // pending row is judged again against the 15-minute limit. The flag is
                            // cleared first so that row binds during this redraw can schedule the
                            // next check.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeGif(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameLeft);

        getMediaByGiphyId(message, false);
    }

    private void handleMsgTypeFileOwn(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContent) {
        JsonObject fileObject = null;
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);
        holder.fileFrameRight.setPadding(0, 0, 0, 0);
        handleRightForwardedMsgUI(holder, message, holder.fileFrameRight);

        // The message body must parse to a JSON object, otherwise getAsJsonObject throws. Lenient
        // mode also accepts loosely formed JSON.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        fileObject = parser.parse(reader).getAsJsonObject();

        int expired = 0;
        // A missing "expired" key counts as 0, meaning not expired.
        if (fileObject.get("expired") != null) {
            expired = fileObject.get("expired").getAsInt();
        }

        // The order of checks sets the precedence: upload progress, then download progress, then
        // the expired label, then the idle state. A transfer in progress is shown even when the
        // file is flagged expired.
        if (DataManager.getInstance().getUploadingFileMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));

            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId())) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));

            holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getDownloadingFileMessage().get(Long.valueOf(holder.message.getId())))
                    + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (expired == 1) {
            // hide
            holder.fileProgressRight.setVisibility(View.INVISIBLE);
            holder.textFileProgressRight.setText("Expired");
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.GONE);
            holder.fileMaskRight.setBackground(null);
            // The share icon needs both a send time after the cutoff and a message that is not
            // read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
        }

        // "file_name" must be present, because get returns null for a missing key and getAsString
        // would then fail.
        String fileName = fileObject.get("file_name").getAsString();
        holder.textFileNameRight.setText(fileName);
        holder.fileImageRight.setImageResource(Tools.getFileIconResource(fileName));
        // The size is shown only when it is present and above zero. Zero or a missing size hides
        // the label instead of showing "0".
        if (fileObject.get("file_size") != null && fileObject.get("file_size").getAsLong() > 0L) {
            double fileSize = fileObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeRight, fileSize);
        } else {
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);
        }

        // status
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // File rows use a different status scale from GIF and sticker rows. Here 0 and 1 are
            // both pending with no timeout check, 2 and 4 render like 1 and 3 there, and 404 shows
            // the failure icon.
            switch (message.getStatus()) {
                case 404:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    break;
                case 0:
                case 1:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 4:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeFile(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContent) {
        JsonObject fileObject = null;
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        holder.fileFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);

        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        fileObject = parser.parse(reader).getAsJsonObject();

        int expired = 0;
        if (fileObject.get("expired") != null) {
            expired = fileObject.get("expired").getAsInt();
        }

        // Incoming files only check the download map. Upload progress is drawn only on the own
        // side.
        if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));

            holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
            holder.fileProgressLeft.setVisibility(View.VISIBLE);
            holder.textFileProgressLeft
                    .setText(String.valueOf(DataManager.getInstance().getDownloadingFileMessage().get(Long.valueOf(holder.message.getId()))) + " % ");

        } else {
            // An expired file shows the label only when no download is in progress, matching the
            // precedence on the own side.
            if (expired == 1) {
                // hide
                holder.fileProgressLeft.setVisibility(View.INVISIBLE);
                holder.textFileProgressLeft.setText("Expired");
            } else {
                holder.fileDownloadingFrameLeft.setVisibility(View.GONE);
                holder.fileMaskLeft.setBackground(null);
                if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                    holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
                }
            }
        }

        String fileName = fileObject.get("file_name").getAsString();
        holder.textFileNameLeft.setText(fileName);
        holder.fileImageLeft.setImageResource(Tools.getFileIconResource(fileName));
        if (fileObject.get("file_size") != null && fileObject.get("file_size").getAsLong() > 0L) {
            double fileSize = fileObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeLeft, fileSize);
        } else {
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
        }
    }

    private void handleMsgTypeStickerOwn(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContent, boolean enableForward) {
        showContentFrameByType(holder, holder.stickerFrameRight);
        if (msgContent.IsValid()) {
            File f = new File(GlobalData.getStickerPathByType(msgContent.getProductId(), msgContent.getStickerId()));
            if (f.exists()) {
                // 160 dp is converted to pixels with the screen density, for example 160 × 2.0 =
                // 320 px on a density-2 screen.
                holder.stickerRight.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.setFailureListener(caught -> Log.d(TAG, caught.getMessage()));
                Tools.displaySticker(context, holder.stickerRight, f.getAbsolutePath());
            } else {
                // The tag and image are cleared so a reused holder does not keep showing another
                // row's sticker while this one downloads.
                holder.stickerRight.setTag("");
                holder.stickerRight.setImageResource(android.R.color.transparent);

                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        // A full redraw rebinds this row, and the file-exists check then passes
                        // and shows the downloaded sticker.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgContent.getProductId(), msgContent.getStickerId(), null, account);
            }
        } else {
            // An invalid sticker on the own side shows the expired overlay instead of an image.
            // The status block below still runs.
            holder.imgRightMask.setVisibility(View.VISIBLE);
            holder.expiredRightContainer.setVisibility(View.VISIBLE);
            holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
        }

        // status
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    if ((SyncTimeUtil.getTime() - message.getTrTime()) > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeSticker(ChatMessageHolder holder, MsgContentBean msgContent, boolean enableForward) {
        showContentFrameByType(holder, holder.stickerFrameLeft);
        // Unlike the own side, an invalid incoming sticker gets no expired overlay, and this
        // method draws no status.
        if (msgContent.IsValid()) {
            File f = new File(GlobalData.getStickerPathByType(msgContent.getProductId(), msgContent.getStickerId()));
            if (f.exists()) {
                holder.stickerLeft.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.setFailureListener(caught -> Log.d(TAG, caught.getMessage()));
                Tools.displaySticker(context, holder.stickerLeft, f.getAbsolutePath());
            } else {
                holder.stickerLeft.setTag("");
                holder.stickerLeft.setImageResource(android.R.color.transparent);

                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgContent.getProductId(), msgContent.getStickerId(), null, account);
            }
        }
    }
}
