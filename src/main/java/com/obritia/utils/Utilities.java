/*
 * Stateless static helpers for an Android app: network and email checks, a custom toast, and date
 * formatting and parsing. It also maps error messages to French, builds fixed-width padded fields,
 * formats amounts by currency and reads JSON. StringtoDate and DatetoString share the pattern
 * "dd/MM/yyyy<tab>HH:mm:ss", so one parses what the other prints. start and finish pair an
 * activity change with the matching slide transition.
 */
package com.obritia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;

import com.obritia.R;
import com.obritia.config.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Utilities {

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo returns null in
     * that case.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The whole sequence must match the platform email pattern, so leading or trailing spaces make
     * it fail.
     */
    public static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Inflates custom_toast with no parent, sets the message on customToastText and shows it for
     * the given duration (Toast.LENGTH_SHORT or LENGTH_LONG).
     */
    public static void CustomToast(Activity a, String msg, int duration){
        LayoutInflater inflater = a.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView toastText = layout.findViewById(R.id.customToastText);
        toastText.setText(msg);

        Toast toast = new Toast(a.getApplicationContext());
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * date is in milliseconds since the epoch and is formatted in the default time zone; an
     * invalid pattern yields an empty string instead of an exception.
     */
    public static String getDate(String dateFormat, long date) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
            return formatter.format(new Date(date));
        }
        catch(Exception e){
            return "";
        }
    }

    /**
     * Only "01003" has a message; any other code returns the literal "500".
     */
    public static String ErrorCodeToMsg(String code){
        switch (code)
        {
            case "01003":   return "L'authentification du commerçant a échoué";

            default:        return "500";
        }
    }

    /**
     * Checks known English Firebase auth messages by substring, in order, and returns the first
     * French match; any other message comes back unchanged.
     */
    public static String FirebaseErrMsgfr(String msg){
        String newmsg = msg;

        if (msg.contains("The email address is already in use by another account.")){
            newmsg = "cette adresse e-mail est déjà utilisée par un autre compte.";
        }
        else if (msg.contains("There is no user record corresponding to this identifier. The user may have been deleted.")){
            newmsg = "Il n'y a pas d'enregistrement d'utilisateur correspondant à cet identifiant.";
        }
        else if (msg.contains("The password is invalid or the user does not have a password.")){
            newmsg = "Le mot de passe est invalide.";
        }

        return newmsg;
    }

    /**
     * Returns null when the text does not match the tab-separated pattern, so callers must check
     * for null.
     */
    public static Date StringtoDate(String origDate){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\tHH:mm:ss");

        Date dateResult = null;

        try {
            dateResult = sdf.parse(origDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateResult;
    }

    /**
     * First sets every byte to ASCII '0' (0x30), then copies the string's bytes right-aligned.
     * Example: a 6-byte buffer and "123" give "000123". The string must be no longer than the
     * buffer and must encode to one byte per character.
     */
    public static void FillWithZero(byte[] toBeFilled, String string){
        byte[] bytes = string.getBytes(Charset.defaultCharset());
        for (int i = 0; i < toBeFilled.length; i++){
            toBeFilled[i] = 0x30;
        }

        for (int i = toBeFilled.length - string.length(); i < toBeFilled.length; i++){
            toBeFilled[i] = bytes[i - toBeFilled.length + string.length()];
        }
    }

    /**
     * Decodes with the URL-safe alphabet ('-' and '_') and builds the result with the default
     * charset; if UTF-8 is unavailable, the empty array yields "".
     */
    public static String decodeBase64(String codedString){
        byte[] data = {};

        try {
            data = Base64.decode(codedString.getBytes("UTF-8"), Base64.URL_SAFE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new String(data);
    }

    // Formatting merchantId, terminalId and Rrn (or stan) as right-aligned fields
    public static String FormatMerIdTermIdRnn(String merId, String termId, String rnn, String stan){
        // Merchant and terminal IDs are padded to 15 characters, the RRN to 12 and the STAN to 15;
        // the RRN is used when present, else the STAN. If both are null, the literal "NULL" is
        // appended unpadded. Padding formats a single space into "%Ns" to get N spaces. Example:
        // merId "12345" gives alignMerId 10, so ten spaces plus "12345". A value at or over its
        // width gets "%s" of "", so it is neither padded nor cut.
        int alignMerId, alignTerId, alignRrn, alignStan;
        String StringRrn, StringRnnStan;

        alignMerId = 15 - merId.length();
        alignTerId = 15 - termId.length();

        if (rnn == null){
            if (stan == null){
                StringRrn = "NULL";
                StringRnnStan = StringRrn;
            }
            else{
                alignStan = 15 - stan.length();
                StringRnnStan = String.format("%" +  ((alignStan > 0 )? alignStan : "") + "s", ((alignStan > 0 )? " " : "")) + stan;
            }
        }
        else{
            alignRrn = 12 - rnn.length();
            StringRnnStan = String.format("%" +  ((alignRrn > 0 )? alignRrn : "") + "s", ((alignRrn > 0 )? " " : "")) + rnn;
        }

        return String.format("%" +  ((alignMerId > 0 )? alignMerId : "") + "s", ((alignMerId > 0 )? " " : "")) + merId
                + String.format("%" +  ((alignTerId > 0 )? alignTerId : "") + "s", ((alignTerId > 0 )? " " : "")) + termId
                + StringRnnStan;
    }

    /**
     * Any exception, such as a null date, yields "xx".
     */
    public static String DatetoString(Date date){
        String stringdate;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\tHH:mm:ss", Locale.getDefault());
            stringdate = sdf.format(date);
        }
        catch(Exception e){
            stringdate = "xx";
        }
        return stringdate;
    }

    /**
     * The decimal count comes from Constants.currency2exponent, so the code must be a key there
     * and a valid ISO 4217 code. Locale.US fixes comma grouping and a dot decimal. Example:
     * exponent 2 and 1234.5 give "1,234.50"; exponent 0 and 1234.6 give "1,235".
     */
    public static String FormatAmount (Double amount, String iso4217code){
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);

        if (Constants.currency2exponent.get(iso4217code) == 0){
            df.applyPattern("###,###,###,##0");
        }
        else{
            // A new char array is all '\0'; replacing those with '0' makes exponent forced zeros,
            // e.g. 3 gives ".000".
            df.applyPattern("###,###,###,##0." + new String(new char[Constants.currency2exponent.get(iso4217code)]).replace('\0', '0'));
        }
        df.setMaximumFractionDigits(Constants.currency2exponent.get(iso4217code));
        df.setCurrency(Currency.getInstance(iso4217code));

        return df.format(amount);
    }
    public static void setSystemBarColor(Activity act, @ColorRes int color) {
        // Check il la version du téléphone >= Android 5 lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // color is a resource ID, resolved here to an actual color value.
            window.setStatusBarColor(act.getResources().getColor(color));
        }
    }

    /**
     * Reads the stream as UTF-8 in 1024-char chunks. The stream is closed only when the loop ends
     * normally; on an IOException, whatever was read so far is returned.
     */
    public static String readStringFromJsonFile(InputStream inputStream) {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            inputStream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static JSONObject getJsonFromString(String theJsonString) {
        // Starting with an empty object means a parse failure returns "{}" instead of null.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData = new JSONObject(theJsonString);
        } catch (Throwable tx) {
            tx.printStackTrace();
        }
        return jsonData;
    }

    public static void start(Activity act, Object obj) {
        // Only obj's class is used, to pick the activity to launch.
        Intent intent = new Intent(act.getBaseContext(), obj.getClass());
        act.startActivity(intent);
        // The transition is applied right after startActivity so it replaces the default animation
        // for that launch.
        overridePendingTransitionEnter(act);
    }

    public static void finish(Activity act) {
        act.finish();
        // Called right after finish so the exit slide replaces the default closing animation.
        overridePendingTransitionExit(act);
    }

    public static void overridePendingTransitionEnter(Activity act) {
        act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void overridePendingTransitionExit(Activity act) {
        act.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public static void slideOutToRight(Context ctx, View view) {
        runSimpleAnimation(ctx,view, R.anim.slide_to_right);
    }

    /**
     * Loads the animation resource and starts it on the view at once.
     */
    private static void runSimpleAnimation(Context ctx, View view, int animId) {
        Animation animation = AnimationUtils.loadAnimation(ctx, animId);
        view.startAnimation(animation);
    }

}
