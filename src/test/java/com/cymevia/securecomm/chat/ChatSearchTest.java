/*
 * Drives the search screens for a signed-in account that has received texts from one peer. The
 * main screen opens SearchActivity, and typing into its SearchView fills group 0 of the result
 * list with one row per matching room. Clicking that row starts SearchChatsActivity with the query
 * in the KEY_QUERY_STR extra, and that screen lists the room's matching messages newest first.
 * Each test first waits for the received messages to be stored locally, so the search has them to
 * find.
 */
package com.cymevia.securecomm.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.SearchActivity;
import com.cymevia.securecomm.ui2.view.SearchChatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's search finds the received messages by a word, per room; a room with several hits opens
 *  the in-room search listing them; a word no message holds finds no room. */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest {

    @Test
    public void findsMessagesAndOpensTheRoomSearch() throws Exception {
        Users.User me = Chat.signedIn("0911410001", "Alice");
        ChatPeer bob = new ChatPeer("0911410002", "Bob");
        bob.sendText(me.name, "pizza tonight?");
        bob.sendText(me.name, "see you at seven");
        bob.sendText(me.name, "the pizza place on 5th");
        // Waits up to 10000 ms until all three texts are stored for the peer's room; two of them
        // contain pizza and one does not, which the counts below rely on.
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3, 10000));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goSearchActivity();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Setting up the main screen may start other activities first, so started intents are
        // taken one by one until the one for SearchActivity.
        while (!opened.getComponent().getClassName().equals(SearchActivity.class.getName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
        // The search screen is built from that intent so it gets whatever extras the main screen
        // put in.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        SearchView query = search.findViewById(R.id.action_search);
        ExpandableListView results = search.findViewById(R.id.listSearch);

        // With submit false, setQuery changes only the text, so the result list is expected to
        // update as the text changes rather than on submit.
        query.setQuery("sushi", false);
        // Group 0 holds the rooms; zero children there means no room matched.
        assertEquals("no room holds the word", 0, results.getExpandableListAdapter().getChildrenCount(0));
        query.setQuery("pizza", false);
        assertEquals("one room holds it", 1, results.getExpandableListAdapter().getChildrenCount(0));
        // With a null convertView the adapter builds a fresh row, which is checked for the peer's
        // name and then clicked.
        View row = results.getExpandableListAdapter().getChildView(0, 0, false, null, results);
        assertTrue(Chat.hasText(row, "Bob"));
        // performItemClick takes a list position. The packed position of group 0, child 0 is
        // turned into its flat position, and the header count is added because list positions
        // count header views too.
        results.performItemClick(row, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0))
                + results.getHeaderViewsCount(), 0);

        Intent inRoom = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchChatsActivity.class.getName(), inRoom.getComponent().getClassName());
        assertEquals("pizza", inRoom.getStringExtra("KEY_QUERY_STR"));
        SearchChatsActivity chats = Robolectric.buildActivity(SearchChatsActivity.class, inRoom).setup().get();
        ExpandableListView hits = chats.findViewById(R.id.listSearchChats);
        // Two of the three texts hold the word; the later one, about the pizza place, is child 0,
        // so hits are listed newest first.
        assertEquals(2, hits.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(Chat.hasText(hits.getExpandableListAdapter().getChildView(0, 0, false, null, hits), "pizza place")
                && Chat.hasText(hits.getExpandableListAdapter().getChildView(0, 1, true, null, hits), "pizza tonight"));
    }

    @Test
    public void findsAWordAfterALetterThatLowercasesLonger() throws Exception {
        Users.User me = Chat.signedIn("0911410003", "Alice");
        ChatPeer bob = new ChatPeer("0911410004", "Bob");
        // Both texts begin with U+0130, whose lowercase form in Java is two chars, so positions in
        // lowercased text are one char further on than in the original; the test checks the word
        // is still found and both rows are listed.
        bob.sendText(me.name, "\u0130stanbul pizza");
        bob.sendText(me.name, "\u0130zmir pizza");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 2, 10000));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goSearchActivity();
        Intent opened = shadowOf(main).getNextStartedActivity();
        while (!opened.getComponent().getClassName().equals(SearchActivity.class.getName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        SearchView query = search.findViewById(R.id.action_search);
        ExpandableListView results = search.findViewById(R.id.listSearch);
        query.setQuery("pizza", false);
        View row = results.getExpandableListAdapter().getChildView(0, 0, false, null, results);
        results.performItemClick(row, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0))
                + results.getHeaderViewsCount(), 0);

        SearchChatsActivity chats = Robolectric.buildActivity(SearchChatsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        ExpandableListView hits = chats.findViewById(R.id.listSearchChats);
        // The second text sent is listed first, as in the first test.
        assertTrue(Chat.hasText(hits.getExpandableListAdapter().getChildView(0, 0, false, null, hits), "\u0130zmir pizza")
                && Chat.hasText(hits.getExpandableListAdapter().getChildView(0, 1, true, null, hits), "\u0130stanbul pizza"));
    }
}
