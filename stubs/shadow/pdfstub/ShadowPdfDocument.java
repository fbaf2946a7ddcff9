// Stand-in for Android's PDF renderer under Robolectric, which has none (its PdfDocument fails
// with "document is closed!"). Registered for all tests in robolectric.properties. Each page
// hands out a Canvas that records the text (with position and size), lines and rectangles the
// app draws; writeTo writes the recorded pages as a small valid PDF with readable text.
package pdfstub;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<RecordingCanvas> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private boolean closed;

    /** Records drawing calls as PDF content-stream operators, y turned to PDF's upward axis. */
    public static class RecordingCanvas extends Canvas {
        final StringBuilder content = new StringBuilder();
        final int height;

        RecordingCanvas(int height) {
            this.height = height;
        }

        private float y(float y) {
            return height - y;
        }

        /**
         * Paint color and typeface are ignored here: every string is emitted as Helvetica at the
         * paint's text size, unlike Android, which draws with the paint's own font and color.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            float width = paint.measureText(text);
            Paint.Align align = paint.getTextAlign();
            if (align == Paint.Align.RIGHT) x -= width;
            else if (align == Paint.Align.CENTER) x -= width / 2;
            content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.2f %.2f Td (%s) Tj ET\n", paint.getTextSize(), x, y(y), escaped));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            drawText(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            content.append(String.format(Locale.US, "%.2f %.2f m %.2f %.2f l S\n", startX, y(startY), stopX, y(stopY)));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            content.append(String.format(Locale.US, "%.2f %.2f %.2f %.2f re %s\n", left, y(bottom), right - left, bottom - top,
                    paint.getStyle() == Paint.Style.STROKE ? "S" : "f"));
        }
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed) throw new IllegalStateException("document is closed!");
        // Android's startPage throws IllegalStateException while the previous page is unfinished;
        // this stub starts a new page anyway.
        RecordingCanvas canvas = new RecordingCanvas(pageInfo.getPageHeight());
        pages.add(canvas);
        infos.add(pageInfo);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ReflectionHelpers.ClassParameter.from(Canvas.class, canvas),
                ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * Does nothing in this stub, so pages are never checked or marked finished, whereas Android's
     * finishPage throws IllegalStateException for a page that isn't current.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Android's writeTo throws IllegalStateException once the document is closed; this stub never
     * checks the closed flag and writes anyway.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        String[] objects = new String[3 + 2 * n];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>";
        objects[2] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
        for (int i = 0; i < n; i++) {
            PdfDocument.PageInfo info = infos.get(i);
            objects[3 + 2 * i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + info.getPageHeight()
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>";
            byte[] stream = pages.get(i).content.toString().getBytes(StandardCharsets.ISO_8859_1);
            objects[4 + 2 * i] = "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "\nendstream";
        }
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        out.write(pdf.toByteArray());
        out.flush();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
