/*
 * Abstract callback whose onComplete is run by its user, holding a shared atomic counter set at
 * construction.
 */
package com.torratec.pogo.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OnCompletionHandler {

    public AtomicInteger count = new AtomicInteger();

    public abstract void onComplete();

    public OnCompletionHandler(int count) {
        this.count = new AtomicInteger(count);
    }

    public OnCompletionHandler() {

    }
}
