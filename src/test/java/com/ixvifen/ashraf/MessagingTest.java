/*
 * Exercises sending and reading messages across MainActivity's tabs, MessageDetails, ReplyMessage
 * and NewMessageUrl. Tests seed users, messages and reply entries through Harness, drive the
 * screens, and read back the messages and reply nodes. Helpers build dates relative to now in the
 * two formats the app stores, pick rows from laid-out lists, and open a thread with the extras the
 * lists pass. The tests require that the inbox lists oldest first and the sent list newest first,
 * and that a thread is ordered by stamp. Badges appear only for unseen items addressed to the
 * user, replies only where they are allowed, and each screen detaches every listener when
 * destroyed.
 */
package com.ixvifen.ashraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.google.firebase.database.DatabaseReset.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.ixvifen.ashraf.Activities.MainActivity;
import com.ixvifen.ashraf.Activities.MessageDetails;
import com.ixvifen.ashraf.Activities.NewMessageUrl;
import com.ixvifen.ashraf.Activities.ReplyMessage;
import com.ixvifen.ashraf.Activities.ToEnter;
import com.ixvifen.ashraf.Adapters.InboxAdapter;
import com.ixvifen.ashraf.Adapters.ReplyAdapter;
import com.ixvifen.ashraf.Fragments.Inbox;
import com.ixvifen.ashraf.Fragments.NewMessage;
import com.ixvifen.ashraf.Fragments.Sent;
import com.ixvifen.ashraf.Models.Message;
import com.ixvifen.ashraf.Models.MessageReply;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/** The tabs, sending, the invitation, inbox, sent, threads, replies, and sending from a profile link. */
public class MessagingTest extends Harness {
    /**
     * Ends in a slash after the username, so cutting that slash and taking the text after the last
     * remaining one gives "sara".
     */
    static final Uri SARA_LINK = Uri.parse("https:deeplinks.example/sara/");

