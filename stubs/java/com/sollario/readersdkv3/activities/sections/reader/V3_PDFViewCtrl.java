package com.sollario.readersdkv3.activities.sections.reader;

// Stands in for the maker's reader SDK page view com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl
// (a PDFTron viewer): holds the PDFDoc it shows and draws a plain white page, no rendering.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import pdftron.PDF.PDFDoc;

public class V3_PDFViewCtrl extends android.view.View {

	private PDFDoc doc;
	private final Paint paper = new Paint();

	public V3_PDFViewCtrl(Context context) {
		super(context);
		paper.setColor(Color.WHITE);
	}

	public void setDoc(PDFDoc doc) {
		this.doc = doc;
		invalidate();
	}

	public PDFDoc getDoc() {
		return doc;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc != null) canvas.drawRect(0, 0, getWidth(), getHeight(), paper);
	}
}
