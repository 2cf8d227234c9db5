/*
 * Shows a splash screen and, after every resume, waits three seconds before opening MainActivity
 * and closing itself. If the launching intent carries text under EXTRA_CRASHED_FLAG, that text is
 * shown first as a long toast. The layout is set in onResume and in onConfigurationChanged, never
 * in onCreate.
 */
package it.synonor.nfccardreader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.beanAndUtils.AppUtil;

/**
 * Schermo che appare in apertura della app e rimane visibile per 3 secondi, poi avvia MainActivity
 *
 */
public class SplashActivity extends BaseActivity {

	private String TAG = "g.bianchi";
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Errors from super.onCreate go to AppUtil.formattaErrore instead of propagating.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception exc) {
			AppUtil.formattaErrore(exc);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged: splash");
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy: splash");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause: splash");
		super.onPause();
		// The timer is cancelled when the splash is left; onResume starts a new one.
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected void onResume() {
		try {
			Log.i(TAG, "onResume: splash");
			super.onResume();
			setContentView(R.layout.activity_splash);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The toast shows only when this key holds a non-null string, which becomes its
				// text.
				if (extras.getString("EXTRA_CRASHED_FLAG") != null) {
					Log.i(TAG, "extras:" + extras.toString());
					Context context = getApplicationContext();
					CharSequence text = extras.getString("EXTRA_CRASHED_FLAG");
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
			// The timer runs 3000 ms with ticks every 1000 ms, and only onFinish acts. Pausing at
			// 2 s cancels it, so the next resume waits the full 3 s again.
			timer = new CountDownTimer(3000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					// Finishing after the start means pressing back in MainActivity does not
					// return to the splash.
					finish();
				}

			}.start();
		} catch (Exception exc) {
			AppUtil.formattaErrore(exc);
		}
	}
}
