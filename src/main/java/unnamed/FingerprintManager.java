/*
 * Provides the BiometricsManager instance on top of the Spass fingerprint SDK and keeps named text
 * values in a SecureStore. The constructor decides availability once. identify blocks its caller
 * while a dialog runs on the UI thread, waiting on a lock and condition that
 * FingerprintIdentifyListener signals after writing identifyResult. Each store call opens the
 * whole store, changes it and saves it again, using openStore and saveStore, which derive the same
 * device-bound key; failures are swallowed.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.AppHelpers;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.BiometricsManager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class FingerprintManager
extends BiometricsManager
{
    private Spass spass;
    /**
     * True only when SDK setup succeeded and feature 0 is enabled; identify and
     * hasEnrolledFingerprint check it before touching the SDK.
     */
    private boolean available;
    /**
     * Cleared at the start of each identify call and set by the listener; package visible so the
     * listener can reach it.
     */
    boolean identifyDone;
    /**
     * Holds 0, 1 or 2 as mapped by the listener, or 1 when the wait is interrupted.
     */
    int identifyResult;
    /**
     * Left null when setup fails.
     */
    SpassFingerprint fingerprint;
    final Context context;
    
    static boolean markIdentifyDone( final FingerprintManager manager, final boolean done )
    {
        return manager.identifyDone = true;
    }
    
    private FingerprintManager( final Context context )
    {
        this.context = context;
        try
        {
            this.spass = new Spass();
            this.spass.initialize( context );
            // A disabled feature is turned into an exception so that the same catch marks the
            // manager unavailable, as it does for any setup failure.
            if( !this.spass.isFeatureEnabled( 0 ) )
            {
                throw new Exception();
            }
            this.available = true;
            this.fingerprint = new SpassFingerprint( context );
        }
        catch( Exception ignored )
        {
            this.available = false;
        }
    }
    
    public static void init( final Context context )
    {
        BiometricsManager.instance = new FingerprintManager( context );
    }
    
    @Override
    public final boolean hasEnrolledFingerprint()
    {
        try
        {
            // The && short-circuit keeps a null fingerprint from being touched when unavailable,
            // and an UnsupportedOperationException counts as no enrolled finger.
            return this.available && this.fingerprint.hasRegisteredFinger();
        }
        catch( UnsupportedOperationException ignored )
        {
            return false;
        }
    }
    
    @Override
    public final boolean isAvailable()
    {
        return this.available;
    }
    
    @Override
    public final int identify( final String title )
    {
        if( this.available )
        {
            // A new lock and condition are made for each call and shared only with this call's
            // listener.
            final Lock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            this.identifyDone = false;
            final FingerprintIdentifyListener listener = new FingerprintIdentifyListener( this, lock, condition );
            // The title is set only when feature 2 is enabled; otherwise no title is passed to the
            // SDK.
            if( this.spass.isFeatureEnabled( 2 ) )
            {
                this.fingerprint.setDialogTitle( title, 0 );
            }
            // The dialog is posted to the UI thread while this thread blocks below, so identify
            // must not itself run on the UI thread, or the posted work could never run.
            DPMobileApplication.getActivity().runOnUiThread( new IdentifyDialogRunnable( this, listener ) );
            lock.lock();
            try
            {
                // The loop tolerates spurious wakeups and a listener that finishes before the wait
                // starts: in that case the flag is already true and no await happens.
                while( !this.identifyDone )
                {
                    condition.await();
                }
            }
            catch( InterruptedException ex )
            {
                // Interruption ends the wait with result 1 without waiting for the dialog to
                // finish.
                this.identifyResult = 1;
            }
            finally
            {
                lock.unlock();
            }
            return this.identifyResult;
        }
        // Without fingerprint support the result is 1 and no dialog is shown.
        return 1;
    }
    
    @Override
    public final String getStoredValue( final String name )
    {
        // Null comes back when the store cannot be opened or the read fails.
        final SecureStore store = this.openStore();
        if( store != null )
        {
            try
            {
                return store.getText( name );
            }
            catch( SecureStoreException ignored ) {}
        }
        return null;
    }
    
    @Override
    public final void storeValue( final String name, final String text )
    {
        final SecureStore store = this.openStore();
        if( store != null )
        {
            try
            {
                // putText takes the text first and the name second; the change is saved only if
                // putText succeeds.
                store.putText( text, name );
                this.saveStore( store );
            }
            catch( SecureStoreException ex ) {}
        }
    }
    
    @Override
    public final void removeValue( final String name )
    {
        final SecureStore store = this.openStore();
        if( store != null )
        {
            try
            {
                store.remove( name );
                this.saveStore( store );
            }
            catch( SecureStoreException ex ) {}
        }
    }
    
    private SecureStore openStore()
    {
        SecureStore store;
        try
        {
            String key = AppHelpers.hiddenString( "877324ACA617D0C30D2C2AF3AC3F0763", "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91" );
            key = AppHelpers.deviceBoundKey( key, this.context );
            // The name, key and 320 must match what saveStore passes, or later opens would not
            // read what was saved.
            store = SecureStore.open( "dfmf", key, 320, this.context );
        }
        catch( SecureStoreException ex )
        {
            try
            {
                // A store that fails to open is deleted, so its values are gone and this call
                // returns null.
                SecureStore.delete( "dfmf", this.context );
                store = null;
            }
            catch( SecureStoreException ignored )
            {
                store = null;
            }
        }
        catch( WrappedException | ActivationException ignored )
        {
            store = null;
        }
        return store;
    }
    
    private void saveStore( final SecureStore secureStore )
    {
        try
        {
            String key = AppHelpers.hiddenString( "877324ACA617D0C30D2C2AF3AC3F0763", "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91" );
            key = AppHelpers.deviceBoundKey( key, this.context );
            // Save failures are dropped, so storeValue and removeValue give their caller no sign
            // that a change was not written.
            secureStore.save( key, 320, this.context );
        }
        catch( SecureStoreException ex ) {}
        catch( WrappedException | ActivationException ignored ) {}
    }
}
