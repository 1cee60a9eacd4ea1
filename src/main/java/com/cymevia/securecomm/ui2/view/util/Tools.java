/*
 * Static helpers shared across the app's screens. They cover Glide and Lottie image display,
 * status-bar styling, unit, date, size and duration formatting, group member-list JSON parsing,
 * account lookup and reset, cleanup and size counting of private storage, marketing text and bank
 * data download, and JWT refresh. Image helpers that load without a Glide view target keep decoded
 * bitmaps in ImageCache under a Base64 key of the path. They put that path in the view's tag
 * before loading, so an asynchronous result is shown only while the view still asks for it. The
 * marketing URLs are mutable statics that downloadMarketingData replaces from the server before
 * its doFinally starts the loaders that read them.
 */
package com.cymevia.securecomm.ui2.view.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.rtc.model.RoomBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DeviceName;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.model.data.BankCodeData;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.model.data.BranchCodeData;
import com.cymevia.securecomm.ui2.model.data.MissionItem;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.time.cat.dragboardview.model.DragColumn;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and is called as Tools.x. The static fields below are therefore shared by
 * the whole process, not by one screen or one account.
 */
public class Tools {

    private static final String TAG = Tools.class.getSimpleName();
    /**
     * checkHelpBrand compares against these ignoring case, so the mixed spelling of the entries
     * does not matter; only whole-string equality counts.
     */
    private static final String[] HELP_BRAND_LIST = {"asus", "HUAWEI", "OPPO", "samsung", "vivo", "Xiaomi", "htc"};

    /**
     * Not final. downloadMarketingData overwrites it with the value from the i18n response, and
     * loadBankAndBranchData reads whatever value it holds at the moment it runs.
     */
    private static String MARKETING_BANK_URL =
            "https://static.chatcloud.example/Marketing/config/bank.json";
    /**
     * Replaced from the "sun_num" key of the i18n response; read by the branch download in
     * loadBankAndBranchData.
     */
    private static String MARKETING_BRANCH_URL =
            "https://static.chatcloud.example/Marketing/config/sun_num.json";
    /**
     * Replaced from the "zht" key of the i18n response; loadMarketingDrawText passes the current
     * value to LoadJsonFromUrlTask.
     */
    private static String MARKETING_DRAW_TEXT_URL =
            "https://static.chatcloud.example/Marketing/i18n/zht.json";
    public static final String MARKETING_NEW_YEAR_IMAGE_URL =
            "https://static.chatcloud.example/Marketing/ad/android_img_newyear.png";
    public static final String MARKETING_NEW_YEAR_OPEN_IMAGE_URL =
            "https://static.chatcloud.example/Marketing/ad/android_img_newyear_open.png";

    /**
     * Values returned by getStickerKeywordLanguage, chosen from AppLanguageModel's current locale
     * code. They are public and non-final, so any caller can change what that method returns.
     */
    public static String STICKER_LANGUAGE_ZHT = "zht";
    public static String STICKER_LANGUAGE_ZHS = "zhs";
    public static String STICKER_LANGUAGE_EN = "en";

    /**
     * Named background queues shared by the whole app; showAppIconBadge, for one, posts its
     * database count to globalQueue. volatile only makes a reassigned reference visible across
     * threads. Each queue is created once when the class is loaded.
     */
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");
    public static volatile DispatchQueue safeBoxQueue = new DispatchQueue("safeBoxQueue");
    public static volatile DispatchQueue uploadQueue = new DispatchQueue("uploadQueue");
    public static volatile DispatchQueue transcodeQueue = new DispatchQueue("transcodeQueue");
    public static volatile DispatchQueue downloadQueue = new DispatchQueue("downloadQueue");
    public static volatile DispatchQueue messageQueue = new DispatchQueue("messageQueue");

    /**
     * Public process-wide lists. Whatever one caller adds stays visible to every other caller
     * until someone clears it.
     */
    public static ArrayList<File> photoFileList = new ArrayList<>();
    public static ArrayList<File> otherFileList = new ArrayList<>();

