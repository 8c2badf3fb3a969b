/*
 * Holds the state of one layout rendering: named string components, free-form parameters and a
 * rendered flag. The maps are returned live, so callers fill them directly.
 */
package org.dranonix.tinymvc.tag.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * Context of a single layout processing.
 * 
 */
public class LayoutContext {

	private Map<String, String> components = new HashMap<String, String>();

	private Map<String, Object> parameters = new HashMap<String, Object>();

	private boolean rendered = false;

	public Map<String, String> getComponents() {
		return components;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public boolean isRendered() {
		return rendered;
	}

	public void setRendered(boolean rendered) {
		this.rendered = rendered;
	}

	@Override
	public String toString() {
		// Lists only component names, not their content.
		return "LayoutContext{" + "component names=" + components.keySet()
				+ ", parameters=" + parameters + '}';
	}

}
