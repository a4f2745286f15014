/*
 * Robolectric tests that drive the notepad screens end to end against the test backend. A
 * logged-in account opens the notepad list and starts the edit screen through the add button or a
 * row click. The edit screen's result is handed back to the list by hand. Each check compares what
 * the list adapter shows with the notes the backend stored for that account, read through notes().
 * The second test loads a further page before adding, then checks that the list holds every note
 * exactly once.
 */
package com.garvefen.hp.app.hisdata.notepad;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.http.bean.response.NoteInfo;
import com.garvefen.hp.model.NoteModel;
import com.garvefen.hp.view.TitleLayout;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotepadTest {

    /** A note is written, listed, edited and deleted. */
    @Test
    public void aNoteIsWrittenEditedAndDeleted() throws Exception {
        // logIn returns the id that notes() matches against "_owner", so each test counts only its
        // own account's notes; a distinct phone number per test keeps them apart.
        String me = AccountSession.logIn("13810052001");
        NotepadActivity notepad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        idle();
        notepad.findViewById(R.id.tv_add_desc).performClick();
        // Under Robolectric the add click only records the started Intent, so the edit screen is
        // built from it by hand.
        Intent write = shadowOf(notepad).getNextStartedActivity();
        NoteEditActivity add = Robolectric.buildActivity(NoteEditActivity.class, write).setup().get();
        ((EditText) add.findViewById(R.id.et)).setText("早上头晕");
        add.findViewById(R.id.btn_ok).performClick();
        idleUntil(add::isFinishing);
        // Activities built separately do not exchange results here, so the edit screen's result
        // code and Intent reach the list only through this explicit call.
        shadowOf(notepad).receiveResult(write, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        assertEquals("早上头晕", notes(me).get(0).get("content").getAsString());

        ExpandableListView list = notepad.findViewById(R.id.list_view);
        // The note is read back as child 0 of group 0, with the adapter building the row view
        // directly instead of waiting for a layout pass.
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("早上头晕", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        // Flat position 1 is the first child after group 0's header, which is the row holding the
        // note just checked.
        list.performItemClick(row, 1, 0);
        Intent open = shadowOf(notepad).getNextStartedActivity();
        NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class, open).setup().get();
        assertEquals("早上头晕", ((EditText) edit.findViewById(R.id.et)).getText().toString());
        ((EditText) edit.findViewById(R.id.et)).setText("早上头晕，午后好转");
        edit.findViewById(R.id.btn_ok).performClick();
        idleUntil(edit::isFinishing);
        shadowOf(notepad).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertEquals("早上头晕，午后好转", notes(me).get(0).get("content").getAsString());
        row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("早上头晕，午后好转", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

        TitleLayout title = notepad.findViewById(R.id.title);
        ((View) title.getmTvRight().getParent()).performClick();
        list.performItemClick(row, 1, 0);
        notepad.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(0, notes(me).size());
    }

    /** After a further page is loaded, a newly written note reloads the list from page one, each note once. */
    @Test
    public void aNoteWrittenAfterLoadingMoreIsListedOnceWithTheOthers() throws Exception {
        String me = AccountSession.logIn("13810052002");
        // Twelve notes are stored before the screen opens, so the first page shows 10 and one
        // load-more brings the other 2.
        for (int i = 1; i <= 12; i++) {
            assertTrue(NoteModel.addNote("记录" + i).blockingFirst().isSuccess());
        }
        NotepadActivity notepad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        ExpandableListView list = notepad.findViewById(R.id.list_view);
        idleUntil(() -> shownNotes(list).size() == 10);
        ((SmartRefreshLayout) notepad.findViewById(R.id.layout_swipe)).autoLoadMore();
        idleUntil(() -> shownNotes(list).size() == 12);
        assertEquals(12, shownNotes(list).size());

        notepad.findViewById(R.id.tv_add_desc).performClick();
        Intent write = shadowOf(notepad).getNextStartedActivity();
        NoteEditActivity add = Robolectric.buildActivity(NoteEditActivity.class, write).setup().get();
        ((EditText) add.findViewById(R.id.et)).setText("记录13");
        add.findViewById(R.id.btn_ok).performClick();
        idleUntil(add::isFinishing);
        shadowOf(notepad).receiveResult(write, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // After the new note appears, idle() lets any further loading settle, so a duplicate
        // appended late would still be counted below.
        idleUntil(() -> shownNotes(list).contains("记录13"));
        idle();
        assertEquals(13, notes(me).size());
        List<String> shown = shownNotes(list);
        assertEquals(13, shown.size());
        // The contents 记录1 to 记录13 are all distinct, so the set's size is 13 only if no note is
        // listed twice.
        assertEquals(13, new HashSet<>(shown).size());
    }

    /** The content of every listed note. */
    private static List<String> shownNotes(ExpandableListView list) {
        // Every group and child is walked in adapter order, and each child is cast to NoteInfo;
        // groups add nothing to the result.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                out.add(((NoteInfo) adapter.getChild(g, c)).content);
            }
        }
        return out;
    }

    /**
     * Every record in the store's "notepad" list is read, and only those whose "_owner" equals
     * owner are kept.
     */
    private static List<JsonObject> notes(String owner) throws Exception {
        return Backend.start().store().list("notepad").stream()
                .filter(o -> o.get("_owner").getAsString().equals(owner)).collect(Collectors.toList());
    }
}
