package com.fenlefen.api.router.cookieObfuscators;

class GetStreamObfuscator implements TmEntryCookieObfuscator {
	private static final byte[] endOfLineChars = new byte[] {'\r', '\n'};
	private static final byte[] http = new byte[] {'H', 'T', 'T', 'P', '/'};
	private static final byte[] setCookieChars = init("Set-Cookie"); 
	private static final byte[] cookieChars = init("Cookie"); 
	
	private static byte[] init(String from) {
		byte[] tmp = from.getBytes(CHARSET);
		byte[] to = new byte[tmp.length + 2];
		
		System.arraycopy(tmp, 0, to, 0, tmp.length);
		to[tmp.length] = ':';
		to[tmp.length + 1] = ' ';
		
		return to;
	}
	
	private static int lower(byte b) {
		return (b >= 'A' && b <= 'Z') ? b + ('a' - 'A') : b;
	}
	
	@Override
	public byte[] apply(byte[] data) {
		byte[] charsToCheck = null;
		int nextCharToCheckIndex = 0;
		boolean httpFound = false;
		boolean startOfLine = true;
		boolean checkOnlyForEndOfLine = false;
		boolean doSubst = false;
		
		//first check for HTTP
		int i = 0;
		for (; i < data.length - 1; ++i) {
			if (data[i] == endOfLineChars[0] && data[i + 1] == endOfLineChars[1]) {
				if (httpFound) {
					++i;
					break;
				} else {
					return data;
				}
			}
			
			if (!httpFound) {
				if (data[i] == http[nextCharToCheckIndex]) {
					if (++nextCharToCheckIndex >= http.length) {
						httpFound = true;
					}
				} else {
					nextCharToCheckIndex = 0;
				}
			}
		}
		
		nextCharToCheckIndex = 0;
		for (++i; i < data.length - 1; ++i) {
			//check for end of line
			if (data[i] == endOfLineChars[0] && data[i + 1] == endOfLineChars[1]) {
				if (startOfLine) {
					//if there have been two sequential newlines (indicating end of headers), 
					//then stop processing because nothing left to obfuscate
					return data;
				}
				++i;
				startOfLine = true;
				checkOnlyForEndOfLine = false;
				doSubst = false;
			} else if (!checkOnlyForEndOfLine) {
				if (startOfLine) {
					if (lower(data[i]) == lower(setCookieChars[0])) {
						charsToCheck = setCookieChars;
					} else if (lower(data[i]) == lower(cookieChars[0])) {
						charsToCheck = cookieChars;
					} else {
						//this line will not match either Set-Cookie or Cookie
						checkOnlyForEndOfLine = true;
					}
					nextCharToCheckIndex = 1;
					startOfLine = false;
				} else if (doSubst) {
					//we have matched (set-)cookie and are obfuscating the value
					data[i] = '*';
				} else {
					if (lower(data[i]) == lower(charsToCheck[nextCharToCheckIndex])) {
						//still matching the header name
						if (++nextCharToCheckIndex >= charsToCheck.length) {
							//done checking token
							doSubst = true;
						}
					} else if (nextCharToCheckIndex == charsToCheck.length - 1) {
						//no space after the colon, so the value starts here
						doSubst = true;
						data[i] = '*';
					} else {
						checkOnlyForEndOfLine = true;
					}
				}
			}
		}
		
		return data;
	}
}
