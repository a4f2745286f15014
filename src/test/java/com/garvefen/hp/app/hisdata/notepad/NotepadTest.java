package com.garvefen.hp.app.hisdata.notepad;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.view.TitleLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotepadTest {

    /** J52: a note is written, listed, edited and deleted. */
    @Test
    public void aNoteIsWrittenEditedAndDeleted() throws Exception {
        String me = AccountSession.logIn("13810052001");
        NotepadActivity notepad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        idle();
        notepad.findViewById(R.id.tv_add_desc).performClick();
        Intent write = shadowOf(notepad).getNextStartedActivity();
        NoteEditActivity add = Robolectric.buildActivity(NoteEditActivity.class, write).setup().get();
        ((EditText) add.findViewById(R.id.et)).setText("早上头晕");
        add.findViewById(R.id.btn_ok).performClick();
        idleUntil(add::isFinishing);
        shadowOf(notepad).receiveResult(write, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        assertEquals("早上头晕", notes(me).get(0).get("content").getAsString());

        ExpandableListView list = notepad.findViewById(R.id.list_view);
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("早上头晕", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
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

    private static List<JsonObject> notes(String owner) throws Exception {
        return Backend.start().store().list("notepad").stream()
                .filter(o -> o.get("_owner").getAsString().equals(owner)).collect(Collectors.toList());
    }
}
