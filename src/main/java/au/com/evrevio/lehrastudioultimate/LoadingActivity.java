/*
 * Starts the resource loader on creation, then polls it on the main thread every 100 ms and copies
 * its percentage and time estimate into the progress bar and text. Once the loader reports
 * completion, it opens UIMain and finishes, so this screen leaves the back stack.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Launcher: loads the resources with LehraResourceLoader, shows its progress, then opens UIMain.
 */
public class LoadingActivity extends Activity {

	LehraResourceLoader loader;
	Handler handler = new Handler();
	ProgressBar progressBar;
	TextView loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		loadingText = (TextView)findViewById(R.id.loadingText);
		loader = new LehraResourceLoader(this);
		loader.start();
		handler.post(showProgress);
	}

	Runnable showProgress = new Runnable() {
		public void run() {
			progressBar.setProgress((int)loader.progress());
			loadingText.setText(getString(R.string.loading_progress, (int)loader.progress(), (int)loader.timeEstimate()));
			if (loader.isCompleted()) {
				startActivity(new Intent(LoadingActivity.this, UIMain.class));
				finish();
			} else {
				// Re-posted only while loading runs, so the polling stops by itself after
				// completion.
				handler.postDelayed(this, 100);
			}
		}
	};
}