    /**
     * A day offset from now, in dd-MMM-yyyy with Locale.US so month names match whatever the
     * default locale is; day(0) is today.
     */
    static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(day.getTime());
    }

    /**
     * A time offset by minutes; the zero-padded, year-first format sorts as text in time order.
     */
    static String stamp(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(time.getTime());
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    static View row(RecyclerView list, int position) {
        // Null unless the list was first laid out through list().
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The unseen marker on a row, either VISIBLE or GONE.
     */
    static int badge(View row) {
        return row.findViewById(R.id.txtSeen).getVisibility();
    }

    /** The only child of a node. */
    static DataSnapshot only(String path) {
        // Asserts exactly one child and returns it by its key, read from the value map because
        // push keys are not known in advance.
        DataSnapshot node = read(path);
        assertEquals(1, node.getChildrenCount());
        return node.child(((Map<?, ?>) node.getValue()).keySet().iterator().next().toString());
    }

    /** A reply, or a thread's first entry where reply and message ids are the same. */
    static void answer(String id, String message, String from, String to, String text, String stamp, boolean seen) {
        // The first constructor argument is the message id and the second is the entry's own key;
        // in the reply test these come back from getId and getPushId.
        write("reply/" + id, new MessageReply(message, id, from, to, text, false, false, false, "0", stamp, seen));
    }

    /** MessageDetails as the lists open it. */
    static MessageDetails details(String id, String receiverId, String senderId, boolean replay) {
        return open(thread(id, receiverId, senderId, replay));
    }

    static Intent thread(String id, String receiverId, String senderId, boolean replay) {
        // The four extras the lists pass; replay true offers the reply button, and false hides it.
        return new Intent(RuntimeEnvironment.getApplication(), MessageDetails.class).putExtra("id", id)
                .putExtra("receiverId", receiverId).putExtra("senderId", senderId).putExtra("replay", replay);
    }

    static MainActivity tab(int tab) {
        MainActivity main = start(MainActivity.class, null);
        click(main, tab);
        return main;
    }

    /**
     * A negative daysChoice leaves the date box alone; otherwise the box is ticked and the spinner
     * is set to that index, with index 2 giving a three-day delay in the send test. Ticking
     * noReplies yields a message whose replay is false.
     */
    static void send(MainActivity main, String to, String text, boolean anon, boolean noReplies, int daysChoice) {
        type(main, R.id.etxtReceiverUN, to);
        type(main, R.id.etxtMessage, text);
        ((CheckBox) main.findViewById(R.id.CheckAnon)).setChecked(anon);
        ((CheckBox) main.findViewById(R.id.checkReplay)).setChecked(noReplies);
        if (daysChoice >= 0) {
            click(main, R.id.checkSetDate);
            ((Spinner) main.findViewById(R.id.spinDays)).setSelection(daysChoice);
        }
        click(main, R.id.txtSend);
    }

    @Test
    public void tabsSwitchTheFragmentStartingWithNewMessage() {
        user("Ali", "ali");
        MainActivity main = start(MainActivity.class, null);
        // NewMessage is the first tab shown.
        assertTrue(shown(main) instanceof NewMessage);
        click(main, R.id.inbox);
        assertTrue(shown(main) instanceof Inbox);
        click(main, R.id.sent);
        assertTrue(shown(main) instanceof Sent);
        click(main, R.id.newMessage);
        assertTrue(shown(main) instanceof NewMessage);
    }

    @Test
    public void sendWritesTheMessageAndItsThreadEntryWithTheOptions() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        MainActivity main = start(MainActivity.class, null);
        // An anonymous message, with replies allowed and spinner index 2.
        send(main, "sara", "hello", true, false, 2);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MessageSent), toast());
        DataSnapshot node = only("messages");
        Message message = node.getValue(Message.class);
        assertEquals(ali, message.getSenderId());
        assertEquals(sara, message.getReceiverId());
        assertEquals("hello", message.getMessageContent());
        assertTrue(message.isAnon());
        // isReplay is true because the no-replies box was left clear.
        assertTrue(message.isReplay());
        assertTrue(message.isOpenTime());
        // Spinner index 2 gives duration "3" and an open date three days ahead.
        assertEquals("3", message.getDuration());
        assertEquals(day(3), message.getDateToOpen());
        assertFalse(message.isSeen());

        // Sending also writes the thread's first entry at reply/<message id>. Its pushId is that
        // id, and its dateToOpen is the message's dateSent.
        MessageReply entry = read("reply/" + message.getId()).getValue(MessageReply.class);
        assertEquals(message.getId(), node.getValue(Message.class).getId());
        assertEquals(message.getId(), entry.getPushId());
        assertEquals(message.getDateSent(), entry.getDateToOpen());
        // The message field is cleared after a successful send.
        assertEquals("", text(main, R.id.etxtMessage));
    }

    @Test
    public void sendChecksTheFormTheUsernameAndTheNoRepliesBox() {
        user("Sara", "sara");
        user("Ali", "ali");
        MainActivity main = start(MainActivity.class, null);

        click(main, R.id.txtSend);
        assertEquals("Required.", error(main, R.id.etxtReceiverUN));
        assertEquals("Required.", error(main, R.id.etxtMessage));

        // An unknown username gives WrongUsername and writes no message.
        send(main, "nobody", "hi", false, false, -1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.WrongUsername), toast());
        assertNull(read("messages").getValue());

        send(main, "sara", "hi", false, true, -1);
        // With no date chosen, the message opens today, with duration "0" and openTime false.
        Message message = only("messages").getValue(Message.class);
        assertFalse(message.isReplay());
        assertFalse(message.isAnon());
        assertFalse(message.isOpenTime());
        assertEquals("0", message.getDuration());
        assertEquals(day(0), message.getDateToOpen());
    }

    @Test
    public void profileLinkFillsTheReceiverOfTheSignedInUser() {
        user("Sara", "sara");
        user("Ali", "ali");
        // Ali is signed in, so ToEnter passes the link on unchanged, and NewMessage fills the
        // receiver from it.
        start(ToEnter.class, SARA_LINK);
        MainActivity main = follow();
        assertEquals(SARA_LINK, main.getIntent().getData());
        assertEquals("sara", text(main, R.id.etxtReceiverUN));
    }

    @Test
    public void inboxListsLocksBadgesOpensAndDeletes() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // m1 is unseen, m2 is anonymous and seen, m3 is locked for two days, and m4 is addressed
        // to Sara. The inbox shows the first three, ordered by dateSent.
        message("m1", sara, ali, "first", false, day(0), false, "2026/01/01 10:00:00");
        message("m2", sara, ali, "second", true, day(0), true, "2026/01/02 10:00:00");
        message("m3", sara, ali, "third", false, day(2), false, "2026/01/03 10:00:00");
        message("m4", ali, sara, "not mine", false, day(0), false, "2026/01/04 10:00:00");
        MainActivity main = tab(R.id.inbox);
        RecyclerView list = list(main, R.id.inbox_recycler_view);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sara", text(row(list, 0), R.id.txtFullName));
        assertEquals("@sara", text(row(list, 0), R.id.txtReceiver));
        assertEquals("first", text(row(list, 0), R.id.txtMessageShort));
        // An unseen message with no replies still shows the badge.
        assertEquals(View.VISIBLE, badge(row(list, 0)));
        assertEquals("Anonymous", text(row(list, 1), R.id.txtFullName));
        assertEquals(View.GONE, badge(row(list, 1)));
        // A locked row shows its open date instead of the text, and tapping it only shows that
        // date as a toast.
        String locked = "opens in " + day(2);
        assertEquals(locked, text(row(list, 2), R.id.txtMessageShort));

        row(list, 2).performClick();
        assertEquals(locked, toast());
        assertNull(next());

        row(list, 0).performClick();
        Intent details = next();
        assertEquals(MessageDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("m1", details.getStringExtra("id"));

        // No dialog is showing before the long click, so the dialog found next is the
        // confirmation.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(row(list, 0).performLongClick());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes messages/m1, and the listener shrinks the list to two rows.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("messages/m1").getValue());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void sentListsNewestFirstWithTheReceiverAndUnseenReplies() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // Only Ali's two sent messages appear, newest first, because m3 was received rather than
        // sent.
        message("m1", ali, sara, "older", false, day(0), true, "2026/01/01 10:00:00");
        message("m2", ali, sara, "newer", false, day(0), true, "2026/01/05 10:00:00");
        message("m3", sara, ali, "received", false, day(0), true, "2026/01/06 10:00:00");
        // An unseen reply from Sara on m1 puts a badge on the older row only.
        answer("r1", "m1", sara, ali, "answer", "2026/01/02 10:00:00", false);
        RecyclerView list = list(tab(R.id.sent), R.id.sent_recycler_view);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newer", text(row(list, 0), R.id.txtMessageShort));
        // The sent list shows the receiver's username without the "@" that the inbox adds.
        assertEquals("sara", text(row(list, 0), R.id.txtReceiver));
        assertEquals("Sara", text(row(list, 0), R.id.txtFullName));
        assertEquals(View.GONE, badge(row(list, 0)));
        assertEquals("older", text(row(list, 1), R.id.txtMessageShort));
        assertEquals(View.VISIBLE, badge(row(list, 1)));
    }

    @Test
    public void emptyListsShowTheEmptyTextUntilAMessageArrives() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // Two MainActivity instances stay open, one per tab, so one write can be checked against
        // both.
        MainActivity sent = tab(R.id.sent);
        assertEquals(View.VISIBLE, sent.findViewById(R.id.txtNoMessages).getVisibility());
        MainActivity main = tab(R.id.inbox);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtNoMessages).getVisibility());

        message("m1", sara, ali, "hello", false, day(0), false, "2026/01/01 10:00:00");
        message("m2", ali, sara, "hi", false, day(0), false, "2026/01/01 11:00:00");
        // The listeners deliver the new messages once the looper runs, and each list leaves its
        // empty state.
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.txtNoMessages).getVisibility());
        assertEquals(1, list(main, R.id.inbox_recycler_view).getAdapter().getItemCount());
        assertEquals(View.GONE, sent.findViewById(R.id.txtNoMessages).getVisibility());
        assertEquals(1, list(sent, R.id.sent_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void inboxBadgeCountsOnlyUnseenRepliesToMe() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // Both messages are seen, so any badge comes from replies: r1 is unseen and sent to Ali,
        // while r2 is unseen but sent by Ali.
        message("m1", sara, ali, "to me", false, day(0), true, "2026/01/01 10:00:00");
        message("m2", sara, ali, "also to me", false, day(0), true, "2026/01/02 10:00:00");
        answer("r1", "m1", sara, ali, "unseen", "2026/01/03 10:00:00", false);
        answer("r2", "m2", ali, sara, "mine", "2026/01/03 10:00:00", false);
        RecyclerView list = list(tab(R.id.inbox), R.id.inbox_recycler_view);

        assertEquals(View.VISIBLE, badge(row(list, 0)));
        assertEquals(View.GONE, badge(row(list, 1)));
    }

    @Test
    public void threadMarksSeenAndListsRepliesInTimeOrder() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        message("m1", sara, ali, "question", false, day(0), false, "2026/01/01 10:00:00");
        answer("m1", "m1", sara, ali, "question", "2026/01/01 10:00:00", true);
        // The replies are written out of time order, so the thread must sort by stamp, not by key
        // or insertion order.
        answer("r2", "m1", ali, sara, "late", "2026/01/01 12:00:00", false);
        answer("r3", "m1", sara, ali, "early", "2026/01/01 11:00:00", false);
        RecyclerView inbox = list(tab(R.id.inbox), R.id.inbox_recycler_view);
        // The thread is opened the way the inbox opens it, from a row click.
        row(inbox, 0).performClick();
        MessageDetails details = follow();
        RecyclerView thread = list(details, R.id.reply_recycler_view);

        // Opening the thread marks the message and every reply seen, including r2, which Ali sent.
        assertEquals(Boolean.TRUE, read("messages/m1/seen").getValue());
        assertEquals(Boolean.TRUE, read("reply/r2/seen").getValue());
        assertEquals(Boolean.TRUE, read("reply/r3/seen").getValue());
        assertEquals("question", text(row(thread, 0), R.id.txtMessageContent));
        assertEquals("early", text(row(thread, 1), R.id.txtMessageContent));
        assertEquals("late", text(row(thread, 2), R.id.txtMessageContent));
        assertEquals("@sara", text(row(thread, 1), R.id.txtReceiverUN));
        assertEquals(View.VISIBLE, details.findViewById(R.id.txtReply).getVisibility());
    }

    @Test
    public void replyIsOfferedOnlyWhereRepliesAreAllowed() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // replay false hides the reply button and shows no toast.
        MessageDetails details = details("m1", ali, sara, false);
        assertEquals(View.GONE, details.findViewById(R.id.txtReply).getVisibility());
        assertNull(toast());
    }

    @Test
    public void delayedMessageIsListedAboveLaterAnswers() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // Spinner index 0 delays the message, yet its thread entry carries the send time, one hour
        // before the answer, so the question still comes first.
        send(start(MainActivity.class, null), "sara", "question", false, false, 0);
        String id = only("messages").getValue(Message.class).getId();
        answer("answer", id, sara, ali, "answer", stamp(60), false);

        RecyclerView thread = list(details(id, sara, ali, true), R.id.reply_recycler_view);
        assertEquals("question", text(row(thread, 0), R.id.txtMessageContent));
        assertEquals("answer", text(row(thread, 1), R.id.txtMessageContent));
    }

    @Test
    public void replyWritesTheAnswerAndStampsTheMessage() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        message("m1", sara, ali, "question", false, day(0), false, "2026/01/01 10:00:00");
        answer("m1", "m1", sara, ali, "question", "2026/01/01 10:00:00", true);
        // replay true offers the reply button, and clicking it starts ReplyMessage.
        click(details("m1", ali, sara, true), R.id.txtReply);
        ReplyMessage reply = follow();
        // The reply screen fills the receiver with the sender's username.
        assertEquals("sara", text(reply, R.id.etxtReceiverUN));
        // A later change to Sara's record must not start a screen, and the reply screen must have
        // no menu view.
        write("users/" + sara + "/name", "Sara A");
        idle();
        assertNull(next());
        assertNull(reply.getWindow().getDecorView().findViewById(R.id.menu));

        click(reply, R.id.txtSend);
        assertEquals("Required.", error(reply, R.id.etxtMessage));

        type(reply, R.id.etxtMessage, "answer");
        click(reply, R.id.txtSend);
        // Two entries: the seeded first one, and the new answer under a push key equal to its
        // pushId.
        DataSnapshot replies = read("reply");
        assertEquals(2, replies.getChildrenCount());
        MessageReply answer = null;
        // Picks out the entry that is not the seeded m1.
        for (Object key : ((Map<?, ?>) replies.getValue()).keySet()) {
            if (!"m1".equals(key)) {
                answer = replies.child(key.toString()).getValue(MessageReply.class);
                assertEquals(key, answer.getPushId());
            }
        }
        assertEquals("m1", answer.getId());
        assertEquals(ali, answer.getSenderId());
        assertEquals(sara, answer.getReceiverId());
        assertEquals("answer", answer.getMessageContent());
        // Sending stamps the message's dateSent with the answer's time, then returns to
        // MainActivity.
        assertEquals(answer.getDateToOpen(), read("messages/m1/dateSent").getValue());
        assertTrue(opens(MainActivity.class));
    }

    @Test
    public void screensDetachTheirListenersWhenTheyGo() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        message("m1", sara, ali, "to me", false, day(0), true, "2026/01/01 10:00:00");
        message("m2", ali, sara, "from me", false, day(0), true, "2026/01/02 10:00:00");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The count after the first setup is the baseline that every later step must keep.
        int attached = listeners();
        // Leaving the screen and returning to it must not attach listeners twice.
        main.pause().stop().restart().resume();
        idle();
        assertEquals(attached, listeners());

        // Switching tabs replaces the fragments without changing the count.
        click(main.get(), R.id.inbox);
        list(main.get(), R.id.inbox_recycler_view);
        click(main.get(), R.id.sent);
        list(main.get(), R.id.sent_recycler_view);
        click(main.get(), R.id.newMessage);
        assertEquals(attached, listeners());
        main.pause().stop().destroy();
        // Destroying the activity detaches every listener, including those of its fragments.
        assertEquals(0, listeners());

        answer("m1", "m1", sara, ali, "to me", "2026/01/01 10:00:00", true);
        ActivityController<MessageDetails> details = Robolectric.buildActivity(MessageDetails.class, thread("m1", ali, sara, true)).setup();
        list(details.get(), R.id.reply_recycler_view);
        // MessageDetails also detaches every listener it attached.
        details.pause().stop().destroy();
        assertEquals(0, listeners());
    }

    @Test
    public void anonymousRowsShowNoEarlierSendersPicture() {
        String sara = user("Sara", "sara");
        String ali = user("Ali", "ali");
        // One anonymous message, bound by each adapter in turn.
        ArrayList<Message> rows = new ArrayList<>(Arrays.asList(message("m1", sara, ali, "anonymous", true, day(0), true, "2026/01/01 10:00:00")));
        MainActivity main = start(MainActivity.class, null);
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[] {new InboxAdapter(rows, main, main), new ReplyAdapter(rows, main, true, sara, false, "m1")}) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(main), 0);
            ImageView picture = holder.itemView.findViewById(R.id.imgReceiver);
            // The red drawable mimics a picture left over from an earlier bound row; binding an
            // anonymous message must replace it with the person drawable.
            picture.setImageDrawable(new ColorDrawable(Color.RED));
            adapter.bindViewHolder(holder, 0);
            idle();
            assertEquals(R.drawable.person, shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void profileLinkWhileSignedOutSendsAnAnonymousMessage() {
        String sara = user("Sara", "sara");
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        // The user is signed out, so ToEnter sends the link's username on to NewMessageUrl.
        start(ToEnter.class, SARA_LINK);
        NewMessageUrl url = follow();
        assertEquals("sara", text(url, R.id.etxtReceiverUN));

        type(url, R.id.etxtMessage, "hi there");
        click(url, R.id.txtSend);
        Message message = only("messages").getValue(Message.class);
        // A signed-out sender is recorded as "000", and the message is anonymous with replies off.
        // Its thread entry is written as for a signed-in send, and ToEnter is started afterwards.
        assertEquals("000", message.getSenderId());
        assertEquals(sara, message.getReceiverId());
        assertTrue(message.isAnon());
        assertFalse(message.isReplay());
        assertEquals(message.getId(), read("reply/" + message.getId() + "/pushId").getValue());
        assertTrue(opens(ToEnter.class));
    }
}
