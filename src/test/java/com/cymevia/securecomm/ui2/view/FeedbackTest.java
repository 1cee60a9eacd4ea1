package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.account.LanguageTest;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, feedback and crashes (J83): the help screen leads to the FAQ and to feedback; feedback is sent with the app's
 *  log; a crash is written to the log. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private static String dialogText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static boolean uploaded(PushArea push, String kind, String text) {
        for (String[] upload : push.uploads) {
            if (upload[0].equals(kind) && upload[1].contains(text) || upload[0].equals(kind) && upload[2].equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Help → Send feedback with a comment and a screenshot (picked through Image 1) on a phone's window: Send is
     *  reached and a touch on it sends both. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void helpAndFeedback() throws Exception {
        // a fresh process: the log's open file belongs to an earlier test's application in this JVM
        Field logFile = Log.class.getDeclaredField("fileWrite");
        logFile.setAccessible(true);
        logFile.set(null, null);
        Users.User me = SignIn.signIn("+886955018801", "Feedback Giver");
        Application app = RuntimeEnvironment.getApplication();
        PushArea push = StandInServer.get().area(PushArea.class);
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        help.findViewById(R.id.frameFaq).performClick();
        assertEquals(FaqActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.frameSendFeedback).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();

        feedback.findViewById(R.id.btnSend).performClick();                  // nothing written yet
        assertEquals(app.getString(R.string.text_input_comment), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        String comment = "The ringtone goes on after the call ends";
        ((EditText) feedback.findViewById(R.id.editComment)).setText(comment);
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.GRAY);
        File shot = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KanbanTest.tap(feedback, feedback.findViewById(R.id.imageFrame1));
        ShadowLooper.idleMainLooper();
        Gallery.pick(feedback, 3, Gallery.add(shot, "image/png"));
        ImageView attached = feedback.findViewById(R.id.screenShot1);
        assertTrue("the screenshot shows", StartApp.waitFor(() -> attached.getDrawable() != null, 10000));
        ShadowLooper.idleMainLooper();
        LanguageTest.assertReachable(feedback.findViewById(R.id.btnSend));
        KanbanTest.tap(feedback, feedback.findViewById(R.id.btnSend));
        assertTrue("the feedback and its screenshot reached the server", StartApp.waitFor(() -> push.uploads.stream().anyMatch(
                upload -> upload[0].equals("comment_upload") && upload[2].equals(comment) && upload[3].equals("1")), 15000));
        assertTrue(StartApp.waitFor(() -> app.getString(R.string.info_feedback_success).equals(dialogText()), 10000));
        assertTrue("the app's log went with it", StartApp.waitFor(() -> uploaded(push, "log_upload", "Feedback_android_" + me.name), 15000));
    }

    @Test
    public void crashIsLogged() throws Exception {
        StartApp.startHost();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("the worker broke");
        }, "worker");
        worker.start();
        worker.join();
        assertTrue("the crash and where it happened are in the app's log", ShadowLog.getLogs().stream().anyMatch(
                log -> log.type == android.util.Log.ERROR && log.msg.startsWith("CRASH:")
                        && log.msg.contains("IllegalStateException: the worker broke") && log.msg.contains("FeedbackTest")));
    }
}
