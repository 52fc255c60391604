/*
 * Hosts a player runtime, loaded at run time from a downloaded dex, as an OMPPluginBase frame
 * source. load and loadfd parse the URL's query parameters, choose a per-version cache directory
 * and start LoadUnityLibsThread. That thread downloads and unpacks the runtime unless classes.dex
 * is already cached, copies project data from a passed file descriptor when one was given, and
 * then loads and initializes UnityPlayerInterface on the UI thread through
 * UnityViewerContextWrapper. The volatile unity_state carries progress between that thread, the UI
 * thread and getFrame's caller, which hands over the surface once the state reaches initialized.
 * onEvent turns host input into MotionEvent and KeyEvent objects injected into the player, and
 * loaded players are kept in static fields by version so later viewers reuse them.
 */
package com.soltato.plugins.unity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.soltato.plugins.common.OMPPluginBase;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

public class UnityViewer extends OMPPluginBase {
	private static final String TAG = "UnityViewer";

	/**
	 * Set once in the constructor; loadInternal refuses to start while it is null, and it supplies
	 * the cache and code-cache directories and the UI thread used by the load thread.
	 */
	private Activity mActivity = null;
	/**
	 * Set when the download or the WiFi check fails; getFrame then reports -2 on every call.
	 */
	private boolean failed = false;
	private boolean isDone = false;
	/**
	 * State values advance in this order: LIBS_LOADED is set on the UI thread after init,
	 * INITIALIZED by the load thread, RUNNING or FAILED by getFrame, and FINISHED by stop.
	 */
	private final int UNITY_STATE_UNINITIALIZED = 0;
	private final int UNITY_STATE_LIBS_LOADED = 1;
	private final int UNITY_STATE_INITIALIZED = 2;
	private final int UNITY_STATE_RUNNING = 3;
	private final int UNITY_STATE_FINISHED = 4;
	private final int UNITY_STATE_FAILED = 5;
	/**
	 * Volatile because the load thread, the UI thread and getFrame's caller all write it, and the
	 * busy-wait loops must see writes made on other threads.
	 */
	private volatile int unity_state = UNITY_STATE_UNINITIALIZED;
	private boolean isGameMode = false;
	private boolean isGazeMouse = true;
	/**
	 * Shared by touch_dn, touch_mv, touch_up and button_a, so every event of one gesture carries
	 * the same down time.
	 */
	private long touch_downtime = 0;
	/**
	 * Per-version cache folder, for example the app cache dir followed by /unity/v5_6_1;
	 * classes.dex there marks that version as already downloaded.
	 */
	private String mCacheDir = "";
	/**
	 * Reported to the player through the wrapper's ApplicationInfo and also passed to
	 * DexClassLoader as the native library search path, so both look in the same unpacked folder.
	 */
	private String mNativeLibDir = "";
	/**
	 * Version tag made from the version= parameter: a leading "v" plus the value with dots turned
	 * into underscores, and also the key used in mUnityVersions.
	 */
	private String mUnityVersion = "";
	private String mDownloadHost = "";
	/**
	 * Returned by the wrapper's getPackageCodePath; taken from the URL path, or replaced by the
	 * path argument of loadInternal.
	 */
	private String mPackageCodePath = "";
	/**
	 * Raw descriptor, start offset and byte count stored by loadfd; UnpackAssets counts mFdSize
	 * down while copying, and the load thread copies only when it is above zero.
	 */
	private int mFd = 0;
	private long mFdOffset = 0;
	private long mFdSize = 0;
	/**
	 * Created in the constructor around mActivity and handed to the player's load call.
	 */
	protected UnityViewerContextWrapper mContextWrapper = null;
	/**
	 * Created on first request by the wrapper and kept here, so later requests get the same
	 * instance.
	 */
	protected UnityViewerPackageManager mPackageManager = null;
	Thread load_thread = null;

	/**
	 * Surface size used unless width= or height= parameters replace it.
	 */
	private static final int DEFAULT_WIDTH = 1920;
	private static final int DEFAULT_HEIGHT = 1080;

	static {
		// Runs once when the class is initialized and provides the native DownloadFile and
		// UnpackOrbx methods; if the library cannot be found, class initialization fails.
		System.loadLibrary("unitylib");
	}

	/**
	 * Context given to the player so it sees the copied project as its package code path, the
	 * unpacked folder as its native library directory, no display service, and a filtering package
	 * manager; every other call reaches the activity.
	 */
	protected class UnityViewerContextWrapper extends ContextWrapper {
		public UnityViewerContextWrapper(Context base) {
			super(base);
		}

		@Override
		public String getPackageCodePath() {
			return UnityViewer.this.mPackageCodePath;
		}

		@Override
		public ApplicationInfo getApplicationInfo ()
		{
			// The base ApplicationInfo is copied before nativeLibraryDir is changed, so the
			// activity's own instance is left untouched.
			ApplicationInfo baseInfo = super.getApplicationInfo();
			ApplicationInfo newInfo = new ApplicationInfo(baseInfo);
			newInfo.nativeLibraryDir = UnityViewer.this.mNativeLibDir;
			return newInfo;
		}


		@Override
		public PackageManager getPackageManager() {
			if (mPackageManager==null) {
				mPackageManager = new UnityViewerPackageManager(super.getPackageManager());
			}		
			return UnityViewer.this.mPackageManager;
		}

		@Override
		public Object getSystemService (String name)
		{
			// Returns null for the display service only, so code using this context must cope with
			// a null service; every other name reaches the activity.
			if (Context.DISPLAY_SERVICE.equals(name))
			{
				Log.d(TAG, "Blocking access to display service");
				return null;
			}
			return super.getSystemService(name);
		}
	}

	/**
	 * Forwards every PackageManager call to the wrapped manager unchanged, except
	 * getApplicationInfo with exactly GET_META_DATA, which returns a copy without metaData.
	 */
	protected class UnityViewerPackageManager extends PackageManager {
		/**
		 * Manager returned by the activity's context; every override delegates to it.
		 */
		PackageManager _super;

		UnityViewerPackageManager(PackageManager _parent) {
			_super = _parent;
		}

		@Override
		public PackageInfo getPackageInfo(String packageName, int flags)
				throws NameNotFoundException {
			return _super.getPackageInfo(packageName, flags);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags)
				throws NameNotFoundException {
			return _super.getPackageInfo(versionedPackage, flags);
		}

		@Override
		public String[] currentToCanonicalPackageNames(String[] names) {
			return _super.currentToCanonicalPackageNames(names);
		}

		@Override
		public String[] canonicalToCurrentPackageNames(String[] names) {
			return _super.canonicalToCurrentPackageNames(names);
		}

		@Override
		public Intent getLaunchIntentForPackage(String packageName) {
			return _super.getLaunchIntentForPackage(packageName);
		}

