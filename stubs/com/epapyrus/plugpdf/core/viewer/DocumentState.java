// Stand-in for PlugPDF's DocumentState: the result of opening a document.
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {
	public enum OPEN { SUCCESS, WRONG_PASSWD, CORRUPTED }
}
