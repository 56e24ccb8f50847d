/*
 * Gives JSS the same stored password on the first attempt and on each retry, so a wrong password
 * is offered again rather than given up.
 */
package com.meltatra.im.server;

import org.mozilla.jss.util.Password;
import org.mozilla.jss.util.PasswordCallback;
import org.mozilla.jss.util.PasswordCallbackInfo;

class CertPasswordCallback implements PasswordCallback {

    private String password;

    public CertPasswordCallback(String pass) {
        password = pass;
    }

    public Password getPasswordFirstAttempt(PasswordCallbackInfo info)
        throws PasswordCallback.GiveUpException
    {    
        return new Password(password.toCharArray());
    }
 
    public Password getPasswordAgain(PasswordCallbackInfo info)
        throws PasswordCallback.GiveUpException
    {
        return new Password(password.toCharArray());
    }
}
