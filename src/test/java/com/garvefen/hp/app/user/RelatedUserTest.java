/*
 * Tests the QR card screen and adding a related user by scanning that card. Each test logs in
 * through AccountSession, builds an activity and polls with idleUntil, because images, lists and
 * server calls finish asynchronously. The card's bitmap is decoded with ZXing by scan, and its
 * JSON payload is compared with the user id and the backend's dynamicCode records. The add flow
 * never runs a camera. A result carrying the scanned text is fed back to AccountActivity, and the
 * confirm screen's result is handed back with returnResult. texts flattens the visible text of a
 * list so rows can be checked.
 */
package com.garvefen.hp.app.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.QRScannerBaseActivity;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.utils.JsonUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static com.garvefen.hp.app.account.AccountSession.openedForResult;
import static com.garvefen.hp.app.account.AccountSession.returnResult;
import static com.garvefen.hp.app.account.AccountSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My QR card, related users added by scanning that card. */
@RunWith(RobolectricTestRunner.class)
public class RelatedUserTest {

    @Test
    public void myCardShowsAQrCodeOfMyAccount() throws Exception {
        String phone = "13655500201";
        String userId = logIn(phone, "pass1234");
        MyBarCodeActivity card = Robolectric.buildActivity(MyBarCodeActivity.class).setup().get();
        // scan casts the drawable, so it must not run before the asynchronously loaded code image
        // is set.
        assertTrue(idleUntil(() -> ((ImageView) card.findViewById(R.id.my_barcode_iv_code)).getDrawable() != null));

        // The phone is masked by keeping the first three and last four digits: "13655500201"
        // becomes "136****0201".
        assertEquals("136****0201", ((TextView) card.findViewById(R.id.my_barcode_phone)).getText().toString());
        QRCode code = JsonUtils.fromJson(scan(card), QRCode.class);
        assertEquals(QRCode.TYPE_USER_INFO, code.type);
        assertEquals(userId, code.data);
        // relatedData must match a dynamicCode record in the backend store whose _owner is this
        // user, so a code made up on the phone or issued to someone else fails.
        assertTrue("the card's code was not issued to this user by the backend",
                Backend.start().store().list("dynamicCode").stream().anyMatch(o -> o.get("code").getAsString()
                        .equals(code.relatedData) && o.get("_owner").getAsString().equals(userId)));
    }

    @Test
    public void scanningSomeonesCardRelatesTheirAccount() throws Exception {
        String sonPhone = "13655500202";
        logIn(sonPhone, "pass1234");
        MyBarCodeActivity card = Robolectric.buildActivity(MyBarCodeActivity.class).setup().get();
        assertTrue(idleUntil(() -> ((ImageView) card.findViewById(R.id.my_barcode_iv_code)).getDrawable() != null));
        // The son's card is decoded while he is logged in; the payload is then used as if a second
        // user's scanner had read it.
        String scanned = scan(card);

        // Switches the session to the account that will add the son.
        logIn("13655500203", "pass1234");
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        accounts.findViewById(R.id.tv_add_account).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(accounts).getNextStartedActivityForResult();
        assertEquals(QRScannerBaseActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanner activity is never built; its result is injected with the decoded text under
        // "key_data".
        shadowOf(accounts).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("key_data", scanned));

        // The injected scan leads AccountActivity to start the confirm screen for a result, which
        // this call picks up.
        AddRelatedUserActivity ensure = openedForResult(accounts, AddRelatedUserActivity.class);
        assertEquals(sonPhone, ((TextView) ensure.findViewById(R.id.tv_phone)).getText().toString());
        // The remark typed here is what must later show beside the son's phone.
        type(ensure, R.id.et, "儿子");
        ensure.findViewById(R.id.btn_add).performClick();
        // Without passing the confirm screen's result back, AccountActivity would not learn that a
        // user was added.
        returnResult(accounts, ensure);
        // Matches any TextView under the list, so the order of rows and fields does not matter.
        assertTrue(idleUntil(() -> texts(accounts.findViewById(R.id.recycle_view)).contains(sonPhone)));

        // 关联关系和备注存在服务端：再次打开仍在
        AccountActivity reopened = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A newly built screen starts with no rows from the first one, so finding both the phone
        // and the remark shows they were loaded from the server.
        assertTrue(idleUntil(() -> texts(reopened.findViewById(R.id.recycle_view)).containsAll(Arrays.asList(sonPhone, "儿子"))));
    }

    @Test
    public void myCardShowsItsCodeWhenMyPhotoCannotBeLoaded() throws Exception {
        String userId = logIn("13655500204", "pass1234");
        // Nothing listens on port 1 of localhost, so loading the photo fails; the card must still
        // render its code.
        Backend.start().store().user(userId).addProperty("photo", "http://127.0.0.1:1/photo.jpg");
        MyBarCodeActivity card = Robolectric.buildActivity(MyBarCodeActivity.class).setup().get();
        assertTrue(idleUntil(() -> ((ImageView) card.findViewById(R.id.my_barcode_iv_code)).getDrawable() != null));
        assertEquals(userId, JsonUtils.fromJson(scan(card), QRCode.class).data);
    }

    @Test
    public void scanningAWatchCodeOnTheAccountsScreenSaysItIsInvalid() throws Exception {
        logIn("13655500205", "pass1234");
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        accounts.findViewById(R.id.tv_add_account).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(accounts).getNextStartedActivityForResult();
        shadowOf(accounts).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("key_data", "{\"data\":\"RXD0000000205\",\"mac\":\"AA:BB:CC:DD:EE:05\"}"));
        assertEquals(accounts.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the QR code the card shows. The card holds the rendered code itself, so it is read as a pure barcode:
     * without that hint the finder-pattern search misses some codes at this size (a random dynamic code made the test
     * fail now and then).
     */
    private static String scan(MyBarCodeActivity card) throws Exception {
        // Assumes the image view holds a BitmapDrawable; any other drawable type would throw
        // ClassCastException here.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.my_barcode_iv_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the ARGB pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /**
     * Depth-first, in child order, collects the text of every TextView under root; views that are
     * neither a TextView nor a ViewGroup add nothing. A row holding a phone then a remark yields
     * [phone, remark].
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
