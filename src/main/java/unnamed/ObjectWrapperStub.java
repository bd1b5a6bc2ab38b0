/*
 * Binder-side base for an interface identified by a fixed descriptor string. The constructor
 * registers the object under that descriptor so same-process lookups find it. asInterface turns an
 * IBinder into an ObjectWrapperInterface, and onTransact answers the descriptor query. Subclasses
 * supply the interface's own methods.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ObjectWrapperStub
extends Binder
implements ObjectWrapperInterface
{
    public ObjectWrapperStub()
    {
        // Registering under the descriptor lets queryLocalInterface in asInterface return this
        // object directly within the same process.
        this.attachInterface( this, "com.google.android.gms.dynamic.IObjectWrapper" );
    }
    
    public static ObjectWrapperInterface asInterface( final IBinder binder )
    {
        if( binder == null )
        {
            return null;
        }
        // A local binder registered under the same descriptor is returned as is; any other binder
        // is wrapped in an ObjectWrapperProxy.
        final IInterface local = binder.queryLocalInterface( "com.google.android.gms.dynamic.IObjectWrapper" );
        if( local != null && local instanceof ObjectWrapperInterface )
        {
            return (ObjectWrapperInterface)local;
        }
        return new ObjectWrapperProxy( binder );
    }
    
    @Override
    public IBinder asBinder()
    {
        return this;
    }
    
    @Override
    public boolean onTransact( final int code, final Parcel data, final Parcel reply, final int flags ) throws RemoteException
    {
        boolean handled = true;
        switch( code )
        {
            // The reply carries the descriptor.
            case IBinder.INTERFACE_TRANSACTION:
            {
                reply.writeString("com.google.android.gms.dynamic.IObjectWrapper");
                break;
            }
            default:
            {
                // Every other code goes to Binder.onTransact, so this stub handles no method calls
                // of its own here.
                handled = super.onTransact( code, data, reply, flags );
                break;
            }
        }
        return handled;
    }
}
