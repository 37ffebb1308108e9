/*
 * Empty abstract base type, extended by the interval table.
 */
package app.interval;

public abstract class IntervalBase {

}
