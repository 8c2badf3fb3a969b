/*
 * Unit-tests the JSP support: FlashTag reads a key from the session-scope Flash and sets its var
 * on a mocked PageContext, and ElFunctions.name gives an enum constant's name.
 */
package org.dranonix.tinymvc.tag;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.DispatcherType;
import javax.servlet.jsp.PageContext;

import org.dranonix.tinymvc.Flash;
import org.junit.Test;

public class TagsTest {

	private static PageContext doFlashTag(Flash flash) throws Exception {
		PageContext page = mock(PageContext.class);
		// The flash is stubbed only under Flash.SESSION_FLASH_KEY in session scope, so the tag
		// must look it up there.
		when(page.getAttribute(Flash.SESSION_FLASH_KEY, PageContext.SESSION_SCOPE)).thenReturn(flash);
		FlashTag tag = new FlashTag();
		tag.setJspContext(page);
		tag.setVar("message");
		tag.setKey("msg");
		tag.doTag();
		return page;
	}

	@Test
	public void flashTagPutsValueOrRemovesVar() throws Exception {
		Flash flash = new Flash();
		flash.setValue("msg", "saved");
		verify(doFlashTag(flash)).setAttribute("message", "saved");
		// With no flash, the var is still set, to null, so no earlier value is left behind.
		verify(doFlashTag(null)).setAttribute("message", null);
	}

	@Test
	public void nameFunctionGivesEnumName() {
		assertEquals("FORWARD", ElFunctions.name(DispatcherType.FORWARD));
	}
}
