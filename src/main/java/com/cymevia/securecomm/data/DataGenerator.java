/*
 * Supplies static helpers used across the app: wallpaper resource lookups, sizing of image
 * previews, file copies that can also register the copy with the media scanner, ordering of the
 * chat list, and turning sizes, durations and message payloads into display text. Wallpaper
 * helpers each open a TypedArray over one of two array resources and recycle it before returning.
 * Preview sizing and the text helpers read resources and display density through the
 * application-wide context from SecureCommApplication.getContext(), so they need it to be set
 * first. The helpers keep no state of their own between calls.
 */
package com.cymevia.securecomm.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.annotation.DrawableRes;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatListItemBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.IChatRoomSortable;
import com.cymevia.securecomm.db.data.TagBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DataGenerator {

    /**
     * Collects every resource id of the light wallpaper array in array order; an entry with no
     * resource id becomes -1. The TypedArray is recycled once all ids are copied out, because it
     * cannot be read after recycling.
     */
    public static List<Integer> getNatureImages(Context context) {
        List<Integer> defaultImages = new ArrayList<>();
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.default_wallpaper_images);

        for (int i = 0; i < imgs.length(); i++) {
            defaultImages.add(imgs.getResourceId(i, -1));
        }
        imgs.recycle();
        return defaultImages;
    }

    /**
     * Same as the light list but over the dark wallpaper array, so list positions line up only if
     * both arrays are kept in the same order.
     */
    public static List<Integer> getDarkNatureImages(Context context) {
        List<Integer> defaultImages = new ArrayList<>();
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.default_dark_wallpaper_images);
        for (int i = 0; i < imgs.length(); i++) {
            defaultImages.add(imgs.getResourceId(i, -1));
        }
        imgs.recycle();
        return defaultImages;
    }

    /**
     * Looks up one dark wallpaper by its position; -1 is the fallback when that entry holds no
     * resource id.
     */
    @DrawableRes
    public static int getDarkWallPaperResourceIdFromIndex(Context context, int index) {
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.default_dark_wallpaper_images);
        @DrawableRes int id = imgs.getResourceId(index, -1);
        imgs.recycle();
        return id;
    }
    @DrawableRes
    public static int getWallPaperResourceIdFromIndex(Context context, int index) {
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.default_wallpaper_images);
        @DrawableRes int id = imgs.getResourceId(index, -1);
        imgs.recycle();
        return id;
    }

    /**
     * Counts only the light array, so callers that index the dark array assume both arrays have
     * the same length.
     */
    public static int getDefaultWallpaperCount(Context context) {
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.default_wallpaper_images);
        int length = imgs.length();
        imgs.recycle();
        return length;
    }



    /**
     * AtomicBoolean is used as a mutable holder because the lambda cannot assign a local variable;
     * the whole list is scanned even after a match.
     */
    public static boolean isDefaultImageResourceId(Context context, int resId) {
        List<Integer> defaultImages = getNatureImages(context);
        AtomicBoolean ret = new AtomicBoolean(false);

        defaultImages.forEach((did) -> {
            if (did == resId) {
                ret.set(true);
            }
        });
        return ret.get();
    }

    /**
     * Returns the position of the first light wallpaper whose id equals resId, or -1 when none
     * matches; the list element is unboxed for the comparison.
     */
    public static int getDefaultImageIndex(Context context, int resId) {
        List<Integer> defaultImages = getNatureImages(context);
        AtomicBoolean ret = new AtomicBoolean(false);

        for (int i = 0; i < defaultImages.size(); i++) {
            if (defaultImages.get(i) == resId) {
                return i;
            }

        }
        return -1;
    }

    /**
     * Compares only against the entry at index 1 of the light array, not the first entry.
     */
    public static boolean isDefault00ImageResourceId(Context context, int resId) {
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.default_wallpaper_images);
        boolean bl = (imgs.getResourceId(1, -1) == resId);
        imgs.recycle();
        return bl;
    }

    /**
     * Returns the on-screen preview size in pixels for an image file, or (0,0) if anything fails;
     * decodeFile returns null for an unreadable file, and the resulting exception is caught. The
     * aspect ratio is width divided by height, matched against a 104:116 display frame.
     */
    public static Point measureImageSize(File file) {
        Point imagePoint = new Point(0, 0);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeFile(file.toString(), options);
            float ratio = ((bitmap.getWidth() * 1.0f) / (bitmap.getHeight() * 1.0f));
            float displayRatio = 104f / 116f;
            imagePoint = getImageWidthHeightByAspectRatio(ratio, displayRatio);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imagePoint;
    }

    //현재너비와 기정 너비 234dp //현재높이와 기정높이 290dp
    public static Point getImageWidthHeightByAspectRatio(float ratio, float displayRatio) {

        Point imagePoint = new Point(0, 0);

        int wolfX = 0;
        int wolfY = 0;

        if (ratio > displayRatio) {
            wolfX = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
            wolfY = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density * (1 / ratio));


        } else if (ratio < displayRatio) {
            wolfX = (int) (290 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density * ratio);
            wolfY = (int) (290 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
        } else {
            wolfX = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
            wolfY = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
        }

        // Extreme shapes, wider than 6:1 or taller than 1:6, override the result with a square of
        // half the 234dp side; at density 2 that is 468/2 = 234 px on both axes.
        if (ratio > 6f) {
            wolfX = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density) / 2;
            wolfY = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density) / 2;

        } else if (ratio < (1 / 6f)) {
            wolfX = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density) / 2;
            wolfY = (int) (234 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density) / 2;
        }
        imagePoint.x = wolfX;
        imagePoint.y = wolfY;
        return imagePoint;
    }

    /**
     * Copies until read returns -1, using a 1024-byte buffer. The streams are left open; the
     * caller owns and closes them.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] b = new byte[1024];
        int n;
        for (; ; ) {
            n = is.read(b);
            if (n == -1) break;
            os.write(b, 0, n);
        }
    }

    /**
     * FileOutputStream truncates or creates the destination before copying. On any exception the
     * method returns false, and the destination may already exist, partly written.
     */
    public static boolean copyFilePath(File source, File destination) {
        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(destination)) {
            DataGenerator.copyStream(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same copy loop, then asks the media scanner to index the written file so it shows up in
     * gallery apps.
     */
    private static void copyStreamGallery(InputStream is, OutputStream os, File file, Activity activity) throws IOException {
        byte[] b = new byte[1024];
        int n;
        for (; ; ) {
            n = is.read(b);
            if (n == -1) break;
            os.write(b, 0, n);
        }
        galleryAddPic(file, activity);
    }

    /**
     * Returns true only if both the copy and the scanner broadcast finished without throwing.
     */
    public static boolean copyFilePathGallery(File source, File destination, Activity activity) {
        try (FileInputStream is = new FileInputStream(source);
             FileOutputStream os = new FileOutputStream(destination)) {
            DataGenerator.copyStreamGallery(is, os, destination, activity);
            os.close();
            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void galleryAddPic(File f, Activity activity) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Group sort time depends on relation. Any relation other than 1 uses the invite time when it
     * is positive, else the confirm date. Relation 1 uses the last message's server time, or 0
     * when there is no message, which sorts it last.
     */
    public static long getGroupUpdateTime(GroupInfo group, GroupChatMessage lastMessage) {
        if (group.getRelation() != 1) {
            if (group.getReceiveInviteTime() > 0)
                return group.getReceiveInviteTime();
            else return group.getConfirmDate();
        } else {
            if (lastMessage == null)
                return 0L;
            else {
                return lastMessage.getServerTime();
            }
        }
    }

    /**
     * Sorts in place: favorites first, then the newest date first, in descending order on both
     * keys.
     */
    public static void sortChatList(ArrayList<ChatListItemBean> mData) {

        Collections.sort(mData, (chatListItemBean, other) -> {
            Integer firstFavorite = 0;
            Integer secondFavorite = 0;
            Long firstDate = 0L;
            Long secondDate = 0L;

            // The first item's chatroom type decides how its favorite flag and date are read. Tag
            // rooms keep favorite 0, so they always rank below favorites. Their date is read from
            // the last message without a null check, unlike the ChatRoom branches.
            if (chatListItemBean.getChatroom() instanceof TagBean) {
                firstDate = ((BroadcastMessage) chatListItemBean.getLastMessage()).getServerTime();

            } else if (chatListItemBean.getChatroom() instanceof GroupInfo) {
                firstFavorite = ((IChatRoomSortable) chatListItemBean.getChatroom()).getFavorite() ? 1 : 0;
                firstDate = getGroupUpdateTime((GroupInfo) chatListItemBean.getChatroom(), (GroupChatMessage) chatListItemBean.getLastMessage());

            } else if (chatListItemBean.getChatroom() instanceof ChatRoom) {
                firstFavorite = ((ChatRoom) chatListItemBean.getChatroom()).getFavorite() ? 1 : 0;
                // A ChatRoom of type 2 is dated by its last Announce's start date; other ChatRooms
                // use the last ChatMessage's server time, and 0 when there is none.
                if (((ChatRoom) chatListItemBean.getChatroom()).getType() == 2) {
                    firstDate = chatListItemBean.getLastMessage() == null ? 0 : ((Announce) chatListItemBean.getLastMessage()).getStartDate();
                } else {
                    firstDate = chatListItemBean.getLastMessage() == null ? 0 : ((ChatMessage) chatListItemBean.getLastMessage()).getServerTime();
                }

            } else {
                firstFavorite = ((IChatRoomSortable) chatListItemBean.getChatroom()).getFavorite() ? 1 : 0;
                firstDate = ((IChatRoomSortable) chatListItemBean.getChatroom()).getLastUpdateTime();
            }

            // Same branches for the second item, so the two halves must change together or the
            // comparator becomes inconsistent.
            if (other.getChatroom() instanceof TagBean) {
                secondDate = ((BroadcastMessage) other.getLastMessage()).getServerTime();

            } else if (other.getChatroom() instanceof GroupInfo) {
                secondFavorite = ((IChatRoomSortable) other.getChatroom()).getFavorite() ? 1 : 0;
                secondDate = getGroupUpdateTime((GroupInfo) other.getChatroom(), (GroupChatMessage) other.getLastMessage());

            } else if (other.getChatroom() instanceof ChatRoom) {
                secondFavorite = ((ChatRoom) other.getChatroom()).getFavorite() ? 1 : 0;
                if (((ChatRoom) other.getChatroom()).getType() == 2) {
                    secondDate = other.getLastMessage() == null ? 0 : ((Announce) other.getLastMessage()).getStartDate();
                } else {
                    secondDate = other.getLastMessage() == null ? 0 : ((ChatMessage) other.getLastMessage()).getServerTime();
                }
            } else {
                secondFavorite = ((IChatRoomSortable) other.getChatroom()).getFavorite() ? 1 : 0;
                secondDate = ((IChatRoomSortable) other.getChatroom()).getLastUpdateTime();
            }

            // The arguments are reversed (second.compareTo(first)) to get descending order; the
            // date only breaks ties between items with the same favorite flag.
            int favoriteOrder = secondFavorite.compareTo(firstFavorite);
            if (favoriteOrder != 0) return favoriteOrder;
            return secondDate.compareTo(firstDate);
        });
    }

    /**
     * Divides by 1024 at most twice, only while the value is strictly above 1024. For example,
     * 1536 gives "1.50KB", exactly 1024 stays "1024.00Byte", and values past the MB step stay in
     * MB. There is no space before the unit.
     */
    public static String getLocaleFormatSize(double size) {

        String unit = "Byte";
        String value = "0";
        if (size > 1024) {
            size = (size / 1024);
            unit = "KB";
        }
        if (size > 1024) {
            size = (size / 1024);
            unit = "MB";
        }

        // Locale.ENGLISH forces a dot as the decimal separator whatever the device locale.
        value = String.format(Locale.ENGLISH, "%.2f", size) + unit;
        return value;
    }

    /**
     * Takes a duration in milliseconds and names it in the largest unit it reaches, using integer
     * division. For example, 90000 gives "1" plus the minute string, and 7200000 gives "2" plus
     * the hour string and the plural suffix. Zero gives an empty string.
     */
    public static String getTimeName(long time) {
        if (time == 0)
            return "";
        //seconds
        String name = "";
        long count = 0;
        if (time < 1000 * 60) {
            count = time / 1000;
            name = count + " " + SecureCommApplication.getContext().getString(R.string.sec);
        } else if (time < 1000 * 60 * 60) {
            count = time / (1000 * 60);
            name = count + " " + SecureCommApplication.getContext().getString(R.string.min);
        } else if (time < 1000 * 60 * 60 * 24) {
            count = time / (1000 * 60 * 60);
            name = count + " " + SecureCommApplication.getContext().getString(R.string.hour);
        } else {
            count = time / (1000 * 60 * 60 * 24);
            name = count + " " + SecureCommApplication.getContext().getString(R.string.day);
        }
        if (count > 1 && count != (1000L * 60 * 60 * 24 * 14600)) name += SecureCommApplication.getContext().getString(R.string.plural);

        return name;
    }


    /**
     * Builds the preview text for a message from its type code. Only type 0 keeps text from the
     * payload; the listed media and contact types map to localized placeholders, and any other
     * code yields an empty string.
     */
    public static String getFullDisplayText(String msg, int type)
    {
        switch (type) {
            case 0:
                try {
                    // A type-0 payload is expected to be JSON with a "msg" field. If parsing fails
                    // before that field is read, the raw string is returned unchanged.
                    JSONObject jsonObject = new JSONObject(msg);
                    msg = jsonObject.getString("msg");
                    // With parse_mode "HTML", markup is reduced to plain text by Html.fromHtml.
                    // The flagged overload is only used on API 24 and above.
                    if (jsonObject.has("parse_mode") && jsonObject.getString("parse_mode").equals("HTML")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            msg = Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT).toString();
                        else msg = Html.fromHtml(msg).toString();
                    }
                } catch ( Exception e) {
                }
                break;
            case 2:
                msg = SecureCommApplication.getContext().getString(R.string.remind_msg_img);
                break;
            case 6:
                msg = SecureCommApplication.getContext().getString(R.string.remind_msg_video);
                break;
            case 8:
                msg = SecureCommApplication.getContext().getString(R.string.remind_msg_file);
                break;
            case 34:
                msg = SecureCommApplication.getContext().getString(R.string.remind_msg_contact_info);
                break;
            case 3:
                msg = SecureCommApplication.getContext().getString(R.string.remind_msg_voice);
                break;
            default:
                msg = "";
                break;
        }

        return msg;

    }

}
