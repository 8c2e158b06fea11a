/*
 * Finds attributes and elements in the document root of the default context by their original name
 * and namespace, giving null when the context has no document root. A match in the requested
 * namespace wins at once; without namespace awareness the first name match found is the fallback.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

class RemoteComponentLoader extends ChainedLoader {

	private boolean unknownComponentsAllowed;

	protected RemoteComponentLoader(boolean unknownComponentsAllowed,
			boolean elementOrderValidationEnabled) {
		this.unknownComponentsAllowed = unknownComponentsAllowed;
	}

	protected Attribute getRemoteAttribute(final String uri, final String name,
			final boolean namespaceAware) {

		if (this.hasRemoteComponent()) {
			Attribute matchingAttribute = null;
			final DocumentRoot documentRoot = this.getDocumentRoot();
			final int attrDeclCount = documentRoot.getAttrDeclCount();

			// A later exact namespace match still replaces an earlier fallback, because only the
			// exact match returns from inside the loop.
			for (int i = 0; i < attrDeclCount; i++) {
				final Attribute att = documentRoot.getAttrDecl(i);

				if (att.getOriginalName().equals(name)) {
					if (Utils
							.equals(att.getModel().getTargetNamespace(), uri))
						return att;

					if (!namespaceAware && matchingAttribute == null)
						matchingAttribute = att;
				}
			}

			// Null when no name matches, or when only other namespaces match and the lookup is
			// namespace aware.
			return matchingAttribute;
		}

		return null;
	}

	protected Element getRemoteElement(final String uri, final String name,
			final boolean namespaceAware) {
		if (this.hasRemoteComponent()) {

			Element matchingElement = null;
			final int elementDeclCount = this.getDocumentRoot()
					.getElementDeclCount();
			// Same search rule as for attributes, over the element declarations.
			for (int i = 0; i < elementDeclCount; i++) {
				final Element e = this.getDocumentRoot().getElementDecl(i);
				if (e.getOriginalName().equals(name)) {
					if (Utils.equals(e
							.getModel().getTargetNamespace(), uri))
						return e;

					if (!namespaceAware && matchingElement == null)
						matchingElement = e;

				}
			}

			return matchingElement;
		}

		return null;

	}

	protected boolean hasRemoteComponent() {
		return null != this.getDocumentRoot();
	}

	protected boolean allowedAny() {
		return this.unknownComponentsAllowed;
	}

	/**
	 * Looked up from the default context on each call rather than stored in a field.
	 */
	private DocumentRoot getDocumentRoot() {
		return DefaultContext.getContext().getDocumentRoot();
	}

}
