/*
 * Inflates the entry layout, keeps its progress bar and hides the layout's clip-loading view. The
 * field is then given a newly constructed clip-loading view marked visible, which this code never
 * adds to the layout.
 */
package com.bratavik.hyr.ndriver.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.widget.loading.CustomClipLoading;

public class EntryActivity extends Activity {

    private CustomClipLoading customClipLoading;
    private ProgressBar pb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        pb = (ProgressBar) findViewById(R.id.pb);
        customClipLoading = (CustomClipLoading) findViewById(R.id.progress_bar_two);
        customClipLoading.setVisibility(View.GONE);
        customClipLoading = new CustomClipLoading(this);
        customClipLoading.setVisibility(View.VISIBLE);
    }



}
