package com.fenlefen.dwe;

import com.fenlefen.common.crypto.PasswordCipher;

/**
 * Callback for pass phrase changes. Implementations receive only the new cipher, never the
 * previous one.
 */
public interface DweServiceListener{
	/**
     * <p>This method is called whenever the pass phrase (resp. PasswordCipher object)
     * to encrypt sensitive data is changed.</p>
     *
     * @param newCipher  <code>PasswordCipher</code> object associated with the current pass phrase.
     *
     */	
	public void onCipherChanged(PasswordCipher newCipher);
	
	/**
	 * 
	 * @return a short string describing the according listener
	 */
	public String getDescription();
}
