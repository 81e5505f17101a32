/*
 * Keeps the most recent error in one process-wide instance and pushes it to registered observers.
 * setError logs the message, prints the stack trace, stores both values and calls notifyObservers.
 * notifyObservers picks a handleError overload according to which of the two values are non-null.
 */
package com.zalrotia.sdk.error;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler implements ErrorObservable {

  /**
   * Registration ignores duplicates, so each observer is told of an error once per notification.
   */
  private List<ErrorObserver> mObservers = new ArrayList<>();
  private Throwable mThrowable;
  private String mErrorMsg;
  private static ErrorHandler sErrorHandler;

  private ErrorHandler() {
  }

  public static final ErrorHandler getInstance() {
    if (sErrorHandler == null) {
      sErrorHandler = new ErrorHandler();
    }
    return sErrorHandler;
  }

  @Override
  public void registerObserver(ErrorObserver observer) {
    if (!mObservers.contains(observer)) {
      mObservers.add(observer);
    }
  }

  @Override
  public void removeObserver(ErrorObserver observer) {
    if (mObservers.contains(observer)) {
      mObservers.remove(observer);
    }
  }

  @Override
  public void notifyObservers() {
    // Nothing is sent when there are no observers or when both stored values are null.
    if (!mObservers.isEmpty() && (mThrowable != null || mErrorMsg != null)) {
      for (ErrorObserver observer : mObservers) {
        if (mThrowable != null && mErrorMsg != null) {
          observer.handleError(mErrorMsg, mThrowable);
        } else if (mThrowable != null && mErrorMsg == null) {
          observer.handleError(mThrowable);
        } else if (mThrowable == null && mErrorMsg != null) {
          observer.handleError(mErrorMsg);
        }
      }
    }
  }

  /**
   * throwable must not be null, because printStackTrace is called on it before either value is
   * stored.
   */
  public void setError(Throwable throwable, String errorMsg) {
    if (errorMsg != null) {
      Log.e("ErrorHandler", errorMsg);
    }
    throwable.printStackTrace();
    mThrowable = throwable;
    mErrorMsg = errorMsg;
    notifyObservers();
  }
}
