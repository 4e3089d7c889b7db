package com.sollario.infinity.reader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sollario.infinity.R;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

/**
 * Processes the insertion of links onto a page, drawing a square or circle highlight together with a URL link annotation for each link.
 */
public class Infinity_LinkLoader {
	
	private ArrayList<PS_Link> links;
	private V3_PDFViewCtrl mPDFView;
	private Context context;
    private String customColour;
    private String customTransparency;
	
	/**
	 * Constructor for Link loader, which requires the context, the links to process, and the mPDFView reader object that identifies the PDF itself.
	 * @param context that this exists within
	 * @param links to process
	 * @param mPDFView PDFViewer of the user, usually available once the Reader is declared.
	 */
	public Infinity_LinkLoader(Context context, ArrayList<PS_Link> links, V3_PDFViewCtrl mPDFView) {
		this.context = context;
		this.links = links;
		this.mPDFView = mPDFView;
        // The colour resource is reduced to a six-digit RGB hex string, dropping alpha. This
        // string is compared with black later.
        customColour = String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.reader_customLinkColour)));
        customTransparency = context.getString(R.string.reader_customTransparency);
	}


    /**
     * Processes the page, using the links array declared in the constructor to generate new
     * Link annotations on it.
     * @param leftPage true to use the first page of the doc; otherwise the second page is used when the doc has more than one
     */
	public synchronized void processPage(boolean leftPage) {
        PDFDoc pdfDoc = mPDFView.getDoc();
        if(pdfDoc!=null) {
        try {

            pdfDoc.lock();
            try {
                Page page;
                // Page numbers start at 1. A single-page document always uses page 1, whichever side
                // is asked for.
                if (pdfDoc.getPageCount() > 1 && !leftPage)
                    page = pdfDoc.getPage(2);
                else
                    page = pdfDoc.getPage(1);

                for (PS_Link link : links)
                    this.insertLink(link, pdfDoc, page, null);
            } finally {
                pdfDoc.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
	}

    /**
     * Inserts individual link annotation onto a page, called from processPage once for each link which we want to generate.
     * @see #processPage
     * @param link that we want to insert
     * @param pdfDoc Document we want to add the Link to, used for annotation
     * @param page that we want to add the Link to
     * @param shadow unused
     */
	protected void insertLink(PS_Link link, PDFDoc pdfDoc, Page page, Bitmap shadow) {
		try {
			double pageHeight = page.getPageHeight();
			double x = link.x;
			double y = link.y;
			double width = link.w;
			double height = link.h;
			double x1 = x;
			// Link coordinates are measured from the top, while PDF space is measured from the
			// bottom. For example, on a 792-high page, y=100 and h=50 span 692 down to 642.
			double y1 = pageHeight - y;
			double x2 = x + width;
			double y2 = pageHeight - y - height;
			Rect pos = new Rect(x1, y1, x2, y2);
			Link pdfLink;
			pdfLink = Link.create(pdfDoc, pos,
					Action.createURI(pdfDoc, link.url));
			// A zero-width border keeps the clickable link itself invisible. Only the shape drawn
			// beneath it is seen.
			Annot.BorderStyle bs = pdfLink.getBorderStyle();
			bs.setWidth(0);
			pdfLink.setBorderStyle(bs);
			if (link.isRect) {
				Square sq = Square.create(pdfDoc, pos);
				ColorPt colour, borderColour;
					// Each link's own colours are used only when the custom colour is black. Any
					// other custom colour gives black fill and border.
					if(Color.parseColor(this.customColour)==Color.BLACK) {
                        colour = getColor(link.color);
                        borderColour = getColor(link.borderColor);
                    } else {
                    colour = getColor("000000");
                    borderColour = getColor("000000");
					}
				if(link.showBorder) {
					sq.setColor(borderColour, 3);
				}
                sq.setInteriorColor(colour, 3);
                // A non-empty customTransparency overrides every link's own opacity and must parse
                // as a double.
                sq.setOpacity((!this.customTransparency.equalsIgnoreCase(""))?Double.parseDouble(this.customTransparency):link.tran);
				page.annotPushBack(sq);
			} else {
				Circle ov = Circle.create(pdfDoc, pos);
				ColorPt colour, borderColour;
                if(Color.parseColor(this.customColour)==Color.BLACK) {
                    colour = getColor(link.color);
                    borderColour = getColor(link.borderColor);
                } else {
                    colour = getColor("000000");
                    borderColour = getColor("000000");
                }
				if(link.showBorder) {
					ov.setColor(borderColour, 3);
				}
                ov.setInteriorColor(colour, 3);
                ov.setOpacity((!this.customTransparency.equalsIgnoreCase(""))?Double.parseDouble(this.customTransparency):link.tran);
				page.annotPushBack(ov);
			}
			// The link is added after the shape so it sits on top and receives taps.
			page.annotPushBack(pdfLink);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when sColor is null or fails to parse. The red-link check runs before the null
	 * check on context.
	 */
	private ColorPt getColor(String sColor) {
        try {
            if(context.getString(R.string.use_red_links).equalsIgnoreCase("yes")) {
                return new ColorPt(0.7, 0, 0);
            } else if(context!=null
                    && context.getApplicationContext()!=null
                    && ((V3_Application)context.getApplicationContext())!=null
                    && ((V3_Application)context.getApplicationContext()).getAppSettingsManager()!=null
                    && ((V3_Application)context.getApplicationContext()).getAppSettingsManager().getAppSettings()!=null
                    && ((V3_Application)context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks!=null) {

                return new ColorPt(0.7, 0, 0);

            } else {
                if(sColor!=null) {
                    // Short hex strings are padded on the left. For example, "FF" becomes
                    // "#0000FF".
                    while (sColor.length() < 6) {
                        sColor = "0" + sColor;
                    }
                    sColor = (((sColor.startsWith("#")) ? "" : "#") + sColor);
                    int color = Color.parseColor(sColor);
                    double red = (double) (Color.red(color));
                    double green = (double) (Color.green(color));
                    double blue = (double) (Color.blue(color));
                    return new ColorPt(red / 255, green / 255, blue / 255);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
		return null;
	}

	public void destroy() {
		context = null;
		mPDFView = null;
	}

}
