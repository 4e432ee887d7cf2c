/*
 * Shows the splash screen, runs an app-upgrade check when the screen resumes and then moves on to
 * the tutorial or start screen. onResume either closes the task when the intent carries FINISH_UP
 * or calls launchNextActivity, which starts an AppUpgradeManager check guarded by the
 * appUpdateProcedureCalled and dialogVisible flags. The manager answers through onNoUpdate,
 * onUpgradeAvailable or onMandatoryUpdate; the last two show a dialog whose buttons come back
 * through onButtonPressed. The next screen is started only in callNextActivity, after a two-second
 * delay on the handler.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitUpgradeDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.MandatoryUpgradeDialog;
import com.zenlerio.jio.jioswitch.utils.AppUpgradeManager;

public class SplashActivity
  extends JioBaseActivity
  implements AppUpgradeManager.AppUpgradeListener, ExitUpgradeDialog.OnButtonPressedListener, MandatoryUpgradeDialog.OnUpgradeConfirmListener, AlertDialogFragment.OnAlertButtonListener
{
  private static final FileLogger logger = FileLogger.getInstance();
  /**
   * Created in launchNextActivity and null until then; the upgrade cases in onButtonPressed
   * dereference it, so they rely on a check having been started first.
   */
  private AppUpgradeManager updateProcedure = null;
  /**
   * True while an upgrade check is pending. It is cleared when an upgrade dialog is shown and by
   * the delayed runnable in callNextActivity.
   */
  public boolean appUpdateProcedureCalled = false;
  /**
   * While true, launchNextActivity starts no check; it changes only through setDialogVisible and
   * is reset in onCreate.
   */
  public boolean dialogVisible = false;
  
  public SplashActivity()
  {
    super("SplashActivity");
  }
  
  private void launchNextActivity()
  {
    logger.info("SplashActivity", "launchNextActivity: sAppUpdateProcedureCalled? " + appUpdateProcedureCalled);
    logger.info("SplashActivity", "launchNextActivity: mDialogVisible? " + dialogVisible);
    // Example: onResume runs twice before the manager answers; the second call returns here, so
    // only one AppUpgradeManager is created.
    if (appUpdateProcedureCalled) {
      return;
    }
    if (dialogVisible) {
      return;
    }
    updateProcedure = new AppUpgradeManager(this);
    updateProcedure.setListener(this);
    // Set before checkForApplicationUpdate so that a callback that clears the flag, if it runs
    // before checkForApplicationUpdate returns, is not overwritten afterwards.
    appUpdateProcedureCalled = true;
    updateProcedure.checkForApplicationUpdate();
  }
  
  /**
   * callNextActivity only posts a runnable, so the logged elapsed time covers the post and not the
   * two-second wait.
   */
  public void cleanup()
  {
    long startTime = System.currentTimeMillis();
    callNextActivity();
    long elapsedTime = System.currentTimeMillis() - startTime;
    logger.error("SplashActivity", "Time elapsed for callNextActivity-" + elapsedTime + ":" + startTime + ":" + System.currentTimeMillis());
  }
  
  @Override
  protected void handleNetworkConnectionChange()
  {
    logger.debug("SplashActivity", "handleNetworkConnectionChange active network: " + this.connectionStatus + ", connected? " + this.isOnMobileData + ", on wifi? " + this.isOnWifi + ", on box? " + this.isOnBox + ", on device hotspot? " + this.isOnHotspot);
  }
  
  @Override
  public void onButtonPressed(Button button)
  {
    // The cases compare the tag against string resource ids, one for each dialog button.
    int tag = getButtonTag(button);
    logger.error("SplashActivity", "onButtonPressed tag:" + tag);
    switch (tag)
    {
    default: 
      Log.e("SplashActivity", "unknown tag: " + tag + ", button: " + button);
      Toast.makeText(this, "I'm afraid I can't do that.", 1).show();
      return;
    case R.string.button_ok: 
      // Ends the whole process, not just this activity.
      System.exit(0);
      return;
    case R.string.app_upgrade_allow: 
      this.updateProcedure.openPlayStorePage();
      logger.debug("SplashActivity", "exit_confirm");
      return;
    case R.string.app_upgrade_deny: 
      // After saveServerCallTime, the user continues through cleanup to the next screen, the same
      // route as onNoUpdate.
      this.updateProcedure.saveServerCallTime();
      cleanup();
      Log.d("SplashActivity", "Nothing to do stay on the screen");
      return;
    case R.string.done_confirm_upgrade: 
      this.updateProcedure.openPlayStorePage();
      logger.debug("SplashActivity", "Mandatory app upgrade");
      return;
    }
  }
  
  @Override
  public void onNoUpdate()
  {
    long startTime = System.currentTimeMillis();
    cleanup();
    long elapsedTime = System.currentTimeMillis() - startTime;
    logger.error("SplashActivity", "Time elapsed for skipSplashActivityTimeOut-" + elapsedTime + ":" + startTime + ":" + System.currentTimeMillis());
  }
  
  @Override
  public void onUpgradeAvailable()
  {
    ExitUpgradeDialog exitUpgradeDialog = new ExitUpgradeDialog();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(exitUpgradeDialog, null);
    transaction.commit();
    // Cleared so that a later onResume can start a fresh check, unless setDialogVisible(true)
    // blocks it.
    this.appUpdateProcedureCalled = false;
  }
  
  public void setDialogVisible(boolean visible)
  {
    this.dialogVisible = visible;
  }
  
  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }
  
  @Override
  protected void clearListeners() {}
  
  @Override
  protected Fragment createContentFragment()
  {
    return null;
  }
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_splash);
    getSupportActionBar().hide();
    // keep the screen on
    getWindow().addFlags(128);
    logger.error("SplashActivity", "onCreate Time " + System.currentTimeMillis());
    setContentView(R.layout.activity_splash);
    // Both guards start false for each new instance, so the first onResume without FINISH_UP runs
    // the check.
    this.appUpdateProcedureCalled = false;
    this.dialogVisible = false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return item.getItemId() == android.R.id.home;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    super.launchApp(getIntent());
    // FINISH_UP makes this screen close the task instead of checking. The extra is removed first,
    // so a later onResume with the same intent runs the normal path.
    boolean shouldFinish = getIntent().getBooleanExtra("FINISH_UP", false);
    logger.info("SplashActivity", "onResume: should we finish? " + shouldFinish);
    if (shouldFinish)
    {
      getIntent().removeExtra("FINISH_UP");
      long startTime = System.currentTimeMillis();
      logger.error("SplashActivity", "onResume: turnOffPleaseWait [" + startTime + "]");
      turnOffPleaseWait(startTime);
      moveTaskToBack(true);
      logger.info("SplashActivity", "onResume: finish [" + startTime + "]");
      finish();
      return;
    }
    long startTime = System.currentTimeMillis();
    long elapsedTime = System.currentTimeMillis() - startTime;
    logger.error("SplashActivity", "Time elapsed for launchNextActivity: " + elapsedTime + ":" + startTime + ":" + System.currentTimeMillis());
    launchNextActivity();
  }
  
  public void callNextActivity()
  {
    final Intent nextActivityIntent = getNextActivityIntent();
    this.handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        SplashActivity.logger.error("SplashActivity", "callNextActivity: mIsVisible? " + SplashActivity.this.isVisible);
        SplashActivity.logger.error("SplashActivity", "callNextActivity: sAppUpdateProcedureCalled? " + SplashActivity.this.appUpdateProcedureCalled);
        // Cleared before the visibility test, so when the activity is hidden and nothing starts,
        // the next onResume can run the whole check again.
        SplashActivity.this.appUpdateProcedureCalled = false;
        if (!SplashActivity.this.isVisible) {
          return;
        }
        long startTime = System.currentTimeMillis();
        SplashActivity.this.startActivity(nextActivityIntent);
        long elapsedTime = System.currentTimeMillis() - startTime;
        SplashActivity.logger.error("SplashActivity", "Time elapsed for startActivity-" + elapsedTime + ":" + startTime + ":" + System.currentTimeMillis());
        SplashActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        SplashActivity.this.finish();
      }
    }, 2000L);
  }
  
  Intent getNextActivityIntent()
  {
    SharedPreferences prefs = JioSwitchApplication.getPreferences();
    boolean tutorialAlreadySeen = prefs.getBoolean("tutorial_activity_seen", false);
    // Example: tutorial_activity_seen absent or false gives TutorialActivity; true gives
    // StartActivity.
    Intent intent = !tutorialAlreadySeen ? new Intent(this, TutorialActivity.class) : new Intent(this, StartActivity.class);
    return intent;
  }
  
  @Override
  public void onMandatoryUpdate()
  {
    MandatoryUpgradeDialog mandatoryUpgradeDialog = new MandatoryUpgradeDialog();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(mandatoryUpgradeDialog, null);
    transaction.commit();
    this.appUpdateProcedureCalled = false;
  }
}
