/*
 * Resolves XSLT includes and imports and XML entity references whose identifier matches
 * Resolver.CUSTOM_ROOT_REGEX by loading the file through the chained root with a content-server
 * client. Both resolve and resolveEntity take the regex's first group as the relative path and
 * open it through getReader as a UTF-8 reader. Identifiers that don't match return null, which
 * leaves resolution to the processor's default handling. Failures are wrapped in each interface's
 * own exception type.
 */
package com.melvaza.livesite.xsl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.util.ChainedRoot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves URIs and entities matching the custom root pattern
 * through the chained root mechanism.
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class ChainedRootResolver implements URIResolver, EntityResolver {

	protected final ChainedRoot mChain;
	protected final CSClient mCSClient;

	public ChainedRootResolver(ChainedRoot chain, CSClient client) {
		mChain = chain;
		mCSClient = client;
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			// matches() requires the whole href to fit the pattern, not just a prefix; group 1
			// becomes the path looked up in the chain.
			Matcher m = Resolver.CUSTOM_ROOT_REGEX.matcher(href);
			if (!m.matches()) {
				return null;
			}

			String relativePath = m.group(1);

			return new StreamSource(getReader(relativePath));
		} catch (Exception e) {
			throw new TransformerException("Unable to resolve \"" + href + " "
					+ base + "\"", e);
		}
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		try {
			Matcher m = Resolver.CUSTOM_ROOT_REGEX.matcher(systemId);
			if (!m.matches()) {
				return null;
			}

			String relativePath = m.group(1);

			return new InputSource(getReader(relativePath));

		} catch (IOException e) {
			// IOException, including the FileNotFoundException from getReader, is rethrown
			// unchanged because the method declares it; only other exceptions such as CSException
			// are wrapped in SAXException.
			throw e;
		} catch (Exception e) {
			throw new SAXException("Unable to resolve \"" + publicId + " "
					+ systemId + "\"", e);
		}
	}

	protected InputStreamReader getReader(String relativePath)
			throws CSException, FileNotFoundException,
			UnsupportedEncodingException {

		CSNode node = mChain.loadChained(relativePath, mCSClient);
		// kind 1 is a simple file
		if (node == null || node.getKind() != 1) {
			// A null result and any node kind other than 1 are both reported as
			// FileNotFoundException naming the relative path.
			throw new FileNotFoundException(relativePath);
		}

		// The content is always decoded as UTF-8, whatever encoding the file itself declares.
		return new InputStreamReader(((CSSimpleFile) node)
				.getBufferedInputStream(true),
				"UTF-8");

	}
}
