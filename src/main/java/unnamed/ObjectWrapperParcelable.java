/*
 * Marker type that declares nothing beyond Parcelable itself.
 */
package unnamed;

import android.os.Parcelable;

public interface ObjectWrapperParcelable
extends Parcelable
{
}
