package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Runnable task object that retries auto-focus and is launched from the {@link AutoFocusListener} class.
 */
final class AutoFocusRetryTask implements Runnable {

    private AutoFocusListener focusListener;

    AutoFocusRetryTask(AutoFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * Does nothing once the preview has finished. Otherwise it re-arms autofocus with a new
     * listener, so focusing keeps repeating until the view stops. Errors go to the activity.
     */
    @Override
    public final void run() {
        try {
            if (!focusListener.preview.finished) {
                // Start the auto focus again if possible, even if it has failed before
                if (focusListener.preview.autoFocusSupported && focusListener.preview.camera != null) {
                    focusListener.preview.camera.autoFocus(new AutoFocusListener(focusListener.preview));
                }
            }
        } catch (Exception e) {
            focusListener.preview.listener.onExceptionThrown(e);
        }
    }

}
