package com.draratro.android.exception;

/**
 * The requested content no longer exists (deleted or never there).
 */
public class ResourceNotFoundException extends Exception {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
