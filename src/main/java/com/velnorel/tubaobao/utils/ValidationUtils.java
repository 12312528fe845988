/*
 * Checks whether a string is a mainland mobile number: after a length pre-check it applies a regex
 * taking an optional "86" or "+86" prefix and 11 digits starting with 1 and then 3 to 9.
 */
package com.velnorel.tubaobao.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    /**
     * For example "13812345678" and "+8613812345678" match, while "12812345678" fails on its
     * second digit.
     */
    private static String isMobileNumber = "^((\\+{0,1}86){0,1})(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$";
    private static String emailPattern = "\\w+.([-+.]\\w+)@(\\w+.)+[a-z]{2,3}";

    public static boolean checkMobileNumber(String mobileNumber) {// phone number
        // check
        if ((null == mobileNumber) || mobileNumber.length() < 11) {
            return false;
        } else {
            Pattern pattern = Pattern.compile(isMobileNumber);
            Matcher matcher = pattern.matcher(mobileNumber);
            if (matcher.matches()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
