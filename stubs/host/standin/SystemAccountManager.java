/* Stand-in for the account manager's side of the device, on top of Robolectric's: addAccount runs
 * and calls its callback as the device does, on the given handler or else the main thread
 * (Robolectric's shadow needs a handler and waits for getResult). Used with
 * @Config(shadows = SystemAccountManager.class). */
package standin;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {
  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
    Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
    AccountManagerFuture<Bundle> future =
        super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, target);
    target.post(() -> {
      try {
        future.getResult();
      } catch (Exception e) {
        // the callback sees it through its own getResult
      }
    });
    return future;
  }
}
