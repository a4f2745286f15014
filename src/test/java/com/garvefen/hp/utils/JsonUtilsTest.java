/*
 * Feeds JsonUtils.getAfList and getPvcList JSON with every double quote removed, whether built
 * from Disease lists by JsonUtils.toJson or held in a PPG item's diseaseType, and checks that
 * fields and list order survive. It also checks that empty or broken input gives an empty list.
 */
package com.garvefen.hp.utils;

import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.PPGListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * JsonUtils' AF and PVC list parsing, fed as the ECG screens and the bitmap workers feed it: the disease JSON with
 * every double quote stripped.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void afRangesFromTheQuoteStrippedDiseaseList() {
        ArrayList<Disease> disease = new ArrayList<>();
        disease.add(disease(512, 2048, 1));
        disease.add(disease(4096, 8192, 2));
        disease.add(disease(9000, 9500, 1));

        // 如 ECGActivity / TXJ3ECGActivity：JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", "")
        List<AFResult> af = JsonUtils.getAfList(JsonUtils.toJson(disease).replaceAll("\"", ""));

        // Order follows the input: the third segment starts at 9000.
        assertEquals(3, af.size());
        assertEquals(512, af.get(0).start);
        assertEquals(2048, af.get(0).end);
        assertEquals(1, af.get(0).rhythmDistype);
        assertEquals(2, af.get(1).rhythmDistype);
        assertEquals(8192, af.get(1).end);
        assertEquals(9000, af.get(2).start);
        // PPGDrawBitmapWorker 以空串清空，无法解析的文本同样得到空列表
        assertTrue(JsonUtils.getAfList("").isEmpty());
        // Text cut off mid-object gives an empty list, not the objects read before the break.
        assertTrue(JsonUtils.getAfList("[{start:1,end:").isEmpty());
    }

    @Test
    public void pvcBeatsFromTheQuoteStrippedList() {
        // 如 PPGDrawBitmapWorker：服务器给的 diseaseType 文本去掉引号
        PPGListItem item = new PPGListItem();
        item.diseaseType = "[{\"cBeatsDisType\":\"PVC\",\"begin\":300,\"heartCount\":2},"
                + "{\"cBeatsDisType\":\"PAC\",\"begin\":1200,\"heartCount\":1,\"cBeatsDisCount\":3}]";

        // The PAC entry has a cBeatsDisCount the PVC entry lacks; both parse and keep their order.
        List<BeatDisease> pvc = JsonUtils.getPvcList(item.diseaseType.replaceAll("\"", ""));

        assertEquals(2, pvc.size());
        assertEquals("PVC", pvc.get(0).cBeatsDisType);
        assertEquals(Integer.valueOf(300), pvc.get(0).begin);
        assertEquals(Integer.valueOf(2), pvc.get(0).heartCount);
        assertEquals("PAC", pvc.get(1).cBeatsDisType);
        assertEquals(Integer.valueOf(3), pvc.get(1).cBeatsDisCount);

        // 如 DrawBitmapWorker：JsonUtils.toJson(info.beatsDisData).replaceAll("\"", "")
        List<BeatDisease> back = JsonUtils.getPvcList(JsonUtils.toJson(pvc).replaceAll("\"", ""));
        // A round trip through toJson and quote stripping keeps the second entry's begin of 1200.
        assertEquals(Integer.valueOf(1200), back.get(1).begin);
        assertTrue(JsonUtils.getPvcList("").isEmpty());
    }

    private static Disease disease(int start, int end, int type) {
        Disease d = new Disease();
        d.start = start;
        d.end = end;
        d.rhythmDistype = type;
        return d;
    }
}
