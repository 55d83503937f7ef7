/*
 * Collects permission names on a builder made with with(), then request() validates them and
 * either reports them all as granted through the callback or hands them to the callback to
 * request. Call addPermission as needed before request. The check flag is cached on each instance
 * and also once in a static shared by all instances. The default callback is likewise created once
 * and shared.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PermissionRequester {
    public final Context context;
    /**
     * Raw list holding permission name strings; addPermission skips null names and duplicates.
     */
    public final List permissions;
    public PermissionCallback callback;
    public static Boolean sharedCheckEnabled;
    public static PermissionCallback defaultCallback;
    public Boolean checkEnabled;
    
    public PermissionRequester(Context context) {
        this.permissions = new ArrayList();
        this.context = context;
    }

    public static PermissionRequester with(Context context) {
        return new PermissionRequester(context);
    }
    
    /**
     * Resolves the flag in three tiers: the instance value, then the shared static, then
     * PermissionUtils. The first lookup fills the static, so later instances reuse that result
     * without asking again. The fields are public, so a caller can preset either tier.
     */
    public final boolean isCheckEnabled(Context context) {
        if (this.checkEnabled == null) {
            if (sharedCheckEnabled == null) {
                sharedCheckEnabled = PermissionUtils.isCheckEnabled(context);
            }
            
            this.checkEnabled = sharedCheckEnabled;
        }
        
        return this.checkEnabled.booleanValue();
    }
    
    /**
     * Lazily creates an anonymous callback that relies only on the interface's default methods.
     */
    public static PermissionCallback getDefaultCallback() {
        if (defaultCallback == null) {
            defaultCallback = new PermissionCallback() {
            };
        }
        
        return defaultCallback;
    }

    public static void startPermissionActivity(Activity activity, List permissions, PermissionPageCallback pageCallback) {
        // Without permissions the general settings page is opened instead
        if (permissions.isEmpty()) {
            ActivityStarter.start(activity, PermissionIntents.getSettingsIntent(activity));
            return;
        }
        PermissionPageLauncher.launch(activity, permissions, pageCallback);
    }
    
    /**
     * Adding "A" twice leaves a single entry; a null name is ignored. Returns this for chaining.
     */
    public PermissionRequester addPermission(@Nullable String permission) {
        if (permission != null && !PermissionUtils.containsPermission(this.permissions, permission)) {
            this.permissions.add(permission);
        }
        
        return this;
    }
    
    /**
     * With a null context nothing happens and no callback is invoked.
     */
    public void request(@Nullable RequestCallback callback) {
        if (this.context != null) {
            if (this.callback == null) {
                this.callback = getDefaultCallback();
            }
            
            Context localContext = this.context;
            PermissionCallback localCallback = this.callback;
            // Checks and normalization work on a copy, so the builder's own list is unchanged and
            // the builder can be reused.
            List permissionList = new ArrayList(this.permissions);
            boolean checkEnabled = this.isCheckEnabled(localContext);
            Activity activity = PermissionUtils.findActivity(localContext);
            // If either precondition returns false, the request ends here and no callback is
            // invoked.
            if (PermissionChecks.checkActivityState(activity, checkEnabled) && PermissionChecks.checkPermissionArguments(permissionList, checkEnabled)) {
                // The detailed checks only run when checking is enabled
                if (checkEnabled) {
                    PermissionConfig rule = PermissionUtils.getPermissionConfig(localContext);
                    PermissionChecks.checkContextPermissions(localContext, permissionList);
                    PermissionChecks.checkManifestConfig(localContext, permissionList, rule);
                    PermissionChecks.checkListRules(permissionList);
                    PermissionChecks.checkListConsistency(permissionList);
                    PermissionChecks.checkActivityConfig(activity, permissionList, rule);
                    PermissionChecks.checkAgainstConfig(permissionList, rule);
                    PermissionChecks.checkConfigDeclarations(permissionList, rule);
                    PermissionChecks.checkListDependencies(permissionList);
                    PermissionChecks.checkContextDeclarations(localContext, permissionList);
                    PermissionChecks.checkContextConfig(localContext, permissionList, rule);
                }
                
                // Normalization runs before the grant check, so the check and the callbacks see
                // the adjusted list.
                PermissionChecks.normalizePermissions(permissionList);
                if (PermissionFlow.areAllGranted(localContext, permissionList)) {
                    // When everything is already granted, the same list is passed as both the
                    // granted and the requested permissions, with the all-granted flag set to
                    // true. onFinish then follows.
                    localCallback.onGranted(activity, permissionList, permissionList, true, callback);
                    localCallback.onFinish(activity, permissionList, true, callback);
                } else {
                    // Otherwise the PermissionCallback receives the list and the caller's
                    // RequestCallback to carry out the actual request.
                    localCallback.requestPermissions(activity, permissionList, callback);
                }
                
            }
        }
    }
    
}
