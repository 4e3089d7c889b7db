package pdftron.PDF;

// Stands in for PDFTron's document pdftron.PDF.PDFDoc. It reads a real PDF file: the page objects
// (also those inside Flate-compressed object streams) in file order and each page's MediaBox
// height (else the page tree's, else 792). Annotations added to its pages stay in memory.

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Inflater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;

public class PDFDoc {

	private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
	private static final Pattern OBJ_STM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z])");
	private static final Pattern LENGTH = Pattern.compile("/Length\\s+(\\d+)(?!\\s+\\d+\\s+R)");
	private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

	private final ArrayList<Page> pages = new ArrayList<Page>();
	private final ReentrantLock lock = new ReentrantLock();

	public PDFDoc(String filePath) throws PDFNetException {
		String text;
		try {
			RandomAccessFile f = new RandomAccessFile(filePath, "r");
			try {
				byte[] data = new byte[(int) f.length()];
				f.readFully(data);
				text = new String(data, "ISO-8859-1");
			} finally {
				f.close();
			}
		} catch (Exception ex) {
			throw new PDFNetException("Cannot read " + filePath + ": " + ex);
		}
		if (!text.startsWith("%PDF")) throw new PDFNetException("Not a PDF file: " + filePath);

		ArrayList<String> dicts = new ArrayList<String>();
		Matcher obj = OBJECT.matcher(text);
		while (obj.find()) {
			String body = obj.group(1);
			int stream = body.indexOf("stream");
			String dict = stream >= 0 ? body.substring(0, stream) : body;
			if (stream >= 0 && OBJ_STM.matcher(dict).find()) dicts.addAll(objectStream(dict, body, stream));
			else dicts.add(dict);
		}

		double inherited = 792;
		ArrayList<Double> heights = new ArrayList<Double>();
		for (String dict : dicts) {
			if (TYPE_PAGES.matcher(dict).find()) {
				Double h = mediaBoxHeight(dict);
				if (h != null) inherited = h;
			} else if (TYPE_PAGE.matcher(dict).find()) {
				heights.add(mediaBoxHeight(dict));
			}
		}
		if (heights.isEmpty()) throw new PDFNetException("No page objects found in " + filePath);
		for (Double h : heights) pages.add(new Page(h != null ? h : inherited));
	}

	/** The objects packed in an object stream (Flate-compressed or plain); none when unreadable. */
	private static ArrayList<String> objectStream(String dict, String body, int streamKeyword) {
		ArrayList<String> objects = new ArrayList<String>();
		try {
			int start = streamKeyword + "stream".length();
			if (body.charAt(start) == '\r') start++;
			if (body.charAt(start) == '\n') start++;
			Matcher len = LENGTH.matcher(dict);
			int end = len.find() ? start + Integer.parseInt(len.group(1)) : body.lastIndexOf("endstream");
			byte[] data = body.substring(start, end).getBytes("ISO-8859-1");
			if (dict.contains("/FlateDecode")) {
				Inflater inflater = new Inflater();
				inflater.setInput(data);
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				while (!inflater.finished()) {
					int n = inflater.inflate(buf);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
					out.write(buf, 0, n);
				}
				inflater.end();
				data = out.toByteArray();
			}
			String content = new String(data, "ISO-8859-1");
			Matcher first = FIRST.matcher(dict);
			int firstOffset = first.find() ? Integer.parseInt(first.group(1)) : 0;
			// The header holds "objectNumber offset" pairs; each object runs to the next offset.
			String[] header = content.substring(0, firstOffset).trim().split("\\s+");
			for (int i = 1; i < header.length; i += 2) {
				int from = firstOffset + Integer.parseInt(header[i]);
				int to = i + 2 < header.length ? firstOffset + Integer.parseInt(header[i + 2]) : content.length();
				objects.add(content.substring(from, to));
			}
		} catch (Exception ex) {
			// An unreadable object stream adds no objects.
		}
		return objects;
	}

	private static Double mediaBoxHeight(String dict) {
		Matcher m = MEDIA_BOX.matcher(dict);
		if (!m.find()) return null;
		return Math.abs(Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)));
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	public int getPageCount() {
		return pages.size();
	}

	/** Page number starts at 1; null when out of range. */
	public Page getPage(int pageNumber) {
		return pageNumber >= 1 && pageNumber <= pages.size() ? pages.get(pageNumber - 1) : null;
	}
}
