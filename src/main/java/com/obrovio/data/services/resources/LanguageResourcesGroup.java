package com.obrovio.data.services.resources;

/**
 * The language resources (with content) answered by the server; same shape as
 * {@link ResourcesGroup}.
 */
public class LanguageResourcesGroup extends ResourcesGroup {

    @Override
    protected String getElementName() {
        // Only the root element name differs; the content is written and read exactly as in
        // ResourcesGroup.
        return "LanguageResourcesGroup";
    }
}
