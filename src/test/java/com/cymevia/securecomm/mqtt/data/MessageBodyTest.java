package com.cymevia.securecomm.mqtt.data;

import com.cymevia.securecomm.mqtt.MqttMessageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Message bodies as the send presenters compose them with MqttMessageUtil, read back through
 * MsgContentBean as the chat screens, the downloaders and the send path do.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBodyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textAndQuoteReplyRoundTrip() {
        // SendMessagePresenterImpl.sendTextMessage: no quote, no custom style (-1), no postback.
        String first = MqttMessageUtil.createJsonMessage("hello", null, null, -1, -1, "", null);
        MsgContentBean text = new MsgContentBean(first, 0);
        assertTrue(text.IsValid());
        assertEquals("hello", text.getMsg());
        assertFalse(text.isQuoteMsg());
        assertEquals("", text.getParseMode());

        // A reply quotes the text of the earlier body, read through MsgContentBean.getMsg().
        String reply = MqttMessageUtil.createJsonMessage("re", "alice", text.getMsg(), 42, 18f, "", null);
        MsgContentBean quote = new MsgContentBean(reply, 0);
        assertEquals("re", quote.getMsg());
        assertTrue(quote.isQuoteMsg());
        assertEquals("alice", quote.getQuoteDisplayName());
        assertEquals("hello", quote.getQuoteContent());
        assertEquals(42, quote.getQuoteGlobalId());
        assertEquals("CUSTOM_STYLE", quote.getParseMode());
        assertEquals(18f, quote.getCustomFontSize(), 0f);
        // What goes to the other side keeps the quote.
        assertTrue(new MsgContentBean(quote.getContent(), 0).isQuoteMsg());
    }

    @Test
    public void fileBodyGivesPathWhileOnDiskAndSendsNoLocalPath() throws Exception {
        File file = folder.newFile("report.pdf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("12345");
        }
        // SendMessagePresenterImpl.sendFileMessage, before the upload gives a key.
        String body = MqttMessageUtil.createLocalFileMessage("", "", file.getAbsolutePath(), file.length(), file.getName(), "pw", 0);
        MsgContentBean bean = new MsgContentBean(body, 8);
        assertEquals(file.getAbsolutePath(), bean.getFile_path());
        assertEquals("report.pdf", bean.getFile_name());
        assertEquals(5, bean.getFile_size());
        assertEquals("pw", bean.getZip_password());

        MsgContentBean sent = new MsgContentBean(bean.getContent(), 8);
        assertEquals("report.pdf", sent.getFile_name());
        assertEquals("pw", sent.getZip_password());
        assertFalse(bean.getContent().contains(file.getAbsolutePath()));

        // FileDownloader downloads when the stored path is gone.
        assertTrue(file.delete());
        assertEquals("", new MsgContentBean(body, 8).getFile_path());
    }

    @Test
    public void plainTextBodyIsInvalidAndKeepsRawText() {
        MsgContentBean bean = new MsgContentBean("old plain text", 0);
        assertFalse(bean.IsValid());
        assertEquals("old plain text", bean.getMsg());
        // The send path drops an invalid body rather than sending it.
        assertEquals("", bean.getContent());
        assertEquals("old plain text", bean.getOriContent());
    }
}
