package com.axway.defence.validation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's object stream that reads only accepted classes (served by no registry):
 * the served commons-io stream that does this.
 */
public class ValidatingObjectInputStream extends org.apache.commons.io.serialization.ValidatingObjectInputStream {
	public ValidatingObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
}
