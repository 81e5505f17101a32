package com.zalrotia.sdk.error;

/**
 * Source of errors that ErrorObservers can subscribe to.
 */
public interface ErrorObservable {

    void registerObserver(ErrorObserver observer);

    void removeObserver(ErrorObserver observer);

    void notifyObservers();
}
