package push.callback;

/**
 * Single-method callback; several call sites pass anonymous implementations that ignore the
 * result.
 */
public interface ResultCallback
{
    /**
     * @param result 异步返回结果
     */
    void onResult(boolean result);
}
