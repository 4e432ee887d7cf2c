/*
 * Lets the user enter a store code, prefilled from the StoreCodeId preference, and hands it back
 * to the caller. The Done action, the Enter key and the confirm button all go through
 * submitStoreCode, which returns result code 7 with the typed text under StoreCodeId and finishes.
 * The skip link finishes without setting a result. Touching the background hides the soft
 * keyboard.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class StoreCodeActivity
 extends JioBaseActivity
{
  /**
   * The saved code, read in onCreate with an empty-string default.
   */
  String storeCode;
  
  public void hideKeyboard(View view)
  {
    InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  
  public boolean isNotEmpty(String text)
  {
    return text.length() != 0;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    actionBar.setTitle(getString(R.string.store_code_lable));
    setContentView(R.layout.storecode_layout);
    this.storeCode = JioSwitchApplication.getStringPreference("StoreCodeId", "");
    final EditText storeCodeField = (EditText)findViewById(R.id.store_code);
    storeCodeField.setImeOptions(6);
    
    storeCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if ((actionId == 6) || ((event != null) && (event.getKeyCode() == 66))) {
          submitStoreCode(storeCodeField.getText().toString());
        }
        // Returns false so the editor still applies its own handling of the action after the
        // submit.
        return false;
      }
    });
    RelativeLayout dialogLayout = (RelativeLayout)findViewById(R.id.parentView);
    dialogLayout.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        hideKeyboard(v);
        // Returning false leaves the touch unconsumed, so the touched views still receive it after
        // the keyboard is hidden.
        return false;
      }
    });
    // Placing the cursor after the prefilled code lets the user edit from its end straight away.
    if (!this.storeCode.equals(""))
    {
      storeCodeField.setText(this.storeCode);
      storeCodeField.setSelection(this.storeCode.length());
    }
    else
    {
      storeCodeField.setText("");
    }
    Button confirmButton = typefaceManager.toButton(findViewById(R.id.storecode_confirmButton), TextFormatter.regularTypeface);
    confirmButton.setTag(Integer.valueOf(R.string.confirm_button));
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        submitStoreCode(storeCodeField.getText().toString());
      }
    });
    TextView skipButton = typefaceManager.toTextView(findViewById(R.id.skip_tv), TextFormatter.regularTypeface);
    skipButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  void submitStoreCode(String text)
  {
    // A saved code lets an empty field through, but the returned extra is still the typed text.
    // For example, a field cleared to "" with saved code "A12" returns "".
    if ((isNotEmpty(text)) || (isNotEmpty(this.storeCode)))
    {
      Intent resultData = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("StoreCodeId", text);
      resultData.putExtras(bundle);
      // Nothing else in this activity sets a result, so leaving by skip or back gives the caller
      // the default result.
      setResult(7, resultData);
      finish();
    }
  }
  
  @Override
  protected void clearListeners() {}
  
  @Override
  protected Fragment createContentFragment()
  {
    return null;
  }
}
