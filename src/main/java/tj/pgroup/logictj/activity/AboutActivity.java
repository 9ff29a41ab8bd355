/*
 * Shows the about screen: the toolbar becomes the action bar with an up arrow, the title comes
 * from resources, and the version line is the label followed by the fixed text "2.5.0". Up
 * finishes the activity, then the item still goes to the superclass.
 */
package tj.pgroup.logictj.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tj.pgroup.logictj.R;

public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Toolbar toolbar = findViewById(R.id.about_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.about_label);
		((TextView) findViewById(R.id.about_version)).setText(String.format("%s %s", getString(R.string.label_app_version), "2.5.0"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
