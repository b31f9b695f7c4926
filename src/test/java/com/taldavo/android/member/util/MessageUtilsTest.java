/*
 * Tests MessageUtils against a local backend with a signed-in member and a bare FragmentActivity
 * as host. Messages are taken straight from the server's in-memory store by reflection and
 * converted through Gson into SecureMessage. That keeps them equal to what the server holds. The
 * tests cover sender and recipient names, showing detail fragments in the host's content view,
 * marking a message read (listener callback and server unread count), reply intents, and saving
 * and opening attachments. setUp builds a new server, and with it a new store, for every test, so
 * read marks and saved state do not carry from one test to the next.
 */
package com.taldavo.android.member.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.messages.OnMessageStatusChangedListener;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.MessageConstants.MailboxType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {

    private BackendServer server;
    private FragmentActivity host;
    private FragmentManager fm;

    /**
     * Runs before each test: server, sign-in and host activity are all fresh, and tearDown stops
     * the server.
     */
    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = host.getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Pat's messages as the stand-in holds them: one from Dr. Moreno, then a system notification. */
    private SecureMessage message(int index) throws Exception {
        // The server's private "store" field, then that object's private "messages" list, are read
        // by reflection, because no REST path is routed that lists the messages.
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object data = store.get(server);
        Field messages = data.getClass().getDeclaredField("messages");
        messages.setAccessible(true);
        // The server's own message object is serialised and parsed again as SecureMessage; this
        // works as far as the JSON field names of the two types line up.
        return new Gson().fromJson(new Gson().toJson(((List<?>) messages.get(data)).get(index)), SecureMessage.class);
    }

    /**
     * Asks the server for the count as it is at call time, so it can be polled after an
     * asynchronous update.
     */
    private int unreadMessages() throws Exception {
        return new JsonParser().parse(TestBackend.callAsMember(server, "GET", "/restws/mem/entities/member/updates",
                null)).getAsJsonObject().get("unreadMessages").getAsInt();
    }

    private static String text(Activity activity, int id) {
        // Idles first, so that pending fragment transactions and view binding have run before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anInboxMessageIsShownMarkedReadAndRepliedTo() throws Exception {
        SecureMessage lab = message(0);
        assertEquals("Alice Moreno", MessageUtils.getSenderNameFormattedForMailbox(host, lab));
        assertEquals("System Notification", MessageUtils.getSenderNameFormattedForMailbox(host, message(1)));

        // The detail fragment goes into the host's content view, and the inbox type selects the
        // inbox fragment class.
        MessageUtils.showMessageDetails(fm, android.R.id.content, lab, MailboxType.INBOX);
        assertEquals("From: Alice Moreno", text(host, R.id.message_detail_from));
        assertTrue(fm.findFragmentById(android.R.id.content) instanceof MessageDetailInboxActivity.MessageDetailInboxFragment);

        final List<String> changes = new ArrayList<String>();
        // Records every callback as "persistentId change updateCount", so a single string
        // comparison checks all three arguments.
        OnMessageStatusChangedListener listener = new OnMessageStatusChangedListener() {
            @Override
            public void onMessageStatusChanged(String persistentId, MessageStatusChange change, boolean updateCount) {
                changes.add(persistentId + " " + change + " " + updateCount);
            }
        };
        // Both seeded messages start unread.
        assertEquals(2, unreadMessages());
        MessageUtils.markMessageAsRead(fm, lab, listener, true);
        // The callback is checked right after the call, so the listener must be told before
        // markMessageAsRead returns, ahead of any server answer.
        assertEquals(lab.getId().getPersistentId() + " READ true", changes.get(0));
        // The server update runs asynchronously, so the test polls until the unread count drops
        // from 2 to 1.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return unreadMessages() == 1;
            }
        });

        // A reply with a null second argument addresses the original sender, as the built
        // NewMessageActivity shows.
        Intent reply = MessageUtils.getNewMessageIntentForReplyOrForward(host, lab, null, MailboxType.INBOX);
        assertEquals("To: Alice Moreno", text(Robolectric.buildActivity(NewMessageActivity.class, reply).setup().get(),
                R.id.new_message_recipient));
    }

    @Test
    public void sentMessagesListTheirRecipientsAndReadMessagesAreNotMarkedAgain() throws Exception {
        // The message is built inline, with a null recipient in the middle and unread false.
        SecureMessage sent = new Gson().fromJson("{id:{persistentId:'9'},recipients:[{firstName:'Alice',lastName:'Moreno'},"
                + "null,{firstName:'Ben',lastName:'Okafor'}],unread:false}", SecureMessage.class);
        // The null recipient becomes an empty name between the "; " separators, giving the two
        // names with "; ; " between them.
        assertEquals("Alice Moreno; ; Ben Okafor", MessageUtils.getRecipientNamesFormattedForMailbox(host, sent));
        MessageUtils.showMessageDetails(fm, android.R.id.content, sent, MailboxType.SENT);
        assertEquals("To: Alice Moreno; ; Ben Okafor", text(host, R.id.message_detail_to));
        assertTrue(fm.findFragmentById(android.R.id.content) instanceof MessageDetailSentActivity.MessageDetailSentFragment);

        // An already-read message adds no "MessageReadResponder" fragment, so no read request is
        // sent, and a null listener is accepted.
        MessageUtils.markMessageAsRead(fm, sent, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("MessageReadResponder"));
        // With no message there is no intent; null comes back.
        assertNull(MessageUtils.getNewMessageIntentForReplyOrForward(host, null, null, MailboxType.SENT));
    }

    @Test
    public void attachmentsAreSavedOnlyUnderExternalStorageAndOpenedWithAViewerOrAnError() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The external storage directory may not exist under Robolectric, so it is created before
        // any file is written into it.
        storage.mkdirs();
        JsonObject json = new JsonObject();
        json.addProperty("name", "lab.pdf");
        json.addProperty("type", "application/pdf");
        // Gson writes byte[] as a JSON array of numbers, which it reads back into the attachment's
        // contents.
        json.add("attachmentContents", new Gson().toJsonTree("results".getBytes("UTF-8")));
        SecureMessage.Attachment attachment = new Gson().fromJson(json, SecureMessage.Attachment.class);

        MessageUtils.createAttachmentFile(attachment);
        assertEquals("results", new String(Files.readAllBytes(new File(storage, "lab.pdf").toPath()), "UTF-8"));
        // Names that climb out with "../" must not create a file outside the storage directory.
        // The second name points at a sibling whose path starts with the same text, so a match on
        // the path as text alone would not keep it out.
        MessageUtils.createAttachmentFile("x".getBytes("UTF-8"), "../escaped.txt");
        MessageUtils.createAttachmentFile("x".getBytes("UTF-8"), "../" + storage.getName() + "2/escaped.txt");
        assertFalse(new File(storage.getParentFile(), "escaped.txt").exists());
        assertFalse(new File(storage.getPath() + "2", "escaped.txt").exists());

        // no app can show a PDF: the error dialog
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MessageUtils.viewAttachment(host, attachment);
        shadowOf(Looper.getMainLooper()).idle();
        // The error is shown as a dialog fragment tagged "error_messages", with the message text
        // in the dialog's standard message view.
        DialogFragment error = (DialogFragment) fm.findFragmentByTag("error_messages");
        assertEquals("No app on this device can open this attachment.",
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());

        // a viewer is there: it is started on the saved file
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(storage, "lab.pdf")), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.ViewerActivity";
        // Registers a viewer for exactly this intent, so the next startActivity resolves and is
        // recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        MessageUtils.viewAttachment(host, attachment);
        // The started intent must carry the same Uri and type as the expected one.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(view.getData(), started.getData());
        assertEquals("application/pdf", started.getType());
    }
}
