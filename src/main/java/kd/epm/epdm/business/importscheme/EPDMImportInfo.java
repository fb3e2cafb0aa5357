/*
 * Carries the state of one import run. It holds completion flags for the resolve and import
 * phases, row counters, a failure count, an error message and a stop flag. getProgress derives a
 * percentage from the counters.
 */
package kd.epm.epdm.business.importscheme;

import java.io.Serializable;

public class EPDMImportInfo implements Serializable {

  private boolean resolveComplete;
  private boolean importComplete;
  private boolean hasException;
  private int total;
  private int resolveRow;
  private int importRow;
  private int fail;
  private String errorMsg;
  private boolean stopResolve;


  public boolean isHasException() {
    return hasException;
  }

  public void setHasException(boolean hasException) {
    this.hasException = hasException;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public boolean isResolveComplete() {
    return resolveComplete;
  }

  public void setResolveComplete(boolean resolveComplete) {
    this.resolveComplete = resolveComplete;
  }

  public boolean isImportComplete() {
    return importComplete;
  }

  public void setImportComplete(boolean importComplete) {
    this.importComplete = importComplete;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public int getResolveRow() {
    return resolveRow;
  }

  public void setResolveRow(int resolveRow) {
    this.resolveRow = resolveRow;
  }

  public int getImportRow() {
    return importRow;
  }

  public void setImportRow(int importRow) {
    this.importRow = importRow;
  }

  public int getFail() {
    return fail;
  }

  public void setFail(int fail) {
    this.fail = fail;
  }

  /**
   * Progress stays 0 until resolving completes and total is non-zero, and after that each phase
   * counts for half of 100. Example: total 200, resolveRow 200 and importRow 100 give 50*300/200 =
   * 75. The multiplication happens before the integer division, which rounds down.
   */
  public int getProgress() {
    if (!resolveComplete || total == 0) {
      return 0;
    }

    return 50 * (resolveRow + importRow) / total;
  }

  public boolean isStopResolve() {
    return stopResolve;
  }

  public void setStopResolve(boolean stopResolve) {
    this.stopResolve = stopResolve;
  }
}
