package com.obritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

/**
 * The rules the flows rest on: the terminal's in-buffer, amounts, the list's dates, the ID token's
 * payload, the API's error codes and the forms' checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void terminalBufferRightAlignsFieldsAndPrefersRrnOverStan() {
        // When both reference numbers are given, the third field holds the RRN "42" right-aligned
        // in 12 characters, and the STAN "7" is left out.
        assertEquals(String.format("%15s%15s%12s", "12345", "678", "42"), Utilities.FormatMerIdTermIdRnn("12345", "678", "42", "7"));
        // With no RRN, the STAN fills the third field, which is 15 wide instead of 12.
        assertEquals(String.format("%15s%15s%15s", "12345", "678", "7"), Utilities.FormatMerIdTermIdRnn("12345", "678", null, "7"));
        // With neither number, the literal NULL follows the two fields; a 15-character merchant ID
        // fills its field exactly, with no padding.
        assertEquals(String.format("%15s%15sNULL", "123456789012345", "678"), Utilities.FormatMerIdTermIdRnn("123456789012345", "678", null, null));
        byte[] amount = new byte[6];
        // Left-pads with ASCII '0' to the array's length: "42" in 6 bytes becomes four zeros and
        // then 42.
        Utilities.FillWithZero(amount, "42");
        assertEquals("000042", new String(amount, StandardCharsets.US_ASCII));
    }

    @Test
    public void amountsFollowTheCurrencyExponent() {
        // XOF takes no decimals, so 1234.6 rounds up to 1,235; EUR shows two decimals and JOD
        // three.
        assertEquals("1,235", Utilities.FormatAmount(1234.6, "XOF"));
        assertEquals("1,234.50", Utilities.FormatAmount(1234.5, "EUR"));
        assertEquals("1,234.500", Utilities.FormatAmount(1234.5, "JOD"));
    }

    @Test
    public void listDatesParseWithUnpaddedFields() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the expected time carries nothing
        // over from the current instant.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 9, 7, 0);
        // Day, hour and minute have no leading zero, and a tab separates the date from the time.
        assertEquals(c.getTime(), Utilities.StringtoDate("5/03/2024\t9:7:00"));
        // A 3-second offset moves the seconds off zero, so the round trip has to carry seconds;
        // the time stays on a whole second because clear() zeroed the milliseconds.
        Date now = new Date(c.getTimeInMillis() + 3_000);
        assertEquals(now, Utilities.StringtoDate(Utilities.DatetoString(now)));
    }

    @Test
    public void tokenPayloadDecodesFromBase64Url() {
        String payload = "{\"merchant_tw_user_id\":\"Zoé?~>\"}";
        // Uses the URL-safe alphabet without '=' padding, as a JWT payload is encoded.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        // Makes sure the sample really contains '-' or '_', so the case exercises the URL-safe
        // letters and not only the ones shared with standard Base64.
        assertTrue(encoded.contains("-") || encoded.contains("_"));
        assertEquals(payload, Utilities.decodeBase64(encoded));
    }

    @Test
    public void apiErrorCodes() {
        assertEquals("L'authentification du commerçant a échoué", Utilities.ErrorCodeToMsg("01003"));
        // A code with no message of its own maps to "500".
        assertEquals("500", Utilities.ErrorCodeToMsg("404"));
    }

    @Test
    public void formChecks() {
        assertTrue(ValidateInputs.isValidName("Marie-Anne N'Diaye"));
        assertFalse(ValidateInputs.isValidName("R2D2"));
        assertTrue(ValidateInputs.isValidPhoneNo("+221 77 123 45 67"));
        assertFalse(ValidateInputs.isValidPhoneNo("77abc"));
        // Five characters are refused and six are accepted, so six is the shortest password
        // allowed in these cases.
        assertFalse(ValidateInputs.isValidPassword("12345"));
        assertTrue(ValidateInputs.isValidPassword("123456"));
        assertFalse(ValidateInputs.isValidEmail("awa@"));
        assertFalse(ValidateInputs.isValidInput(""));
    }
}
