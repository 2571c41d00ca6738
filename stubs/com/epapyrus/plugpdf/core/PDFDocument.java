// Stand-in for PlugPDF's PDFDocument: the PDF work is handed on to Apache PDFBox.
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PDFDocument {
	private final PDDocument doc;
	private boolean released = false;

	public PDFDocument() {
		doc = new PDDocument();
	}

	public PDFDocument(String path, String password) throws IOException {
		doc = PDDocument.load(new File(path), password);
	}

	public PDFDocument(byte[] data, int length, String password) throws IOException {
		doc = PDDocument.load(Arrays.copyOf(data, length), password);
	}

	public int getPageCount() {
		return doc.getNumberOfPages();
	}

	// Size in points as the page is shown (rotation applied).
	public PointF getPageSize(int pageIdx) {
		PDPage page = doc.getPage(pageIdx);
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		return new PointF(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
	}

	// Draws the patch (patchX, patchY, patchW x patchH) of the page scaled to pageW x pageH into bmp.
	public void drawPage(int pageIdx, Bitmap bmp, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, double opacity) throws IOException {
		PointF size = getPageSize(pageIdx);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(new Color(255, 255, 255, (int) opacity));
		g.clearRect(0, 0, patchW, patchH);
		g.translate(-patchX, -patchY);
		new PDFRenderer(doc).renderPageToGraphics(pageIdx, g, pageW / size.x, pageH / size.y);
		g.dispose();
		bmp.setPixels(image.getRGB(0, 0, patchW, patchH, null, 0, patchW), 0, patchW, 0, 0, patchW, patchH);
	}

	public List<OutlineItem> getOutline() throws IOException {
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		if (outline == null) return null;
		List<OutlineItem> items = new ArrayList<>();
		addOutline(outline.children(), 0, items);
		return items;
	}

	private void addOutline(Iterable<PDOutlineItem> children, int depth, List<OutlineItem> items) throws IOException {
		for (PDOutlineItem item : children) {
			PDPage page = item.findDestinationPage(doc);
			items.add(new OutlineItem(item.getTitle(), depth, page == null ? -1 : doc.getPages().indexOf(page)));
			addOutline(item.children(), depth + 1, items);
		}
	}

	// The link under (x, y), in points from the top left of an unrotated page; null if none.
	public AnnotLink getLinkAt(int pageIdx, float x, float y) throws IOException {
		PDPage page = doc.getPage(pageIdx);
		PDRectangle box = page.getCropBox();
		for (PDAnnotation annot : page.getAnnotations()) {
			if (!(annot instanceof PDAnnotationLink) || !annot.getRectangle().contains(box.getLowerLeftX() + x, box.getUpperRightY() - y)) continue;
			PDAnnotationLink link = (PDAnnotationLink) annot;
			PDAction action = link.getAction();
			if (action instanceof PDActionURI) return new AnnotLink("URI:" + ((PDActionURI) action).getURI(), -1);
			PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
			if (dest instanceof PDNamedDestination) dest = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
			if (dest instanceof PDPageDestination) {
				int target = ((PDPageDestination) dest).retrievePageNumber();
				return new AnnotLink("GoTo:" + target, target);
			}
		}
		return null;
	}

	// Appends a copy of page pageIdx of src; src must stay open until this document is saved.
	public void transplantPage(PDFDocument src, int pageIdx) throws IOException {
		doc.importPage(src.doc.getPage(pageIdx));
	}

	public void saveAsFile(String path) throws IOException {
		doc.save(path);
	}

	public boolean wasReleased() {
		return released;
	}

	public void release() {
		if (released) return;
		released = true;
		try {
			doc.close();
		} catch (IOException e) {
			Log.e("PDFDocument", "release failed", e);
		}
	}
}
