/*
 * Contract for objects whose held resources are freed by calling release.
 */
package api;

public interface Releasable
{
    void release();
}
