/* Stand-in for the account manager's side of the device, which Robolectric leaves out: addAccount
 * binds the authenticator service that the app's manifest declares for the account type, asks it
 * for the account as the system does (from the system uid, which holds ACCOUNT_MANAGER), starts the
 * activity it asks for from the caller's activity, and completes the future with the result that
 * activity hands back (an error fails it), running the callback on the given handler or else the
 * main thread. Used with @Config(shadows = SystemAccountManager.class). */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";
  private static final int SYSTEM_PID = 1000;

  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
    Result future = new Result(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
      @Override public void onResult(Bundle result) {
        Intent ask = result.getParcelable(AccountManager.KEY_INTENT);
        if (ask != null && activity != null) {
          activity.runOnUiThread(() -> launch(ask));
        } else {
          future.result.complete(result);
        }
      }
      @Override public void onRequestContinued() { }
      @Override public void onError(int errorCode, String errorMessage) {
        future.result.completeExceptionally(new AuthenticatorException(errorMessage));
      }
    };
    new Handler(Looper.getMainLooper()).post(() -> {
      IBinder binder = bind(AccountManager.ACTION_AUTHENTICATOR_INTENT, accountType, null);
      if (binder == null) {
        future.result.completeExceptionally(new AuthenticatorException("bind failure"));
        return;
      }
      asSystem(() -> IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, accountType, authTokenType,
          requiredFeatures, options != null ? options : new Bundle()));
    });
    return future;
  }

  /** The system's launch of an activity that the caller's activity starts. */
  @SuppressWarnings("unchecked")
  private static void launch(Intent intent) {
    try {
      String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
      Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Binds the app's service that the manifest declares for this action, with this account type
   * (and content authority, for a sync adapter) in its meta-data, as the system does; null when
   * the app declares none. */
  static IBinder bind(String action, String accountType, String authority) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(action).setPackage(app.getPackageName());
    for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
      try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), action)) {
        while (xml.next() != XmlPullParser.START_TAG) { }
        if (!accountType.equals(xml.getAttributeValue(ANDROID, "accountType"))
            || authority != null && !authority.equals(xml.getAttributeValue(ANDROID, "contentAuthority"))) {
          continue;
        }
        intent.setClassName(app, info.serviceInfo.name);
        Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        return Robolectric.buildService(service, intent).create().get().onBind(intent);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    return null;
  }

  interface BinderCall {
    void run() throws Exception;
  }

  /** Makes a binder call as the system does: from the system uid, which holds ACCOUNT_MANAGER. */
  static void asSystem(BinderCall call) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SYSTEM_PID, Process.SYSTEM_UID,
        Manifest.permission.ACCOUNT_MANAGER);
    CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(
        CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).setPid(SYSTEM_PID).build());
    try {
      call.run();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      ShadowBinder.setCallingIdentityForCurrentThread(caller);
    }
  }

  /** The future that addAccount hands back. */
  private static class Result implements AccountManagerFuture<Bundle> {
    final CompletableFuture<Bundle> result = new CompletableFuture<>();

    Result(AccountManagerCallback<Bundle> callback, Handler handler) {
      if (callback != null) result.whenComplete((value, error) -> handler.post(() -> callback.run(this)));
    }

    @Override public boolean cancel(boolean mayInterruptIfRunning) {
      return result.cancel(mayInterruptIfRunning);
    }
    @Override public boolean isCancelled() {
      return result.isCancelled();
    }
    @Override public boolean isDone() {
      return result.isDone();
    }
    @Override public Bundle getResult() throws AuthenticatorException {
      return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }
    @Override public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
      try {
        return result.get(timeout, unit);
      } catch (ExecutionException e) {
        throw e.getCause() instanceof AuthenticatorException ? (AuthenticatorException) e.getCause()
            : new AuthenticatorException(e.getCause());
      } catch (Exception e) {
        throw new AuthenticatorException(e);
      }
    }
  }
}
