/*
 * Merges PDF files into one. addFile queues files that exist at the time of the call. merge then
 * starts the PlugPDF library, copies every page of each queued file into a new document in queue
 * order, and saves that document to a path that must not exist yet. Last, it releases the new
 * document and the source documents. The queue is never cleared, so a second merge uses the same
 * inputs again, and a file queued twice gives its pages twice.
 */
package com.allalin.androidreader.kits;

import android.content.Context;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TwixlPDFMerger {
    /**
     * Grows with each addFile call and is never emptied by this class.
     */
    private List<File> list;

    public TwixlPDFMerger(Context context) {
        this.list = new ArrayList<File>();
    }

    public void addFile(String inputFilePath) throws TwixlPDFMergerException {
        File inputFile = new File(inputFilePath);
        addFile(inputFile);
    }

    public void addFile(File inputFile) throws TwixlPDFMergerException {
        if (!inputFile.exists()) {
            throw new TwixlPDFMergerException("Path not found: " + inputFile.getPath());
        }

        this.list.add(inputFile);
    }

    public void merge(String outputFilePath, Context context) throws Exception {
        File outputFile = new File(outputFilePath);
        merge(outputFile, context);
    }

    public void merge(File outputFile, Context context) throws Exception {
        // With an empty queue the method returns without starting the library or writing any file.
        if (this.list.size() > 0) {
            String key = "YOUR_PLUGPDF_LICENSE_KEY";
            try {
                PlugPDF.init(context, key);

                // Disable the library's update check
                PlugPDF.setUpdateCheckEnabled(false);
                PropertyManager.setMaximumZoomLevel(5.0);
                PropertyManager.setPageGap(0);
            }
            catch (PlugPDFException.InvalidLicense e) {
                // Only the InvalidLicense case is caught here; the log keeps the original cause,
                // but the thrown exception carries only a message.
                TMLog.e(this.getClass(), "error ", e);
                throw new TwixlPDFMergerException("Failed to initialize PlugPDF");
            }

            ArrayList<PDFDocument> docList = new ArrayList<PDFDocument>();
            PDFDocument dstPDF = new PDFDocument();

            for (int i = 0; i < this.list.size(); ++i) {
                File inputFile = this.list.get(i);
                // Checked again because a file can be removed between addFile and merge.
                if (!inputFile.exists()) {
                    throw new TwixlPDFMergerException("Input file not found: " + inputFile.getPath());
                }

                // Each source opens with an empty password, and its pages are copied by index from
                // 0 to getPageCount()-1. A 3-page file followed by a 2-page file becomes output
                // pages 1-3 and then 4-5.
                PDFDocument doc = new PDFDocument(inputFile.getAbsolutePath(), "");
                for (int j = 0; j < doc.getPageCount(); ++j) {
                    dstPDF.transplantPage(doc, j);
                }

                docList.add(doc);
            }

            // This check runs only after every page has been copied, so an existing output path
            // still costs the full copy before the exception.
            if (outputFile.exists()) {
                throw new TwixlPDFMergerException("Output file already exists: " + outputFile.getPath());
            }

            dstPDF.saveAsFile(outputFile.getAbsolutePath());
            dstPDF.release();

            // Source documents are released only after the merged document has been saved and
            // released.
            for (int i = 0; i < docList.size(); ++i) {
                PDFDocument doc = docList.get(i);
                doc.release();
            }
        }
    }
}
