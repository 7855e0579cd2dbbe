/*
 * Servlet output stream whose every write, print, flush and close runs in native code against the
 * transaction identified by the cookie given at construction, including writing a Document in a
 * given encoding.
 */
package com.fenlefen.dwe;

import com.fenlefen.jaxprovider.Document;

import javax.servlet.ServletOutputStream;

public class TransactionOutputStream extends ServletOutputStream
{
  /**
   * Identifies the native transaction; set once by the constructor and not changed by this class.
   */
  long cookie;

  TransactionOutputStream(long cookie)
  {
    this.cookie = cookie;
  }

  public native void close();

  public native void flush();

  public native void write(byte[] b);

  public native void write(byte[] b, int off, int len);

  public native void write(int b);

  public native void write(Document b, String encoding);

  public native void print(boolean b);

  public native void print(char c);

  public native void print(double d);

  public native void print(float f);

  public native void print(int i);

  public native void print(long l);

  public native void print(String s);

  public native void println();

  public native void println(boolean b);

  public native void println(char c);

  public native void println(double d);

  public native void println(float f);

  public native void println(int i);

  public native void println(long l);

  public native void println(String s);
}
