package com.fennorio.android.util;

import java.util.regex.Pattern;

/**
 * Checks user input before it is sent.
 */
public class ParameterChecker {

    /** A mainland China mobile number: 11 digits, starting 13 to 19. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9][0-9]{9}$");

    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
