/*
 * Checks the labels AFUtils derives for ECG and PPG records, and the AF and PVC lists JsonUtils
 * parses from quote-stripped JSON. Labels are compared with the app's string resources, so only
 * the choice between them is tested, not their wording.
 */
package com.garvefen.hp.utils;

import android.content.Context;

import com.garvefen.hp.R;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.PPGListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The AF rules the ECG and PPG lists and viewers rest on: the labels AFUtils gives a record, and the AF / PVC
 * segments JsonUtils reads from the servers' disease lists with their quotes stripped (as ECGActivity and the
 * picture workers pass them).
 */
@RunWith(RobolectricTestRunner.class)
public class AFUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void labelsFollowTheAnalysis() {
        String af = context.getString(R.string.af_brief_ecg_af);
        String normal = context.getString(R.string.af_brief_ecg_normal);
        String notYet = context.getString(R.string.af_brief_not_anlysis);
        ECGInfo ecg = new ECGInfo();
        // With nothing set, getType gives null while getTypeEx gives the not-analysed label.
        assertNull(AFUtils.getType(context, ecg));
        assertEquals(notYet, AFUtils.getTypeEx(context, ecg));
        ecg.analysis = 1;
        // Rhythm type 2 alone reads as normal; adding a single type 1 segment turns the label to
        // AF.
        ecg.disease = new ArrayList<>(Arrays.asList(disease(2, 0, 512)));
        assertEquals(context.getString(R.string.ecg_normal), AFUtils.getType(context, ecg));
        assertEquals(normal, AFUtils.getTypeEx(context, ecg));
        ecg.disease.add(disease(1, 512, 4096));
        assertEquals(context.getString(R.string.ecg_af), AFUtils.getType(context, ecg));
        assertEquals(af, AFUtils.getTypeEx(context, ecg));
        // a doctor's reading (dhrStatus 3) decides over the automatic one
        ecg.dhrStatus = 3;
        ecg.dhrDisease = new DhrDisease();
        ecg.dhrDisease.diseases = new ArrayList<>();
        // The automatic list still holds the AF segment, yet the empty doctor list gives normal.
        assertEquals(normal, AFUtils.getTypeEx(context, ecg));
        DhrDiseaseInfo read = new DhrDiseaseInfo();
        read.rhythmDistype = 1;
        ecg.dhrDisease.diseases.add(read);
        // With the automatic list emptied, the AF can only come from the doctor's entry with
        // rhythm type 1.
        ecg.disease.clear();
        assertEquals(af, AFUtils.getTypeEx(context, ecg));

        PPGListItem ppg = new PPGListItem();
        ppg.diseaseType = "0,1";
        // "0,1" holds a 1, but analysis is still 0, so the record reads as not analysed.
        assertEquals(notYet, AFUtils.getType(context, ppg));
        ppg.analysis = 1;
        // Once analysed, the same "0,1" gives AF and "0" gives normal.
        assertEquals(af, AFUtils.getType(context, ppg));
        ppg.diseaseType = "0";
        assertEquals(normal, AFUtils.getType(context, ppg));
    }

    @Test
    public void segmentsAreReadFromUnquotedLists() {
        List<Disease> diseases = Arrays.asList(disease(1, 512, 4096), disease(2, 5000, 6000));
        // Keys and values both lose their quotes, so the parser must read unquoted JSON.
        List<AFResult> af = JsonUtils.getAfList(JsonUtils.toJson(diseases).replaceAll("\"", ""));
        List<BeatDisease> pvc = JsonUtils.getPvcList("[{\"cBeatsDisType\":\"PVC\",\"begin\":300,\"heartCount\":2}]".replaceAll("\"", ""));

        assertEquals(2, af.size());
        assertEquals(1, af.get(0).rhythmDistype);
        assertEquals(512, af.get(0).start);
        assertEquals(4096, af.get(0).end);
        assertEquals(2, af.get(1).rhythmDistype);
        assertEquals(1, pvc.size());
        assertEquals("PVC", pvc.get(0).cBeatsDisType);
        assertEquals(300, (int) pvc.get(0).begin);
        assertEquals(2, (int) pvc.get(0).heartCount);
        // Empty, null and unparsable text each give an empty list, not null and not an exception.
        assertTrue(JsonUtils.getAfList("").isEmpty());
        assertTrue(JsonUtils.getAfList(null).isEmpty());
        assertTrue(JsonUtils.getPvcList("not a list").isEmpty());
    }

    private static Disease disease(int rhythm, int start, int end) {
        Disease d = new Disease();
        d.rhythmDistype = rhythm;
        d.start = start;
        d.end = end;
        return d;
    }
}
