/*
 * Displays a local PDF whose file path arrives in the "pdf" intent extra, using PDFView. It starts
 * at page 1, swipes vertically and shows no minimap. The activity registers itself as the draw,
 * load and page-change listener, but all three callbacks are empty. The back button is the only
 * visible control, and it finishes the activity.
 */
package com.evvolin.activity;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.evvolin.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ShowPdfActivity extends Activity implements com.joanzapata.pdfview.listener.OnDrawListener, OnLoadCompleteListener,
		OnPageChangeListener {
	private PDFView pdfView;
	private RelativeLayout titleLayout;
	private ImageButton backButton, homeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pdf_activity);
		titleLayout = (RelativeLayout) findViewById(R.id.pdf_title_aboutus);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
		pdfView = (PDFView) findViewById(R.id.pdfView);
		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
		// The launching intent must carry extras with a "pdf" path string; there is no fallback if
		// it is absent.
		String pdfFilePath = getIntent().getExtras().getString("pdf");
		File pdfFile = new File(pdfFilePath);
		loadPdf(pdfFile);
		// Logs the file size; File.length() gives 0 for a file that does not exist.
		Log.e("pdf", pdfFile.length() + "=============");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadPdf(File pdfFile) {
		pdfView.fromFile(pdfFile).defaultPage(1).onPageChange(this)
				.onLoad(this)
				.onDraw(this).showMinimap(false)
				.enableSwipe(true).swipeVertical(true)
				.load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 友盟统计
	}

	@Override
	protected void onPause() {
		// Unlike the other screens, this one reports the analytics pause before calling
		// super.onPause.
		MobclickAgent.onPause(this); // 友盟统计
		super.onPause();
	}

	@Override
	public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight,
			int displayedPage) {
	}

	@Override
	public void loadComplete(int nbPages) {
	}

	@Override
	public void onPageChanged(int displayedPage, int pageCount) {
	}
}
