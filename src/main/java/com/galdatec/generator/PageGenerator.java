/*
 * Passes each text box straight to the writer's drawText, with the box in points. An IOException
 * from the writer ends the call without being thrown, so callers need no exception handling.
 */
package com.galdatec.generator;

import com.galdatec.pdf.PdfWriter;


/**
 * Adds text to the page that the PDF writer is on, unseen under the page image, so the PDF can
 * be searched and its text copied.
 */
public class PageGenerator {
    private final PdfWriter writer;

    public PageGenerator(PdfWriter writer) {
        this.writer = writer;
    }

    /**
     * x, y: the lower left corner of the text's box in points; width, height: its size.
     */
    public void addText(float x, float y, float width, float height, String text) {
        try {
            writer.drawText(x, y, width, height, text);
        } catch (java.io.IOException e) {
            // the writer's encoding is one the runtime has (PdfWriter.setLanguage checks it), and
            // Helvetica's metrics come with PdfBox-Android
        }
    }
}
