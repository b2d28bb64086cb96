/* Stand-in for the sync manager of the device, on top of Robolectric's content resolver (which
 * records sync requests and runs none): a requested sync of an account on the device binds the
 * sync adapter service that the app's manifest declares for the account type and authority and
 * starts it as the system does; the adapter performs it off the main thread, and the time it
 * succeeded is the sync status's last success. Used with @Config(shadows = SystemSyncManager.class). */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.content.SyncStatusInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ContentResolver.class)
public class SystemSyncManager extends ShadowContentResolver {
  private static final Map<String, Long> lastSuccess = new ConcurrentHashMap<>();

  public static void forget() {
    lastSuccess.clear();
  }

  @Implementation
  protected static void requestSync(Account account, String authority, Bundle extras) {
    ShadowContentResolver.requestSync(account, authority, extras);
    new Handler(Looper.getMainLooper()).post(() -> {
      AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
      if (!Arrays.asList(accounts.getAccountsByType(account.type)).contains(account)) return;
      IBinder binder = SystemAccountManager.bind("android.content.SyncAdapter", account.type, authority);
      if (binder == null) return;
      ISyncContext context = new ISyncContext.Stub() {
        @Override public void sendHeartbeat() { }
        @Override public void onFinished(SyncResult result) {
          if (!result.hasError()) lastSuccess.put(account + "/" + authority, System.currentTimeMillis());
        }
      };
      SystemAccountManager.asSystem(() -> ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account, extras));
    });
  }

  @Implementation
  protected static SyncStatusInfo getSyncStatus(Account account, String authority) {
    SyncStatusInfo status = new SyncStatusInfo(0);
    status.lastSuccessTime = lastSuccess.getOrDefault(account + "/" + authority, 0L);
    return status;
  }
}
