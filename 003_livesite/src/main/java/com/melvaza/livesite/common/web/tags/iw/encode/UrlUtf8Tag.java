/*
 * Supplies an HtmlTag subclass whose encoding writer wraps the output writer in the URLUTF8Codec
 * singleton's encoder.
 */
package com.melvaza.livesite.common.web.tags.iw.encode;

import com.melvaza.livesite.common.codec.URLUTF8Codec;
import com.melvaza.ui.base.encode.HtmlTag;

import java.io.Writer;

public class UrlUtf8Tag extends HtmlTag {
	private static final long serialVersionUID = 1L;

	protected Writer getEncodingWriter(Writer out)
	{
		return URLUTF8Codec.getInstance().getEncoder(out);
	}
}
