package app.callback;

/**
 * Result of an asynchronous gateway call: onSuccess with the reply, or onError with a message
 * and, when there is one, the throwable.
 */
public interface ResultCallback<T> {
    void onSuccess(T response);

    void onError(String message, Throwable throwable);
}
