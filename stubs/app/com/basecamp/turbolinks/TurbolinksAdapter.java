/*
 * Stand-in for Basecamp's Turbolinks Android library, which no registry serves: the callbacks that
 * a TurbolinksSession makes to its screen.
 */
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    /** The visited page has finished loading. */
    void visitCompleted();

    /** The visited page answered with an HTTP error. */
    void requestFailedWithStatusCode(int statusCode);
}
