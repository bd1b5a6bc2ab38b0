/*
 * Loads notification settings once from a properties asset and caches them in a static instance.
 * The constructor reads a required MIME type and icon name, an optional Lollipop icon and an
 * optional background colour, resolving icon names to drawable resource ids. Any problem raises
 * NotificationException -5460, or -5457 for a null context. A failed construction leaves the
 * instance null, so later getInstance calls retry, and isConfigured turns the outcome into a
 * boolean.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class NotificationConfig {
    /**
     * Assigned only after a constructor completes, so it never holds a half-built config.
     */
    private static NotificationConfig instance = null;
    private String mimeType;
    private int iconResId;
    private int iconResIdLollipop;
    private int iconBackgroundColor;

    /**
     * The context is used only until construction first succeeds; later calls return the cached
     * instance whatever context is passed, even null.
     */
    public static NotificationConfig getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationConfig(context);
        }

        return instance;
    }

    private NotificationConfig(Context context) {
        try {
            try {
                Properties props = loadProperties(context);
                this.mimeType = props.getProperty("notificationMIMEType");
                if (CryptoUtils.isEmpty(this.mimeType)) {
                    throw new NotificationException(-5_460);
                }
                else {
                    String iconName = props.getProperty("notificationIconName");
                    if (CryptoUtils.isEmpty(iconName)) {
                        throw new NotificationException(-5_460);
                    }
                    // Only names ending in .png are accepted, and the last four characters are cut
                    // off, so icon.png looks up the drawable named icon. The check is
                    // case-sensitive, so ICON.PNG is rejected.
                    if (!iconName.endsWith(".png")) {
                        throw new NotificationException(-5_460);
                    }
                    String noExtension = iconName.substring(0, iconName.length() - 4);
                    this.iconResId = context.getResources().getIdentifier(noExtension, "drawable", context.getPackageName());
                    // getIdentifier returns 0 when no drawable of that name exists in the app
                    // package.
                    if (this.iconResId == 0) {
                        throw new NotificationException(-5_460);
                    } else {
                        String iconNameLollipop = props.getProperty("notificationIconNameLollipop");

                        // The Lollipop icon is optional: when absent its id stays 0, but when
                        // present it must meet the same rules as the main icon.
                        if (!CryptoUtils.isEmpty(iconNameLollipop)) {
                            if (!iconNameLollipop.endsWith(".png")) {
                                throw new NotificationException(-5_460);
                            }
                            else {
                                String noExtensionLollipop = iconNameLollipop.substring(0, iconNameLollipop.length() - 4);
                                this.iconResIdLollipop = context.getResources().getIdentifier(noExtensionLollipop, "drawable", context.getPackageName());
                                if (this.iconResIdLollipop == 0) {
                                    throw new NotificationException(-5_460);
                                }
                            }
                        }

                        String iconBackgroundColorLollipop = props.getProperty("notificationIconBackgroundColorLollipop");
                        if (!CryptoUtils.isEmpty(iconBackgroundColorLollipop)) {
                            try {
                                // Color.parseColor accepts forms such as #RRGGBB, so #FF0000 gives
                                // 0xFFFF0000; when the property is absent the colour stays 0.
                                this.iconBackgroundColor = Color.parseColor(iconBackgroundColorLollipop);
                            } catch (IllegalArgumentException e) {
                                throw new NotificationException(-5_460);
                            }
                        }

                    }
                }
            } catch (NotificationException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure is also reported as -5460, so callers cannot tell it apart
                // from a bad property value.
                throw new NotificationException(-5_460);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final int getIconResIdLollipop() {
        return this.iconResIdLollipop;
    }

    public final int getIconBackgroundColor() {
        return this.iconBackgroundColor;
    }

    private static Properties loadProperties(Context context) {
        try {
            if (context == null) {
                throw new NotificationException(-5_457);
            }

            Properties properties = new Properties();
            InputStream instream = null;

            try {
                // A missing or unreadable asset becomes -5460; the stream is closed in finally,
                // and close errors are ignored because the load has already either finished or
                // failed.
                instream = context.getAssets().open("vasco-notifications.properties");
                properties.load(instream);
            } catch (IOException e) {
                throw new NotificationException(-5_460);
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                    }
                }
            }

            return properties;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns false when building the config fails with NotificationException; other runtime
     * exceptions still propagate. Once an instance is cached this is always true.
     */
    public static boolean isConfigured(Context context) {
        try {
            getInstance(context);
            return true;
        } catch (Exception e) {
            // getInstance throws NotificationException without declaring it
            if (e instanceof NotificationException) {
                return false;
            }
            throw e;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
