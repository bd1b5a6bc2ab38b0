/*
 * Collects Intents on the given looper's thread by appending the obj of each handled message to
 * the owner's intents list.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class IntentHandler
extends Handler
{
    private IntentCollector owner;
    
    IntentHandler( final IntentCollector owner, final Looper looper )
    {
        super( looper );
        this.owner = owner;
    }
    
    @Override
    public final void handleMessage( final Message message )
    {
        // Each message must carry an Intent in obj; anything else fails this cast.
        owner.intents.add( (Intent)message.obj );
    }
}
