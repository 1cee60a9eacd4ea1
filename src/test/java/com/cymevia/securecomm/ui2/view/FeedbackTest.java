/*
 * Robolectric tests of the help and feedback screens and the crash handler, checked against the
 * server's PushArea. PushArea records uploads as string arrays (kind first) and log archives as
 * zip bytes keyed by name. The tests that send feedback first null Log's static fileWrite field by
 * reflection and then sign in. attach drives Image 1 through the gallery picker and waits for the
 * thumbnail, and uploads are awaited by polling with StartApp.waitFor.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.account.LanguageTest;
import com.cymevia.securecomm.chat.ChatSendTextTest;
import com.cymevia.securecomm.ui.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import server.PushArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, feedback and crashes: the help screen leads to the FAQ and to feedback; feedback is sent with the app's
 *  log; a crash is written to the log. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Reads the message view of the latest dialog and returns "" when that dialog has no message
     * view, so text comparisons fail instead of throwing.
     */
    private static String dialogText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * && binds tighter than ||, so an upload matches when its kind is right and either field 1
     * contains the text or field 2 equals it.
     */
    private static boolean uploaded(PushArea push, String kind, String text) {
        for (String[] upload : push.uploads) {
            if (upload[0].equals(kind) && upload[1].contains(text) || upload[0].equals(kind) && upload[2].equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Image 1 → the picker → this picture; the thumbnail that shows it. */
    private static ImageView attach(FeedbackActivity feedback, File picture) throws Exception {
        // The tap has to run on the main looper first so that the picker request is made before
        // Gallery.pick answers it.
        KanbanTest.tap(feedback, feedback.findViewById(R.id.imageFrame1));
        ShadowLooper.idleMainLooper();
        Gallery.pick(feedback, 3, Gallery.add(picture, "image/png"));
        ImageView attached = feedback.findViewById(R.id.screenShot1);
        // Waits up to 10 s for the picked picture to be decoded into the thumbnail.
        assertTrue("the screenshot shows", StartApp.waitFor(() -> shows(attached), 10000));
        ShadowLooper.idleMainLooper();
        return attached;
    }

    /**
     * A drawable counts as shown only if it exists and has a positive intrinsic width, so a
     * cleared or empty image does not count.
     */
    private static boolean shows(ImageView picture) {
        return picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() > 0;
    }

    /** Help → Send feedback with a comment and a screenshot (picked through Image 1) on a phone's window: the
     *  screenshot's remove mark lies at it and takes it off; picked again, Send is reached and a touch on it sends both. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void helpAndFeedback() throws Exception {
        // a fresh process: the log's open file belongs to an earlier test's application in this JVM
        Field logFile = Log.class.getDeclaredField("fileWrite");
        // Sets the static fileWrite field to null so Log opens its file again for this test's
        // application.
        logFile.setAccessible(true);
        logFile.set(null, null);
        Users.User me = SignIn.signIn("+886955018801", "Feedback Giver");
        Application app = RuntimeEnvironment.getApplication();
        PushArea push = StandInServer.get().area(PushArea.class);
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        help.findViewById(R.id.frameFaq).performClick();
        // The FAQ entry must start FaqActivity, read from the application's started-activity
        // record.
        assertEquals(FaqActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.frameSendFeedback).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();

        feedback.findViewById(R.id.btnSend).performClick();                  // nothing written yet
        // Sending without a comment must bring up the dialog that asks for one.
        assertEquals(app.getString(R.string.text_input_comment), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        String comment = "The ringtone goes on after the call ends";
        ((EditText) feedback.findViewById(R.id.editComment)).setText(comment);
        // A 720x1280 gray bitmap is saved as a PNG in the cache directory to serve as the
        // screenshot.
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.GRAY);
        File shot = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage permissions are granted first, so attach goes straight to the picker instead of
        // asking for access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView attached = attach(feedback, shot);
        // its remove mark lies at the thumbnail, and a touch at the mark's centre takes the picture off
        View remove = feedback.findViewById(R.id.imgStatus1);
        // A fresh layout pass and 100 ms of looper time make sure the positions read in window
        // coordinates are current.
        feedback.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Rect thumbnail = ChatSendTextTest.inWindow(attached), mark = ChatSendTextTest.inWindow(remove);
        // The remove mark's rectangle must overlap the thumbnail's rectangle in the window.
        assertTrue("the remove mark " + mark + " lies at its thumbnail " + thumbnail, Rect.intersects(thumbnail, mark));
        KanbanTest.tap(feedback, remove);
        ShadowLooper.idleMainLooper();
        assertFalse("a touch on the remove mark takes the picture off", shows(attached));
        attach(feedback, shot);
        // Send must be reachable on this phone-sized window before the tap is made.
        LanguageTest.assertReachable(feedback.findViewById(R.id.btnSend));
        KanbanTest.tap(feedback, feedback.findViewById(R.id.btnSend));
        assertTrue("the feedback and its screenshot reached the server", StartApp.waitFor(() -> push.uploads.stream().anyMatch(
                upload -> upload[0].equals("comment_upload") && upload[2].equals(comment) && upload[3].equals("1")), 15000));
        assertTrue(StartApp.waitFor(() -> app.getString(R.string.info_feedback_success).equals(dialogText()), 10000));
        // The log upload is matched by the name "Feedback_android_" followed by the account's
        // name, found in either field that uploaded checks.
        assertTrue("the app's log went with it", StartApp.waitFor(() -> uploaded(push, "log_upload", "Feedback_android_" + me.name), 15000));
    }

    /** Feedback sent right after a picture was attached: the log archive holds the lines the app wrote last (the
     *  picture it was handed), not only those already on disk. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void feedbackLogHoldsLatestLines() throws Exception {
        Field logFile = Log.class.getDeclaredField("fileWrite");
        logFile.setAccessible(true);
        logFile.set(null, null);
        Users.User me = SignIn.signIn("+886955018802", "Log Sender");
        Application app = RuntimeEnvironment.getApplication();
        PushArea push = StandInServer.get().area(PushArea.class);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).setup().get();
        ((EditText) feedback.findViewById(R.id.editComment)).setText("Sent with the log");
        File shot = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attach(feedback, shot);
        KanbanTest.tap(feedback, feedback.findViewById(R.id.btnSend));
        assertTrue(StartApp.waitFor(() -> uploaded(push, "log_upload", "Feedback_android_" + me.name), 15000));
        StringBuilder archived = new StringBuilder();
        // Only archives whose key holds this account's feedback name are opened, and every zip
        // entry in them is appended as UTF-8 text.
        for (java.util.Map.Entry<String, byte[]> archive : push.logArchives.entrySet()) {
            if (!archive.getKey().contains("Feedback_android_" + me.name)) {
                continue;
            }
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.ByteArrayInputStream(archive.getValue()))) {
                while (zip.getNextEntry() != null) {
                    archived.append(new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        // Either logged line about the picked image counts as proof that the archive includes
        // lines written just before Send.
        assertTrue("the archive holds the picture logged just before Send: " + archived.length() + " chars",
                archived.toString().contains("choose image:") || archived.toString().contains("imagePath: "));
    }

    /** Image 1 touched before storage access is granted asks for it; once granted, the next touch attaches a picture. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pictureAfterStorageGranted() throws Exception {
        SignIn.signIn("+886955018803", "First Feedback");
        Application app = RuntimeEnvironment.getApplication();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).setup().get();
        KanbanTest.tap(feedback, feedback.findViewById(R.id.imageFrame1));
        ShadowLooper.idleMainLooper();
        // Without storage access, the first touch on Image 1 must request READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(feedback).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File shot = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // After the grant, attach's own assertion proves that the next touch attaches the picture.
        attach(feedback, shot);
    }

    @Test
    public void crashIsLogged() throws Exception {
        // The host app is started first so its crash handling is installed before the worker
        // thread runs.
        StartApp.startHost();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("the worker broke");
        }, "worker");
        worker.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so join()
        // returns only after the crash has been logged.
        worker.join();
        // The log must be at ERROR level, start with "CRASH:", carry the exception and its
        // message, and contain "FeedbackTest" from the stack trace.
        assertTrue("the crash and where it happened are in the app's log", ShadowLog.getLogs().stream().anyMatch(
                log -> log.type == android.util.Log.ERROR && log.msg.startsWith("CRASH:")
                        && log.msg.contains("IllegalStateException: the worker broke") && log.msg.contains("FeedbackTest")));
    }
}
