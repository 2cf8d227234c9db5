/*
 * Any activity extending this one installs, in onCreate, a process-wide uncaught exception
 * handler. On a crash it launches SplashActivity in a fresh task, with the formatted error text in
 * the EXTRA_CRASHED_FLAG extra, and then hands the exception to whatever handler was installed
 * before.
 */
package it.synonor.nfccardreader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.synonor.nfccardreader.beanAndUtils.AppUtil;

/**
 * Activity di base: un'eccezione non gestita riavvia la SplashActivity con il testo dell'errore
 * nell'extra EXTRA_CRASHED_FLAG, poi passa l'eccezione al gestore che c'era prima.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Thread.UncaughtExceptionHandler precedente = Thread.getDefaultUncaughtExceptionHandler();
		// The handler is global, so every later activity creation sees the one already installed
		// and stops here, instead of wrapping it again and launching SplashActivity once per
		// layer.
		if (precedente instanceof GestoreCrash) return;
		Thread.setDefaultUncaughtExceptionHandler(new GestoreCrash(getApplicationContext(), precedente));
	}

	private static class GestoreCrash implements Thread.UncaughtExceptionHandler {
		private final Context context;
		private final Thread.UncaughtExceptionHandler precedente;

		GestoreCrash(Context context, Thread.UncaughtExceptionHandler precedente) {
			this.context = context;
			this.precedente = precedente;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Intent intent = new Intent(context, SplashActivity.class);
			// Throwables that are not Exceptions, such as Errors, are wrapped because
			// formattaErrore accepts only Exception.
			intent.putExtra("EXTRA_CRASHED_FLAG", AppUtil.formattaErrore(ex instanceof Exception ? (Exception) ex : new Exception(ex)));
			// NEW_TASK is required when starting from an application Context; CLEAR_TASK drops the
			// crashed activity stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			if (precedente != null) precedente.uncaughtException(thread, ex);
		}
	}
}
