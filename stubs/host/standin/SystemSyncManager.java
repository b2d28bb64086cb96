/* Stand-in for the sync manager's records on the device, on top of Robolectric's content resolver
 * (which keeps none): the sync status of an account's authority, with the time its last sync
 * succeeded, as the host records it when a sync it ran finishes. Used with
 * @Config(shadows = SystemSyncManager.class). */
package standin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ContentResolver.class)
public class SystemSyncManager extends ShadowContentResolver {
  private static final Map<String, Long> lastSuccess = new ConcurrentHashMap<>();

  public static void syncSucceeded(Account account, String authority, long time) {
    lastSuccess.put(account + "/" + authority, time);
  }

  public static void forget() {
    lastSuccess.clear();
  }

  @Implementation
  protected static SyncStatusInfo getSyncStatus(Account account, String authority) {
    SyncStatusInfo status = new SyncStatusInfo(0);
    status.lastSuccessTime = lastSuccess.getOrDefault(account + "/" + authority, 0L);
    return status;
  }
}
