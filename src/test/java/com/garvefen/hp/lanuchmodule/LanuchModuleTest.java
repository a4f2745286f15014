/*
 * Tests where the launcher tiles sit, "home" or "more", both through MoreActivity's two grids and
 * its edit button and through LanuchModule's static methods. Placement is stored as Module rows in
 * the shared DataBaseHelper table, which setUp empties so each test starts from the defaults. The
 * UI test toggles edit mode, clicks grid items, then reads the same table through
 * getModulesMainPage. The other test saves rows directly, moves tiles, and changes the launch mode
 * to see when the rows are kept or dropped.
 */
package com.garvefen.hp.lanuchmodule;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.medical.MyDoctorActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.view.TitleLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanuchModuleTest {

    /** A fresh install: no stored placement (the database outlives a test in this process). */
    @Before
    public void setUp() {
        DataBaseHelper.getInstance().deleteAll(LanuchModule.Module.class);
    }

    /** On the "more" page in edit mode a home tile moves to "more" and a "more" tile to the end of home; the
     * home page then shows the new placement, and outside edit mode a tile opens its screen. */
    @Test
    public void morePageMovesTilesBetweenHomeAndMore() {
        // setup() takes the activity through create, start and resume, so both grids have adapters
        // before they are read.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        GridView main = more.findViewById(R.id.gv_main);
        GridView rest = more.findViewById(R.id.gv_more);
        String consult = more.getString(R.string.function_main_func_consult_doc);
        String doctor = more.getString(R.string.function_title_my_doctor);
        // With no stored rows, the consult tile opens the home grid.
        assertEquals(consult, names(main).get(0));

        // The first click enters edit mode, where an item click moves a tile instead of opening
        // its screen.
        editButton(more).performClick();
        main.performItemClick(null, 0, 0);
        // The doctor tile's position is looked up by name, because the test does not fix the order
        // of the "more" grid.
        rest.performItemClick(null, names(rest).indexOf(doctor), 0);
        // The second click leaves edit mode, so the click at the end opens a screen.
        editButton(more).performClick();

        assertFalse(names(main).contains(consult));
        // Each moved tile is appended: doctor goes last on home, consult goes last on "more".
        assertEquals(doctor, last(names(main)));
        assertEquals(consult, last(names(rest)));
        assertFalse(names(rest).contains(doctor));

        // 首页读同一张模块表：新加的功能排在“更多”格前
        List<String> home = names(LanuchModule.getModulesMainPage(more, LanuchModule.LAUNCH_MODE_SIMPLE, true));
        // The "more" tile stays last on the home page, with the added doctor tile just before it.
        assertEquals(more.getString(R.string.function_title_more), last(home));
        assertEquals(doctor, home.get(home.size() - 2));
        assertFalse(home.contains(consult));

        main.performItemClick(null, names(main).indexOf(doctor), 0);
        // Robolectric's shadow records the started intent, and only its component class is
        // compared.
        assertEquals(MyDoctorActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    /** The module table's rules: a moved tile leaves a closed gap behind it; the stored tiles get their icon and
     * screen back from the defaults and the "more" tile follows them; changing the mode drops the stored placement,
     * setting the same or an unknown mode keeps it. */
    @Test
    public void storedPlacementFollowsMovesAndModeChanges() {
        Context context = RuntimeEnvironment.getApplication();
        // Both default lists are built first, so getModulesSample has data to return.
        LanuchModule.initModulesSample(context);
        LanuchModule.initModulesMore(context);
        List<LanuchModule.Module> defaults = LanuchModule.getModulesSample();
        DataBaseHelper db = DataBaseHelper.getInstance();
        // The first four defaults are saved on home at indices 0 to 3, and the rest on "more" from
        // index 0; for example, default 6 becomes "more" index 2.
        for (int i = 0; i < 4; i++) {
            db.save(new LanuchModule.Module(defaults.get(i).name, LanuchModule.Module.LOCATE_MAIN, i, 0, null));
        }
        for (int i = 4; i < defaults.size(); i++) {
            db.save(new LanuchModule.Module(defaults.get(i).name, LanuchModule.Module.LOCATE_MORE, i - 4, 0, null));
        }

        // Default 5 ("more" index 1) moves to home index 4, right after the four home tiles.
        new LanuchModule().setModule(defaults.get(5).name, LanuchModule.Module.LOCATE_MAIN, 4);
        List<LanuchModule.Module> home = LanuchModule.getModulesMainPage(context, false);
        assertEquals(names(defaults.subList(0, 4)), names(home).subList(0, 4));
        assertEquals(defaults.get(5).name, home.get(4).name);
        assertEquals(defaults.get(5).icon, home.get(4).icon);
        // Intent does not override equals, so the components are compared instead of the intents.
        assertEquals(defaults.get(5).intent.getComponent(), home.get(4).intent.getComponent());
        assertEquals(context.getString(R.string.function_title_more), home.get(5).name);
        // The "more" tile is numbered after the stored tiles: five home tiles put it at index 5.
        assertEquals(5, home.get(5).index);
        List<LanuchModule.Module> rest = LanuchModule.getModulesMore(context);
        // The gap left by default 5 closes: defaults 6 and 7 move from "more" indices 2 and 3 to 1
        // and 2.
        assertEquals(names(defaults.get(4), defaults.get(6), defaults.get(7)), names(rest).subList(0, 3));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, rest.get(i).index);
        }

        // Removing default 1 from home shifts defaults 2, 3 and 5 up one place, and adds default 1
        // to "more" just before its "more" tile.
        new LanuchModule().deleteModuleFromMainPage(defaults.get(1).name);
        assertEquals(names(defaults.get(0), defaults.get(2), defaults.get(3), defaults.get(5)),
                names(LanuchModule.getModulesMainPage(context, false)).subList(0, 4));
        List<String> restNames = names(LanuchModule.getModulesMore(context));
        assertEquals(context.getString(R.string.function_title_more), last(restNames));
        assertEquals(defaults.get(1).name, restNames.get(restNames.size() - 2));

        LanuchModule.setMode(LanuchModule.LAUNCH_MODE_SIMPLE);
        // 7 is no known mode, and SIMPLE is already the current one, so neither call changes the
        // mode or drops the rows.
        LanuchModule.setMode(7);
        assertEquals(LanuchModule.LAUNCH_MODE_SIMPLE, LanuchModule.getMode());
        assertFalse(db.queryAll(LanuchModule.Module.class).isEmpty());
        LanuchModule.setMode(LanuchModule.LAUNCH_MODE_NORMAL);
        // Only a real change of mode, here to NORMAL, empties the table.
        assertTrue(db.queryAll(LanuchModule.Module.class).isEmpty());
        LanuchModule.initModulesNormal(context);
        // With the table empty, the home page is the normal default list in its own order.
        assertEquals(names(LanuchModule.getModulesNormal()), names(LanuchModule.getModulesMainPage(context, false)));
    }

    /** The title bar's right button ("编辑" / "完成"). */
    private static View editButton(MoreActivity more) {
        // The click is sent to the parent of the right-hand text view, cast to View.
        return (View) ((TitleLayout) more.findViewById(R.id.title)).getmTvRight().getParent();
    }

    /**
     * Names are read through the adapter's items, which is what the grid shows; an item that is
     * not a Module throws ClassCastException.
     */
    private static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(((LanuchModule.Module) grid.getAdapter().getItem(i)).name);
        }
        return out;
    }

    private static List<String> names(List<LanuchModule.Module> modules) {
        List<String> out = new ArrayList<>();
        for (LanuchModule.Module m : modules) {
            out.add(m.name);
        }
        return out;
    }

    private static List<String> names(LanuchModule.Module... modules) {
        List<String> out = new ArrayList<>();
        for (LanuchModule.Module m : modules) {
            out.add(m.name);
        }
        return out;
    }

    /**
     * An empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
