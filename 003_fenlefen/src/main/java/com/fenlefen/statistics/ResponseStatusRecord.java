package com.fenlefen.statistics;

/**
 * Client response outcome: one of the three codes below plus a category, set only at construction.
 */
public class ResponseStatusRecord {

	/**
	 * An error occurred at the infrastructure level. This is a failure to invoke the Web service.
	 */
	public static final int STATUS_ERROR = 1;

	/**
	 * The Web service was successfully called.
	 */
	public static final int STATUS_PASS = 2;

	/**
	 * The Web service invocation failed. The service was called successfully but did not succeed.
	 */
	public static final int STATUS_FAIL = 3;
	

	/**
	 * Used when a failure is recorded with no category.
	 */
	static final String STR_CATEGORY_UNKNOWN = "UNKNOWN";

	private static final long serialVersionUID = 1L;
	
	
	private int responseStatus = STATUS_ERROR;

    private String category;
    public ResponseStatusRecord(int responseStatus, String category) {
        this.responseStatus = responseStatus;
        this.category = category;
    }

    public String getCategory() {
    	return category;
    }

    public int getResponseStatus() {
    	return responseStatus;
    }
}
