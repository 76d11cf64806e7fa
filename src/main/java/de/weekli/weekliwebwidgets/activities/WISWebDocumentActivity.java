/*
 * Builds a DocumentBrowser for this activity's web view from the launching intent, giving it the
 * document URL and the viewer's BrowserConfig texts, and loads it.
 */
package de.weekli.weekliwebwidgets.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velrotor.reader.R;

import document.BrowserConfig;
import webviewer.DocumentBrowser;

/**
 * Shows one brochure or publication document, started by ProductHelper.startViewer.
 */
public class WISWebDocumentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wis_web_document_activity);

        Intent intent = getIntent();
        // If either extra is absent, the browser gets null for it.
        DocumentBrowser.create()
                .setActivity(this)
                .setWebView(findViewById(R.id.document_web_view))
                .setUrl(intent.getStringExtra("brochureUrlTag"))
                .setOptions((BrowserConfig) intent.getSerializableExtra("documentBrowserConf"))
                .load();
    }
}
