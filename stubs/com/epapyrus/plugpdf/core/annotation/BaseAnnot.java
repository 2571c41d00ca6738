// Stand-in for PlugPDF's BaseAnnot: the base type of annotations.
package com.epapyrus.plugpdf.core.annotation;

public class BaseAnnot {
}