    /**
     * Decodes, greys and re-encodes the picture on the calling thread before Glide starts. Glide
     * then only loads the finished PNG bytes, so none of its disk caching applies to the original
     * file. Every failure before the Glide call is swallowed, and the view is left as it was.
     */
    public static void displayGrayTargetPhoto(Context context, ImageView imageView, String path) {
        try {
            // decodeFile returns null for a missing or undecodable file. The steps that follow
            // then run inside the try, so the error shows only in the printed stack trace.
            Bitmap bitmapImage = BitmapFactory.decodeFile(path);
            Bitmap grayBitmap = PictureUtil.toGrayscale(bitmapImage);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored by the encoder; the point of
            // compressing is only to get bytes Glide can load.
            grayBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            GlideApp.with(context)
                    .asBitmap()
                    .load(bitmapData)
                    .error(PreferenceUtil.getInstance().getEnableDarkMode() ? R.drawable.dark_wallpaper_00 : R.drawable.wallpaper_00)
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * dontTransform() comes after centerCrop() and clears the transformations set so far, so Glide
     * does not crop here. How the drawable fills the view is left to the ImageView's scale type.
     * The placeholder is a translucent black colour resource.
     */
    public static void displayImageOriginal(Context context, ImageView view, @DrawableRes int drawableRes) {
        try {
            GlideApp
                    .with(context)
                    .load(drawableRes)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.color.colorBlackAlpha26)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .dontAnimate()
                    .dontTransform()
                    .into(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as displayImageOriginal without centerCrop(). Only the view's scale type
     * decides how the resource is fitted.
     */
    public static void displayImageNoScale(Context context, ImageView view, @DrawableRes int drawableRes) {
        try {
            GlideApp
                    .with(context)
                    .load(drawableRes)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.color.colorBlackAlpha26)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .dontTransform()
                    .into(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an already built Drawable with the same options as displayImageOriginal, so the view's
     * scale type again decides the fit.
     */
    public static void displayImageDrawable(Context context, ImageView view, Drawable drawable) {
        try {
            GlideApp
                    .with(context)
                    .load(drawable)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.color.colorBlackAlpha26)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .dontAnimate()
                    .dontTransform()
                    .into(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a file URI from the path, so a path that does not exist reaches Glide as a failed
     * load rather than an exception here. getResourceId returns the resource the theme attribute
     * color_bg_me points at, and that resource is used as the placeholder.
     */
    public static void displayImageFromFilePath(Context context, ImageView imageView, String strPath) {
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(Tools.getResourceId(context, R.attr.color_bg_me))
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as displayImageFromFilePath without a placeholder, for chat wallpapers that are
     * centre-cropped to fill the view.
     */
    public static void displayWallpaperFromFilePath(Context context, ImageView imageView, String strPath) {
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new spinner drawable is made per call and started before the request, so it animates as
     * the placeholder until the file is decoded. The stroke of 5 and radius of 30 are in pixels,
     * as CircularProgressDrawable takes them.
     */
    public static void displayImageFromFilePathWithProgress(Context context, ImageView imageView, String strPath) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorBlackAlpha40));
        circularProgressDrawable.start();
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(circularProgressDrawable)
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MultiTransformation applies its steps in order: the image is first centre-cropped to the
     * view's size, then GlideRoundTransform(4) rounds the corners of that cropped frame rather
     * than of the original.
     */
    public static void displayRoundImageFromFilePath(Context context, ImageView imageView, String strPath) {
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.color.colorWhiteEF)
                    .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fitCenter keeps the whole image inside the view with its aspect ratio, leaving empty bands
     * instead of cropping.
     */
    public static void displayImageFromFilePathFitCenter(Context context, ImageView imageView, String strPath) {
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.color.colorWhiteEF)
                    .fitCenter()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No transformation is requested, so the decoded image is fitted by the ImageView's own scale
     * type.
     */
    public static void displayImageFromFilePathFull(Context context, ImageView imageView, String strPath) {
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.color.colorWhiteEF)
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a file to the root of external storage under the same file name, replacing an earlier
     * copy. Failures of any kind are only printed.
     */
    public static void writeToSD(String sFileName) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();

            // When the directory is not writable nothing happens and no error is reported to the
            // caller.
            if (sdCard.canWrite()) {
                File currentFile = new File(sFileName);
                File backupFile = new File(sdCard, currentFile.getName());

                // The old copy is removed before the source is checked, so a missing source still
                // deletes the previous backup.
                if (backupFile.exists()){
                    backupFile.delete();
                }

                if (currentFile.exists()) {
                    // Closing each channel also closes the stream it came from, so
                    // try-with-resources releases both file handles. transferFrom with the source
                    // size copies the whole file in one call.
                    try (FileChannel src = new FileInputStream(currentFile).getChannel();
                         FileChannel dst = new FileOutputStream(backupFile).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the three-argument displayImageFromFilePathFull, with the placeholder taken from the
     * resource that the given theme attribute references.
     */
    public static void displayImageFromFilePathFull(Context context, ImageView imageView, String strPath, @AttrRes int resId) {
        try {
            File file = new File(strPath);
            Uri uri = Uri.fromFile(file);
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(Tools.getResourceId(context, resId))
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The catch only sees exceptions thrown while the request is built and started, such as Glide
     * refusing a destroyed activity. A load that fails later is reported asynchronously and leaves
     * the view visible.
     */
    public static void displayImageFromUrl(Context context, ImageView imageView, String strUrl) {
        try {
            GlideApp
                    .with(context)
                    .load(strUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.color.transparent)
                    .into(imageView);

        } catch (Exception e) {
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }

    /**
     * Same as displayImageFromUrl with fitCenter, so the whole remote image stays visible inside
     * the view.
     */
    public static void displayImageFromUrlFitCenter(Context context, ImageView imageView, String strUrl) {
        try {
            GlideApp
                    .with(context)
                    .load(strUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .fitCenter()
                    .placeholder(R.color.transparent)
                    .into(imageView);

        } catch (Exception e) {
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }

    /**
     * True when every pixel equals the freshly allocated blank bitmap of the same size and config,
     * that is, every pixel is zero. Each call allocates a full bitmap for the comparison: a
     * 100x100 ARGB_8888 image costs 40,000 bytes.
     */
    public static boolean isEmptyBitmap(Bitmap bitmap){
        Bitmap source = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),bitmap.getConfig());
        return bitmap.sameAs(source);
    }

    /**
     * Chooses the renderer by file extension. Only a path ending exactly in ".json" is played as a
     * Lottie animation; any other ending, including ".JSON", is decoded as a still bitmap.
     */
    public static void displaySticker(Context context, LottieAnimationView imageView, String strPath) {
        if (imageView == null || strPath == null || strPath.isEmpty()){
            return;
        }

        if (strPath.endsWith(".json")){
            // lottie
            displayLottieFromFilePath(context, imageView, strPath);
        } else {
            // image
            displayImageFromFilePathWithNoGlide(context, imageView, strPath);
        }

    }

    /**
     * The view's tag holds the path of the last animation started on it. Rebinding the same path,
     * as list rows do, reloads only when the animation has stopped; a different path always
     * reloads.
     */
    public static void displayLottieFromFilePath(Context context, LottieAnimationView imageView, String strPath) {
        if (imageView == null || strPath == null || strPath.isEmpty()){
            return;
        }

        // The tag is cast to String, as set by playStickerAnimation or
        // displayImageFromFilePathWithNoGlide on this same view.
        String tag = imageView.getTag() != null ? (String)imageView.getTag() : "";
        if (strPath.equals(tag)){
            // Same sticker: restart only when it is not already playing
            if (!imageView.isAnimating()){
                playStickerAnimation(imageView, strPath);
            }
        } else {
            playStickerAnimation(imageView, strPath);
        }
    }

    /**
     * Loads the JSON straight from the file and loops it forever from the start.
     */
    private static void playStickerAnimation(LottieAnimationView imageView, String strPath){
        try {
            // The "_lottie" suffix keeps Lottie's composition cache key distinct from the bare
            // Base64 key the bitmap cache uses for paths.
            String cacheKey = SecureKeyUtil.encodeMessageToBase64(strPath.getBytes()) + "_lottie";
            FileInputStream fileInputStream = new java.io.FileInputStream(strPath);
            imageView.setAnimation(fileInputStream, cacheKey);
            // Resetting progress to 0 makes a reused view start the new sticker from its first
            // frame rather than from where the previous one stopped.
            imageView.setProgress(0);
            imageView.setRepeatMode(LottieDrawable.RESTART);
            imageView.setRepeatCount(LottieDrawable.INFINITE);
            imageView.playAnimation();
            // The tag is written last, only after setAnimation succeeded. A failed load therefore
            // keeps the old tag, and the next call for this path tries again instead of being
            // treated as already playing.
            imageView.setTag(strPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a file through ImageCache and RxJava without Glide: a cache hit is set at once, and a
     * miss is decoded on the io scheduler and delivered on the main thread.
     */
    public static void displayImageFromFilePathWithNoGlide(Context context, ImageView imageView, String strPath) {
        try {
            if (imageView == null || strPath == null || strPath.isEmpty()){
                return;
            }
            // The tag is set before any asynchronous work, so if the view is rebound to another
            // path meanwhile, the check in the subscriber drops this result.
            imageView.setTag(strPath);
            String cacheKey = SecureKeyUtil.encodeMessageToBase64(strPath.getBytes());
            Bitmap image = ImageCache.getInstance().getBitmapFromCache(cacheKey);

            // A cached bitmap may have been recycled, so it is decoded again in that case
            if (image == null || image.isRecycled() || isEmptyBitmap(image)){
                // BitmapFactory.decodeFile returns null for an unreadable file. RxJava 3 turns a
                // null from fromCallable into a NullPointerException, which is why both error
                // handlers treat that exception as a decode failure and report the path.
                Observable.fromCallable(() -> {
                    return BitmapFactory.decodeFile(strPath);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .doOnError(t -> {
                            if (t instanceof NullPointerException) {
                                Log.e(TAG, "bitmap decode fail:" + strPath);
                                FirebaseCrashlytics.getInstance().recordException(new Throwable("bitmap decode fail:" + strPath));
                                t.printStackTrace();
                            } else {
                                t.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(t);
                            }
                        })
                        .subscribe(tmpBitmap -> {
                    // The bitmap is cached even when the view has moved on to another path, so a
                    // later request for this path is served from memory.
                    ImageCache.getInstance().addBitmapToCache(cacheKey, tmpBitmap);

                    // Only a view whose tag still equals this path receives the bitmap; this
                    // guards recycled list rows against showing an older request.
                    if (imageView.getTag() != null &&
                            imageView.getTag() instanceof String &&
                            ((String)imageView.getTag()).equals(strPath)){
                        imageView.setImageBitmap(tmpBitmap);
                    }
                }, throwable -> {
                    if (throwable instanceof NullPointerException) {
                        Log.e(TAG, "bitmap decode fail:" + strPath);
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("bitmap decode fail:" + strPath));
                        throwable.printStackTrace();
                    } else {
                        throwable.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                    }
                });
            } else {
                // A cache hit is applied synchronously on the caller's thread, so callers must be
                // on the main thread.
                imageView.setImageBitmap(image);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like displayImageFromFilePathWithNoGlide, but decoding goes through Glide into ImageCache.
     * Only a recycled entry counts as a miss here; an all-zero bitmap does not.
     */
    public static void displayImageFromFilePathWithCache(Context context, ImageView imageView, String imagePath) {
        try {
            if (imageView == null ||
                    imagePath == null ||
                    imagePath.isEmpty()){

                return;
            }

            File file = new File(imagePath);
            Uri uri = Uri.fromFile(file);
            // The tag is written before the request starts; the listener compares against it so a
            // recycled view keeps its newer image.
            imageView.setTag(imagePath);
            String cacheKey = SecureKeyUtil.encodeMessageToBase64(imagePath.getBytes());
            Bitmap image = ImageCache.getInstance().getBitmapFromCache(cacheKey);

            // A cached bitmap may have been recycled, so it is loaded again in that case
            if (image != null && !image.isRecycled()) {
                imageView.setImageBitmap(image);
            } else {
                GlideApp
                        .with(context)
                        .asBitmap()
                        .load(uri)
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(
                                    @Nullable GlideException e,
                                    Object model,
                                    Target<Bitmap> target,
                                    boolean isFirstResource
                            ) {
                                // A file Glide cannot decode is deleted, so later calls find no
                                // file rather than failing on the same data.
                                deleteFileByPath(imagePath);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    Bitmap resource,
                                    Object model,
                                    Target<Bitmap> target,
                                    DataSource dataSource,
                                    boolean isFirstResource
                            ) {
                                if (resource == null) {
                                    return false;
                                }
                                // Either side above 900 pixels scales the bitmap to exactly
                                // 900x900 without keeping the aspect ratio. For example, 1800x900
                                // becomes 900x900, halving the width only, while 800x600 is kept
                                // as is.
                                int dimenSize = 900;
                                if (resource.getHeight() > dimenSize ||
                                        resource.getWidth() > dimenSize) {
                                    resource = Bitmap.createScaledBitmap(
                                            resource,
                                            dimenSize,
                                            dimenSize,
                                            true
                                    );
                                }
                                // The possibly scaled bitmap, not the decoded one, is what later
                                // cache hits show.
                                ImageCache.getInstance().addBitmapToCache(cacheKey, resource);
                                if (imageView.getTag() != null &&
                                        imageView.getTag() instanceof String &&
                                        ((String) imageView.getTag()).equals(imagePath)) {

                                    imageView.setImageBitmap(resource);
                                }
                                // Returning false lets Glide finish its own handling. Since the
                                // request is only submitted without a view target, this listener
                                // is the only place the view gets the image.
                                return false;
                            }
                        }).submit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached GifDrawables live in the per-account GlobalData rather than ImageCache, so the same
     * path has separate entries for different accounts.
     */
    public static void displayGifFromFilePathWithCache(Context context, ImageView imageView, String imagePath, String account) {
        try {
            if (imageView == null ||
                    imagePath == null ||
                    imagePath.isEmpty()){

                return;
            }

            File file = new File(imagePath);
            Uri uri = Uri.fromFile(file);
            imageView.setTag(imagePath);
            String cacheKey = SecureKeyUtil.encodeMessageToBase64(imagePath.getBytes());
            GifDrawable image = GlobalData.getInstance(account).getGifDrawableFromCache(cacheKey);

            // A cached drawable is reused as the same instance and restarted, so one animated
            // drawable can be attached to several views.
            if (image != null) {
                imageView.setImageDrawable(image);
                image.start();
            } else {
                // GlideRoundTransform(2) is applied to every frame of the GIF before it is cached.
                GlideApp
                        .with(context)
                        .asGif()
                        .transform(new GlideRoundTransform(2))
                        .load(uri)
                        .addListener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(
                                    @Nullable GlideException e,
                                    Object model,
                                    Target<GifDrawable> target,
                                    boolean isFirstResource
                            ) {
                                e.printStackTrace();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    GifDrawable resource,
                                    Object model,
                                    Target<GifDrawable> target,
                                    DataSource dataSource,
                                    boolean isFirstResource
                            ) {
                                // Cached before the tag check, so a later bind of this path hits
                                // the cache even when this view has moved on.
                                GlobalData.getInstance(account).setGifDrawableFromCache(cacheKey, resource);
                                if (imageView.getTag() != null &&
                                        imageView.getTag() instanceof String &&
                                        ((String) imageView.getTag()).equals(imagePath)) {

                                    imageView.setImageDrawable(resource);
                                    resource.start();
                                }
                                return false;
                            }
                        }).submit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when brand equals one of HELP_BRAND_LIST ignoring case. A value with extra words around
     * the name does not match.
     */
    public static boolean checkHelpBrand(String brand) {
        for (String helpBrand : HELP_BRAND_LIST) {
            if (brand.equalsIgnoreCase(helpBrand)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the file-based variants, this has no try block, and it shows cached images with
     * CENTER_CROP forced on the view.
     */
    public static void displayImageFromUrlWithCache(Context context, ImageView imageView, String imagePath) {
        if (imageView == null ||
                imagePath == null ||
                imagePath.isEmpty()){

            return;
        }

        imageView.setTag(imagePath);
        String cacheKey = SecureKeyUtil.encodeMessageToBase64(imagePath.getBytes());
        Bitmap image = ImageCache.getInstance().getBitmapFromCache(cacheKey);

        if (image != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(image);
        } else {

            // For an AppCompatActivity that is not resumed, no request starts and the view keeps
            // whatever it showed. Other context types always load.
            if (context instanceof AppCompatActivity &&
                    !isActivityResumed((AppCompatActivity) context)) {

                return;
            }

            GlideApp
                    .with(context)
                    .asBitmap()
                    .load(imagePath)
                    .addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(
                                @Nullable GlideException e,
                                Object model,
                                Target<Bitmap> target,
                                boolean isFirstResource
                        ) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                Bitmap resource,
                                Object model,
                                Target<Bitmap> target,
                                DataSource dataSource,
                                boolean isFirstResource
                        ) {
                            if (resource == null) {
                                return false;
                            }
                            // Same 900-pixel cap as displayImageFromFilePathWithCache: a larger
                            // side forces an exact 900x900 bitmap.
                            int dimenSize = 900;
                            if (resource.getHeight() > dimenSize ||
                                    resource.getWidth() > dimenSize) {

                                resource = Bitmap.createScaledBitmap(
                                        resource,
                                        dimenSize,
                                        dimenSize,
                                        true
                                );
                            }
                            ImageCache.getInstance().addBitmapToCache(cacheKey, resource);
                            if (imageView.getTag() != null &&
                                    imageView.getTag() instanceof String &&
                                    ((String) imageView.getTag()).equals(imagePath)) {

                                // The scale type is set again because a recycled view may have
                                // been given another scale type since the request began.
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageBitmap(resource);
                            }
                            return false;
                        }
                    })
                    .submit();
        }
    }


    /**
     * applyDimension multiplies by the display density and the result is rounded to the nearest
     * pixel. For example, 16 dp at density 2.75 is 44 px, and 1 dp at 2.75 gives 3.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        ));
    }

    /**
     * Same as the Context form, using the application's resources, so per-activity configuration
     * overrides do not apply.
     */
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                SecureCommApplication.getContext().getResources().getDisplayMetrics()
        ));
    }

    /**
     *  Change statusBar color
     *
     */
    public static void setSystemBarColor(Activity act, @ColorRes int color) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the window paint the status bar itself.
        // FLAG_TRANSLUCENT_STATUS is cleared because it would otherwise overlay the colour set
        // next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // getColor without a theme resolves the colour resource as defined, ignoring theme
            // attributes.
            window.setStatusBarColor(act.getResources().getColor(color));
        }
    }

    /**
     *  Change statusBar icon color to dark
     *
     */
    public static void setSystemBarLight(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = act.findViewById(android.R.id.content);
            // OR-ing keeps the other system UI flags already set on the content view and only adds
            // dark status-bar icons.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     *  Avoid DarkMode Show WhiteMode of statusBar color
     */
    public static void setDarkStatusBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.findViewById(android.R.id.content);
            // Setting the flags to 0 clears the light-status-bar flag, which turns the icons light
            // for the dark bar. It also clears every other system UI flag set on that view.
            decor.setSystemUiVisibility(0);
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.color_chatroom_navigation_background_dark));
        }
    }

    public static void setLightStatusBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.findViewById(android.R.id.content);
            // Adds the light-status-bar flag so icons turn dark on the light navigation colour,
            // keeping the other flags.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.color_chatroom_navigation_background_light));
        }
    }

    /**
     * Same as the one-argument form but with a caller-chosen colour resource.
     */
    public static void setLightStatusBar(Activity act, @ColorRes int color){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = act.findViewById(android.R.id.content);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(act.getResources().getColor(color));
        }
    }

    public static void setNavigationBar(Activity act, @ColorRes int color) {
        act.getWindow().setNavigationBarColor(act.getResources().getColor(color));
    }

    /**
     * Draws the bitmap through a rounded-rectangle mask. The rectangle can reach past the canvas
     * edges so that one edge's rounding falls outside the visible area. The first flag decides
     * both top corners and the second both bottom corners: true keeps that edge on the canvas, so
     * it is rounded, and false pushes it out by pixels, so it looks square.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, boolean resetTopLeft, boolean resetTopRight) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        // For example, with a 100x100 bitmap and pixels 10, both flags false give the rectangle
        // (0,-10)-(100,110), so all visible corners are square. Both true give (0,0)-(100,100),
        // with all four corners rounded by 10.
        int pixelsTL = (resetTopLeft) ? 0 : pixels * -1;
        int pixelsBR = (resetTopRight) ? bitmap.getHeight() : bitmap.getHeight() + pixels;
        final Rect rect = new Rect(0, pixelsTL, bitmap.getWidth(), pixelsBR);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels so everything outside the mask stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // The colour is only a mask; with SRC_IN just the alpha of what was drawn matters.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn and discards
        // the rest.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Truncates rather than rounds. For example, 1 dp at density 2.75 gives 2 px here, while
     * dpToPx gives 3 px.
     */
    public static int dip2px(int dpValue) {
        final float scale = SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
        return (int) (scale * dpValue);
    }

    /**
     * Unrounded float result; callers that need whole pixels round it themselves.
     */
    public static float convertDpToPixel(float dp) {
        float density = getDensity();
        return dp * density;
    }

    public static float convertPixelToDp(float px) {
        float density = getDensity();
        return px / density;
    }

    public static float getDensity() {
        return SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * mkdirs also returns false when the folder already exists, so the debug log appears for
     * existing folders too. The File is returned in every case.
     */
    public static File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.d(TAG, "Directory not created");
        }
        return file;
    }

    public static File getDownloadStorageDir(String albumName) {
        // Get the directory for the user's public download directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), albumName);
        if (!file.mkdirs()) {
            Log.d(TAG, "Directory not created");
        }
        return file;
    }

    /**
     * Labels each year from startYear to endYear inclusive, e.g. 10 to 12 gives "10 年", "11 年",
     * "12 年". endYear equal to startYear-1 gives an empty array, and anything smaller makes the
     * size negative, so the allocation throws.
     */
    public static String[] getNumberDisplayYear(int startYear, int endYear) {
        int size = endYear - startYear + 1;
        String[] strArray = new String[size];
        int year = startYear;
        for (int i = 0; i < size; i++) {
            strArray[i] = year++ + " 年";
        }
        return strArray;
    }

    /**
     * Twelve labels, "1 月" to "12 月", numbered from 1 rather than from 0 as Calendar months are.
     */
    public static String[] getNumberDisplayMonth() {
        int size = 12;
        String[] strArray = new String[size];
        int month = 1;
        for (int i = 0; i < size; i++) {
            strArray[i] = month++ + " 月";
        }
        return strArray;
    }

    /**
     * Day labels from "1 日" up to size; the caller passes the month's length.
     */
    public static String[] getNumberDisplayDay(int size) {
        String[] strArray = new String[size];
        int day = 1;
        for (int i = 0; i < size; i++) {
            strArray[i] = day++ + " 日";
        }
        return strArray;
    }

    /**
     * Two-digit labels counting from 0, e.g. size 3 gives "00", "01", "02", as used for hour or
     * minute pickers.
     */
    public static String[] getNumberDisplayStr(int size) {
        String[] strArray = new String[size];
        for (int i = 0; i < size; i++) {
            strArray[i] = String.format(Locale.getDefault(), "%02d", i);
        }
        return strArray;
    }

    /**
     * The kk pattern counts hours 1 to 24, so half past midnight prints as 24:30:00 rather than
     * 00:30:00.
     */
    public static String getDateTimeStr(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        return dateFormat.format(time);

    }
    /**
     * Same text with an underscore between date and time; the colons of the time part remain in
     * the name.
     */
    public static String getDateTimeFileNameStr(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kk:mm:ss", Locale.getDefault());
        return dateFormat.format(time);

    }

    /**
     * Uses the app's chosen locale from preferences rather than the device default, and the
     * 1-to-24 hour field kk.
     */
    public static String getDateTimeYMDKMStr(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm", locale);
        return dateFormat.format(time);
    }

    /**
     * HH counts 0 to 23, so half past midnight prints as 00:30, unlike getDateTimeYMDKMStr.
     */
    public static String getDateTimeYMDHMStr(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
        return dateFormat.format(time);
    }

    public static String getChineseDateTimeYMDStr(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", locale);
        return dateFormat.format(time);
    }

    public static String getDateTimeYMDStr(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", locale);
        return dateFormat.format(time);
    }

    /**
     * A fixed-width 17-digit stamp down to milliseconds with no separators, so the strings sort in
     * time order.
     */
    public static String getDateTimeYMDKMSMSStr(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmssSSS", locale);
        return dateFormat.format(time);
    }

    /**
     * Thirty entries: the localised "today" label first, then the next 29 days. The calendar is
     * advanced before each format, so index 1 is tomorrow.
     */
    public static String[] getDateDisplayStr() {
        final int size = 30;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String[] strArray = new String[size];

        for (int i = 0; i < size; i++) {
            if (i == 0) {
                strArray[i] = SecureCommApplication.getContext().getString(R.string.text_today);
            } else {
                c.add(Calendar.DATE, 1);
                strArray[i] = df.format(c.getTime());
            }
        }
        return strArray;
    }

    /**
     * Hours and minutes only, on the 24-hour clock, in the app's chosen locale.
     */
    public static String getDateTimeHHmm(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", locale);
        return dateFormat.format(time);
    }

    /**
     * Play RingTone
     *
     */
    public static void playSendRingTone() {
        // Builds an android.resource URI to the raw sound, so no file is copied. Each call creates
        // and plays a new Ringtone.
        Uri soundUri = Uri.parse("android.resource://" + SecureCommApplication.getContext().getPackageName() + "/raw/m_send");
        Ringtone ringtone = RingtoneManager.getRingtone(SecureCommApplication.getContext(), soundUri);
        ringtone.play();
    }

    public static void playReceiveRingTone() {
        Uri soundUri = Uri.parse("android.resource://" + SecureCommApplication.getContext().getPackageName() + "/raw/m_receive");
        Ringtone ringtone = RingtoneManager.getRingtone(SecureCommApplication.getContext(), soundUri);
        ringtone.play();
    }

    /**
     * The colour goes to withColor as given, while the sibling methods pass an already resolved
     * ARGB value to withRawColor. The tint is applied to a drawable obtained through the
     * application context.
     */
    public static Drawable getVectorDrawableWithColor(int color, int drawableRes) {
        return DrawableHelper.withContext(SecureCommApplication.getContext())
                .withColor(color)
                .withDrawable(drawableRes)
                .tint()
                .get();
    }

    /**
     * The colour attribute is resolved against the given context's theme, but the drawable itself
     * comes from the application context.
     */
    public static Drawable getVectorDrawableWithAttr(Context context, @AttrRes int reSourceIdAttr, int drawableRes) {
        int color = Tools.getAttrColor(context, reSourceIdAttr);
        return DrawableHelper.withContext(SecureCommApplication.getContext())
                .withRawColor(color)
                .withDrawable(drawableRes)
                .tint()
                .get();
    }
    public static Drawable getVectorDrawableWithRawColor(int color, int drawableRes) {
        return DrawableHelper.withContext(SecureCommApplication.getContext())
                .withRawColor(color)
                .withDrawable(drawableRes)
                .tint()
                .get();
    }

    /**
     * Hides the soft keyboard for whichever view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, a detached View stands in; its window token is null, which
            // avoids a NullPointerException on view.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Collects every substring that Patterns.WEB_URL matches, in text order; matches without a
     * scheme are included. Empty text gives an empty list.
     */
    public static List<String> extractLinks(String str) {
        List<String> links = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(str);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * Only hour and minute are set, so seconds and milliseconds come from the current time: called
     * at 10:15:42.300, it gives 21:00:42.300 today. After nine in the evening the result lies in
     * the past.
     */
    public static long getTonightNineMilli() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                21, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Keeps the current milliseconds, so the result is 23:59:59 plus whatever millisecond fraction
     * the clock had.
     */
    public static long getTonightTwelveMilli() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Day-of-month plus one relies on the lenient Calendar to roll over: day 31 becomes day 1 of
     * the next month. Seconds and milliseconds are kept from now.
     */
    public static long getTomorrowNoonMilli() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH) + 1,
                12, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Maps the manufacturer name to a localised string, matching only the two spellings listed per
     * case. Any other spelling or manufacturer gives "".
     */
    public static String getDeviceName() {

        String manufacturer = DeviceName.getDeviceManufacturerName();
        String deviceName = "";

        switch (manufacturer) {
            case "HUAWEI":
            case "Huawei":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_huawei);
                break;
            case "ASUS":
            case "Asus":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_asus);
                break;
            case "OPPO":
            case "Oppo":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_oppo);
                break;
            case "SAMSUNG":
            case "Samsung":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_samsung);
                break;
            case "VIVO":
            case "Vivo":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_vivo);
                break;
            case "XIAOMI":
            case "Xiaomi":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_xiaomi);
                break;
            case "HTC":
            case "htc":
                deviceName = SecureCommApplication.getContext().getResources().getString(R.string.text_htc);
                break;
        }

        return deviceName;
    }

    /**
     * Same manufacturer matching as getDeviceName, returning a help-page address for the brand, or
     * "" for any other value.
     */
    public static String getDeviceNotifySettingUrl() {

        String manufacturer = DeviceName.getDeviceManufacturerName();
        String url = "";
        switch (manufacturer) {
            case "HUAWEI":
            case "Huawei":
                url = "https://www.appsupport.example/support/question/542?label=huawei";
                break;
            case "ASUS":
            case "Asus":
                url = "https://www.appsupport.example/support/question/542?label=asus";
                break;
            case "OPPO":
            case "Oppo":
                url = "https://www.appsupport.example/support/question/542?label=oppo";
                break;
            case "SAMSUNG":
            case "Samsung":
                url = "https://www.appsupport.example/support/question/542?label=samsung";
                break;
            case "VIVO":
            case "Vivo":
                url = "https://www.appsupport.example/support/question/542?label=vivo";
                break;
            case "XIAOMI":
            case "Xiaomi":
                url = "https://www.appsupport.example/support/question/542?label=xiaomi";
                break;
            case "HTC":
            case "Htc":
                url = "https://www.appsupport.example/support/question/542?label=htc";
                break;
        }

        return url;
    }

    /**
     * Check account is subAccount or not
     *
     * @param objectAccount
     * @return
     */
    public static boolean isSubAccount(Object objectAccount) {
        if (objectAccount == null) {
            return false;
        }

        // The literal "checkLogin" is always treated as a sub-account without consulting the map.
        if (objectAccount.toString().equals("checkLogin")) {
            return true;
        }

        Map<String, Integer> accountMap = GlobalData.getAccountTypeMap();
        if (accountMap == null || !accountMap.containsKey(objectAccount.toString())) {
            return false;
        }

        try {
            // Unboxing a null map value throws NullPointerException, which the catch turns into
            // false. Any non-zero type counts as a sub-account.
            int accountType = accountMap.get(objectAccount.toString());
            Log.i(TAG, "accountType: " + accountType);
            if (accountType != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Log.i(TAG, "Exception: " + ex.toString());
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Only SUCCESS counts; results such as an outdated or disabled service return false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Overwrites the file with data and logs IOExceptions. The stream is closed in the try and
     * again in finally; the second close is harmless.
     */
    public static void writeToFile(byte[] data, File file) {
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(data);
            bos.flush();
            bos.close();

        } catch (IOException ex) {
            Log.e("Exception", "File write failed: " + ex.toString());
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * readLine drops line terminators and the lines are appended with nothing between them, so a
     * file holding "a\nb" reads back as "ab". Bytes are decoded with the platform default charset.
     */
    public static String readFromFile(File file) {
        String ret = "";
        try (InputStream inputStream = new FileInputStream(file)) {

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * The array is sized from the file length before opening. A missing file has length 0, so the
     * result is then an empty array and the FileNotFoundException is only printed.
     */
    public static byte[] readByteFromFile(File file) {
        byte[] encodedKey = null;
        File inputFile = new File(file.toString());
        encodedKey = new byte[(int) inputFile.length()];
        BufferedInputStream inputStream;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(inputFile));
            inputStream.read(encodedKey, 0, encodedKey.length);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encodedKey;
    }

    /**
     * Accepts both key spellings, checking "userName" first. A JSON null or non-string value
     * throws inside getAsString and yields "".
     */
    public static String getUerNameFromMemberList(JsonObject jsonObject) {
        String userName = "";
        try {
            if (jsonObject.has("userName")) {
                userName = jsonObject.get("userName").getAsString();
            } else if (jsonObject.has("user_name")) {
                userName = jsonObject.get("user_name").getAsString();
            }
        } catch (Exception ex) {
        }
        return userName;
    }

    /**
     * Defaults to 0 when the key is missing or not a number. isAdmin treats any non-zero position
     * as an admin.
     */
    public static int getGroupPositionFromMemberList(JsonObject jsonObject) {
        int position = 0;
        try {
            if (jsonObject.has("position")) {
                position = jsonObject.get("position").getAsInt();
            }
        } catch (Exception ex) {
        }
        return position;
    }

    /**
     * Defaults to 0 when the key is missing or unreadable; getGroupUserName relies on 0 never
     * matching a stored id.
     */
    public static long getGroupUserIdFromMemberList(JsonObject jsonObject) {
        long userId = 0L;
        try {
            if (jsonObject.has("userId")) {
                userId = jsonObject.get("userId").getAsLong();
            }
        } catch (Exception ex) {
        }
        return userId;
    }

    /**
     * Names in list order, duplicates and empty names included. An entry with "user_name" and
     * client 2 is left out.
     */
    public static ArrayList<String> getGroupMemberList(String memberList) {

        ArrayList<String> userList = new ArrayList<>();

        try {
            JsonArray array = new JsonParser().parse(memberList).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                // The client test runs only for entries keyed "user_name". Such an entry without
                // "client" throws here; the catch then ends the whole loop, and only the names
                // read so far are returned.
                if (jsonObject.has("user_name") && jsonObject.get("client").getAsInt() == 2) {
                    continue;
                }
                userList.add(userName);
            }
        } catch (Exception ex) {
        }

        return userList;
    }

    /**
     * Joins member names with commas, leaving out delAccount and the same client-2 entries. For
     * example, [{"userName":"a"},{"user_name":"b","client":2},{"userName":"c"}] with delAccount
     * "c" gives "a".
     */
    public static String transferMemberListToReceiver(String memberList, String delAccount) {
        StringBuilder builder = new StringBuilder();
        try {
            JsonArray array = new JsonParser().parse(memberList).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                if (userName.equals(delAccount)){
                    continue;
                }
                if (jsonObject.has("user_name") && jsonObject.get("client").getAsInt() == 2) {
                    continue;
                }

                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(userName);
            }
        } catch (Exception ex) {
        }

        return builder.toString();
    }

    /**
     * Same filtering as transferMemberListToReceiver, excluding the main account from preferences
     * instead of a given name.
     */
    public static String getReceiverFromMemberList(String memberList) {
        StringBuilder builder = new StringBuilder();
        try {
            JsonArray array = new JsonParser().parse(memberList).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                if (userName.equals(PreferenceUtil.getInstance().getMainAccount())) {
                    continue;
                }
                if (jsonObject.has("user_name") && jsonObject.get("client").getAsInt() == 2) {
                    continue;
                }

                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(userName);
            }
        } catch (Exception ex) {
        }

        return builder.toString();
    }

    /**
     * Same as getReceiverFromMemberList, excluding the given owner name.
     */
    public static String getReceiverExceptOwner(String memberList, String owner) {

        StringBuilder builder = new StringBuilder();

        try {
            JsonArray array = new JsonParser().parse(memberList).getAsJsonArray();

            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                if (userName.equals(owner)) {
                    continue;
                }
                if (jsonObject.has("user_name") && jsonObject.get("client").getAsInt() == 2) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(userName);
            }
        } catch (Exception ex) {
        }

        return builder.toString();
    }

    /**
     * reset account data and setting
     * @param account
     */
    public static void resetAllData(String account) {

        if (account == null || account.isEmpty()){
            return;
        }

        // GlobalData needs the account id, so it is cleared before PreferenceUtil.clearAll removes
        // the stored id.
        GlobalData.clearAll(account, PreferenceUtil.getInstance().getAccountId(account));
        // The version name is read before clearAll and written back after, so clearing an account
        // does not erase the installed version record.
        String versionName = PreferenceUtil.getInstance().getVersionName();
        PreferenceUtil.getInstance().clearAll(account);
        PreferenceUtil.getInstance().setVersionName(versionName);
        // Database tables, private folders and thumbnails are removed after preferences; the
        // message handler for the account is invalidated last.
        SecureCommDBManager.getInstance(account).deleteAllTable();
        deleteAllFiles(account);
        ImageCache.getInstance().removeThumb(account);
        PictureUtil.deleteAllThumbFile(account);

        HaveNewMessageHandler.setInvalidByAccount(account);
    }

    /**
     * Clears the data that is not tied to one account: GlobalData's shared part, shared
     * preferences, the shared folders and every HaveNewMessageHandler instance.
     */
    public static void resetGlobalData() {
        GlobalData.clearGlobalData();
        PreferenceUtil.getInstance().clearGlobalData();
        deleteGlobalFiles();
        HaveNewMessageHandler.clearAllInstance();
    }

    /**
     * Matches the account against each stored account name, bound phone and mail. Logged-in
     * accounts are searched first, then non-login ones.
     */
    public static String getUUID(String account) {

        String uuid = "";
        ArrayList<String> userList = PreferenceUtil.getInstance().getAccountList();

        for (String tmpAccount: userList){
            if (tmpAccount.equals(account)) {
                uuid = PreferenceUtil.getInstance().getUUID(tmpAccount);
                break;
            }

            if (PreferenceUtil.getInstance().getBindPhone(tmpAccount).equals(account)) {
                uuid = PreferenceUtil.getInstance().getUUID(tmpAccount);
                break;
            }

            if (PreferenceUtil.getInstance().getMail(tmpAccount).equals(account)) {
                uuid = PreferenceUtil.getInstance().getUUID(tmpAccount);
                break;
            }

        }

        if (uuid.isEmpty()){

            ArrayList<String> nonLoginUserList = PreferenceUtil.getInstance().getNonLoginAccountList();

            for (String tmpAccount: nonLoginUserList){
                if (tmpAccount.equals(account)) {
                    uuid = PreferenceUtil.getInstance().getUUID(tmpAccount);
                    break;
                }

                if (PreferenceUtil.getInstance().getBindPhone(tmpAccount).equals(account)) {
                    uuid = PreferenceUtil.getInstance().getUUID(tmpAccount);
                    break;
                }

                if (PreferenceUtil.getInstance().getMail(tmpAccount).equals(account)) {
                    uuid = PreferenceUtil.getInstance().getUUID(tmpAccount);
                    break;
                }
            }

        }

        if (uuid.isEmpty()){
            // An unknown account gets a random UUID that is not stored, so repeated calls for it
            // return different values.
            uuid = UUID.randomUUID().toString();
        }

        return uuid;
    }

    /**
     * Same matching as getUUID, but returns the stored account name that matched. It returns ""
     * when nothing matches.
     */
    public static String getExsitsAccount(String account) {

        String exsitsAccount = "";
        ArrayList<String> userList = PreferenceUtil.getInstance().getAccountList();

        for (String tmpAccount: userList){
            if (tmpAccount.equals(account)) {
                exsitsAccount = tmpAccount;
                break;
            }

            if (PreferenceUtil.getInstance().getBindPhone(tmpAccount).equals(account)) {
                exsitsAccount = tmpAccount;
                break;
            }

            if (PreferenceUtil.getInstance().getMail(tmpAccount).equals(account)) {
                exsitsAccount = tmpAccount;
                break;
            }
        }

        if (exsitsAccount.isEmpty()){

            ArrayList<String> nonLoginUserList = PreferenceUtil.getInstance().getNonLoginAccountList();
            for (String tmpAccount: nonLoginUserList){
                if (tmpAccount.equals(account)) {
                    exsitsAccount = tmpAccount;
                    break;
                }

                if (PreferenceUtil.getInstance().getBindPhone(tmpAccount).equals(account)) {
                    exsitsAccount = tmpAccount;
                    break;
                }

                if (PreferenceUtil.getInstance().getMail(tmpAccount).equals(account)) {
                    exsitsAccount = tmpAccount;
                    break;
                }
            }
        }

        return exsitsAccount;
    }

    /**
     * clear cache and path
     *
     * @param account
     */
    private static void deleteAllFiles(String account) {

        if (account == null || account.isEmpty()){
            return;
        }

        Context context = SecureCommApplication.getContext();
        // getDir creates the folder when absent, so each step may create an empty folder just
        // before deleting it.
        File dir = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir(ConstantUtil.getFilePath(account, "openWeb"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir(ConstantUtil.getFilePath(account, "chatWallpaper"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        // safebox
        dir = context.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir(ConstantUtil.getFilePath(account, "kanban"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir(ConstantUtil.getFilePath(account, "media"), Context.MODE_PRIVATE);
        deleteFolder(dir);

        // The shared "download" folder is emptied only for the account recorded as moved; the flag
        // is cleared afterwards so this happens once.
        if (account.equals(PreferenceUtil.getInstance().getMoveAccountName())) {
            // 搬移完成需清除外部搬移的圖檔
            dir = context.getDir("download", Context.MODE_PRIVATE);
            Tools.deleteFolder(dir);
            // 刪除完清除搬移標誌
            PreferenceUtil.getInstance().setMoveAccountName("");
        }
    }

    /**
     * Deletes only the account's safebox folder and leaves the rest of its files.
     */
    public static void deleteSafeBoxFiles(String account) {
        Context context = SecureCommApplication.getContext();
        File dir = context.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        deleteFolder(dir);
    }

    /**
     * global information
     */
    public static void deleteGlobalFiles() {
        Context context = SecureCommApplication.getContext();
        File dir = context.getDir("download", Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir("openWeb", Context.MODE_PRIVATE);
        deleteFolder(dir);

        // wallpaper
        dir = context.getDir("chatWallpaper", Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir("temp", Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir("stickers", Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir("post", Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir("kanban", Context.MODE_PRIVATE);
        deleteFolder(dir);

        dir = context.getDir("media", Context.MODE_PRIVATE);
        deleteFolder(dir);

        // Delete cache path
        dir = context.getCacheDir();
        // The whole cache directory is removed, which affects every account.
        deleteFolder(dir);
    }

    /**
     * FileUtils.deleteDirectory throws when the folder cannot be fully removed. Here the failure
     * is only logged, and the caller goes on to the next folder.
     */
    private static void deleteFolder(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
        } catch (Exception ignored) {
            Log.i(TAG, ignored.getMessage());
        }
    }

    /**
     * File.delete reports failure by returning false rather than throwing, and the result is
     * ignored. A non-empty folder is not removed.
     */
    public static void deleteFile(File dir) {
        try {
            dir.delete();
        } catch (Exception ignored) {
            Log.i(TAG, ignored.getMessage());
        }
    }

    /**
     * Same as deleteFile for a path; a missing file is simply not deleted.
     */
    public static void deleteFileByPath(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception ignored) {
            Log.i(TAG, ignored.getMessage());
        }
    }

    /**
     * Photos are removed first, then every other file. Together they empty the listed folders,
     * keeping the folders themselves.
     */
    public static void clearAllCache(String account) {
        clearPhotoCache(account);
        clearOtherCache(account);
    }

    /**
     * Clear Photo Cache
     *
     * @param account
     */
    public static void clearPhotoCache(String account) {
        // Besides the account's folders, this also clears the shared cache directory and the
        // shared "temp" folder, so photos cached there are removed for all accounts. The safebox
        // folder is not touched.
        Context context = SecureCommApplication.getContext();
        File dir = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        visitPhotoTypeFileSize(dir, true);
        dir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        visitPhotoTypeFileSize(dir, true);
        dir = context.getDir(ConstantUtil.getFilePath(account, "kanban"), Context.MODE_PRIVATE);
        visitPhotoTypeFileSize(dir, true);
        dir = context.getDir(ConstantUtil.getFilePath(account, "media"), Context.MODE_PRIVATE);
        visitPhotoTypeFileSize(dir, true);
        dir = context.getCacheDir();
        visitPhotoTypeFileSize(dir, true);
        dir = context.getDir("temp", Context.MODE_PRIVATE);
        visitPhotoTypeFileSize(dir, true);
    }

    /**
     * The complement of clearPhotoCache over the same folders: every file whose name does not
     * contain ".jpg" or ".png".
     */
    public static void clearOtherCache(String account) {

        Context context = SecureCommApplication.getContext();
        File dir = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        visitOtherTypeFileSize(dir, true);

        dir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        visitOtherTypeFileSize(dir, true);
        dir = context.getDir(ConstantUtil.getFilePath(account, "kanban"), Context.MODE_PRIVATE);
        visitOtherTypeFileSize(dir, true);
        dir = context.getDir(ConstantUtil.getFilePath(account, "media"), Context.MODE_PRIVATE);
        visitOtherTypeFileSize(dir, true);

        dir = context.getCacheDir();
        visitOtherTypeFileSize(dir, true);

        dir = context.getDir("temp", Context.MODE_PRIVATE);
        visitOtherTypeFileSize(dir, true);
    }

    /**
     * Returns the total bytes of the photo files found. When clear is true, each one is deleted
     * after its size is added, so the total equals what was removed. Folders are descended but
     * never deleted.
     */
    public static long visitPhotoTypeFileSize(File fileDirectory, boolean clear) {
        long dirSize = 0L;

        if (fileDirectory.isDirectory()) {
            for (File file : fileDirectory.listFiles()) {
                dirSize += visitPhotoTypeFileSize(file, clear);
            }
        } else {
            // contains rather than endsWith, and case-sensitive: "a.jpg.tmp" counts as a photo,
            // while "A.JPG" does not.
            if (fileDirectory.getName().contains(".jpg") ||
                    fileDirectory.getName().contains(".png")) {

                dirSize += fileDirectory.length();
                if (fileDirectory.exists() && clear) {
                    fileDirectory.delete();
                }
            }
        }
        return dirSize;
    }

    /**
     * Same walk as visitPhotoTypeFileSize, counting and optionally deleting every file that is not
     * matched as a photo.
     */
    public static long visitOtherTypeFileSize(File fileDirectory, boolean clear) {

        long dirSize = 0L;

        if (fileDirectory.isDirectory()) {
            for (File file : fileDirectory.listFiles()) {
                dirSize += visitOtherTypeFileSize(file, clear);
            }
        } else {
            if (!fileDirectory.getName().contains(".jpg") &&
                    !fileDirectory.getName().contains(".png")) {

                dirSize += fileDirectory.length();
                if (fileDirectory.exists() && clear) {
                    fileDirectory.delete();
                }
            }
        }

        return dirSize;
    }

    /**
     * Counts, and when clear is true deletes, every file under the folder, keeping the folder
     * tree.
     */
    public static long visitAllFileSize(File fileDirectory, boolean clear) {

        long dirSize = 0L;

        if (fileDirectory.isDirectory()) {
            for (File file : fileDirectory.listFiles()) {
                dirSize += visitAllFileSize(file, clear);
            }
        } else {
            dirSize += fileDirectory.length();
            if (fileDirectory.exists() && clear) {
                fileDirectory.delete();
            }
        }

        return dirSize;
    }

    /**
     * Returns the size of every file seen, whether deleted or kept. A file is deleted only when
     * its extension is exactly "zip" and its absolute path is not among the values of
     * DataManager's do-not-delete map.
     */
    public static long deleteAbnormalSafeboxZipFile(File fileDirectory) {

        long dirSize = 0L;

        if (fileDirectory.isDirectory()) {
            for (File file : fileDirectory.listFiles()) {
                dirSize += deleteAbnormalSafeboxZipFile(file);
            }
        } else {

            dirSize += getFileSize(fileDirectory);
            String fileExtension = FilenameUtils.getExtension(fileDirectory.getAbsolutePath());

            if (fileDirectory.exists()
                    && fileExtension.equals("zip")
                && !DataManager.getInstance().getDoNotDeleteSafeboxFileMap().containsValue(fileDirectory.getAbsolutePath()) ) {
                fileDirectory.delete();
            }
        }
        return dirSize;
    }

    /**
     * Cal otherFile Filesize
     *
     * @param account
     * @return
     */
    public static long getOtherFileSize(String account) {

        // Read-only total over the same folders that clearOtherCache empties, as the clear flag is
        // false.
        long otherFileSize = 0L;
        Context context = SecureCommApplication.getContext();
        File dir = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        otherFileSize += visitOtherTypeFileSize(dir, false);
        dir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        otherFileSize += visitOtherTypeFileSize(dir, false);
        dir = context.getDir(ConstantUtil.getFilePath(account, "kanban"), Context.MODE_PRIVATE);
        otherFileSize += visitOtherTypeFileSize(dir, false);
        dir = context.getDir(ConstantUtil.getFilePath(account, "media"), Context.MODE_PRIVATE);
        otherFileSize += visitOtherTypeFileSize(dir, false);
        dir = context.getCacheDir();
        otherFileSize += visitOtherTypeFileSize(dir, false);
        dir = context.getDir("temp", Context.MODE_PRIVATE);
        otherFileSize += visitOtherTypeFileSize(dir, false);

        return otherFileSize;
    }

    /**
     * Cal PhotoFile Filesize
     *
     * @param account
     * @return
     */
    public static long getPhotoFileSize(String account) {

        // Read-only total over the folders that clearPhotoCache empties.
        long photoFileSize = 0L;
        Context context = SecureCommApplication.getContext();
        File dir = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        photoFileSize += visitPhotoTypeFileSize(dir, false);
        dir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        photoFileSize += visitPhotoTypeFileSize(dir, false);
        dir = context.getDir(ConstantUtil.getFilePath(account, "kanban"), Context.MODE_PRIVATE);
        photoFileSize += visitPhotoTypeFileSize(dir, false);
        dir = context.getDir(ConstantUtil.getFilePath(account, "media"), Context.MODE_PRIVATE);
        photoFileSize += visitPhotoTypeFileSize(dir, false);

        // safebox
        dir = context.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        visitOtherTypeFileSize(dir, false);

        dir = context.getCacheDir();
        photoFileSize += visitPhotoTypeFileSize(dir, false);
        dir = context.getDir("temp", Context.MODE_PRIVATE);
        photoFileSize += visitPhotoTypeFileSize(dir, false);

        return photoFileSize;
    }

    /**
     * Walks directories breadth-first with a queue instead of recursion, so deep trees do not grow
     * the call stack. A plain file returns its length, and null or missing input returns 0.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file != null && file.exists()) {
            if (!file.isDirectory()) {
                return file.length();
            } else {
                final Queue<File> dirs = new LinkedList<>();
                dirs.add(file);
                while (!dirs.isEmpty()) {
                    final File dir = dirs.remove();
                    if (!dir.exists()) {
                        continue;
                    }
                    final File[] files = dir.listFiles();
                    if (files == null || files.length == 0) {
                        continue;
                    }
                    for (final File child : files) {
                        // A subfolder's own length() is also added; Java leaves that value
                        // unspecified for directories.
                        size += child.length();
                        if (child.isDirectory())
                            dirs.add(child);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Whole seconds below one minute, otherwise the largest whole unit with "+". For example,
     * 59,999 ms gives "59s", 90,000 gives "1m+" and 7,200,000 gives "2h+".
     */
    public static String convertReadToDeleteTime(long millis) {

        String str;

        if (millis < 1000 * 60) {
            str = millis / 1000 + "s";
        } else if (millis < 1000 * 60 * 60) {
            str = millis / (1000 * 60) + "m" + "+";
        } else if (millis < 1000 * 60 * 60 * 24) {
            str = millis / (1000 * 60 * 60) + "h" + "+";
        } else {
            str = millis / (1000 * 60 * 60 * 24) + "d" + "+";
        }

        return str;
    }

    /**
     * Length of the file at path, or 0 when it does not exist.
     */
    public static long getFileSize(String path) {
        long size = 0L;
        File file = new File(path);
        if (file.exists()) {
            size = file.length();
        }
        return size;
    }


    /**
     * Formats as mm:ss with minutes unbounded: 3,725,000 ms is 3725 s, which gives "62:05". Each
     * part is zero-padded below 10.
     */
    public static String getCountDownString(long timeInMilliseconds) {
        long second = timeInMilliseconds / 1000;
        long minute = second / 60;
        String strCountDown = "";

        if (minute >= 10) {
            strCountDown += minute;
        } else {
            strCountDown += "0" + minute;
        }

        strCountDown += ":";

        second = second % 60;
        if (second >= 10) {
            strCountDown += second;
        } else {
            strCountDown += "0" + second;
        }
        return strCountDown;
    }

    public static boolean isActivityResumed(AppCompatActivity activity) {
        if (activity == null) {
            return false;
        }
        // True only in RESUMED; STARTED, CREATED and DESTROYED all give false.
        return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Adds up the UTF-16 code units, e.g. "ab" gives 97+98=195. A long enough string wraps around
     * past Integer.MAX_VALUE.
     */
    public static int getTxtNum(String inputString) {
        int total = 0;
        for (int i = 0; i < inputString.length(); i++) {
            char c = inputString.charAt(i);
            total += c;
        }
        return total;
    }

    /**
     * Uses the text from the last dot, matched case-sensitively: "a.tar.zip" gives the zip icon,
     * while ".PDF" or a name without a dot gives the generic icon.
     */
    public static int getFileIconResource(String filename) {

        String ext = "";
        if (filename.contains(".")) {
            ext = filename.substring(filename.lastIndexOf("."));
        }

        switch (ext) {
            case ".txt":
                return R.drawable.ic_files_txt;
            case ".xlsx":
            case ".xls":
            case ".csv":
                return R.drawable.ic_files_xls;
            case ".doc":
            case ".docx":
                return R.drawable.ic_files_doc;
            case ".zip":
                return R.drawable.ic_files_zip;
            case ".ppt":
            case ".pptx":
                return R.drawable.ic_files_ppt;
            case ".pdf":
                return R.drawable.ic_files_pdf;
            case ".rec":
                return R.drawable.ic_files_rec;
            default:
                return R.drawable.ic_files_file;
        }
    }

    public static String getCurrentTimeName(Context context, long milli) {

        String str;

        // Minutes below an hour and hours below a day, each truncated; for example, 7,200,000
        // gives "2 hour" plus the plural suffix.
        if (milli < 60000 * 60) {
            milli = milli / 60000;
            str = milli + " " + context.getString(R.string.min);
        } else if (milli < 60000 * 60 * 24) {
            milli = milli / (60000 * 60);
            str = milli + " " + context.getString(R.string.hour);
        } else if (milli == 1261440000000L) {
            str = context.getString(R.string.no_delete);
        } else {
            milli = milli / (60000 * 60 * 24);
            str = milli + " " + context.getString(R.string.day);
        }

        if (milli > 1 && milli != 1261440000000L) {
            str += context.getString(R.string.plural);
        }
        return str;
    }


    /**
     * Picks GB, MB or KB, each truncated to two decimals. NumberFormat uses the default locale's
     * grouping and decimal marks.
     */
    public static String getFileSizeDisplay(long fileSize) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.DOWN);
        // Both operands are longs, so the kilobyte count is truncated before it becomes a double.
        // For example, 1,536 bytes gives kbs 1, shown as "1 KB".
        double kbs = (fileSize / 1024);
        double mb = 0;
        // Strictly greater than 1024: 1,048,576 bytes is 1024 KB and shows as "1,024 KB".
        // 3,000,000 bytes gives 2929 KB, which is 2.86 MB after rounding down.
        if (kbs > 1024) {
            mb = (kbs / 1024);
        }

        double gb = 0;
        if (mb > 1024) {
            gb = (mb / 1024);
        }

        if (gb > 0) {
            return nf.format(gb) + " GB";
        } else if (mb > 0) {
            return nf.format(mb) + " MB";
        } else if (kbs > 0) {
            return nf.format(kbs) + " KB";
        }

        // Reached only when kbs is 0, that is, below 1024 bytes.
        return nf.format(fileSize) + " Bytes";
    }

    /**
     * Peels off days, hours, minutes and seconds in turn, writing only the non-zero units, and
     * pluralises counts above 1. For example, 90,061,000 ms has one of each unit, while 3,600,000
     * shows only hours. Under 1000 ms gives "".
     */
    public static String convertToReadableTime(long timeInMilli) {

        StringBuffer stringBuffer = new StringBuffer();
        Context context = SecureCommApplication.getContext();

        if (timeInMilli >= 1000 * 60 * 60 * 24) {

            long days = timeInMilli / (1000 * 60 * 60 * 24);
            timeInMilli %= 1000 * 60 * 60 * 24;

            stringBuffer.append(days);
            stringBuffer.append(' ');
            stringBuffer.append(context.getString(R.string.day));

            if (days > 1) {
                stringBuffer.append(context.getString(R.string.plural));
            }
            stringBuffer.append(' ');
        }

        if (timeInMilli >= 1000 * 60 * 60) {

            long hours = timeInMilli / (1000 * 60 * 60);
            timeInMilli %= 1000 * 60 * 60;

            stringBuffer.append(hours);
            stringBuffer.append(' ');
            stringBuffer.append(context.getString(R.string.hour));

            if (hours > 1) {
                stringBuffer.append(context.getString(R.string.plural));
            }
            stringBuffer.append(' ');
        }

        if (timeInMilli >= 1000 * 60) {

            long minutes = timeInMilli / (1000 * 60);
            timeInMilli %= 1000 * 60;

            stringBuffer.append(minutes);
            stringBuffer.append(' ');
            stringBuffer.append(context.getString(R.string.min));

            if (minutes > 1) {
                stringBuffer.append(context.getString(R.string.plural));
            }
            stringBuffer.append(' ');
        }

        if (timeInMilli >= 1000) {
            long seconds = timeInMilli / 1000;

            stringBuffer.append(seconds);
            stringBuffer.append(' ');
            stringBuffer.append(context.getString(R.string.sec));

            if (seconds > 1) {
                stringBuffer.append(context.getString(R.string.plural));
            }
            stringBuffer.append(' ');
        }

        // Each unit appends a trailing space, which trim removes at the end.
        return stringBuffer.toString().trim();
    }


    /**
     * The extension is taken from the last dot after lower-casing, so "IMG.JPG" counts. The
     * numeric codes only record which extension matched; any of the five gives true.
     */
    public static boolean isImageFileName(String filename) {

        String ext = "";

        if (filename.contains(".")) {
            ext = filename.toLowerCase().substring(filename.lastIndexOf("."));
        }

        int result = -1;

        switch (ext) {
            case ".jpg":
                result = 0;
                break;
            case ".png":
                result = 1;
                break;
            case ".bmp":
                result = 2;
                break;
            case ".jpeg":
                result = 3;
                break;
            case ".gif":
                result = 4;
                break;
        }

        return result == 0 || result == 1 || result == 2 || result == 3 || result == 4;
    }

    /**
     * Case-insensitive; only a name ending in ".gif" after its last dot gives true.
     */
    public static boolean isGifImageFileName(String filename) {

        String ext = "";

        if (filename.contains(".")) {
            ext = filename.toLowerCase().substring(filename.lastIndexOf("."));
        }
        return ".gif".equals(ext);
    }

    public static boolean isGroupRoomId(String roomId) {
        // Room ids are treated as one-to-one when they contain a hyphen and as group ids
        // otherwise.
        return !roomId.contains("-");
    }

    /**
     * For an "id-id" room, returns whichever id is not the account's, e.g. "12-34" with accountId
     * 34 gives 12. It returns 0 when neither side is the account, and non-numeric parts make
     * parseLong throw to the caller.
     */
    public static long getContactIdByRoomId(String roomId, long accountId) {
        if (isGroupRoomId(roomId)) {
            return 0;
        }

        long contactId = 0;
        long userIdFirst = Long.parseLong(roomId.split("-")[0]);
        long userIdSecond = Long.parseLong(roomId.split("-")[1]);
        if (userIdFirst == accountId ||
                userIdSecond == accountId) {

            contactId = (userIdFirst == accountId) ? userIdSecond : userIdFirst;
        }
        return contactId;
    }

    /**
     * Colours only the first occurrence of the key, found case-insensitively through lower-cased
     * copies. For example, "Hello World" with key "world" colours characters 6 to 11. Without a
     * match the text is returned uncoloured.
     */
    public static Spannable getHighlightStr(String content, String searchKey, int color) {
        if (content != null) {
            String tmpContent = content.toLowerCase();
            String tmpKey = searchKey.toLowerCase();
            if (tmpContent.contains(tmpKey)) {

                Spannable WordtoSpan = new SpannableString(content);

                WordtoSpan.setSpan(
                        new ForegroundColorSpan(color),
                        tmpContent.indexOf(tmpKey),
                        tmpContent.indexOf(tmpKey) + tmpKey.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return WordtoSpan;
            }
        }

        return new SpannableString(content);
    }

    /**
     * Removes whatever is at the target, even a whole folder, then copies the source in one
     * transferTo call. It returns false on any exception, and the target may then be left empty.
     */
    public static boolean copyFile(File sourceFile, File targetFile) {

        boolean result = false;

        try {
            if (targetFile.exists()) {
                if (targetFile.isDirectory()) {
                    FileUtils.deleteDirectory(targetFile);
                } else {
                    targetFile.delete();
                }
            }

            targetFile.createNewFile();
            try (FileInputStream fis = new FileInputStream(sourceFile);
                 FileOutputStream fos = new FileOutputStream(targetFile)) {
                FileChannel fcin = fis.getChannel();
                FileChannel fcout = fos.getChannel();
                fcin.transferTo(0, fcin.size(), fcout);

                // Set right after the transfer, before the explicit closes; the streams are closed
                // again by try-with-resources.
                result = true;

                if (fcin != null) {
                    fcin.close();
                }

                if (fcout != null) {
                    fcout.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Same copy as copyFile, then asks the media scanner to index the new file so it appears in
     * the gallery.
     */
    public static boolean copyFileAndAddToGallery(File sourceFile, File targetFile, Activity context) {

        boolean result = false;

        try {
            if (targetFile.exists()) {
                if (targetFile.isDirectory()) {
                    FileUtils.deleteDirectory(targetFile);
                } else {
                    targetFile.delete();
                }
            }

            targetFile.createNewFile();
            try (FileInputStream fis = new FileInputStream(sourceFile);
                 FileOutputStream fos = new FileOutputStream(targetFile)) {
                FileChannel fcin = fis.getChannel();
                FileChannel fcout = fos.getChannel();
                fcin.transferTo(0, fcin.size(), fcout);

                result = true;

                galleryAddPic(targetFile, context);

                if (fcin != null) {
                    fcin.close();
                }

                if (fcout != null) {
                    fcout.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Broadcasts a media-scan request for the file URI; the Activity and Context overloads do the
     * same.
     */
    public static void galleryAddPic(File destFile, Activity context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(destFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void galleryAddPic(File destFile, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(destFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static boolean isNeedCareDevice(){
        // True below API 26, or for two specific model codes of one brand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((Build.MODEL.equals("CPH1725") || Build.MODEL.equals("CPH1859")) && Build.BRAND.equals("OPPO"))){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Months are 0-based, as in Calendar. getMonths returns a thirteenth, empty entry, so the
     * check stops at 11; any other number gives "wrong".
     */
    public static String getMonthForInt(int num, Locale locale) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month;
    }

    public static int getResourceId(Context context, @AttrRes int attr) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, tv, true);
        // With resolveRefs true, resourceId is the final resource the attribute points at. An
        // attribute missing from the theme leaves the default 0.
        return tv.resourceId;
    }

    /**
     * data holds the packed ARGB colour when the attribute resolves to a colour. A null context
     * falls back to the application theme.
     */
    @ColorInt
    public static int getAttrColor(Context context, @AttrRes int attr) {
        if (context == null) {
            context = SecureCommApplication.getContext();
        }
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, tv, true);
        return tv.data;
    }

    @DrawableRes
    public static int getAttrDrawable(Context context, @AttrRes int attr) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, tv, true);
        return tv.data;
    }

    /**
     * Wallpaper keys come in two forms: "DEFAULT_WALLPAPER_INDEX:n", an index into the built-in
     * set, or the decimal text of a resource id. The index form picks the dark or light set from
     * the preference, and a non-numeric key throws NumberFormatException to the caller.
     */
    public static void applyDefaultWallpaper(Context context, ImageView imageView, String wallPaperName, boolean useScaleTypeBySize) {
        long now = SyncTimeUtil.getTime();

        if (imageView == null) {
            return;
        }

        int resId = 0;
        if (wallPaperName.startsWith("DEFAULT_WALLPAPER_INDEX:")){
            int wallpaperIndex = Integer.parseInt(wallPaperName.replaceAll("DEFAULT_WALLPAPER_INDEX:", ""));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                resId = DataGenerator.getDarkWallPaperResourceIdFromIndex(context, wallpaperIndex);
            } else {
                resId = DataGenerator.getWallPaperResourceIdFromIndex(context, wallpaperIndex);
            }

            if (useScaleTypeBySize) {
                // With useScaleTypeBySize, index 1 is shown unscaled in the centre and every other
                // index fills the view with CENTER_CROP.
                if (wallpaperIndex == 1) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            // A stored resource id is used as is; it is not swapped for its dark-mode counterpart.
            resId = Integer.valueOf(wallPaperName);

            if (useScaleTypeBySize) {
                if (DataGenerator.isDefault00ImageResourceId(context, resId)) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        imageView.setImageResource(resId);

    }

    /**
     * An index key is valid when 0 <= n < the default wallpaper count; otherwise the text must
     * parse as a resource id that DataGenerator recognises. Parse failures give false.
     */
    public static boolean checkIsDefaultResource(Context context, String key) {
        boolean result = false;

        try {
            if (key.startsWith("DEFAULT_WALLPAPER_INDEX:")) {
                int wallpaperIndex = Integer.parseInt(key.replaceAll("DEFAULT_WALLPAPER_INDEX:", ""));
                if (wallpaperIndex >= 0 && wallpaperIndex < DataGenerator.getDefaultWallpaperCount(context)) {
                    return true;
                } else {
                    return false;
                }
            }

            int resId = Integer.valueOf(key);
            result = DataGenerator.isDefaultImageResourceId(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Always centres the first built-in wallpaper, choosing its dark or light version.
     */
    public static void applyDefaultWhiteWallpaper(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        imageView.setScaleType(ImageView.ScaleType.CENTER);

        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            imageView.setImageResource(R.drawable.dark_wallpaper_00);
        } else {
            imageView.setImageResource(R.drawable.wallpaper_00);
        }

    }

    /**
     * Returns the absolute path when the file already exists in the account's wallpaper folder,
     * otherwise "".
     */
    public static String getChatWallpaperFilePath(Context context, String account, String fileName) {
        String filePath = "";
        try {
            File chatWallpaperFolder = PictureUtil.getChatWallpaperDirFile(context, account);
            File destFile = new File(chatWallpaperFolder, fileName);

            if (destFile.exists()) {
                filePath = destFile.getAbsolutePath();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Null, empty or unparsable text gives 0, e.g. "12a" gives 0.
     */
    public static long transferToLong(String targetValue){
        long tmpValue = 0;

        if (targetValue != null && !targetValue.isEmpty()){
            try {
                tmpValue = Long.parseLong(targetValue);
            } catch (Exception ex){
                // ignore
            }
        }

        return tmpValue;
    }

    /**
     * True when either a wired headset or a Bluetooth headset is connected.
     */
    public static boolean isHeadSetConnected(Activity activity){
        boolean wiredHeadSetConnected = isWiredHeadSetConnected(activity);
        boolean bluetoothHeadsetConnected = isBluetoothHeadsetConnected();
        return wiredHeadSetConnected || bluetoothHeadsetConnected;
    }

    public static boolean isWiredHeadSetConnected(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter or Bluetooth switched off counts as not connected; only
        // STATE_CONNECTED returns true.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);
        } else {
            // Either the device doesn't support Bluetooth or Bluetooth is turned off
            return false;
        }
    }

    /**
     * The answer is memoised in GlobalData, keyed by the exact member-list string. A changed list
     * is a new key and is computed afresh.
     */
    public static boolean isAdmin(GroupInfo groupInfo, String account){

        Integer groupAdmin = GlobalData.getInstance(account).getGroupAdmin(groupInfo.getMemberList());

        if (groupAdmin != null){
            return groupAdmin == 1;
        }

        int isAdmin = 0;

        try {
            JsonArray array = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {

                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);

                // Scans for the account's own entry; the first match ends the loop, and a non-zero
                // position makes it an admin.
                if (userName.isEmpty() || !userName.equals(account)) {
                    continue;
                }

                int position = getGroupPositionFromMemberList(jsonObject);

                if (position != 0) {
                    isAdmin = 1; // 1 true
                }
                break;
            }
        } catch (Exception ex) {
        }

        // Also cached when parsing failed, so an unparsable list is remembered as not admin.
        GlobalData.getInstance(account).setGroupAdmin(groupInfo.getMemberList(), isAdmin);

        return isAdmin == 1;
    }

    /**
     * Maps each named member to a Contact, in list order, keeping duplicates. The account itself
     * becomes the self contact built from preferences. Members not in GlobalData are stored as
     * placeholder contacts and their profiles requested.
     */
    public static ArrayList<Contact> getMembersContact(String memberList, String account) {
        ArrayList<Contact> members = new ArrayList<>();
        ArrayList<String> needGetProfileList = new ArrayList<>();

        try {
            JsonArray array = new JsonParser().parse(memberList).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                if (userName.isEmpty()) {
                    continue;
                }

                if (userName.equals(account)) {
                    Contact selfContact = getSelfContact(account);
                    members.add(selfContact);
                } else {
                    Contact contact = GlobalData.getInstance(account).getContact(userName);

                    if (contact == null) {
                        contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", 0L, false, false);
                        needGetProfileList.add(userName);
                    }

                    members.add(contact);
                }
            }

            if (needGetProfileList.size() > 0) {

                // Requests go out in batches of at most 999 names: 2,500 unknown members make
                // three requests, of 999, 999 and 502.
                List<List<String>> needGetProfileListArray = Tools.choppedList(needGetProfileList, 999);
                Observable.fromIterable(needGetProfileListArray)
                        .observeOn(Schedulers.single())
                        .subscribe(subNeedGetProfileList -> {
                            MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<>(subNeedGetProfileList));
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return members;
    }

    /**
     * A blank contact with id -1. The constructor arguments are positional, so any change to
     * Contact's parameter order must be mirrored in all three builders.
     */
    public static Contact getEmptyContact(){
        return new Contact(
                -1L,
                "",
                "",
                "",
                false,
                false,
                "",
                "",
                true,
                "",
                "",
                "",
                0L,
                false,
                false,
                0L,
                0L,
                true,
                0L,
                0L,
                0L,
                false,
                -1,
                false,
                "",
                0L,
                "",
                false,
                0,
                0L,
                0,
                false,
                "",
                "",
                false,
                "");
    }

    /**
     * Same layout as getEmptyContact, filled from the account's preferences: nickname, key serial,
     * thumb key, status message and account id, with the current synced time as timestamp.
     */
    public static Contact getSelfContact(String account) {
        return new Contact(
                -1L,
                account,
                PreferenceUtil.getInstance().getNickName(account),
                "",
                false,
                false,
                "",
                "",
                true,
                PreferenceUtil.getInstance().getKeySerial(account),
                "",
                PreferenceUtil.getInstance().getThumbKey(account),
                0L,
                false,
                false,
                SyncTimeUtil.getTime(),
                0L,
                true,
                0L,
                0L,
                0L,
                false,
                -1,
                false,
                PreferenceUtil.getInstance().getStatusMessage(account),
                PreferenceUtil.getInstance().getAccountId(account),
                "",
                false,
                0,
                0L,
                0,
                false,
                "",
                "",
                false,
                "");
    }

    public static Contact getAtAllCotact(){
        return new Contact(
                -1L,
                "@all",
                SecureCommApplication.getContext().getString(R.string.item_at_all),
                "",
                false,
                false,
                "",
                "",
                true,
                "",
                "",
                "",
                0L,
                false,
                false,
                0L,
                0L,
                true,
                0L,
                0L,
                0L,
                false,
                -1,
                false,
                "",
                0L,
                "",
                false,
                0,
                0L,
                0,
                false,
                "",
                "",
                false,
                "");
    }

    /**
     * Width in pixels of the default display as reported by getMetrics.
     */
    public static int getScreenWidth(Activity activity){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Muted when the flag is set, or while the synced time is before keepMuteMillisecond.
     */
    public static boolean isMute(GroupInfo groupInfo) {
        boolean isMute = false;
        if (groupInfo.isMute() ||
                SyncTimeUtil.getTime() < groupInfo.getKeepMuteMillisecond()) {
            isMute = true;
        }
        return isMute;
    }

    public static boolean isMute(Contact contact) {
        boolean isMute = false;
        if (contact.isMute() || SyncTimeUtil.getTime() < contact.getKeepMuteMillisecond()) {
            isMute = true;
        }
        return isMute;
    }

    /**
     * Objects that are neither a Contact nor a GroupInfo are never muted.
     */
    public static boolean isMute(Object object) {
        boolean isMute = false;
        if (object instanceof Contact) {
            Contact contact = (Contact) object;
            isMute = isMute(contact);
        } else if (object instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) object;
            isMute = isMute(groupInfo);
        }
        return isMute;
    }

    /**
     * Type from the first non-zero count, checked in the order agree, disagree, heart. Null input
     * or all-zero counts give 1.
     */
    public static int getTypeFromFeedbackRecordBean(FeedbackRecordBean bean){

        int type = 1;

        if (bean != null) {
            if (bean.getAgreeCount() > 0) {
                type = 1;
            } else if (bean.getDisagreeCount() > 0) {
                type = 2;
            } else if (bean.getHeartCount() > 0) {
                type = 3;
            }
        }

        return type;
    }

    /**
     * @param bgColor background color
     */
    public static GradientDrawable getCustomDialog(int bgColor, int cornerRadius, int bottomLeftRadius, int bottomRightRadius, int topRightRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and bottom-left, in
        // that order. So the parameters fill them, in turn, as cornerRadius, bottomLeftRadius,
        // bottomRightRadius and topRightRadius, each converted from dp with dip2px.
        gradientDrawable.setCornerRadii(new float[]{
                dip2px(cornerRadius),
                dip2px(cornerRadius),
                dip2px(bottomLeftRadius),
                dip2px(bottomLeftRadius),
                dip2px(bottomRightRadius),
                dip2px(bottomRightRadius),
                dip2px(topRightRadius),
                dip2px(topRightRadius)});

        gradientDrawable.setColor(bgColor);

        return gradientDrawable;
    }

    /**
     * Looks up a colour resource by its name. getIdentifier returns 0 for an unknown name, and
     * getColor(0) then throws Resources.NotFoundException.
     */
    public static int getColorResById(String colorResId) {
        int resId = SecureCommApplication.getContext().getResources()
                .getIdentifier(colorResId, "color", SecureCommApplication.getContext().getPackageName());

        return SecureCommApplication.getContext().getResources().getColor(resId);
    }

    /**
     * The attribute is looked up by name in the app package and resolved against context's theme.
     * An unknown name resolves nothing, so the default data value 0 is returned.
     */
    @ColorInt
    public static int getAttrColorByName(Context context, String attrColorName) {
        int attrResId = SecureCommApplication.getContext().getResources()
                .getIdentifier(attrColorName, "attr", SecureCommApplication.getContext().getPackageName());

        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrResId, tv, true);
        return tv.data;
    }

    public static String getCurrentTimeZone(){
        // Long display name of the default time zone, in the default locale.
        return new GregorianCalendar().getTimeZone().getDisplayName();
    }

    /**
     * Returns type and detail joined by "_": Wi-Fi adds the extra info (null becomes "null"),
     * other types add the subtype name. With no active network it returns "".
     */
    public static String getNetworkType(Context context){

        String networkType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            networkType = networkInfo.getTypeName();

            if (networkType.toLowerCase().equals("wifi")){
                networkType += "_" + networkInfo.getExtraInfo();
            } else {
                networkType += "_" + networkInfo.getSubtypeName();
            }
        }

        return networkType;
    }

    public static void showAppIconBadge(Context context, String account) {
        long now = SyncTimeUtil.getTime();
        // The unread count is read on globalQueue, off the caller's thread. It is capped at 99
        // before ShortcutBadger draws it.
        Tools.globalQueue.postRunnable(() -> {
            int totalUnreadCount = SecureCommDBManager.getInstance(account).getTotalUnreadCount();

            if (totalUnreadCount > 99) {
                totalUnreadCount = 99;
            }

            ShortcutBadger.applyCount(context, totalUnreadCount);

            Log.d("AppIconBadge", "Show app icon badge:" + totalUnreadCount);
        });
    }

    /**
     * True only when the times are less than 24 hours apart and share a day of the month. For
     * example, 23:00 and 01:00 the next day are 2 hours apart but give false. checkJwtToken uses
     * this to refresh a token once a new day starts.
     */
    public static boolean isEqualsOfDay(long lastMilli, long currentMilli){

        boolean isEquals = false;
        long diff = currentMilli - lastMilli;

        if (diff < 1000*60*60*24){
            Calendar lastCal = Calendar.getInstance();
            lastCal.setTimeInMillis(lastMilli);

            Calendar currentCal = Calendar.getInstance();
            currentCal.setTimeInMillis(currentMilli);

            if (lastCal.get(Calendar.DAY_OF_MONTH) == currentCal.get(Calendar.DAY_OF_MONTH)){
                isEquals = true;
            }
        }

        return isEquals;

    }


    /**
     * get display file ext
     *
     * @param type
     * @param sourceFileName
     * @return
     */
    public static String getExtByMessageType(int type, String sourceFileName) {
        String ext = "";

        // Type 2 gives ".jpg" and 6 ".mp4"; type 8 takes the source name's text from its last dot.
        // Any other type gives "".
        switch (type) {
            case 2:
                ext = ".jpg";
                break;
            case 6:
                ext = ".mp4";
                break;
            case 8:
                if (sourceFileName.contains(".")) {
                    ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                }
                break;
        }
        return ext;
    }

    /**
     * Text from the last dot, dot included, e.g. "a.b.pdf" gives ".pdf"; no dot gives "".
     */
    public static String getFileExt(String sourceFileName) {
        String ext = "";
        if (sourceFileName.contains(".")) {
            ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));
        }
        return ext;
    }

    /**
     * Null, "" and "0" all mean no thumbnail.
     */
    public static boolean isEmptyThumbKey(String thumbKey){

        if (thumbKey == null){
            return true;
        }

        if (thumbKey.isEmpty() || thumbKey.equals("0")){
           return true;
        } else {
            return false;
        }
    }

    /**
     * Two calls are the same when their msg values are equal; a null on either side gives false.
     */
    public static boolean isSameCall(RoomBean oldInstance, RoomBean newInstance) {
        if (oldInstance == null || newInstance == null) {
            return false;
        }

        return oldInstance.getMsg().equals(newInstance.getMsg());
    }

    /**
     * Left-pads with zeros to strLength, e.g. ("7", 3) gives "007". Strings already that long or
     * longer come back unchanged.
     */
    public static String addZeroForNum(String str, int strLength) {
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);// 左補0
                str = sb.toString();
                strLen = str.length();
            }
        }

        return str;
    }

    /**
     * Loads the bundled marketing texts from a raw resource into DataManager. getMarketingDrawText
     * falls back to them when the server copy lacks a key. Lines are joined without separators,
     * which JSON tolerates.
     */
    public static void loadDefaultMarketingDrawText() {
        try{
            StringBuilder sb = new StringBuilder();
            InputStream is = SecureCommApplication.getContext().getResources().openRawResource(R.raw.marketing_draw_local);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            is.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            DataManager.getInstance().setDefaultMarketingText(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each "${0}" becomes %s, and the text is then formatted with args. For example, "Got ${0}
     * points" with "5" gives "Got 5 points". Several "${0}" take successive args.
     */
    public static String getMarketingDrawText(String key, String ... args){
        String targetString = getMarketingDrawText(key);
        if (targetString.contains("${0}")){
                targetString = String.format(targetString.replace("${0}", "%s"), args);
        }

        return targetString;
    }


    /**
     * Lookup order is the server text, then the bundled default, then the key itself. An empty
     * value counts as missing, and any exception also returns the key.
     */
    public static String getMarketingDrawText(String key){

        String targetString = "";

        try{
            JSONObject jsonObject = DataManager.getInstance().getServerMarketingText();

            if (jsonObject.has(key)) {
                targetString = jsonObject.getString(key);
            }

            if (targetString.isEmpty()){
                JSONObject defaultJsonObject = DataManager.getInstance().getDefaultMarketingText();

                if (defaultJsonObject.has(key)) {
                    targetString = defaultJsonObject.getString(key);
                }
            }

            if (targetString.isEmpty()){
                targetString = key;
            }
        } catch (Exception e) {
            targetString = key;
            e.printStackTrace();
        }

        return targetString;
    }

    /**
     * Fetches a URL's body on the AsyncTask worker thread and, on the main thread, stores it in
     * DataManager as the server marketing text.
     */
    public static class LoadJsonFromUrlTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(args[0]);
                // The connection is wrapped by Firebase Performance so the request is measured.
                // Closing is done in finally.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    // Lines are joined with "\n"; a read failure returns null instead.
                    buffer.append(line + "\n");
                }

                return buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            try {
                // A null body from a failed download makes the JSONObject constructor throw, which
                // the catch only prints, leaving the previous server text in place.
                JSONObject jsonObject = new JSONObject(json);
                DataManager.getInstance().setServerMarketingText(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void loadMarketingDrawText() {
        try {
            // Reads MARKETING_DRAW_TEXT_URL when called, so it picks up a value that
            // downloadMarketingData has already replaced.
            new LoadJsonFromUrlTask().execute(MARKETING_DRAW_TEXT_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadBankAndBranchData() {

        // Bank and branch data download independently: each is parsed on the single scheduler and
        // stored, and one failing does not stop the other.
        AccountManager.getInstance().downloadFile(MARKETING_BANK_URL)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(inputStream -> {
                    BankCodeData data = DataManager.convertInstanceFromInputStream(inputStream, BankCodeData.class);
                    DataManager.getInstance().setBankCodeData(data);
                }, throwable -> {
                    Log.e(TAG, throwable.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    throwable.printStackTrace();
                });

        AccountManager.getInstance().downloadFile(MARKETING_BRANCH_URL)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(inputStream -> {
                    BranchCodeData[] dataArray = DataManager.convertInstanceFromInputStream(inputStream, BranchCodeData[].class);
                    DataManager.getInstance().setBranchCodeArray(dataArray);

                }, throwable -> {
                    Log.e(TAG, throwable.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    throwable.printStackTrace();
                });
    }


    public static void downloadMarketingData() {

        // Asks the server for the current marketing URLs, then loads the text, bank and branch
        // data.
        AccountManager.getInstance().getLinkByI18n()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .doFinally(() -> {
                    loadMarketingDrawText();
                    loadBankAndBranchData();

                }).subscribe(jsonObject -> {
            // Throwing inside onNext routes the bad status to the error handler below.
            if (jsonObject.getInt("status") != 1) {
                String msg = "downloadMarketingData status:" + jsonObject.getInt("status");
                throw new Throwable(msg);
            }

            JSONObject i18nObject = jsonObject.getJSONObject("i18n");
            i18nObject.getString("bank");
            // getString throws on a missing key, so earlier URLs may already be replaced while
            // later ones keep their previous values.
            MARKETING_BANK_URL = i18nObject.getString("bank");
            MARKETING_BRANCH_URL = i18nObject.getString("sun_num");
            MARKETING_DRAW_TEXT_URL = i18nObject.getString("zht");

        }, throwable -> {
            Log.e(TAG, throwable.getMessage());
            FirebaseCrashlytics.getInstance().recordException(throwable);
            throwable.printStackTrace();
        });
    }

    /**
     * Both bounds are inclusive: (1, 6) can return 6. first greater than second makes nextInt
     * throw.
     */
    public static int getRandomNumber(int first, int second) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random.nextInt(first, second + 1);
    }

    /**
     * A lower-case letter from 'a' to 'z'.
     */
    public static char getRandomCharA2Z(){
        Random r = new Random();
        return (char)(r.nextInt(26) + 'a');
    }

    /**
     * Orders columns by ascending BoardItem position; every element is cast to BoardItem.
     */
    public static void sortArrayListByColumnIndex(ArrayList<DragColumn> columnList) {
        Collections.sort(columnList, (firstColumn, secondColumn) -> {
            if (firstColumn == null || secondColumn == null) {
                return 0;
            }
            return Double.compare(((BoardItem) firstColumn).getPosition(), ((BoardItem) secondColumn).getPosition());
        });
    }

    public static void sortArrayListByLastLogTime(ArrayList<KanbanData> kanbanList) {
        // Newest log time first
        Collections.sort(kanbanList, (firstData, secondData) -> {
            if (firstData == null || secondData == null) {
                return 0;
            }
            // Arguments are swapped to sort descending; the long times are compared as doubles.
            return Double.compare(secondData.getLastLogTime(), firstData.getLastLogTime());
        });
    }

    public static boolean isFullScreenImg(String content, int msgType) {
        return new MsgContentBean(content, msgType).isFullDisplayImage();
    }

    /**
     * One message that may not be deleted for everyone blocks the whole selection; an empty list
     * gives true.
     */
    public static boolean enableDeleteForEveryoneByGroup(ArrayList<GroupChatMessage> messageList, String account) {
        for (GroupChatMessage message : messageList) {
            if (!enableDeleteForEveryone(message, account)) {
                return false;
            }
        }
        return true;
    }

    public static boolean enableDeleteForEveryone(ArrayList<ChatMessage> messageList, String account) {
        for (ChatMessage message : messageList) {
            if (!enableDeleteForEveryone(message, account)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sender must be the account and the message must have a global id of at least 1. Device 3
     * and types 130, 700, 702 and 902 are excluded.
     */
    public static boolean enableDeleteForEveryone(GroupChatMessage message, String account) {
        return message.getOwner().equals(account) &&
                message.getMsgType() != 130 &&
                message.getMsgType() != 700 &&
                message.getMsgType() != 702 &&
                message.getMsgType() != 902 &&
                message.getGlobalId() >= 1 &&
                message.getFromDevice() != 3;
    }

    /**
     * Unlike the group form, a null owner counts as the account's own message. The excluded types
     * are 1, 700, 702, 800 and 902.
     */
    public static boolean enableDeleteForEveryone(ChatMessage message, String account) {
        return (message.getOwner() == null || message.getOwner().equals(account)) &&
                message.getMsgType() != 1 &&
                message.getMsgType() != 700 &&
                message.getMsgType() != 702 &&
                message.getMsgType() != 800 &&
                message.getMsgType() != 902 &&
                message.getGlobalId() >= 1 &&
                message.getFromDevice() != 3;
    }

    /**
     * Splits the list into consecutive parts of at most length items, copying each part so it does
     * not depend on the source. For example, size 7 and length 3 give parts of 3, 3 and 1. length
     * must be at least 1.
     */
    public static <T> List<List<T>> choppedList(List<T> list, int length) {
        List<List<T>> parts = new ArrayList<>();
        int size = list.size();
        for (int i = 0; i < size; i += length) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(size, i + length))));
        }
        return parts;
    }

    public static boolean isImageFileReadable(File file) {
        // Only checks that the file exists, not that it decodes.
        return file != null && file.exists();
    }

    public static boolean isNullOrEmpty(String str) {
        // Guava's isNullOrEmpty covers null and "". The literal text "null", in any case, also
        // counts as empty.
        if (Strings.isNullOrEmpty(str)) {
            return true;
        }
        return str.equalsIgnoreCase("null");
    }

    public static int getNavigationBarHeight() {
        Resources resources = SecureCommApplication.getContext().getResources();
        // Reads the framework's navigation_bar_height dimension; returns 0 when the platform does
        // not define it. A non-zero value does not show whether the bar is visible.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getStatusBarHeight() {
        Resources resources = SecureCommApplication.getContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // Without the framework value, falls back to 24 dp from API 23, otherwise 25 dp, rounded
        // up. For example, density 2.0 gives 48.
        return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
    }

    @NonNull
    public static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        // The configuration is copied so the context's own resources keep their locale; only the
        // new configuration context uses desiredLocale.
        Configuration conf = context.getResources().getConfiguration();
        Configuration localizedConf = new Configuration(conf);
        localizedConf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(localizedConf);
        return localizedContext.getResources();
    }

    /**
     * Rounds up to the next 100 m below 900 m and to the next kilometre from there. For example, 0
     * gives 100 m, 250 gives 300, 200 gives 300, 900 gives 1 km and 1000 gives 2 km.
     */
    public static String getDisplayDistance(long meter) {
        String distance;
        if (meter < 900) {
            String value = String.valueOf((meter / 100 + 1) * 100);
            distance = SecureCommApplication.applicationContext.getString(R.string.within_m_distance, value);
        } else {
            String value = String.valueOf(meter / 1000 + 1);
            distance = SecureCommApplication.applicationContext.getString(R.string.within_km_distance, value);
        }
        return distance;
    }

    public static boolean isChina() {
        // Uses the system locale's country, not the app's chosen language.
        return Resources.getSystem().getConfiguration().locale.getCountry()
                .equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getCountry());
    }

    public static String getStickerKeywordLanguage() {
        // Locale code 1 selects the first Chinese code, 2 the second, and every other code
        // English.
        if (AppLanguageModel.getCurrentLocale() == 1) {
            return STICKER_LANGUAGE_ZHT;
        } else if (AppLanguageModel.getCurrentLocale() == 2) {
            return STICKER_LANGUAGE_ZHS;
        } else {
            return STICKER_LANGUAGE_EN;
        }
    }

    public static void copyLetstalkId(Context context, String id) {
        // Copies the id under the clip label "Chat ID".
        copyText(context, "Chat ID", id);
    }

    public static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        // The "copied" toast is shown only when a clipboard service exists.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, R.string.item_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap, so changing the result changes what the drawable
     * shows. Other drawables are rendered into a new ARGB_8888 bitmap of their intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as plain colours, report -1; they are drawn
        // into a single pixel.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds stay changed after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Folders are created as needed, and slashes become underscores so the object id maps to one
     * flat file: "a/b/c.png" becomes "a_b_c.png".
     */
    public static File getKanbanFileByObjectId(String objectId, String account) {
        File dir = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "kanban"), Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = objectId.replaceAll("/", "_");
        return new File(dir, fileName);
    }

    public static String getKanbanFilePathByObjectId(String objectId, String account) {
        return getKanbanFileByObjectId(objectId, account).getAbsolutePath();
    }

    public static String getLocationImagePath(LatLng latLng) {
        // Called only to make sure the media folder exists; the return value is a bare file name,
        // not a path inside that folder.
        SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
        // For example, latitude 1.5 and longitude 2.25 give "LocationImage_1.5_2.25.jpg".
        return "LocationImage_" + latLng.latitude + "_" + latLng.longitude + ".jpg";
    }

    public static boolean getSystemIsDarkTheme() {
        // Reads the system night mode; the app's own dark-mode preference is separate.
        int nightModeFlags = SecureCommApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reports a completed marketing mission when a marketing JWT exists. It is skipped when the
     * cached task is -1, and, inside the task's time window, when rewards were collected or the
     * mission is missing or already at its goal. With no cached task, or outside the window, the
     * log is always sent.
     */
    public static void setMarketingMissionLog(long missionId, String account) {
        try {
            String marketingJWT = PreferenceUtil.getInstance().getMarketingJWT(account);
            if (marketingJWT == null || marketingJWT.isEmpty()) {
                return;
            }

            TaskItem taskItem = GlobalData.getInstance(account).getTaskItem();
            if (taskItem != null) {
                if (taskItem.getTaskId() == -1) {
                    return;
                }

                // Skip the log while the task is running and the mission is already done
                if (taskItem.getStartTime() < SyncTimeUtil.getTime() && taskItem.getEndTime() > SyncTimeUtil.getTime()) {
                    if (taskItem.getCollectionTime() > 0) {
                        return;
                    }

                    ArrayList<MissionItem> missions = taskItem.getMissions();
                    if (missions == null || missions.size() <= 0) {
                        return;
                    }

                    MissionItem missionItem = null;
                    for (MissionItem item : missions) {
                        if (item.getMissionId() == missionId) {
                            missionItem = item;
                            break;
                        }
                    }

                    if (missionItem == null) {
                        return;
                    }

                    if (missionItem.getCompleteCount() >= missionItem.getGoalNumber()) {
                        return;
                    }
                }
            }

            AccountManager.getInstance().marketingMissionLog(account, PreferenceUtil.getInstance().getMarketingJWT(account), missionId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe(jsonObject -> {
                        // A successful reply replaces the cached task with the first task it
                        // lists.
                        if (jsonObject.getInt("status") == 1) {
                            Log.d("MyMissionLog", "missionId:" + missionId);
                            JSONArray tasks = jsonObject.optJSONArray("tasks");
                            if (tasks != null && tasks.length() > 0) {
                                if (tasks.length() > 0) {
                                    JSONObject taskObject = tasks.getJSONObject(0);
                                    TaskItem newTaskItem = new TaskItem(taskObject);
                                    GlobalData.getInstance(account).setTaskItem(newTaskItem);
                                } else {
                                    GlobalData.getInstance(account).setTaskItem(new TaskItem());
                                }
                            }
                        }
                    }, throwable -> throwable.printStackTrace());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkContactPermission(Activity activity) {
        // Both contact permissions are needed. When either is missing, the request starts with
        // code 1 and false is returned at once, so the caller must try again after the user
        // answers.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        PermissionUtil.askPermission(activity,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 1);
        return false;
    }

    public static boolean isSyncUserContact(String account) {
        // True while the last contact sync happened less than 30 seconds ago
        return GlobalData.getInstance(account).getSyncUserContactTime() != -1 &&
                GlobalData.getInstance(account).getSyncUserContactTime() < SyncTimeUtil.getTime() &&
                SyncTimeUtil.getTime() - GlobalData.getInstance(account).getSyncUserContactTime() < 30000;
    }

    /**
     * Null views are ignored, so callers need not check views that may be gone.
     */
    public static void safetySetVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void safetySetImageBtnRes(ImageButton imageButton, int resId) {
        if (imageButton != null) {
            imageButton.setImageResource(resId);
        }
    }

    /**
     * Converts "rgb(r, g, b)" to lower-case hex, e.g. "rgb(255, 0, 16)" gives "#ff0010". Spaces
     * may follow the commas but not precede them. Values are not range-checked, so 300 writes
     * three digits, "12c". Text that does not match returns null.
     */
    public static String parseRgbToHex(String rgbString) {
        Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = pattern.matcher(rgbString);
        if (matcher.matches()) {
            return String.format("#%02x%02x%02x",
                    Integer.valueOf(matcher.group(1)),
                    Integer.valueOf(matcher.group(2)),
                    Integer.valueOf(matcher.group(3)));
        }
        return null;
    }

    public static String replaceSpanToFont(String html) {
        // Turns <span style="color:X;">t</span> into <font color='X'>t</font>. The ;" replacement
        // applies everywhere in the HTML, not only inside spans.
        return html.replace("span style=\"color:", "font color='")
                .replace(";\"", "'")
                .replace("</span>", "</font>");
    }

    /**
     * Null or invalid JSON gives an empty array rather than an exception.
     */
    public static JSONArray stringToJSONArray(String jsonString) {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (Exception e) {
        }
        return jsonArray;
    }

    public static boolean isLottieSticker(String path) {
        // Lottie stickers are named with the "st2_" prefix.
        return path.startsWith("st2_");
    }

    public static void getJwtTokenForAllAccount() {

        // Only logged-in accounts are checked; non-login accounts are skipped.
        ArrayList<String> accountList = PreferenceUtil.getInstance().getAccountList();
        for (String account : accountList) {
            checkJwtToken(account);
        }
    }

    public static void checkJwtToken(String account) {
        // Fetches a token when none is stored or when the stored stamp is not from the same day as
        // now, in the sense of isEqualsOfDay.
        if (PreferenceUtil.getInstance().getJwtToken(account).isEmpty() ||
                !Tools.isEqualsOfDay(
                        PreferenceUtil.getInstance().getJwtTokenTimeStamp(account),
                        SyncTimeUtil.getTime())) {

            getJwtToken(account);
        }
    }

    private static void onJwtTokenResponse(String account, JSONObject jsonObject) throws Throwable {
        int status = jsonObject.getInt("status");
        // Status 1 stores the token from "message", stamps it with synced time and switches
        // ServerConstant to the JWT URLs. Any other status keeps the old token.
        if (status == 1) {
            PreferenceUtil.getInstance().setJwtToken(account, jsonObject.getString("message"));
            PreferenceUtil.getInstance().setJwtTokenTimeStamp(account, SyncTimeUtil.getTime());
            ServerConstant.switchToJwtUrl();
        } else {
            Log.d(TAG, account + ": Get JWT failed, status:" + jsonObject.getInt("status"));
        }
    }

    private static void onJwtTokenError(String account, Throwable throwable) throws Throwable {
        throwable.printStackTrace();
        Log.d(TAG, account + ": Get JWT failed, error:" + throwable.getMessage());
    }

    /**
     * True when "api-gateway" appears somewhere before the first "chatcloud" in the URL; a URL
     * without "chatcloud" gives false.
     */
    public static boolean isJwtUrl(String urlString) {
        try {
            int pos = urlString.indexOf("chatcloud");
            if (pos >= 0){
                String subUrlString = urlString.substring(0, pos);

                if (subUrlString.contains("api-gateway")){
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Non-numeric entries read as 0 and are skipped, so a target of 0 never matches.
     */
    public static boolean isContains(JSONArray jsonArray, long targetUserIdLong) {
        for (int i = 0; i < jsonArray.length(); i++) {
            long userIdLong = jsonArray.optLong(i, 0L);
            if (userIdLong != 0 && (userIdLong == targetUserIdLong)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests a token with the account's stored id and login token; the results go to
     * onJwtTokenResponse or onJwtTokenError.
     */
    public static void getJwtToken(String account) {
        AccountManager.getInstance().getJwtToken(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), account)
                .subscribe(json -> onJwtTokenResponse(account, json), e -> onJwtTokenError(account, e));
    }

    /**
     * Groups message types into publish status codes 1 to 4; any type not listed gives -1.
     */
    public static int getMessagePublishMqttStatusByMsgType(int msgType) {

        int status = -1;

        switch (msgType) {
            case 0:
            case 101:
            case 7:
            case 33:
            case 34:
                status = 1;
                break;
            case 3:
            case 8:
            case 105:
                status = 2;
                break;
            case 2:
                status = 3;
                break;
            case 6:
                status = 4;
                break;
            default:
            break;
        }

        return status;
    }

    /**
     * Always true, whatever the account.
     */
    public static boolean getSyncDelete(String account) {
        return true;
    }

    public static boolean isControlMessage(int messageType) {
        // Exactly these four type numbers are control messages.
        return (messageType == 90 ||
                    messageType == 70 ||
                    messageType == 71 ||
                    messageType == 12
        );
    }

    /**
     * Loads the url centre-cropped with corners rounded by radiusDp (GlideRoundTransform); 0 gives
     * square corners.
     */
    public static void displayCornerImageFromUrl(Context context, ImageView imageView, String strUrl, int radiusDp) {
        // As with displayImageFromUrl, only a failure to start the request hides the view; a later
        // load failure does not.
        try {
            GlideApp
                    .with(context)
                    .load(strUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.color.transparent)
                    .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(radiusDp)))
                    .into(imageView);
        } catch (Exception e) {
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }

    /**
     * Same as displayCornerImageFromUrl, for a local file.
     */
    public static void displayCornerImageFromFilePath(Context context, ImageView imageView, String strPath, int radiusDp) {
        // Unlike the URL form, a failure to start leaves the view visible.
        try {
            Uri uri = Uri.fromFile(new File(strPath));
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.color.colorWhiteEF)
                    .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(radiusDp)))
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As the three-argument form, with the radius of the spinner shown while loading.
     */
    public static void displayImageFromFilePathWithProgress(Context context, ImageView imageView, String strPath, float progressRadius) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        // The radius is in pixels; the three-argument form fixes it at 30.
        circularProgressDrawable.setCenterRadius(progressRadius);
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorBlackAlpha40));
        circularProgressDrawable.start();
        try {
            Uri uri = Uri.fromFile(new File(strPath));
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(circularProgressDrawable)
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As the three-argument form, with the placeholder colour taken from a theme colour attribute.
     */
    public static void displayImageFromFilePath(Context context, ImageView imageView, String strPath, @AttrRes int placeholderColorAttr) {
        try {
            Uri uri = Uri.fromFile(new File(strPath));
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(new android.graphics.drawable.ColorDrawable(Tools.getAttrColor(context, placeholderColorAttr)))
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same options as displayImageFromFilePath, for a URI the caller already has, such as one from
     * a picker.
     */
    public static void displayImageFromUri(Context context, ImageView imageView, Uri uri) {
        try {
            GlideApp
                    .with(context)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(Tools.getResourceId(context, R.attr.color_bg_me))
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bot (official account) photo: rounded with radius 4, the theme's official avatar while
     * loading and when the load fails.
     */
    public static void displayOfficialThumb(Context context, ImageView imageView, String strUrl) {
        // The avatar is set immediately so something shows before Glide starts. The error drawable
        // covers failed loads.
        int officialAvatar = Tools.getResourceId(context, R.attr.drawable_avatar_offcial);
        imageView.setImageResource(officialAvatar);
        GlideApp.with(context)
                .load(strUrl)
                .error(officialAvatar)
                .transform(new GlideRoundTransform(4))
                .into(imageView);
    }

    public static void displaySticker(LottieAnimationView imageView, String strPath) {
        if (imageView == null) {
            return;
        }
        // The view's own context is used, so callers need not pass one.
        displaySticker(imageView.getContext(), imageView, strPath);
    }

    /**
     * As the three-argument form, resolving the colour attribute against the application theme.
     */
    public static Drawable getVectorDrawableWithAttr(@AttrRes int reSourceIdAttr, int drawableRes) {
        return getVectorDrawableWithAttr(SecureCommApplication.getContext(), reSourceIdAttr, drawableRes);
    }

    /**
     * Same result as getResourceId.
     */
    public static int getResIdFromAttribute(Context context, @AttrRes int attr) {
        return getResourceId(context, attr);
    }

    /**
     * The large file icon for the extension (last dot, case-sensitive), as getFileIconResource
     * does for the small one.
     */
    public static int getFileIconResourceBig(String filename) {
        // Unlike getFileIconResource, there are no cases for ".txt", ".ppt" or ".pptx", so those
        // get the generic large icon.
        String ext = "";
        if (filename.contains(".")) {
            ext = filename.substring(filename.lastIndexOf("."));
        }
        switch (ext) {
            case ".xlsx":
            case ".xls":
            case ".csv":
                return R.drawable.ic_img_file_xls;
            case ".doc":
            case ".docx":
                return R.drawable.ic_img_file_doc;
            case ".zip":
                return R.drawable.ic_img_file_zip;
            case ".pdf":
                return R.drawable.ic_img_file_pdf;
            case ".rec":
                return R.drawable.ic_img_file_rec;
            default:
                return R.drawable.ic_file;
        }
    }

    /**
     * Shows the size in bytes in readable form (see getFileSizeDisplay).
     */
    public static void setFileSize(android.widget.TextView textView, double fileSize) {
        // The fraction is truncated by the long cast before formatting.
        textView.setText(getFileSizeDisplay((long) fileSize));
    }

    public static boolean checkPhotoExists(String path) {
        return PictureUtil.checkPhotoExists(path);
    }

    /**
     * Topics of one-to-one chats start with "user/".
     */
    public static boolean isUserTopic(String topic) {
        return topic != null && topic.startsWith("user/");
    }

    /**
     * Topics of group chats start with "chatroom/".
     */
    public static boolean isChatroomTopic(String topic) {
        return topic != null && topic.startsWith("chatroom/");
    }

    public static boolean isInMemberList(String memberList, String accountName) {
        // Uses the string member list, so client-2 entries keyed "user_name" never count as
        // members.
        return getGroupMemberList(memberList).contains(accountName);
    }

    /**
     * Earliest end time first.
     */
    public static void sortReminderListByEndTime(ArrayList<com.cymevia.securecomm.db.data.ReminderBean> reminderList) {
        Collections.sort(reminderList, (a, b) -> Long.compare(a.getEndTime(), b.getEndTime()));
    }

    /**
     * Month/day and 24-hour time, midnight shown as 24 (kk) as in getDateTimeYMDKMStr.
     */
    public static String getDateTimeMDKMStr(long time) {
        // Same kk hour field as getDateTimeYMDKMStr, so half past midnight prints as 24:30.
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd kk:mm", locale);
        return dateFormat.format(time);
    }

    /**
     * 0-to-23 hours with seconds, in the app's chosen locale.
     */
    public static String getDateTimeYMDHMSStr(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
        return dateFormat.format(time);
    }

    /**
     * Default time zone of the device; every field getter below reads from this calendar.
     */
    private static Calendar getCalendarByTimeStamp(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static int getYearByTimeStamp(long time) {
        return getCalendarByTimeStamp(time).get(Calendar.YEAR);
    }

    /**
     * Month of the year, 1 to 12.
     */
    public static int getMonthByTimeStamp(long time) {
        // Calendar.MONTH is 0-based, so 1 is added.
        return getCalendarByTimeStamp(time).get(Calendar.MONTH) + 1;
    }

    /**
     * English month name, as the chat search month labels use.
     */
    public static String getMonthNameByTimeStamp(long time) {
        // getMonthForInt expects the 0-based month, which is passed without the +1.
        return getMonthForInt(getCalendarByTimeStamp(time).get(Calendar.MONTH), Locale.ENGLISH);
    }

    public static int getDateByTimeStamp(long time) {
        return getCalendarByTimeStamp(time).get(Calendar.DAY_OF_MONTH);
    }

    public static int getHourByTimeStamp(long time) {
        return getCalendarByTimeStamp(time).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinutesByTimeStamp(long time) {
        return getCalendarByTimeStamp(time).get(Calendar.MINUTE);
    }

    /**
     * Weekday name in the app's locale, e.g. "Monday".
     */
    public static String getDayOfWeekByTimeStamp(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        // EEEE gives the full weekday name in the app's locale.
        return new SimpleDateFormat("EEEE", locale).format(time);
    }

    /**
     * As getDateDisplayStr(), for size days: the "today" label, then the following days as
     * yyyy-MM-dd.
     */
    public static String[] getDateDisplayStr(int size) {
        // size 0 gives an empty array; otherwise the same layout as the 30-day form.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String[] strArray = new String[size];
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                strArray[i] = SecureCommApplication.getContext().getString(R.string.text_today);
            } else {
                c.add(Calendar.DATE, 1);
                strArray[i] = df.format(c.getTime());
            }
        }
        return strArray;
    }

    /**
     * HMAC-SHA256 of data with key (both UTF-8), as lower-case hex. Returns "" when the platform
     * lacks the algorithm.
     */
    public static String getHmacSHA256(String data, String key) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Adding 0x100 gives three hex digits and the first is dropped, which zero-pads
                // each byte: 0x0a gives "10a", then "0a". The 32-byte digest becomes 64
                // characters.
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A period in milliseconds as "N min", "N hour" or "N day", with the plural suffix above 1
     * (same wording as the auto-delete settings). 90 minutes gives "1 hour".
     */
    public static String getTimePeriodString(long period) {
        Context context = SecureCommApplication.getContext();
        long time;
        String name;
        // The unit is chosen by range and the count truncated. For example, 59,999 ms gives "0
        // min", with no plural because 0 is not above 1.
        if (period < 60L * 60L * 1000L) {
            time = period / (60L * 1000L);
            name = time + " " + context.getString(R.string.min);
        } else if (period < 24L * 60L * 60L * 1000L) {
            time = period / (60L * 60L * 1000L);
            name = time + " " + context.getString(R.string.hour);
        } else {
            time = period / (24L * 60L * 60L * 1000L);
            name = time + " " + context.getString(R.string.day);
        }
        if (time > 1L) {
            name += context.getString(R.string.plural);
        }
        return name;
    }

    /**
     * Age of a post or comment: within the last day as minutes or hours (see
     * getTimePeriodString), older as the chat list date (yesterday, weekday or date).
     */
    public static String getTimeAgoString(long createTime) {
        long diff = SyncTimeUtil.getTime() - createTime;
        // A create time ahead of the synced clock is treated as 0 elapsed, showing "0 min".
        if (diff < 0) {
            diff = 0;
        }
        if (diff < 24L * 60L * 60L * 1000L) {
            return getTimePeriodString(diff);
        }
        return com.cymevia.securecomm.ui.util.MessageDateTimeConverter.getDateTimeString(createTime);
    }

    /**
     * An Observable that runs func when subscribed and emits its result once, or its exception as
     * the error.
     */
    public static <T> Observable<T> makeObservable(final java.util.concurrent.Callable<T> func) {
        // Nothing runs until subscription, and every subscriber calls func again. A null result is
        // delivered as a NullPointerException error, since RxJava emits no nulls.
        return Observable.create(emitter -> {
            try {
                emitter.onNext(func.call());
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Loads a remote image whose link may have expired: when the load fails the view is hidden
     * instead of showing an error image.
     */
    public static void displayImageFromUrlHandleExpire(Context context, ImageView imageView, String strUrl) {
        GlideApp
                .with(context)
                .load(strUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .placeholder(R.color.transparent)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Setting VISIBLE on success undoes a GONE left on the view by an earlier
                        // failed load in a recycled row.
                        imageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Contacts are matched by creatorName. A missing one is stored with that name as both names
     * and its profile is requested, so later lookups find it (as PostDataModel does for posts).
     */
    public static Contact getOrCreateContact(String creatorName, long creatorId, String accountName) {
        // Looks the contact up in the database, not in GlobalData's cache. A new contact also
        // stores creatorId, and its profile is requested singly.
        Contact contact = SecureCommDBManager.getInstance(accountName).getContactByAccountName(creatorName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(accountName).addContact(creatorName, creatorName, "", creatorId, false, false);
            MqttClientManager.getInstance(accountName).getUserProfileFromAPI(creatorName);
        }
        return contact;
    }

    /**
     * The name the account goes by in the group: the member-list entry whose user id is the
     * account's id, or whose name is the account. The account itself when the list has neither.
     */
    public static String getGroupUserName(GroupInfo groupInfo, String account) {
        // The first entry in list order that matches by name or id wins. A list that cannot be
        // parsed gives the account itself.
        long accountId = PreferenceUtil.getInstance().getAccountId(account);
        try {
            JsonArray array = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                if (userName.isEmpty()) {
                    continue;
                }
                // An entry without "userId" reads as 0, so only a stored id can match by id.
                if (userName.equals(account) || (accountId != 0 && getGroupUserIdFromMemberList(jsonObject) == accountId)) {
                    return userName;
                }
            }
        } catch (Exception ex) {
        }
        return account;
    }

    /**
     * The name shown for the account's own messages in the group: the nickname from preferences,
     * or the group user name when no nickname is set.
     */
    public static String getGroupUserDisplayName(GroupInfo groupInfo, String account) {
        String nickName = PreferenceUtil.getInstance().getNickName(account);
        // An empty nickname counts as unset.
        if (nickName != null && !nickName.isEmpty()) {
            return nickName;
        }
        return getGroupUserName(groupInfo, account);
    }

    /**
     * Every member of the group as a contact, own account included, in member-list order.
     */
    public static ArrayList<Contact> getGroupMemberList(GroupInfo groupInfo, String account) {
        // The list with the self contact and without privileges copied.
        return getGroupMemberList(groupInfo, account, false, false);
    }

    /**
     * Members of the group as contacts, each name once, in member-list order. The own account is
     * the self contact, or left out with excludeSelf. Unknown members are stored as placeholder
     * contacts named after themselves and their profiles are requested, as in getMembersContact.
     * withPrivileges copies each member's position and user id from the list onto the contact.
     * A list that cannot be parsed gives the members read so far.
     */
    public static ArrayList<Contact> getGroupMemberList(GroupInfo groupInfo, String account, boolean excludeSelf, boolean withPrivileges) {
        ArrayList<Contact> members = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> needGetProfileList = new ArrayList<>();

        try {
            JsonArray array = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = array.get(i).getAsJsonObject();
                String userName = getUerNameFromMemberList(jsonObject);
                // names tracks accepted members so a repeated entry is added once; an excluded
                // self is not recorded.
                if (userName.isEmpty() || names.contains(userName)) {
                    continue;
                }
                boolean isSelf = userName.equals(account);
                if (isSelf && excludeSelf) {
                    continue;
                }
                names.add(userName);

                Contact contact;
                if (isSelf) {
                    contact = getSelfContact(account);
                } else {
                    contact = GlobalData.getInstance(account).getContact(userName);
                    if (contact == null) {
                        contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", 0L, false, false);
                        needGetProfileList.add(userName);
                    }
                }
                // Position and user id from this list entry are written onto the contact object
                // returned for the member.
                if (withPrivileges) {
                    contact.setGroupPrivileges(getGroupPositionFromMemberList(jsonObject));
                    contact.setUserId(getGroupUserIdFromMemberList(jsonObject));
                }
                members.add(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent even when parsing stopped early, for the unknown members found before that point.
        if (needGetProfileList.size() > 0) {
            Observable.fromIterable(Tools.choppedList(needGetProfileList, 999))
                    .observeOn(Schedulers.single())
                    .subscribe(subNeedGetProfileList -> {
                        MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<>(subNeedGetProfileList));
                    });
        }

        return members;
    }

    /**
     * The group as the member screens' sections show it (AdminSettingListAdapter,
     * GroupContactListAdapter groups 1 to 4): the creator and admins (position 10 / 9), friends and
     * oneself, the other members, and the room's bots. The bot list holds the server's entries
     * ({"name": the bot's name without its "@", "position"}) or a bot id InviteBotActivity added.
     */
    public static ArrayList<ArrayList<Contact>> getGroupSections(GroupInfo groupInfo, String account) {
        ArrayList<ArrayList<Contact>> sections = new ArrayList<>();
        // Four sections are always present, even when empty, so callers can index 0 to 3.
        for (int i = 0; i < 4; i++) {
            sections.add(new ArrayList<>());
        }
        for (Contact contact : getGroupMemberList(groupInfo, account, false, true)) {
            int privileges = contact.getGroupPrivileges();
            // Position 10 or 9 goes to section 0. Otherwise a friend or the account itself goes to
            // section 1, and everyone else to section 2.
            sections.get(privileges == 10 || privileges == 9 ? 0
                    : contact.isFriend() || contact.getAccountName().equals(account) ? 1 : 2).add(contact);
        }
        try {
            JsonArray bots = new JsonParser().parse(groupInfo.getBotIds()).getAsJsonArray();
            for (int i = 0; i < bots.size(); i++) {
                Contact bot;
                // Object entries are server bots named without "@"; unknown ones are stored and
                // their profiles requested. Plain values are bot ids looked up in the database,
                // and an unknown id is skipped.
                if (bots.get(i).isJsonObject()) {
                    String name = "@" + bots.get(i).getAsJsonObject().get("name").getAsString();
                    bot = GlobalData.getInstance(account).getContact(name);
                    if (bot == null) {
                        bot = SecureCommDBManager.getInstance(account).addContact(name, name, "", 0L, false, false);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(name);
                    }
                } else {
                    bot = SecureCommDBManager.getInstance(account).getContactByBotId(bots.get(i).getAsLong());
                }
                if (bot != null) {
                    sections.get(3).add(bot);
                }
            }
        } catch (Exception e) {
            // no bot list stored
        }
        return sections;
    }

    /**
     * An anonymous-group member missing from the loaded member list: a placeholder named after
     * them. It is neither stored nor looked up, so no real profile is fetched or shown.
     */
    public static Contact getAnonymousUnknowContact(String contactName) {
        // Starts from getEmptyContact, so the id stays -1 and only the two names are set.
        Contact contact = getEmptyContact();
        contact.setAccountName(contactName);
        contact.setDisplayName(contactName);
        return contact;
    }

    /**
     * Parses the room key passed between screens: "g" plus a group id gives the GroupInfo (the
     * cached current group when its id matches), "c" plus an account name the Contact, and "l"
     * plus a number a Long. Any other prefix, a null key or a parse error gives null.
     */
    public static Object getRoomData(String roomData, String account) {
        Object result = null;
        try {
            // For example, "g42" gives group 42, taking the cached current group when its id is
            // 42; "cbob" gives the contact bob; "l7" gives 7L. Prefixes are tested in this order.
            if (roomData.startsWith("g")) {
                long groupId = Long.parseLong(roomData.substring(1));
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                if (groupInfo == null || groupInfo.getId() != groupId) {
                    groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
                result = groupInfo;
            } else if (roomData.startsWith("c")) {
                result = SecureCommDBManager.getInstance(account).getContactByAccountName(roomData.substring(1));
            } else if (roomData.startsWith("l")) {
                result = Long.parseLong(roomData.substring(1));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Moments (social posts) carry their visibility as room id: "0" public, "1" specific friends,
     * "2" private. Group rooms are numeric group ids and one-to-one rooms "id-id".
     */
    public static boolean checkIsMoment(String roomId) {
        // Only the exact strings "0", "1" and "2" count; group and one-to-one room ids never equal
        // them.
        return "0".equals(roomId) || "1".equals(roomId) || "2".equals(roomId);
    }

    /**
     * Reminders are kept on the server per account, so, like the account-setting switches in
     * GlobalData, they are not offered while the main account is a sub-account.
     */
    public static boolean isSupportReminder() {
        // Reads the main account from preferences at call time, so it follows an account switch.
        return !isSubAccount(PreferenceUtil.getInstance().getMainAccount());
    }

    /**
     * True in the MeZenger build flavor.
     */
    public static boolean isMeZengerFeature() {
        // A case-insensitive substring test on the build flavor name.
        return com.cymevia.securecomm.BuildConfig.FLAVOR.toLowerCase(Locale.ROOT).contains("mezenger");
    }

    /**
     * The upload address for a presigned link: the link with its host replaced by the app's S3
     * host, keeping scheme, path and query. A link that cannot be parsed is returned as given.
     */
    public static String getPresignedLinkUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // A link without a scheme or host is returned unchanged.
            if (uri.getScheme() == null || uri.getAuthority() == null) {
                return url;
            }
            // encodedAuthority replaces the whole authority, so any port or user info of the
            // original link is dropped along with its host; scheme, path and query are kept.
            return uri.buildUpon().encodedAuthority(ServerConstant.HOST_S3).build().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Text shown for a message in a reminder or notification: the text of a type-0 message (HTML
     * tags stripped when parse_mode is "HTML", the raw string when it is not JSON), or the label
     * of its type. Types without a label give "".
     */
    public static String getReminderDisplayText(String _msg, int _msgType) {
        Context context = SecureCommApplication.getContext();
        String msg = "";
        switch (_msgType) {
            case 0:
                // The raw string is set first, so text that is not JSON or has no "msg" field is
                // shown as received.
                msg = _msg;
                try {
                    JSONObject json = new JSONObject(_msg);
                    String text = json.getString("msg");
                    if (json.has("parse_mode") && json.getString("parse_mode").equals("HTML")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The compact HTML mode needs API 24; older versions use the
                            // one-argument fromHtml.
                            msg = android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_COMPACT).toString();
                        } else {
                            msg = android.text.Html.fromHtml(text).toString();
                        }
                    } else {
                        msg = text;
                    }
                } catch (Exception e) {
                }
                break;
            case 2:
                msg = context.getString(R.string.remind_msg_img);
                break;
            case 3:
                msg = context.getString(R.string.remind_msg_voice);
                break;
            case 6:
                msg = context.getString(R.string.remind_msg_video);
                break;
            case 8:
                msg = context.getString(R.string.remind_msg_file);
                break;
            case 34:
                msg = context.getString(R.string.remind_msg_contact_info);
                break;
        }
        return msg;
    }

    /**
     * Date and time in the app locale, with the hour in the device's 12- or 24-hour setting, e.g.
     * "2024/03/05 14:07" or "2024/03/05 02:07 PM".
     */
    public static String getCustomizeTimeDisplay(long time) {
        Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
        // hh counts 1 to 12, so noon prints as 12:00 with the locale's PM marker.
        String pattern = android.text.format.DateFormat.is24HourFormat(SecureCommApplication.getContext())
                ? "yyyy/MM/dd HH:mm" : "yyyy/MM/dd hh:mm a";
        return new SimpleDateFormat(pattern, locale).format(time);
    }

    /**
     * Member avatar at size key sizeKey ("s", "l") and thumbSize. The own account uses its local
     * thumbnail when a thumb key is stored and the file exists; another member in a normal group
     * uses the local thumbnail when they have a photo key and the file exists; in an anonymous
     * group the photo is loaded from the server over the generated one. Every other case, and a
     * failed cache read, shows the photo generated from name and account.
     */
    public static void setGroupMemberThumbView(Context context, ImageView imageView, String sizeKey, int thumbSize, Contact contact, String account, boolean isAnonymousRoom) {
        if (contact.getAccountName().equals(account)) {
            String path = PictureUtil.getThumbPath(null, sizeKey, account);
            Bitmap bitmap = null;
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(path)) {
                // Reads the stored thumbnail at thumbSize through ImageCache; a null result falls
                // through to the generated photo.
                bitmap = ImageCache.getInstance().getBitmap(path, String.valueOf(thumbSize));
            }
            if (bitmap == null) {
                // The fallback photo is generated from the account and its nickname, so every own
                // message has an avatar.
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            }
            imageView.setImageBitmap(bitmap);
        } else if (!isAnonymousRoom) {
            String path = PictureUtil.getThumbPath(contact.getAccountName(), sizeKey, account);
            Bitmap bitmap = null;
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(path)) {
                bitmap = ImageCache.getInstance().getBitmap(path, String.valueOf(thumbSize));
            }
            if (bitmap == null) {
                // Other members fall back to a photo generated from their account and display
                // name.
                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            }
            imageView.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            // A missing, empty or "0" photo key means no server photo, so only the generated one
            // is shown.
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || contact.getPhotoKey().equals("0")) {
                imageView.setImageBitmap(bitmap);
            } else {
                // The server address format is filled with the photo folder, and the photo key is
                // appended.
                String imageUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + contact.getPhotoKey();
                try {
                    GlideApp.with(context)
                            .load(imageUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .fitCenter()
                            .placeholder(new BitmapDrawable(context.getResources(), bitmap))
                            .into(imageView);
                } catch (Exception ex) {
                    // As in GroupMemberThumbView, a load that cannot start hides the avatar.
                    imageView.setVisibility(View.GONE);
                    ex.printStackTrace();
                }
            }
        }
    }
}
