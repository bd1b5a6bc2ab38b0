/*
 * Wraps a binder that has no local ObjectWrapperInterface; ObjectWrapperStub.asInterface returns
 * it for such binders.
 */
package unnamed;

import android.os.IBinder;

final class ObjectWrapperProxy
implements ObjectWrapperInterface
{
    private IBinder binder;
    
    ObjectWrapperProxy( final IBinder binder )
    {
        this.binder = binder;
    }
    
    @Override
    public final IBinder asBinder()
    {
        return this.binder;
    }
}
