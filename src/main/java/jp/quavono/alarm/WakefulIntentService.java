/*
 * Keeps the CPU awake across the hand-off from a receiver to this IntentService by passing the
 * work from a shared static partial wake lock to a per-instance one. A caller takes the static
 * lock with acquireStaticLock before starting the service. onStart takes the local lock before
 * releasing the static one, and onHandleIntent releases the local lock as each queued intent is
 * handled.
 */
package jp.quavono.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class WakefulIntentService extends IntentService {
    
    public static final String LOCK_NAME_STATIC = "jp.quavono:staticLock";
    public static final String LOCK_NAME_LOCAL = "jp.quavono:localLock";
    private static PowerManager.WakeLock lockStatic = null;
    private PowerManager.WakeLock lockLocal = null;
    
    public WakefulIntentService(String name) {
        super(name);
    }
    
    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }
    
    /**
     * Synchronized lazy creation means every caller in the process gets the same reference-counted
     * lock, and each acquire needs a matching release.
     */
    synchronized static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }
        return(lockStatic);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        lockLocal = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_LOCAL);
        lockLocal.setReferenceCounted(true);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        lockLocal.acquire();
        super.onStart(intent, startId);
        getLock(this).release();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        lockLocal.release();
    }
}
