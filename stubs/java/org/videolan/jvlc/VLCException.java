/*
 * Stand-in for VLC's Java binding (org.videolan.jvlc), which no package registry serves.
 * The exception the binding throws when a call cannot be carried out.
 */
package org.videolan.jvlc;

public class VLCException extends Exception {

    public VLCException(String message) {
        super(message);
    }
}
