/*
 * Turns strings into Base64 text of PasswordCipher output and back. With a null cipher, both
 * directions return the input unchanged.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.Encoder;

import java.security.GeneralSecurityException;

public class EncoderImpl implements Encoder {
    
    private final PasswordCipher passwordCipher;

    public EncoderImpl(PasswordCipher passwordCipher) {
        this.passwordCipher = passwordCipher;
    }
    
    /**
     * Builds the cipher from the passphrase; errors from the cipher setup propagate to the caller.
     */
    public EncoderImpl(String passphrase) throws GeneralSecurityException {
        this.passwordCipher = new PasswordCipher(passphrase);
    }
    
    public PasswordCipher getPasswordCipher() {
        return passwordCipher;
    }

    @Override
    public String encode(String data) throws GeneralSecurityException {
        if ( passwordCipher != null ) {
            // getBytes and new String in decode both use the platform default charset, so a round
            // trip relies on the same default on both sides.
            byte[] encrypted = passwordCipher.encrypt(data.getBytes());
            return com.fenlefen.common.base64.Encoder.encode(encrypted);
        } else
            return data;
    }

    @Override
    public String decode(String data) throws GeneralSecurityException {
        if ( passwordCipher != null ) {
            // Reverses encode: the text is Base64-decoded first, then decrypted.
            byte[] decoded = Decoder.decode(data);
            byte[] decrypted = passwordCipher.decrypt(decoded);
            return new String(decrypted);
        } else
            return data;
    }
    
}
