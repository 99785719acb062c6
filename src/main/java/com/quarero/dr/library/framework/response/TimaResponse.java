/*
 * Abstract base for responses; status stays -1 until a handler sets it.
 */
package com.quarero.dr.library.framework.response;

public abstract class TimaResponse {
  public int type;
  public String param;
  public String param2;
  public int cmd;
  public int value;
  public int status = -1;
  public String rawString;

  public TimaResponse() {
  }
}
