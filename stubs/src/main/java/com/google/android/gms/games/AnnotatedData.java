package com.google.android.gms.games;

/**
 * Stand-in for Play Games' AnnotatedData (play-services-games v1, part of the sign-in service
 * these machines lack): a loaded result.
 */
public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
