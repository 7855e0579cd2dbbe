/*
 * Holds the header names, Content-Type parameter names and Content-Transfer-Encoding values that
 * the mime classes look up by string, such as CONTENT_TYPE used by JSONBody.createBody.
 */
package com.fenlefen.mime;

/**
 * A collection of string constants used when processing MIME
 *
 */
public interface MimeConstants
{
  static final String CONTENT_ID = "Content-Id";
  /**
   * These name parameters carried inside a header value rather than headers themselves; Multipart
   * reads the boundary parameter to split and write its parts.
   */
  static final String BOUNDARY = "boundary";
  static final String PROTOCOL = "protocol";

  static final String TYPE = "type";

  static final String CONTENT_TYPE = "Content-Type";
  static final String CONTENT_MD5 = "Content-MD5";
  static final String CONTENT_DISPOSITION = "Content-Disposition";
  static final String CONTENT_DESCRIPTION = "Content-Description";
  static final String CONTENT_TRANSFER_ENC = "Content-Transfer-Encoding";
  static final String CONTENT_LENGTH = "Content-Length";
  static final String CONTENT_LENGTH_LOW = "content-length";
  
  static final String CHARSET = "charset";
  static final String ENCODING = "encoding";
  static final String SOAP_ACTION = "SOAPAction";
  static final String MULTIPART = "multipart";

  static final String ORIGINAL_CONTENT_ID = "X-Fenlefen-Content-Id";

  /**
   * The five transfer encodings that can appear in the header named by CONTENT_TRANSFER_ENC.
   */
  static final String SEVEN_BIT = "7bit";
  static final String EIGHT_BIT = "8bit";
  static final String QUOTED_PRINTABLE = "quoted-printable";
  static final String BASE64 = "base64";
  static final String BINARY = "binary";
}
