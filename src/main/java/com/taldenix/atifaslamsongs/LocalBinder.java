package com.taldenix.atifaslamsongs;

import android.os.Binder;

/** Hands a bound client of this process the service itself. */
public class LocalBinder<S> extends Binder {
    private final S service;

    /**
     * The binder holds this one service object for as long as the binder lives.
     */
    LocalBinder(S service) {
        this.service = service;
    }

    /**
     * Returns the object given to the constructor, typed as S, so callers need no cast.
     */
    S getService() {
        return service;
    }
}
