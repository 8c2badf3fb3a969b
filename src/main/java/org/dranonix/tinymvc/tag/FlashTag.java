/*
 * Custom JSP tag that copies one flash value into a page variable. It reads the Flash stored in
 * session scope under Flash.SESSION_FLASH_KEY and sets var to its value for key.
 */
package org.dranonix.tinymvc.tag;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.dranonix.tinymvc.Flash;

public class FlashTag extends SimpleTagSupport {

	private String var;

	private String key;

	public void setVar(String var) {
		this.var = var;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void doTag() throws JspException, IOException {
		JspContext context = getJspContext();
		Flash flash = (Flash) context.getAttribute(Flash.SESSION_FLASH_KEY,
				PageContext.SESSION_SCOPE);
		if (flash != null) {
			Object value = flash.getValue(key);
			context.setAttribute(var, value);
		} else {
			// Setting null removes var, so no stale value is left when no flash exists.
			context.setAttribute(var, null);
		}
	}

}
