/*
 * Single-method contract: callers pass an int position and handle the checked DispatchException.
 */
package core.dispatch;

/**
 * Receives an index to act on; a failure is reported as a DispatchException.
 */
public interface Dispatcher {

    void dispatch(int index) throws DispatchException;
}