		@Override
		public Intent getLeanbackLaunchIntentForPackage(String packageName) {
			return _super.getLeanbackLaunchIntentForPackage(packageName);
		}

		@Override
		public int[] getPackageGids(String packageName)
				throws NameNotFoundException {
			return _super.getPackageGids(packageName);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N) // 24
		public int[] getPackageGids(String packageName, int flags)
				throws NameNotFoundException {
			return _super.getPackageGids(packageName, flags);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N) // 24
		public int getPackageUid(String packageName, int flags)
				throws NameNotFoundException {
			return _super.getPackageUid(packageName, flags);
		}

		@Override
		public PermissionInfo getPermissionInfo(String name, int flags)
				throws NameNotFoundException {
			return _super.getPermissionInfo(name, flags);
		}

		@Override
		public List<PermissionInfo> queryPermissionsByGroup(String group,
															int flags) throws NameNotFoundException {
			return _super.queryPermissionsByGroup(group, flags);
		}

		@Override
		public PermissionGroupInfo getPermissionGroupInfo(String name, int flags)
				throws NameNotFoundException {
			return _super.getPermissionGroupInfo(name, flags);
		}

		@Override
		public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
			return _super.getAllPermissionGroups(flags);
		}

		@Override
		public ApplicationInfo getApplicationInfo(String packageName, int flags)
				throws NameNotFoundException {
			// Exact equality, not a bit test: a call with GET_META_DATA alone gets a copy with
			// metaData cleared, while GET_META_DATA combined with any other flag reaches _super
			// unchanged and keeps its metadata.
			if (flags == PackageManager.GET_META_DATA) {
				// Clone the application info and clear its metadata
				Log.d(TAG, "before new ApplicationInfo(_super.getApplicationInfo(packageName, flags))");
				ApplicationInfo baseInfo = _super.getApplicationInfo(packageName, flags);
				// Copying keeps the metaData of the ApplicationInfo returned by _super intact for
				// other users of that object.
				ApplicationInfo newInfo = new ApplicationInfo(baseInfo);
				newInfo.metaData = null;
				return newInfo;
			}
			return _super.getApplicationInfo(packageName, flags);
		}

		@Override
		public ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException {
			return _super.getActivityInfo(component, flags);
		}

