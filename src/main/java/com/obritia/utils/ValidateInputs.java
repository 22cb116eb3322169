package com.obritia.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Field checks used by the forms. Callers trim the text first where they want it trimmed.
 */
public class ValidateInputs {

    /**
     * Letters of any alphabet, spaces, hyphens and apostrophes, e.g. "Jean-Marie" or "N'Diaye".
     */
    private static final String NAME_PATTERN = "[\\p{L} '\\-]+";

    /**
     * The sign-in service refuses shorter passwords.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;

    public static boolean isValidInput(String input) {
        return !TextUtils.isEmpty(input);
    }

    public static boolean isValidEmail(String email) {
        return Utilities.isValidEmail(email);
    }

    public static boolean isValidName(String name) {
        return name.matches(NAME_PATTERN);
    }

    /**
     * Digits, with an optional leading "+" and the spaces, dots, hyphens or brackets the country
     * picker's formatting adds, so both a typed number and a stored "+221..." number pass.
     */
    public static boolean isValidPhoneNo(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidPassword(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }
}
