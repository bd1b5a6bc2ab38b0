/*
 * Binder base class for ObjectWrapperInterface under one fixed descriptor string, with asInterface
 * to turn any IBinder into that interface.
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
        // Registering the descriptor lets queryLocalInterface, called in the same process, hand
        // back this object itself.
        this.attachInterface( this, "com.google.android.gms.dynamic.IObjectWrapper" );
    }
    
    public static ObjectWrapperInterface asInterface( final IBinder obj )
    {
        // Null gives null, and a local match is returned as is. Any other binder is wrapped in a
        // new ObjectWrapperProxy on each call.
        if( obj == null )
        {
            return null;
        }
        final IInterface queryLocalInterface = obj.queryLocalInterface( "com.google.android.gms.dynamic.IObjectWrapper" );
        if( queryLocalInterface != null && queryLocalInterface instanceof ObjectWrapperInterface )
        {
            return (ObjectWrapperInterface)queryLocalInterface;
        }
        return new ObjectWrapperProxy( obj );
    }
    
    @Override
    public IBinder asBinder()
    {
        return this;
    }
    
    @Override
    public boolean onTransact( final int n, final Parcel parcel, final Parcel parcel2, final int n2 ) throws RemoteException
    {
        boolean onTransact = true;
        // Only the code below is answered here, by writing the descriptor into the reply; every
        // other code goes to Binder's default handling.
        switch( n )
        {
            case 1598968902:
            {
                parcel2.writeString("com.google.android.gms.dynamic.IObjectWrapper");
                break;
            }
            default:
            {
                onTransact = super.onTransact( n, parcel, parcel2, n2 );
                break;
            }
        }
        return onTransact;
    }
}
