package callbacks;

/** Called with the result of a task that succeeded (GMS OnSuccessListener). */
public interface SuccessCallback {
    void onSuccess(Object result);
}
