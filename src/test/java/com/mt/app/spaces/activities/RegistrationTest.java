/*
 * Drives RegistrationActivity both from the sign-in screen's registration button and on its own.
 * The phone test follows the whole chain. The registration result goes back to
 * AuthenticatorActivity, which fills its login field. A fake SMS broadcast then carries the
 * password the test server sent, encoded by pdu(). Confirming the dialog signs the new account in.
 */
package com.mt.app.spaces.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Registration on a phone or an e-mail, then the password SMS signs the new account in (the sign-in screen's listener). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void signedOut() {
        Support.signOut();
    }

    /**
     * Returns the text Support.alert reports after the press; callers compare it with the
     * registration message strings.
     */
    static String register(RegistrationActivity r, String contact) {
        ((EditText) r.findViewById(R.id.editLogin)).setText(contact);
        r.findViewById(R.id.btnRegister).performClick();
        return Support.alert(null);
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit text (letters, digits, ':' and space are ASCII in GSM 7-bit). */
    static byte[] pdu(String text) {
        byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) text.length()};
        // Characters are packed 7 bits each after the 16-byte header, and (7n+7)/8 rounds 7n bits
        // up to whole bytes: 3 characters take 21 bits, so (21+7)/8 = 3 bytes.
        byte[] pdu = java.util.Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
        for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
            // Character i starts at bit 7i of the packed text; at is the byte holding that bit and
            // shift its offset inside that byte.
            int c = text.charAt(i), at = head.length + bit / 8, shift = bit % 8;
            pdu[at] |= (byte) (c << shift);
            // A 7-bit character spills out of its byte only when shift exceeds 1: for i = 2, bit
            // 14 gives shift 6, so 2 bits land in byte at and the top 5 at the bottom of at+1.
            if (shift > 1) pdu[at + 1] |= (byte) (c >> (8 - shift));
        }
        return pdu;
    }

    @Test
    public void registersOnAPhoneAndSignsInWithTheSmsPassword() {
        AuthenticatorActivity auth = AuthenticatorTest.open(new Intent());
        auth.findViewById(R.id.registration).performClick();
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class, request.intent).setup().get();
        String phone = "+7 900 555-11-22";
        assertEquals(r.getString(R.string.registration_on_phone, phone), register(r, phone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.until(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        // Delivers the registration result as if the launched activity had returned, which puts
        // the phone into the sign-in screen's login field.
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals(phone, AuthenticatorTest.field(auth, R.id.editLogin).getText().toString());

        Dialog before = ShadowDialog.getLatestDialog();
        // The server's last text to the phone, written as bare digits, becomes one 3GPP PDU in the
        // SMS_RECEIVED broadcast.
        auth.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu(site.server.lastSent("79005551122"))}));
        assertEquals(auth.getString(R.string.registration_pass_received), Support.alert(before));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.until(auth::isFinishing);
        assertEquals(phone, AppAccountManager.getInstance().getAccountUserName());
    }

    @Test
    public void emailGetsItsMessageAndABadContactTheFieldError() {
        RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertEquals(r.getString(R.string.registration_on_email, "new@mail.example"), register(r, "new@mail.example"));
        EditText field = (EditText) r.findViewById(R.id.editLogin);
        field.setText("no contact");
        r.findViewById(R.id.btnRegister).performClick();
        // The server answers asynchronously, so the test waits until the field carries an error.
        Support.until(() -> field.getError() != null);
        assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.REG.ERR_WRONG_CONTACT), field.getError().toString());
    }
}
