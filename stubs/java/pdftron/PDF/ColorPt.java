package pdftron.PDF;

// Stands in for PDFTron's colour pdftron.PDF.ColorPt (RGB components 0..1).

public class ColorPt {

	private final double[] c;

	public ColorPt(double r, double g, double b) {
		c = new double[]{r, g, b};
	}

	/** Component 0 (red), 1 (green) or 2 (blue). */
	public double get(int index) {
		return c[index];
	}
}
