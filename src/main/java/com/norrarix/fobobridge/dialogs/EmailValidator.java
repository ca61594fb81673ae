/*
 * Checks an email string against one case-insensitive pattern, compiling the pattern anew on each
 * call.
 */
package com.norrarix.fobobridge.dialogs;

import java.util.regex.Pattern;

public class EmailValidator {

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^\\w([\\w\\+\\.-]*\\w)?@([\\w-]+\\.)+\\w{2,}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }
}
