/*
 * Registers two recording observers with the ErrorHandler singleton, reports three errors, and
 * compares what each one recorded. The handler is process-wide, so tearDown removes both observers
 * to keep them from receiving later tests' errors. Each observer form records a plain string, so
 * the lists show which form was called.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;

import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.error.ErrorObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An error reported to ErrorHandler, as the SDK's screens and services do, reaches every observer registered with
 * it once, through the handleError form that fits it, until the observer is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorFanOutTest
{
    /**
     * CopyOnWriteArrayList lets the test read what an observer added, whichever thread called it.
     */
    private final List<String> first = new CopyOnWriteArrayList<>();
    private final List<String> second = new CopyOnWriteArrayList<>();
    private final ErrorObserver firstObserver = recorder(first);
    private final ErrorObserver secondObserver = recorder(second);

    @After
    public void tearDown()
    {
        ErrorHandler.getInstance().removeObserver(firstObserver);
        ErrorHandler.getInstance().removeObserver(secondObserver);
    }

    private static ErrorObserver recorder(List<String> messages)
    {
        return new ErrorObserver()
        {
            @Override
            public void handleError(String errorMsg, Throwable throwable)
            {
                messages.add(errorMsg);
            }

            @Override
            public void handleError(Throwable throwable)
            {
                // This form records toString, the class name and the message, e.g.
                // "java.lang.IllegalStateException: no file".
                messages.add(throwable.toString());
            }

            @Override
            public void handleError(String errorMsg)
            {
                messages.add(errorMsg);
            }
        };
    }

    @Test
    public void errorReachesEveryObserverOnce()
    {
        ErrorHandler.getInstance().registerObserver(firstObserver);
        // Registered twice; the expected lists show it still gets each error once.
        ErrorHandler.getInstance().registerObserver(firstObserver);
        ErrorHandler.getInstance().registerObserver(secondObserver);

        ErrorHandler.getInstance().setError(new IllegalStateException("camera busy"), "Camera error");
        // With a null message the observers get the throwable-only form, as the second expected
        // entry shows.
        ErrorHandler.getInstance().setError(new IllegalStateException("no file"), null);
        // After removal the second observer gets nothing further, so its list stops at two
        // entries.
        ErrorHandler.getInstance().removeObserver(secondObserver);
        ErrorHandler.getInstance().setError(new IllegalStateException("late"), "After removal");

        assertEquals(Arrays.asList("Camera error", "java.lang.IllegalStateException: no file", "After removal"), first);
        assertEquals(Arrays.asList("Camera error", "java.lang.IllegalStateException: no file"), second);
    }
}
