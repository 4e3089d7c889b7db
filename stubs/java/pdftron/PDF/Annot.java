package pdftron.PDF;

// Stands in for PDFTron's annotation base pdftron.PDF.Annot (with the markup setters the link
// loader uses): keeps its rectangle, opacity and border width in memory; colours are not drawn.

import pdftron.Common.PDFNetException;

public class Annot {

	public static class BorderStyle {
		private double width = 1;

		public void setWidth(double width) {
			this.width = width;
		}

		public double getWidth() {
			return width;
		}
	}

	private final Rect rect;
	private double opacity = 1;
	private BorderStyle borderStyle = new BorderStyle();

	protected Annot(Rect rect) {
		this.rect = rect;
	}

	public Rect getRect() {
		return rect;
	}

	public void setColor(ColorPt color, int numComponents) throws PDFNetException {
	}

	public void setInteriorColor(ColorPt color, int numComponents) throws PDFNetException {
	}

	public void setOpacity(double opacity) throws PDFNetException {
		this.opacity = opacity;
	}

	public double getOpacity() {
		return opacity;
	}

	/** A copy: changes apply only through setBorderStyle. */
	public BorderStyle getBorderStyle() throws PDFNetException {
		BorderStyle copy = new BorderStyle();
		copy.setWidth(borderStyle.getWidth());
		return copy;
	}

	public void setBorderStyle(BorderStyle borderStyle) throws PDFNetException {
		this.borderStyle = borderStyle;
	}
}
