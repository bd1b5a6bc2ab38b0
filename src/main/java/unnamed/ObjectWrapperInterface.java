package unnamed;

import android.os.IInterface;

/**
 * The binder interface of ObjectWrapperStub and ObjectWrapperProxy; asBinder comes from IInterface.
 */
public interface ObjectWrapperInterface extends IInterface {
}
