package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Interface containing the various constants used by the SDK. <br>
 */
public interface QRCodeScannerSDKConstants {

    /**
     * Version of the SDK.
     */
    String VERSION = "4.12.3";

    /**
     * String tag added to the {@link android.content.Intent} returned to the calling Activity.<br>
     * The callback's value is of type int and corresponds to the scan type performed:
     * <ul>
     * <li>{@link #QR_CODE}</li>
     * <li>{@link #CRONTO_CODE}</li>
     * </ul>
     */
    String OUTPUT_CODE_TYPE = "output_code_type";

    /**
     * String tag added to the {@link android.content.Intent} returned to the calling Activity.<br>
     * The callback's value is of type {@link QRCodeScannerSDKException} and corresponds to the thrown exception.
     */
    String OUTPUT_EXCEPTION = "output_exception";

    /**
     * String tag added to the {@link android.content.Intent} returned to the calling Activity.<br>
     * The callback's value is of type String and corresponds to the scanning output.
     */
    String OUTPUT_RESULT = "output_result";

    /**
     * Result code returned to the calling Activity when an error occurred.<br>
     * The following result codes are possible:
     * <ul>
     * <li>{@link android.app.Activity#RESULT_CANCELED}</li>
     * <li>{@link #RESULT_ERROR}</li>
     * <li>{@link android.app.Activity#RESULT_OK}</li>
     * </ul>
     * <p>
     * When `RESULT_ERROR` is returned you may use the {@link #OUTPUT_EXCEPTION} key to retrieve error details.
     */
    int RESULT_ERROR = 2;

    /**
     * String tag added to the {@link android.content.Intent} sent to the QRCodeScannerSDK library.<br>
     * The callback affects which type of scanning will be performed and allows: {@link #QR_CODE}
     * scanning, {@link #CRONTO_CODE} scanning, or both QR Code + Cronto scanning.
     */
    String EXTRA_CODE_TYPE = "extra_code_type";

    /**
     * Constant used to specify a QR code scanning.
     */
    int QR_CODE = 1;

    /**
     * Constant used to specify a Cronto scanning.
     */
    int CRONTO_CODE = 2;

    /**
     * String tag added to the {@link android.content.Intent} sent to the QRCodeScannerSDK library.<br>
     * The callback's value is of type boolean and specifies if the device's vibrator is enabled (or not)
     * at the end of a successful scanning.
     * <p>
     * The device's vibration setting is enabled by default.
     */
    String EXTRA_VIBRATE = "extra_vibrate";

}
