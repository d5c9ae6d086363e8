package util;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds the app's running RxJava work so that a screen or service can dispose of it on leaving.
 */
public final class DisposableManager {
    private static final CompositeDisposable disposables = new CompositeDisposable();

    private DisposableManager() {
    }

    public static void add(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Disposes of everything added so far. The manager stays usable for later work.
     */
    public static void clear() {
        disposables.clear();
    }
}
