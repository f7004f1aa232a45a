/*
 * Receives each forwarded key, with char 0 for special keys.
 */
package app.device;

public interface KeyCallback
{
    void onKeyTyped(int keyCode, char keyChar);
}
