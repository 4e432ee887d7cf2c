/*
 * Promotion screen that keeps the display on, dismisses the matching promotion notification as
 * soon as it is created, and closes when its cancel button is tapped. It sets its layout directly,
 * so createContentFragment returns null.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.PromotionNotificationCanceller;

public class JioDrivePromotionActivity extends JioBaseActivity {

	ImageButton cancelButton;
	
	@Override
	protected Fragment createContentFragment() {
		return null;
	}

	@Override
	protected void clearListeners() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.promotion_jiodrive);
		// Runs on every creation, so the notification is cleared however the screen was opened.
		PromotionNotificationCanceller.getInstance(this).dismissPromotion();
		cancelButton=(ImageButton)findViewById(R.id.imageButton_cancel_jiodrive_promo);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
	}

}