		@Override
		public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
			return _super.getReceiverInfo(component, flags);
		}

		@Override
		public ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException {
			return _super.getServiceInfo(component, flags);
		}

		@Override
		public ProviderInfo getProviderInfo(ComponentName componentName,
											int flags) throws NameNotFoundException {
			return _super.getProviderInfo(componentName, flags);
		}

		@Override
		public List<PackageInfo> getInstalledPackages(int flags) {
			return _super.getInstalledPackages(flags);
		}

		@Override
		public List<PackageInfo> getPackagesHoldingPermissions(
				String[] permissions, int flags) {
			return _super.getPackagesHoldingPermissions(permissions, flags);
		}

		@Override
		public int checkPermission(String permName, String pkgName) {
			return _super.checkPermission(permName, pkgName);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.M) // API 23
		public boolean isPermissionRevokedByPolicy(String permName, String pkgName) {
			return _super.isPermissionRevokedByPolicy(permName, pkgName);
		}

		@Override
		public boolean addPermission(PermissionInfo info) {
			return _super.addPermission(info);
		}

		@Override
		public boolean addPermissionAsync(PermissionInfo info) {
			return _super.addPermissionAsync(info);
		}

		@Override
		public void removePermission(String name) {
			_super.removePermission(name);
		}

		@Override
		public int checkSignatures(String pkg1, String pkg2) {
			return _super.checkSignatures(pkg1, pkg2);
		}

		@Override
		public int checkSignatures(int uid1, int uid2) {
			return _super.checkSignatures(uid1, uid2);
		}

		@Override
		public String[] getPackagesForUid(int uid) {
			return _super.getPackagesForUid(uid);
		}

		@Override
		public String getNameForUid(int uid) {
			return _super.getNameForUid(uid);
		}

		@Override
		public List<ApplicationInfo> getInstalledApplications(int flags) {
			return _super.getInstalledApplications(flags);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public boolean isInstantApp() { // API 26
			return _super.isInstantApp();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public boolean isInstantApp(String packageName) { // API 26
			return _super.isInstantApp(packageName);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public int getInstantAppCookieMaxBytes() { // API 26
			return _super.getInstantAppCookieMaxBytes();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public byte[] getInstantAppCookie() { // API 26
			return _super.getInstantAppCookie();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public void clearInstantAppCookie() { // API 26
			_super.clearInstantAppCookie();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public void updateInstantAppCookie(byte[] cookie) { // API 26
			_super.updateInstantAppCookie(cookie);
		}

		@Override
		public String[] getSystemSharedLibraryNames() {
			return _super.getSystemSharedLibraryNames();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public List<SharedLibraryInfo> getSharedLibraries(int flags) { // API 26
			return _super.getSharedLibraries(flags);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public ChangedPackages getChangedPackages(int sequenceNumber) { // API 26
			return _super.getChangedPackages(sequenceNumber);
		}

		@Override
		public FeatureInfo[] getSystemAvailableFeatures() {
			return _super.getSystemAvailableFeatures();
		}

		@Override
		public boolean hasSystemFeature(String name) {
			return _super.hasSystemFeature(name);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean hasSystemFeature(String name, int version) {
			return _super.hasSystemFeature(name, version);
		}

		@Override
		public ResolveInfo resolveActivity(Intent intent, int flags) {
			return _super.resolveActivity(intent, flags);
		}

		@Override
		public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
			return _super.queryIntentActivities(intent, flags);
		}

		@Override
		public List<ResolveInfo> queryIntentActivityOptions(
				ComponentName caller, Intent[] specifics, Intent intent,
				int flags) {
			return _super.queryIntentActivityOptions(caller, specifics, intent,
					flags);
		}

		@Override
		public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
			return _super.queryBroadcastReceivers(intent, flags);
		}

		@Override
		public ResolveInfo resolveService(Intent intent, int flags) {
			return _super.resolveService(intent, flags);
		}

		@Override
		public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
			return _super.queryIntentServices(intent, flags);
		}

		@Override
		public List<ResolveInfo> queryIntentContentProviders(Intent intent,
															 int flags) {
			return _super.queryIntentContentProviders(intent, flags);
		}

		@Override
		public ProviderInfo resolveContentProvider(String name, int flags) {
			return _super.resolveContentProvider(name, flags);
		}

		@Override
		public List<ProviderInfo> queryContentProviders(String processName,
														int uid, int flags) {
			return _super.queryContentProviders(processName, uid, flags);
		}

		@Override
		public InstrumentationInfo getInstrumentationInfo(
				ComponentName className, int flags) throws NameNotFoundException {
			return _super.getInstrumentationInfo(className, flags);
		}

		@Override
		public List<InstrumentationInfo> queryInstrumentation(
				String targetPackage, int flags) {
			return _super.queryInstrumentation(targetPackage, flags);
		}

		@Override
		public Drawable getDrawable(String packageName, int resid,
									ApplicationInfo appInfo) {
			return _super.getDrawable(packageName, resid, appInfo);
		}

		@Override
		public Drawable getActivityIcon(ComponentName activityName)
				throws NameNotFoundException {
			return _super.getActivityIcon(activityName);
		}

		@Override
		public Drawable getActivityIcon(Intent intent)
				throws NameNotFoundException {
			return _super.getActivityIcon(intent);
		}

		@Override
		public Drawable getActivityBanner(ComponentName activityName)
				throws NameNotFoundException {
			return _super.getActivityBanner(activityName);
		}

		@Override
		public Drawable getActivityBanner(Intent intent)
				throws NameNotFoundException {
			return _super.getActivityBanner(intent);
		}

		@Override
		public Drawable getDefaultActivityIcon() {
			return _super.getDefaultActivityIcon();
		}

		@Override
		public Drawable getApplicationIcon(ApplicationInfo info) {
			return _super.getApplicationIcon(info);
		}

		@Override
		public Drawable getApplicationIcon(String packageName)
				throws NameNotFoundException {
			return _super.getApplicationIcon(packageName);
		}

		@Override
		public Drawable getApplicationBanner(ApplicationInfo info) {
			return _super.getApplicationBanner(info);
		}

		@Override
		public Drawable getApplicationBanner(String packageName)
				throws NameNotFoundException {
			return _super.getApplicationBanner(packageName);
		}

		@Override
		public Drawable getActivityLogo(ComponentName activityName)
				throws NameNotFoundException {
			return _super.getActivityLogo(activityName);
		}

		@Override
		public Drawable getActivityLogo(Intent intent)
				throws NameNotFoundException {
			return _super.getActivityLogo(intent);
		}

		@Override
		public Drawable getApplicationLogo(ApplicationInfo info) {
			return _super.getApplicationLogo(info);
		}

		@Override
		public Drawable getApplicationLogo(String packageName)
				throws NameNotFoundException {
			return _super.getApplicationLogo(packageName);
		}

		@Override
		public Drawable getUserBadgedIcon(Drawable icon, UserHandle user) {
			return _super.getUserBadgedIcon(icon, user);
		}

		@Override
		public Drawable getUserBadgedDrawableForDensity(Drawable drawable,
														UserHandle user, Rect badgeLocation, int badgeDensity) {
			return _super.getUserBadgedDrawableForDensity(drawable, user,
					badgeLocation, badgeDensity);
		}

		@Override
		public CharSequence getUserBadgedLabel(CharSequence label,
											   UserHandle user) {
			return _super.getUserBadgedLabel(label, user);
		}

		@Override
		public CharSequence getText(String packageName, int resid,
									ApplicationInfo appInfo) {
			return _super.getText(packageName, resid, appInfo);
		}

		@Override
		public XmlResourceParser getXml(String packageName, int resid,
										ApplicationInfo appInfo) {
			return _super.getXml(packageName, resid, appInfo);
		}

		@Override
		public CharSequence getApplicationLabel(ApplicationInfo info) {
			return _super.getApplicationLabel(info);
		}

		@Override
		public Resources getResourcesForActivity(ComponentName activityName)
				throws NameNotFoundException {
			return _super.getResourcesForActivity(activityName);
		}

		@Override
		public Resources getResourcesForApplication(ApplicationInfo app)
				throws NameNotFoundException {
			return _super.getResourcesForApplication(app);
		}

		@Override
		public Resources getResourcesForApplication(String appPackageName)
				throws NameNotFoundException {
			return _super.getResourcesForApplication(appPackageName);
		}

		@Override
		public void verifyPendingInstall(int id, int verificationCode) {
			_super.verifyPendingInstall(id, verificationCode);
		}

		@Override
		public void extendVerificationTimeout(int id,
											  int verificationCodeAtTimeout, long millisecondsToDelay) {
			_super.extendVerificationTimeout(id, verificationCodeAtTimeout,
					millisecondsToDelay);
		}

		@Override
		public void setInstallerPackageName(String targetPackage,
											String installerPackageName) {
			_super.setInstallerPackageName(targetPackage, installerPackageName);
		}

		@Override
		public String getInstallerPackageName(String packageName) {
			return _super.getInstallerPackageName(packageName);
		}

		@Override
		@Deprecated
		public void addPackageToPreferred(String packageName) {
			_super.addPackageToPreferred(packageName);
		}

		@Override
		@Deprecated
		public void removePackageFromPreferred(String packageName) {
			_super.removePackageFromPreferred(packageName);
		}

		@Override
		public List<PackageInfo> getPreferredPackages(int flags) {
			return _super.getPreferredPackages(flags);
		}

		@Override
		@Deprecated
		public void addPreferredActivity(IntentFilter filter, int match,
										 ComponentName[] set, ComponentName activity) {
			_super.addPreferredActivity(filter, match, set, activity);
		}

		@Override
		public void clearPackagePreferredActivities(String packageName) {
			_super.clearPackagePreferredActivities(packageName);
		}

		@Override
		public int getPreferredActivities(List<IntentFilter> outFilters,
										  List<ComponentName> outActivities, String packageName) {
			return _super.getPreferredActivities(outFilters, outActivities,
					packageName);
		}

		@Override
		public void setComponentEnabledSetting(ComponentName componentName,
											   int newState, int flags) {
			_super.setComponentEnabledSetting(componentName, newState, flags);
		}

		@Override
		public int getComponentEnabledSetting(ComponentName componentName) {
			return _super.getComponentEnabledSetting(componentName);
		}

		@Override
		public void setApplicationEnabledSetting(String packageName,
												 int newState, int flags) {
			_super.setApplicationEnabledSetting(packageName, newState, flags);
		}

		@Override
		public int getApplicationEnabledSetting(String packageName) {
			return _super.getApplicationEnabledSetting(packageName);
		}

		@Override
		public boolean isSafeMode() {
			return _super.isSafeMode();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public void setApplicationCategoryHint(String packageName, int categoryHint) {  // API 26
			_super.setApplicationCategoryHint(packageName, categoryHint);
		}

		@Override
		public PackageInstaller getPackageInstaller() {
			return _super.getPackageInstaller();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public boolean canRequestPackageInstalls() { // API 26
			return _super.canRequestPackageInstalls();
		}

		@Override
		public PackageInfo getPackageInfoAsUser(String arg0, int arg1, int arg2) throws NameNotFoundException {
			return _super.getPackageInfoAsUser(arg0, arg1, arg2);
		}

		@Override
		public Intent getCarLaunchIntentForPackage(String arg0) {
			return _super.getCarLaunchIntentForPackage(arg0);
		}

		@Override
		public int getPackageUidAsUser(String arg0, int arg1, int arg2) throws NameNotFoundException {
			return _super.getPackageUidAsUser(arg0, arg1, arg2);
		}

		@Override
		public int getPackageUidAsUser(String arg0, int arg1) throws NameNotFoundException {
			return _super.getPackageUidAsUser(arg0, arg1);
		}

		@Override
		public boolean arePermissionsIndividuallyControlled() {
			return _super.arePermissionsIndividuallyControlled();
		}

		@Override
		public boolean isWirelessConsentModeEnabled() {
			return _super.isWirelessConsentModeEnabled();
		}

		@Override
		public ApplicationInfo getApplicationInfoAsUser(String arg0, int arg1, int arg2) throws NameNotFoundException {
			return _super.getApplicationInfoAsUser(arg0, arg1, arg2);
		}

		@Override
		public List<PackageInfo> getInstalledPackagesAsUser(int arg0, int arg1) {
			return _super.getInstalledPackagesAsUser(arg0, arg1);
		}

		@Override
		public void grantRuntimePermission(String arg0, String arg1, UserHandle arg2) {
			_super.grantRuntimePermission(arg0, arg1, arg2);
		}

		@Override
		public void revokeRuntimePermission(String arg0, String arg1, UserHandle arg2) {
			_super.revokeRuntimePermission(arg0, arg1, arg2);
		}

		@Override
		public int getPermissionFlags(String arg0, String arg1, UserHandle arg2) {
			return _super.getPermissionFlags(arg0, arg1, arg2);
		}

		@Override
		public void updatePermissionFlags(String arg0, String arg1, int arg2, int arg3, UserHandle arg4) {
			_super.updatePermissionFlags(arg0, arg1, arg2, arg3, arg4);
		}

		@Override
		public boolean shouldShowRequestPermissionRationale(String arg0) {
			return _super.shouldShowRequestPermissionRationale(arg0);
		}

		@Override
		public String[] getNamesForUids(int[] arg0) {
			return _super.getNamesForUids(arg0);
		}

		@Override
		public int getUidForSharedUser(String arg0) throws NameNotFoundException {
			return _super.getUidForSharedUser(arg0);
		}

		@Override
		public List<ApplicationInfo> getInstalledApplicationsAsUser(int arg0, int arg1) {
			return _super.getInstalledApplicationsAsUser(arg0, arg1);
		}

		@Override
		public List<android.content.pm.InstantAppInfo> getInstantApps() {
			return _super.getInstantApps();
		}

		@Override
		public Drawable getInstantAppIcon(String arg0) {
			return _super.getInstantAppIcon(arg0);
		}

		@Override
		public int getInstantAppCookieMaxSize() {
			return _super.getInstantAppCookieMaxSize();
		}

		@Override
		public boolean setInstantAppCookie(byte[] arg0) {
			return _super.setInstantAppCookie(arg0);
		}

		@Override
		public List<SharedLibraryInfo> getSharedLibrariesAsUser(int arg0, int arg1) {
			return _super.getSharedLibrariesAsUser(arg0, arg1);
		}

		@Override
		public String getServicesSystemSharedLibraryPackageName() {
			return _super.getServicesSystemSharedLibraryPackageName();
		}

		@Override
		public String getSharedSystemSharedLibraryPackageName() {
			return _super.getSharedSystemSharedLibraryPackageName();
		}

		@Override
		public ResolveInfo resolveActivityAsUser(Intent arg0, int arg1, int arg2) {
			return _super.resolveActivityAsUser(arg0, arg1, arg2);
		}

		@Override
		public List<ResolveInfo> queryIntentActivitiesAsUser(Intent arg0, int arg1, int arg2) {
			return _super.queryIntentActivitiesAsUser(arg0, arg1, arg2);
		}

		@Override
		public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent arg0, int arg1, int arg2) {
			return _super.queryBroadcastReceiversAsUser(arg0, arg1, arg2);
		}

		@Override
		public ResolveInfo resolveServiceAsUser(Intent arg0, int arg1, int arg2) {
			return _super.resolveServiceAsUser(arg0, arg1, arg2);
		}

		@Override
		public List<ResolveInfo> queryIntentServicesAsUser(Intent arg0, int arg1, int arg2) {
			return _super.queryIntentServicesAsUser(arg0, arg1, arg2);
		}

		@Override
		public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent arg0, int arg1, int arg2) {
			return _super.queryIntentContentProvidersAsUser(arg0, arg1, arg2);
		}

		@Override
		public ProviderInfo resolveContentProviderAsUser(String arg0, int arg1, int arg2) {
			return _super.resolveContentProviderAsUser(arg0, arg1, arg2);
		}

		@Override
		public Drawable getUserBadgeForDensity(UserHandle arg0, int arg1) {
			return _super.getUserBadgeForDensity(arg0, arg1);
		}

		@Override
		public Drawable getUserBadgeForDensityNoBackground(UserHandle arg0, int arg1) {
			return _super.getUserBadgeForDensityNoBackground(arg0, arg1);
		}

		@Override
		public Resources getResourcesForApplicationAsUser(String arg0, int arg1) throws NameNotFoundException {
			return _super.getResourcesForApplicationAsUser(arg0, arg1);
		}

		@Override
		public int installExistingPackage(String arg0) throws NameNotFoundException {
			return _super.installExistingPackage(arg0);
		}

		@Override
		public int installExistingPackage(String arg0, int arg1) throws NameNotFoundException {
			return _super.installExistingPackage(arg0, arg1);
		}

		@Override
		public int installExistingPackageAsUser(String arg0, int arg1) throws NameNotFoundException {
			return _super.installExistingPackageAsUser(arg0, arg1);
		}

		@Override
		public void verifyIntentFilter(int arg0, int arg1, List<String> arg2) {
			_super.verifyIntentFilter(arg0, arg1, arg2);
		}

		@Override
		public int getIntentVerificationStatusAsUser(String arg0, int arg1) {
			return _super.getIntentVerificationStatusAsUser(arg0, arg1);
		}

		@Override
		public boolean updateIntentVerificationStatusAsUser(String arg0, int arg1, int arg2) {
			return _super.updateIntentVerificationStatusAsUser(arg0, arg1, arg2);
		}

		@Override
		public List<android.content.pm.IntentFilterVerificationInfo> getIntentFilterVerifications(String arg0) {
			return _super.getIntentFilterVerifications(arg0);
		}

		@Override
		public List<IntentFilter> getAllIntentFilters(String arg0) {
			return _super.getAllIntentFilters(arg0);
		}

		@Override
		public String getDefaultBrowserPackageNameAsUser(int arg0) {
			return _super.getDefaultBrowserPackageNameAsUser(arg0);
		}

		@Override
		public boolean setDefaultBrowserPackageNameAsUser(String arg0, int arg1) {
			return _super.setDefaultBrowserPackageNameAsUser(arg0, arg1);
		}

		@Override
		public void setUpdateAvailable(String arg0, boolean arg1) {
			_super.setUpdateAvailable(arg0, arg1);
		}

		@Override
		public void deletePackage(String arg0, android.content.pm.IPackageDeleteObserver arg1, int arg2) {
			_super.deletePackage(arg0, arg1, arg2);
		}

		@Override
		public void deletePackageAsUser(String arg0, android.content.pm.IPackageDeleteObserver arg1, int arg2, int arg3) {
			_super.deletePackageAsUser(arg0, arg1, arg2, arg3);
		}

		@Override
		public void clearApplicationUserData(String arg0, android.content.pm.IPackageDataObserver arg1) {
			_super.clearApplicationUserData(arg0, arg1);
		}

		@Override
		public void deleteApplicationCacheFiles(String arg0, android.content.pm.IPackageDataObserver arg1) {
			_super.deleteApplicationCacheFiles(arg0, arg1);
		}

		@Override
		public void deleteApplicationCacheFilesAsUser(String arg0, int arg1, android.content.pm.IPackageDataObserver arg2) {
			_super.deleteApplicationCacheFilesAsUser(arg0, arg1, arg2);
		}

		@Override
		public void freeStorageAndNotify(String arg0, long arg1, android.content.pm.IPackageDataObserver arg2) {
			_super.freeStorageAndNotify(arg0, arg1, arg2);
		}

		@Override
		public void freeStorage(String arg0, long arg1, android.content.IntentSender arg2) {
			_super.freeStorage(arg0, arg1, arg2);
		}

		@Override
		public void getPackageSizeInfoAsUser(String arg0, int arg1, android.content.pm.IPackageStatsObserver arg2) {
			_super.getPackageSizeInfoAsUser(arg0, arg1, arg2);
		}

		@Override
		public void replacePreferredActivity(IntentFilter arg0, int arg1, ComponentName[] arg2, ComponentName arg3) {
			_super.replacePreferredActivity(arg0, arg1, arg2, arg3);
		}

		@Override
		public ComponentName getHomeActivities(List<ResolveInfo> arg0) {
			return _super.getHomeActivities(arg0);
		}

		@Override
		public void flushPackageRestrictionsAsUser(int arg0) {
			_super.flushPackageRestrictionsAsUser(arg0);
		}

		@Override
		public boolean setApplicationHiddenSettingAsUser(String arg0, boolean arg1, UserHandle arg2) {
			return _super.setApplicationHiddenSettingAsUser(arg0, arg1, arg2);
		}

		@Override
		public boolean getApplicationHiddenSettingAsUser(String arg0, UserHandle arg1) {
			return _super.getApplicationHiddenSettingAsUser(arg0, arg1);
		}

		@Override
		public void addOnPermissionsChangeListener(OnPermissionsChangedListener arg0) {
			_super.addOnPermissionsChangeListener(arg0);
		}

		@Override
		public void removeOnPermissionsChangeListener(OnPermissionsChangedListener arg0) {
			_super.removeOnPermissionsChangeListener(arg0);
		}

		@Override
		public android.content.pm.KeySet getKeySetByAlias(String arg0, String arg1) {
			return _super.getKeySetByAlias(arg0, arg1);
		}

		@Override
		public android.content.pm.KeySet getSigningKeySet(String arg0) {
			return _super.getSigningKeySet(arg0);
		}

		@Override
		public boolean isSignedBy(String arg0, android.content.pm.KeySet arg1) {
			return _super.isSignedBy(arg0, arg1);
		}

		@Override
		public boolean isSignedByExactly(String arg0, android.content.pm.KeySet arg1) {
			return _super.isSignedByExactly(arg0, arg1);
		}

		@Override
		public boolean isPackageSuspendedForUser(String arg0, int arg1) {
			return _super.isPackageSuspendedForUser(arg0, arg1);
		}

		@Override
		public int getMoveStatus(int arg0) {
			return _super.getMoveStatus(arg0);
		}

		@Override
		public void registerMoveCallback(MoveCallback arg0, android.os.Handler arg1) {
			_super.registerMoveCallback(arg0, arg1);
		}

		@Override
		public void unregisterMoveCallback(MoveCallback arg0) {
			_super.unregisterMoveCallback(arg0);
		}

		@Override
		public int movePackage(String arg0, android.os.storage.VolumeInfo arg1) {
			return _super.movePackage(arg0, arg1);
		}

		@Override
		public android.os.storage.VolumeInfo getPackageCurrentVolume(ApplicationInfo arg0) {
			return _super.getPackageCurrentVolume(arg0);
		}

		@Override
		public List<android.os.storage.VolumeInfo> getPackageCandidateVolumes(ApplicationInfo arg0) {
			return _super.getPackageCandidateVolumes(arg0);
		}

		@Override
		public int movePrimaryStorage(android.os.storage.VolumeInfo arg0) {
			return _super.movePrimaryStorage(arg0);
		}

		@Override
		public android.os.storage.VolumeInfo getPrimaryStorageCurrentVolume() {
			return _super.getPrimaryStorageCurrentVolume();
		}

		@Override
		public List<android.os.storage.VolumeInfo> getPrimaryStorageCandidateVolumes() {
			return _super.getPrimaryStorageCandidateVolumes();
		}

		@Override
		public android.content.pm.VerifierDeviceIdentity getVerifierDeviceIdentity() {
			return _super.getVerifierDeviceIdentity();
		}

		@Override
		public boolean isUpgrade() {
			return _super.isUpgrade();
		}

		@Override
		public void addCrossProfileIntentFilter(IntentFilter arg0, int arg1, int arg2, int arg3) {
			_super.addCrossProfileIntentFilter(arg0, arg1, arg2, arg3);
		}

		@Override
		public void clearCrossProfileIntentFilters(int arg0) {
			_super.clearCrossProfileIntentFilters(arg0);
		}

		@Override
		public Drawable loadItemIcon(android.content.pm.PackageItemInfo arg0, ApplicationInfo arg1) {
			return _super.loadItemIcon(arg0, arg1);
		}

		@Override
		public Drawable loadUnbadgedItemIcon(android.content.pm.PackageItemInfo arg0, ApplicationInfo arg1) {
			return _super.loadUnbadgedItemIcon(arg0, arg1);
		}

		@Override
		public boolean isPackageAvailable(String arg0) {
			return _super.isPackageAvailable(arg0);
		}

		@Override
		public int getInstallReason(String arg0, UserHandle arg1) {
			return _super.getInstallReason(arg0, arg1);
		}

		@Override
		public ComponentName getInstantAppResolverSettingsComponent() {
			return _super.getInstantAppResolverSettingsComponent();
		}

		@Override
		public ComponentName getInstantAppInstallerComponent() {
			return _super.getInstantAppInstallerComponent();
		}

		@Override
		public String getInstantAppAndroidId(String arg0, UserHandle arg1) {
			return _super.getInstantAppAndroidId(arg0, arg1);
		}

		@Override
		public void registerDexModule(String arg0, DexModuleRegisterCallback arg1) {
			_super.registerDexModule(arg0, arg1);
		}
	}

	/**
	 * Pairs a version tag with the player built from that version's dex, so a later load of the
	 * same version reuses it without a new class loader.
	 */
	protected class UnityVersionHolder {
		public String UnityVersion;
		UnityPlayerInterface UnityPlayer;

		public UnityVersionHolder(String version, UnityPlayerInterface player) {
			UnityVersion = version;
			UnityPlayer = player;
		}
	}

	/**
	 * Static, so shared by every UnityViewer in the process; it names the version mUnityPlayer
	 * currently refers to, and LoadUnity does nothing when it matches the requested version.
	 */
	static String mUnityVersionLoaded = "";
	protected static UnityPlayerInterface mUnityPlayer = null;
	/**
	 * Grows by one entry per distinct version tag that LoadUnity loads, because an entry is added
	 * only when no holder with that tag exists.
	 */
	protected static Vector<UnityVersionHolder> mUnityVersions = new Vector<UnityVersionHolder>();

	/**
	 * mWidth, mHeight and texid are assigned before InitSurface is called, and success is set only
	 * after the context wrapper exists.
	 */
	public UnityViewer (Activity activity, int id) {
		mWidth = DEFAULT_WIDTH;
		mHeight = DEFAULT_HEIGHT;
		texid = id;
		InitSurface();

		mActivity = activity;
		mContextWrapper = new UnityViewerContextWrapper(mActivity);
		success = true;
	}

	/**
	 * Depth-first delete: each subfolder is emptied before it is deleted, since File.delete cannot
	 * remove a non-empty folder; the folder named by filename is kept, and delete results are
	 * ignored.
	 */
	void DeleteFolderContents(String filename) {
		Log.d(TAG, "Deleting folder contents: " + filename);
		File dir = new File(filename);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				if (child.isDirectory()) {
					DeleteFolderContents(child.getAbsolutePath());
					child.delete();
				} else {
					Log.d(TAG, "Deleting file: " + child.getAbsolutePath());
					child.delete();
				}
			}
		}
	}

	/**
	 * Sets the private descriptor field of a new FileDescriptor to mFd by reflection, so the
	 * number passed to loadfd can be read as a stream; a failure in reflection or in opening
	 * either file returns false.
	 */
	boolean UnpackAssets() {
		Log.d(TAG, "Unpacking assets: " + mPackageCodePath);
		// Copy the project data from the passed file descriptor to mPackageCodePath
		FileDescriptor fd = new FileDescriptor ();
		FileInputStream is = null;
		FileOutputStream os;
		Class cl = fd.getClass();
		Field descriptorField;
		try {
			descriptorField = cl.getDeclaredField("descriptor");
			descriptorField.setAccessible(true);
			try {
				descriptorField.setInt(fd, mFd);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "loadfd IllegalAccessException" + e.getMessage());
				return false;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "loadfd IllegalArgumentException" + e.getMessage());
				return false;
			}
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "loadfd NoSuchFieldException" + e.getMessage());
			return false;
		}
		try {
			is = new FileInputStream (fd);
			try {
				// A failed skip is only printed, and copying then continues from wherever the
				// stream is.
				is.skip(mFdOffset);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			Log.e(TAG, "loadfd SecurityException" + e.getMessage());
			return false;
		}
		try {
			os = new FileOutputStream (mPackageCodePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "loadfd FileNotFoundException" + e.getMessage());
			return false;
		} catch (SecurityException e) {
			Log.e(TAG, "loadfd SecurityException" + e.getMessage());
			return false;
		}

		// Copies in 1024-byte reads and shrinks the buffer to the remaining count so no more than
		// mFdSize bytes are copied; for mFdSize 2500 the reads are 1024, 1024 and 452, after which
		// mFdSize is 0 and the loop breaks.
		int read = 0;
		int buffsize = 1024;
		byte[] bytes = new byte[buffsize];
		try {
			while ((read = is.read(bytes, 0, buffsize)) != -1) {
				try {
					os.write(bytes, 0, read);
					mFdSize -= read;
					if (mFdSize>0) {
						if (mFdSize<buffsize)
							buffsize = (int)mFdSize;
					} else {
						break;
					}
				} catch (IOException e) {
					Log.e(TAG, "loadfd os.write IOException" + e.getMessage());
					return false;
				}
			}
			// Reached both after the counted bytes are copied and when the stream ends before
			// mFdSize reaches zero, so a short source still returns true.
			return true;
		} catch (IOException e) {
			Log.e(TAG, "loadfd is.read IOException" + e.getMessage());
			return false;
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				Log.e(TAG, "loadfd os.close IOException" + e.getMessage());
			}
		}
	}

	/**
	 * The presence of classes.dex in mCacheDir counts as a complete cache, so no download happens;
	 * otherwise the archive is fetched from the version's download host into mCacheDir and
	 * unpacked there.
	 */
	boolean DownloadUnity() {
		String filename = mCacheDir + "/" + "classes.dex";
		if (new File(filename).exists()) {
			Log.d(TAG, "using cached version of Unity");
			return true;
		}
		filename = mCacheDir + "/" + "unity.orbx";
		// On failure failed and errorMsg are set here, so the load thread stops and getFrame
		// reports -2.
		if (!DownloadFile(mDownloadHost + "/" + "armeabi-v7a/unity.orbx", filename)) {
			errorMsg = "Unity download failed";
			Log.e(TAG, errorMsg);
			failed = true;
			return false;
		}
		// UnpackOrbx returns nothing, so true is returned once the download itself succeeded.
		UnpackOrbx(filename, mCacheDir + "/");
		return true;
	}

	/**
	 * Three cases: the version already loaded is kept as is, a version seen earlier is taken from
	 * mUnityVersions, and a new version gets a fresh DexClassLoader and player; for example,
	 * loading a, then b, then a builds two players and reuses the first on the third load.
	 */
	private boolean LoadUnity() {
		boolean reload = true;
		if (!mUnityVersion.equals(mUnityVersionLoaded)) {
			for (int i=0; i<mUnityVersions.size(); i++) {
				UnityVersionHolder holder = mUnityVersions.get(i);
				if (holder.UnityVersion.equals(mUnityVersion)) {
					Log.d(TAG, "Existing Unity version found");
					reload = false;
					mUnityPlayer = holder.UnityPlayer;
				}
			}
			if (reload) {
				// The optimized-dex output folder is per version under the code cache dir and is
				// emptied before the class loader is built.
				File dexOutputDir = new File(mActivity.getCodeCacheDir() + "/" + "unity_temp" + "/" + mUnityVersion + "/");
				dexOutputDir.mkdirs();
				DeleteFolderContents(dexOutputDir.getAbsolutePath());

				String dexInternalStoragePath = mCacheDir + "/" + "classes.dex";
				Log.d(TAG, "Loading dex..." + dexInternalStoragePath + " " + dexOutputDir.getAbsolutePath());
				// The parent is this class's own loader, so classes in the dex can resolve the
				// plugin's classes, and mNativeLibDir is the library search path.
				DexClassLoader loader = new DexClassLoader(dexInternalStoragePath, dexOutputDir.getAbsolutePath(), mNativeLibDir, getClass().getClassLoader());
				mUnityPlayer = new UnityPlayerInterface();
				mUnityPlayer.LoadDex(loader);
				UnityVersionHolder holder = new UnityVersionHolder(mUnityVersion, mUnityPlayer);
				mUnityVersions.add(holder);
			}
			// Updated both after a reuse and after a fresh load, so a repeated request for the
			// same version takes the early branch next time.
			mUnityVersionLoaded = mUnityVersion;
		} else {
			Log.d(TAG, "Using current Unity version");
		}
		Log.d(TAG, "Loaded Unity ok");
		return true;
	}

	/**
	 * Return codes: -1 done or finished, -2 failed, 0 still loading, 2 on the call that moves the
	 * player to running, 1 otherwise; isDone is checked before failed, so it wins when both are
	 * set.
	 */
	@Override
	public int getFrame() {
		if (isDone) {
			Log.d(TAG, "Streaming:getFrame isDone");
			return -1;
		}
		else if (failed) {
			Log.d(TAG, "Streaming:getFrame failed");
			return -2;
		}

		switch (unity_state) {
			case UNITY_STATE_UNINITIALIZED:
			case UNITY_STATE_LIBS_LOADED:
				return 0;
			// Only reached after the load thread set INITIALIZED, which it does once load and init
			// have finished on the UI thread; the surface is passed on this caller's thread.
			case UNITY_STATE_INITIALIZED:
				// Hand the surface to the Unity player and wait until it leaves the initialized state
				if (mUnityPlayer.initSurface(mSurface)) {
					unity_state = UNITY_STATE_RUNNING;
				} else {
					unity_state = UNITY_STATE_FAILED;
				}
				while (unity_state == UNITY_STATE_INITIALIZED) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (unity_state == UNITY_STATE_FAILED) {
					return -2;
				}
				Log.d(TAG, "getFrame unity_state = UNITY_STATE_RUNNING");
				return 2;
			case UNITY_STATE_FINISHED:
				return -1;
			case UNITY_STATE_FAILED:
				return -2;
			default:
				// Latches the newest produced image into the texture before reporting a new frame.
				mSurfaceTexture.updateTexImage();
				return 1;
		}
	}

	/**
	 * Parses the URL, checks that the runtime is cached or that WiFi is connected, sizes the
	 * surface and starts the load thread; true only means loading started, and later outcomes are
	 * reported through getFrame.
	 */
	private boolean loadInternal (String url, String path) {
		if (mActivity == null) {
			Log.e(TAG, "unity not initialized");
			return false;
		}

		String params = "";
		mPackageCodePath = "";
		int index = url.indexOf("?");
		// The query is used only when "?" lies after position 7, and the path is the text from
		// position 6 up to it; for "abcdef/x/y.apk?width=1280" the path is "/x/y.apk" and params
		// is "width=1280".
		if (index>7) {
			params = url.substring(index+1);
			mPackageCodePath = url.substring(6, index);
		}
		// A non-null path replaces whatever the URL gave; loadfd uses this to point at the copied
		// project file.
		if (path!=null)	mPackageCodePath = path;

		// Set defaults
		mUnityVersion = "v5_4_2f2";

		// Extract params: version= width= height=
		if (params.length()>0) {
			// Parameters are split on "&" and unknown keys are ignored; only width= and height=
			// can throw, and a later duplicate key overrides an earlier one.
			String[] _params = params.split("&");
			for (int i=0; i<_params.length; i++) {
				String param = _params[i];
				Log.d(TAG, "Parameter " + param);
				try {
					if (param.startsWith("version=")) {
						// For version=5.6.1 this gives v5_6_1, which names both the cache folder
						// and the download path.
						mUnityVersion = "v" + param.substring(8);
						mUnityVersion = mUnityVersion.replaceAll("\\.", "_");
					} else if (param.startsWith("width=")) {
						mWidth = Integer.parseInt(param.substring(6));
					} else if (param.startsWith("height=")) {
						mHeight = Integer.parseInt(param.substring(7));
					}
				} catch (NumberFormatException e) {
					// A width or height that is not a number keeps its default.
					Log.e(TAG, "Ignoring parameter " + param);
				}
			}
		}

		mCacheDir = mActivity.getCacheDir().getAbsolutePath() + "/" + "unity" + "/" + mUnityVersion;
		String fcheck = mCacheDir + "/classes.dex";
		// WiFi is only checked when the runtime must be downloaded; getNetworkId is negative when
		// the adapter is on but not joined to a network.
		if (!new File(fcheck).exists()) {
			Log.d(TAG, "Unity version not found, checking for Wifi");
			Context appContext = mActivity.getApplicationContext();
			WifiManager wifi = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
			if (!wifi.isWifiEnabled()) {
				errorMsg = "WiFi not enabled";
				Log.e(TAG, errorMsg);
				failed = true;
				return false;	
			}
			else if (wifi.getConnectionInfo().getNetworkId() < 0 ) {
				errorMsg = "WiFi not connected";
				Log.e(TAG, errorMsg);
				failed = true;
				return false;
			}
		}

		// Uses the size after parameter parsing, so width= and height= decide the texture buffer
		// size.
		mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);

		Log.d(TAG, "Load unity scene: " + url);
		Log.d(TAG, "Load unity apk: " + mPackageCodePath);
		Log.d(TAG, "Load unity params: " + params);
		Log.d(TAG, "Load unity version: " + mUnityVersion);
		Log.d(TAG, "Load unity width: " + mWidth);
		Log.d(TAG, "Load unity height: " + mHeight);

		// Download base is a fixed host path followed by the version tag, so each version fetches
		// its own archive.
		mDownloadHost = "https://media.example/media/unity/" + mUnityVersion;
		mNativeLibDir = mCacheDir + "/libs/armeabi-v7a";

		File nativeLibDir = new File(mNativeLibDir);
		nativeLibDir.mkdirs();

		// Download, copying and loading run off the calling thread; the reference is kept in
		// load_thread.
		load_thread = new Thread(new LoadUnityLibsThread());
		load_thread.start();

		return true;
	}

	@Override
	public boolean load (String url) {
		return loadInternal(url, null);
	}

	/**
	 * The descriptor fields must be stored before loadInternal starts the load thread, which reads
	 * mFdSize to decide whether UnpackAssets runs; the project is copied to unityproj.zip in the
	 * cache dir.
	 */
	@Override
	public boolean loadfd (String url, int fd, long fdOffset, long fdSize) {
		Log.v(TAG, "UnityViewer.loadfd");
		mFd = fd;
		mFdOffset = fdOffset;
		mFdSize = fdSize;

		return loadInternal(url, mActivity.getCacheDir().getAbsolutePath() + "/" + "unityproj.zip");
	}

	/**
	 * Seeking and pausing have no effect on this source, and play always reports success.
	 */
	@Override
	public void seek(int time) {
	}

	@Override
	public void pause(boolean toggle) {
	}

	@Override
	public boolean play(int width, int height, boolean bKeepVisible) {
		return true;
	}

	/**
	 * Asks the loaded player to stop, if there is one, and marks the state finished so getFrame
	 * returns -1 afterwards; any exception is logged and swallowed.
	 */
	@Override
	public void stop() {
		Log.e(TAG, "stop unity");
		try {
			if (mUnityPlayer != null) {
				mUnityPlayer.stop();
			}
			unity_state = UNITY_STATE_FINISHED;
			while (unity_state != UNITY_STATE_FINISHED) {
				Log.e(TAG, "waiting for unity to stop");
				Thread.sleep(10);
			}
		} catch (Exception e1) {
			Log.e(TAG, "Failed to quit Unity");
		}
	}

	/**
	 * Events are dropped while no player is loaded; coordinates arrive normalized, so x 0.5 on a
	 * 1920-wide surface becomes 960, and each event is tagged as touchscreen input.
	 */
	private void submitMotionEvent(int action, float x, float y, long downTime) {
		if (mUnityPlayer == null) {
			return;
		}

		// Normalized coordinates are scaled to the surface size
		x *= mWidth;
		y *= mHeight;

		MotionEvent me = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		me.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		mUnityPlayer.InjectEvent(me);
	}

	/**
	 * convertToKeyCode returning -1 means no mapping, and the key is dropped; otherwise a down and
	 * an up event are injected, the down stamped with timestamp and the up with the current
	 * uptime.
	 */
	private void submitKeyboardEvent(int keyCode, long timestamp, boolean shift) {
		if (mUnityPlayer == null) {
			return;
		}

		int nKeyCode = convertToKeyCode (keyCode);
		if (nKeyCode != -1) {
			// Shift sets both the generic and the left shift meta bits, so either check in the
			// player sees shift held.
			int metaState = shift ? (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON) : 0;
			KeyEvent ke = new KeyEvent (timestamp, timestamp, KeyEvent.ACTION_DOWN, nKeyCode, 0, metaState);
			mUnityPlayer.InjectEvent (ke);
			ke = new KeyEvent (timestamp, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, nKeyCode, 0, metaState);
			mUnityPlayer.InjectEvent (ke);
		}
	}

	/**
	 * For "key" events dx carries the key code and a positive dy means shift; the negative x
	 * sentinel values are only logged, and the touch events map to MotionEvent actions.
	 */
	@Override
	public void onEvent(String event, float et, float x, float y, float dx, float dy, float dz, float dw, int modifiers, int button_mask, float[] data) {
		if (event.equals("key")) {
			Log.d(TAG, "submitKeyboardEvent " + (int)dx + " " + (int)dy);
			submitKeyboardEvent((int)dx, SystemClock.uptimeMillis(), (dy > 0));
		}
		else if (x == -10000) {
			Log.d(TAG, "toggle AUDIO"); 
		}
		else if (x == -10001) {
			Log.d(TAG, "toggle OSK"); 
		}
		else if (x == -10002) {
			Log.d(TAG, "toggle GAMEMODE " + isGameMode); 
		}
		else if (x == -10003) {
			Log.d(TAG, "toggle GAZEMOUSE " + isGazeMouse); 
		}
		else if (x == -10011) {
			Log.d(TAG, "submitBrowserCommand " + (int)dx); 
		}
		else if (x == -10100) {
			// ignored
		}
		else if (event.equals("button_a")) {
			// A tap reuses the down time of the last touch_dn instead of taking a new one.
			submitMotionEvent(MotionEvent.ACTION_DOWN, x, y, touch_downtime); 
			submitMotionEvent(MotionEvent.ACTION_UP, x, y, touch_downtime); 
		}
		else if (event.equals("touch_dn")) {
			// A new down time is recorded here only, so later moves and the release belong to this
			// gesture.
			touch_downtime = SystemClock.uptimeMillis();
			submitMotionEvent(MotionEvent.ACTION_DOWN, x, y, touch_downtime); 
		}
		else if (event.equals("touch_up")) {
			submitMotionEvent(MotionEvent.ACTION_UP, x, y, touch_downtime); 
		}
		else if (event.equals("touch_mv")) {
			submitMotionEvent(MotionEvent.ACTION_MOVE, x, y, touch_downtime); 
		}
	}

	/**
	 * Implemented in the unitylib native library loaded by the static block.
	 */
	private native boolean DownloadFile(String urlStr, String filename);
	private native void UnpackOrbx(String filename, String outPath);

	/**
	 * Runs the load in order: download or reuse the cache, copy project data, load and init the
	 * player on the UI thread, wait for that to finish, then mark INITIALIZED so getFrame can pass
	 * the surface.
	 */
	class LoadUnityLibsThread implements Runnable {
		@Override
		public void run () {
			// On download failure the thread simply ends; failed is already set, so getFrame
			// reports -2 and the state stays uninitialized.
			if (!DownloadUnity ()) {
				return;
			}
			if (mFdSize>0)
				UnpackAssets ();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The window format is set on the UI thread before the player is loaded.
					mActivity.getWindow().setFormat (PixelFormat.RGBX_8888);
					if (!LoadUnity()) {
						return;
					}

					// load receives the wrapper context and must come before init; LIBS_LOADED is
					// set only after both return.
					mUnityPlayer.load(mContextWrapper);
					mUnityPlayer.init ();
					unity_state = UNITY_STATE_LIBS_LOADED;
				}
			});
			// Polls every 10 ms because the UI-thread runnable gives no completion signal other
			// than the state change.
			while (unity_state != UNITY_STATE_LIBS_LOADED) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Set on the load thread only after the UI thread finished init, so getFrame never
			// passes the surface to a player that is still loading.
			unity_state = UNITY_STATE_INITIALIZED;
		}
	}

	/**
	 * Always returns an empty string, whatever index is asked for.
	 */
	@Override
	public String getDataString(int index) {
		return "";
	}

}
